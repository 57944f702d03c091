package com.drarelio.desktopbuddy

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.drarelio.desktopbuddy.FlatUi.flatBtn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlatUiTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun applyStylesEachControlByItsNarrowestTypeAndOnlyDashedTitles() {
        val check = CheckBox(ctx)
        val plain = Button(ctx)
        val accent = Button(ctx).apply { flatBtn(accent = true) }
        val input = EditText(ctx)
        val spinner = Spinner(ctx)
        val title = TextView(ctx).apply { text = "—— 设置 ——" }
        val half = TextView(ctx).apply { text = "—— 设置" }
        val root = LinearLayout(ctx).apply {
            listOf(check, LinearLayout(ctx).apply { addView(plain) }, accent, input, spinner, title, half).forEach { addView(it) }
        }
        FlatUi.apply(root)

        assertEquals(FlatUi.ACCENT, check.buttonTintList!!.defaultColor)
        assertEquals(FlatUi.TEXT_PRI, plain.currentTextColor)
        assertEquals(0xFFFFFFFF.toInt(), accent.currentTextColor)
        assertEquals(FlatUi.TEXT_HINT, input.currentHintTextColor)
        assertEquals(FlatUi.TAG, spinner.tag)
        assertEquals("设置" to FlatUi.TEXT_SEC, title.text.toString() to title.currentTextColor)
        assertEquals("—— 设置", half.text.toString())
        assertNull(half.tag)
    }
}
