/*
 * Stores the minute value at the selected position under "pomo_min" on every selection, with no
 * change check. pomoVals must follow the spinner's item order.
 */
package com.drarelio.desktopbuddy

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView

class PomoMinListener(
    private val prefs: SharedPreferences,
    private val pomoVals: IntArray
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        prefs.edit().putInt("pomo_min", pomoVals[pos]).apply()
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
