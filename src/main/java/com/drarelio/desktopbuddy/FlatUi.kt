/*
 * Restyles an existing view tree into flat, rounded, outlined widgets by changing only
 * backgrounds, text colours, sizes and padding. apply walks the tree recursively and hands each
 * widget to a styling extension chosen by its type. Each extension builds its background through
 * rounded and converts sizes through dp. Every styler except flatCard sets TAG, and apply skips
 * views that already carry it, so running apply again does not restyle them. apply never calls
 * flatCard or flatHint.
 */
package com.drarelio.desktopbuddy

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/**
 * FlatUi — 将主界面的 Button / EditText / Spinner / CheckBox / 分组标题
 * 改造成"扁平描边卡片"风格。
 *
 * 原则：
 *  - 不动业务逻辑：只改 background drawable、字号、颜色、间距；
 *  - 不动布局结构：只改"外观属性"，不增删 View。
 */
object FlatUi {

    // 配色
    const val SURFACE      = 0xFFFFFFFF.toInt()
    const val SURFACE_ALT  = 0xFFF7F8FA.toInt()
    const val BG_PAGE      = 0xFFF2F3F5.toInt()
    const val BORDER       = 0xFFDFE2E7.toInt()
    const val BORDER_STR   = 0xFFC9CDD4.toInt()
    const val TEXT_PRI     = 0xFF181B21.toInt()
    const val TEXT_SEC     = 0xFF5B6270.toInt()
    const val TEXT_HINT    = 0xFF949BA6.toInt()
    const val ACCENT       = 0xFF4F46E5.toInt()
    const val ACCENT_BG    = 0xFFEEF0FE.toInt()
    const val OK           = 0xFF15803D.toInt()
    const val DANGER       = 0xFFDC2626.toInt()
    const val DANGER_BD    = 0xFFEFC9C9.toInt()
    const val WARN         = 0xFFB45309.toInt()
    const val WARN_BG      = 0xFFFEF6E7.toInt()
    const val WARN_BD      = 0xFFF3D9A4.toInt()
    const val OFFLINE      = 0xFFB0B6BF.toInt()

    /**
     * apply checks this marker with != (equals), and writing it replaces any tag the view held
     * before.
     */
    const val TAG = "dtb_flat"  // 给处理过的 View 打 tag，避免重复处理

    /**
     * Multiplies by screen density and truncates, e.g. 14f at density 2.625 gives 36.75, which
     * becomes 36 px.
     */
    fun View.dp(v: Float): Int = (v * resources.displayMetrics.density).toInt()

    /** 画一个圆角描边的矩形 drawable，作为控件背景。 */
    fun View.rounded(
        fill: Int,
        radiusDp: Float = 4f,
        strokeColor: Int = 0,
        strokeDp: Float = 1f
    ): GradientDrawable = GradientDrawable().apply {
        cornerRadius = this@rounded.dp(radiusDp).toFloat()
        setColor(fill)
        // A stroke colour of 0, the default, skips setStroke, so the drawable is fill only.
        if (strokeColor != 0) {
            setStroke(this@rounded.dp(strokeDp), strokeColor)
        }
    }

    // ───────── 按钮：扁平描边，可选主色实心 ─────────
    fun Button.flatBtn(accent: Boolean = false, danger: Boolean = false, minHeightDp: Float = 36f) {
        tag = TAG
        // accent is checked before danger, so if both are true the button gets the solid accent
        // style.
        val bg = when {
            accent -> rounded(ACCENT)
            danger -> rounded(SURFACE, strokeColor = DANGER_BD)
            else   -> rounded(SURFACE, strokeColor = BORDER_STR)
        }
        background = bg
        // 释放原主题 ButtonBackground tint，避免 GradientDrawable 被染色
        backgroundTintList = null
        // 关闭 Android 默认 press 阴影
        stateListAnimator = null
        setTextColor(when {
            accent -> 0xFFFFFFFF.toInt()
            danger -> DANGER
            else   -> TEXT_PRI
        })
        isAllCaps = false
        textSize = 13f
        // TextView's minHeight and View's minimumHeight are separate limits, so both are set to
        // the same value.
        minHeight = dp(minHeightDp)
        minimumHeight = dp(minHeightDp)
        setPadding(dp(14f), 0, dp(14f), 0)
    }

    // ───────── 输入框：白底描边 ─────────
    fun EditText.flatInput() {
        tag = TAG
        background = rounded(SURFACE, strokeColor = BORDER_STR)
        backgroundTintList = null
        setTextColor(TEXT_PRI)
        setHintTextColor(TEXT_HINT)
        textSize = 13f
        setPadding(dp(10f), dp(8f), dp(10f), dp(8f))
    }

    // ───────── 分组标题 ─────────
    fun TextView.flatSection() {
        tag = TAG
        // Strips leading and trailing em dashes and spaces, then any other whitespace, e.g. "——
        // Settings ——" becomes "Settings". The result no longer matches apply's dash test.
        val s = text.toString().trim('—', ' ').trim()
        text = s
        textSize = 12f
        setTextColor(TEXT_SEC)
        // Keeps the current font family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(18f), 0, dp(6f))
    }

    // ───────── 提示/小字 ─────────
    fun TextView.flatHint(sizeSp: Float = 11f) {
        tag = TAG
        textSize = sizeSp
        setTextColor(TEXT_HINT)
    }

    // ───────── 卡片背景 ─────────
    fun View.flatCard(fill: Int = SURFACE, stroke: Int = BORDER) {
        // Sets no TAG and is never reached from apply, so the caller must invoke it directly.
        background = rounded(fill, strokeColor = stroke)
        val p = dp(12f)
        setPadding(p, p, p, p)
    }

    // ───────── CheckBox ─────────
    fun CheckBox.flatCheck() {
        tag = TAG
        buttonTintList = ColorStateList.valueOf(ACCENT)
        setTextColor(TEXT_PRI)
        textSize = 13f
    }

    // ───────── Spinner ─────────
    fun Spinner.flatSpinner() {
        tag = TAG
        background = rounded(SURFACE, strokeColor = BORDER_STR)
        backgroundTintList = null
    }

    /** 遍历整棵 View 树，按控件类型统一改造外观。 */
    fun apply(root: View) {
        // Branch order matters: CheckBox is a Button, and Button and EditText are TextViews, so
        // the more specific types must be matched first.
        when (root) {
            is CheckBox -> if (root.tag != TAG) root.flatCheck()
            is Button -> if (root.tag != TAG) root.flatBtn()
            is EditText -> if (root.tag != TAG) root.flatInput()
            is Spinner -> if (root.tag != TAG) root.flatSpinner()
            is TextView -> {
                // A null text becomes an empty string, which fails the dash test below.
                val text = root.text?.toString().orEmpty()
                if (root.tag != TAG && text.startsWith("——") && text.endsWith("——")) {
                    root.flatSection()
                }
            }
        }
        // Children are visited after their parent is styled. A Spinner is also a ViewGroup, so its
        // item views are visited too.
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) apply(root.getChildAt(i))
        }
    }
}
