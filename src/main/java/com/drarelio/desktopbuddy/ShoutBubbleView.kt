/*
 * Draws one speech bubble with a coloured initial disc, the sender's name, wrapped message text,
 * an optional repeat-count badge and a centred tail along the bottom. setContent stores the fields
 * and runs computeSize, which wraps the text into textLines and fixes the view's size. onMeasure
 * reruns that step, and onDraw reads textLines and the same padding constants to place everything.
 * The disc colour comes from hueOf on fromCode, so a given code always gets the same hue.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.security.MessageDigest

/** 喊话气泡：头像色点 + 名字 + 正文 + 渐变描边 + 尖角。 */
class ShoutBubbleView(context: Context) : View(context) {

    /**
     * Pixels per dp, used to scale every size below so the bubble keeps the same physical size on
     * any screen density.
     */
    private val dp = resources.displayMetrics.density

    var fromName: String = ""
        private set
    var fromCode: String = ""
        private set
    var count: Int = 1
        private set
    private var text: String = ""

    var onBubbleClick: (() -> Unit)? = null

    private val padH = 14 * dp
    private val padV = 10 * dp
    private val avatarD = 30 * dp
    private val radius = 16 * dp
    private val tailW = 22 * dp
    private val tailH = 14 * dp

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1F2937")
        textSize = 15 * dp
        typeface = Typeface.DEFAULT_BOLD
    }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7C3AED")
        textSize = 11 * dp
        typeface = Typeface.DEFAULT_BOLD
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * dp
    }
    private val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val avatarCharPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 14 * dp; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7C3AED"); textSize = 10 * dp; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 10 * dp; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    fun setContent(fromName: String, fromCode: String, text: String, count: Int) {
        this.fromName = fromName
        this.fromCode = fromCode
        this.count = count
        setText(text)
        requestLayout()
    }
    private fun setText(v: String) { text = v; computeSize() }

    private var textLines: MutableList<String> = mutableListOf()
    private val maxBubbleW get() = 240 * dp

    private fun computeSize() {
        // Width left for text on the widest bubble; with the constants above it is 240 - 28 - 30 -
        // 8 = 174 dp.
        val interiorAvail = (maxBubbleW - 2 * padH - avatarD - dp * 8)
        textLines = mutableListOf()
        // 按字符逐个折行
        var line = StringBuilder(); var lw = 0f
        // Wrapping goes character by character, so it also works for text without spaces; a
        // character that would overflow starts a new line unless the current line is empty, so a
        // character wider than the space still gets its own line.
        for (ch in text) {
            val w = textPaint.measureText(ch.toString())
            if (lw + w > interiorAvail && line.isNotEmpty()) {
                textLines.add(line.toString()); line = StringBuilder(); lw = 0f
            }
            line.append(ch); lw += w
        }
        if (line.isNotEmpty()) textLines.add(line.toString())
        val nameW = namePaint.measureText(fromName)
        val textW = textLines.maxOfOrNull { textPaint.measureText(it) } ?: 0f
        val contentW = maxOf(nameW + avatarD + dp * 8, textW)
        // Width is clamped to 140 to 280 dp, so even a short name and text give a bubble at least
        // 140 dp wide.
        val w = (padH * 2 + avatarD + dp * 8 + contentW).coerceIn(140 * dp, 280 * dp)
        // Height stacks the vertical padding, the name row plus a 4 dp gap, 18 dp per text line
        // and the tail; for example, two lines give 20 + 11 + 4 + 36 + 14 = 85 dp.
        val h = padV * 2 + namePaint.textSize + 4 * dp +
                textLines.size * (textPaint.textSize + 3 * dp) + tailH
        setMeasuredDimension(w.toInt(), h.toInt())
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // The size comes only from the content, so the parent's width and height specs are not
        // consulted.
        computeSize(); setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private val bodyPath = Path()
    private val tailPath = Path()

    override fun onDraw(c: Canvas) {
        val bodyH = height - tailH
        val bodyW = width.toFloat()
        val hue = hueOf(fromCode)

        // 正文主体
        bodyPath.reset()
        bodyPath.addRoundRect(0f, 0f, bodyW, bodyH, radius, radius, Path.Direction.CW)
        strokePaint.shader = LinearGradient(
            0f, 0f, bodyW, bodyH,
            Color.parseColor("#7C3AED"), Color.parseColor("#4F46E5"),
            Shader.TileMode.CLAMP
        )
        // 尖角居中
        val tailCx = bodyW / 2f
        tailPath.reset()
        // The tail's base starts 2 px inside the body, so the two shapes overlap and join without
        // a gap.
        tailPath.moveTo(tailCx - tailW / 2f, bodyH - 2)
        tailPath.lineTo(tailCx + tailW / 2f, bodyH - 2)
        tailPath.lineTo(tailCx, bodyH + tailH - 2)
        tailPath.close()

        strokePaint.pathEffect = CornerPathEffect(3 * dp)
        c.drawPath(bodyPath, strokePaint)
        c.drawPath(tailPath, strokePaint)
        // The fills are drawn after both outlines, so they paint over the inner half of each
        // stroke and only the outer edge of the outline stays visible.
        c.drawPath(bodyPath, fillPaint)
        c.drawPath(tailPath, fillPaint)

        // 头像
        val cx = padH + avatarD / 2f
        val cy = padV + avatarD / 2f + 2 * dp
        // The gradient runs from the code's hue to a darker hue shifted by 28 degrees, wrapping at
        // 360, with its centre offset up and to the left of the disc.
        avatarPaint.shader = RadialGradient(
            cx - avatarD / 6f, cy - avatarD / 6f, avatarD,
            Color.HSVToColor(floatArrayOf(hue, 0.62f, 0.95f)),
            Color.HSVToColor(floatArrayOf((hue + 28) % 360f, 0.68f, 0.72f)),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, avatarD / 2f, avatarPaint)
        // Shows the first character of the name, or a question mark when the name is empty;
        // subtracting half of ascent plus descent centres the glyph vertically on cy.
        c.drawText(fromName.takeIf { it.isNotEmpty() }?.substring(0, 1) ?: "?",
            cx, cy - (avatarCharPaint.fontMetrics.ascent + avatarCharPaint.fontMetrics.descent) / 2f,
            avatarCharPaint)

        // 名字在上，正文在下
        c.drawText(fromName, cx + avatarD / 2f + 8 * dp, padV + 4 * dp + namePaint.textSize, namePaint)
        // The first text baseline sits one text size plus 2 dp below the name row, and each later
        // line moves down by the same 18 dp step that computeSize used for the height.
        var ty = padV + namePaint.textSize + 4 * dp + textPaint.textSize + 2 * dp
        for (ln in textLines) {
            c.drawText(ln, cx + avatarD / 2f + 8 * dp, ty, textPaint)
            ty += textPaint.textSize + 3 * dp
        }

        // ×N 连发计数徽章
        if (count > 1) {
            val badgeText = "×$count"
            val badgeW = badgePaint.measureText(badgeText) + 10 * dp
            val rx = bodyW - 8 * dp; val ry = 6 * dp
            c.drawRoundRect(rx - badgeW, ry, rx, ry + 16 * dp, 8 * dp, 8 * dp, badgePaint)
            val fm = badgeTextPaint.fontMetrics
            c.drawText(badgeText, rx - badgeW / 2f,
                ry + 8 * dp - (fm.ascent + fm.descent) / 2f, badgeTextPaint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning true for every event keeps the later events, including the release, coming to
        // this view.
        if (e.action == MotionEvent.ACTION_UP) { onBubbleClick?.invoke(); performClick() }
        return true
    }

    companion object {
        const val SHOW_MS = 8000L
        fun hueOf(code: String): Float {
            val bytes = MessageDigest.getInstance("MD5").digest(code.toByteArray())
            // The first byte of the MD5 digest is scaled from 0..255 onto 0..360 degrees; for
            // example, a byte of 0x80 gives 128 / 255 * 360 ≈ 180.7.
            return (bytes[0].toInt() and 0xff) / 255f * 360f
        }
    }
}
