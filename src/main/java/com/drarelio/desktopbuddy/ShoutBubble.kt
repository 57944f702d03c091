/*
 * Shows one overlay bubble above the pet and reuses a single view and layout params across calls.
 * Repeated shouts from the same fromCode inside SHOW_MS raise a displayed count. Each show cancels
 * the pending auto-hide and schedules it again on the main looper. hide fades the bubble out and
 * removes it from the window.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

/**
 * 喊话气泡：
 *
 * 用一个独立顶层 overlay 在莎莎正上方淡入，停留 8s，自动淡出；期间再来新喊话会
 * 替换文本并续期。点击气泡时隐藏并回调 onOpenPanel。
 */
class ShoutBubble(
    private val ctx: Context,
    private val wm: WindowManager
) {
    private var view: ShoutBubbleView? = null
    private var lp: WindowManager.LayoutParams? = null
    private val handler = Handler(Looper.getMainLooper())

    /** 8s 内同一来源（fromCode）重复喊话时累加计数。 */
    private var lastShownAt: Long = 0
    private var lastFromCode: String = ""
    private var lastCount: Int = 1

    private val hideRunnable = Runnable { hide() }

    /** 点击气泡时的回调，由上层注入。 */
    var onOpenPanel: (() -> Unit)? = null

    /**
     * 展示气泡，自动锚定在莎莎当前位置的正上方。
     * - fromName：展示的人名
     * - text：报信正文
     * - anchorX/anchorY：莎莎本体左上角，气泡底部落在其头顶
     */
    fun show(fromName: String, fromCode: String, text: String, anchorX: Int, anchorY: Int, petW: Int) {
        val now = SystemClock.elapsedRealtime()
        // The window slides because lastShownAt updates on every call. Three shouts from one code,
        // each within SHOW_MS of the last, show a count of 3, and a different code resets the
        // count to 1.
        if (fromCode == lastFromCode && now - lastShownAt < ShoutBubbleView.SHOW_MS) {
            lastCount++
        } else {
            lastFromCode = fromCode
            lastCount = 1
        }
        lastShownAt = now

        // Cancelling the pending hide makes the display timer restart from this call.
        handler.removeCallbacks(hideRunnable)

        // The view is created once; a click hides the bubble and then calls onOpenPanel.
        val v = view ?: ShoutBubbleView(ctx).also { nv ->
            nv.onBubbleClick = {
                hide()
                onOpenPanel?.invoke()
            }
            view = nv
        }
        v.setContent(fromName, fromCode, text, lastCount)

        // 先 alpha=0，挂上 wm 后做进入动画
        v.alpha = 0f
        v.scaleX = 0.8f
        v.scaleY = 0.8f

        // 气泡底部对齐到莎莎头顶，横向居中并限制在屏幕内。
        val metrics = ctx.resources.displayMetrics
        val cx = anchorX + petW / 2
        val bubbleW = v.measuredWidth
        val widthAvail = metrics.widthPixels
        // On a 1080 px screen with a 300 px bubble and cx 1000, 850 is clamped to 776.
        // coerceAtLeast(4) keeps the range valid when the bubble is wider than the screen, so
        // coerceIn does not throw.
        val targetX = (cx - bubbleW / 2).coerceIn(4, (widthAvail - bubbleW - 4).coerceAtLeast(4))
        // The bubble's bottom edge sits at anchorY and is clamped to at least 4 px below the top.
        val targetY = (anchorY - v.measuredHeight).coerceAtLeast(4)

        // The params are built once and cached in lp; later calls only change x and y.
        val params = lp ?: WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }.also { lp = it }
        params.x = targetX
        params.y = targetY

        // A bubble that is already shown is just moved. Otherwise it is added, and failures are
        // logged rather than thrown.
        if (v.isAttachedToWindow) {
            try { wm.updateViewLayout(v, params) } catch (_: Exception) {}
        } else {
            try { wm.addView(v, params) } catch (e: Exception) { Log.w("ShoutBubble", "addView fail: ${e.message}") }
        }

        // 进入动画：缩放 + 淡入（先下移 10dp, 再升回）
        val lift = 10f * metrics.density
        // The bubble starts 10 dp lower and rises back while the alpha and scale set above animate
        // to 1 over 240 ms.
        v.translationY = lift
        v.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(240)
            .start()

        handler.postDelayed(hideRunnable, ShoutBubbleView.SHOW_MS)
    }

    fun hide() {
        handler.removeCallbacks(hideRunnable)
        val v = view ?: return
        // The view is removed only after the 200 ms fade ends. The attachment check skips removal
        // when the view is no longer in the window.
        v.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                try {
                    if (v.isAttachedToWindow) wm.removeView(v)
                } catch (_: Exception) {}
            }
            .start()
    }
}
