/*
 * Turns a stream of 3-axis accelerometer samples into shake events. The squared change between
 * successive samples is added to a decaying energy, and a shake is reported when that energy
 * passes the threshold outside the cooldown. reset starts over from a fresh first sample.
 */
package com.drarelio.desktopbuddy

/**
 * 摇晃检测：累计 3 轴加速度变化，超过阈值即判定一次摇晃。
 *
 * - accum 每个样本按 0.8 衰减。
 * - 冷却 1.4s：摇晃阈值被触发后，这段时间不再重复触发（防抖）。
 * - 默认阈值 120，可由构造参数调整。
 */
class ShakeDetector(
    private val threshold: Float = 120f,
    private val cooldownMs: Long = 1400L
) {
    private var lastTrig = 0L
    private var accum = 0f
    private var px = 0f
    private var py = 0f
    private var pz = 0f
    private var hasPrev = false

    /** 喂入一个新的加速度样本；返回 true 表示检测到一次摇晃。 */
    fun feed(x: Float, y: Float, z: Float, nowMs: Long): Boolean {
        // The first sample only primes the previous values, because no change can be computed yet.
        if (!hasPrev) {
            px = x; py = y; pz = z; hasPrev = true
            return false
        }
        val dx = x - px
        val dy = y - py
        val dz = z - pz
        px = x; py = y; pz = z
        // With decay 0.8, a steady squared change of 30 per sample converges toward 120 from
        // below, so it never triggers at the default threshold, since the test is strictly
        // greater.
        accum = (accum + dx * dx + dy * dy + dz * dz) * 0.8f
        if (accum > threshold && nowMs - lastTrig > cooldownMs) {
            lastTrig = nowMs
            accum = 0f
            return true
        }
        return false
    }

    fun reset() {
        hasPrev = false
        accum = 0f
        px = 0f
        py = 0f
        pz = 0f
        lastTrig = 0L
    }
}
