/*
 * Saves the selected mood key under "mood" in "pet_prefs". While PetService is running, it also
 * sends a SET_MOOD intent so the pet's expression changes live.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast

/** 表情切换 —— 切换时运行中的宠物实时切换 */
class PetMoodListener(
    private val moods: List<Pair<String, String>>,
    private val activity: MainActivity,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // moods must be in the same order as the spinner's items, because pos indexes it directly.
        val m = moods[pos].first
        val prefs = activity.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        // Choosing the stored value again, or "auto" when nothing is stored, does nothing.
        if (prefs.getString("mood", "auto") != m) {
            prefs.edit().putString("mood", m).apply()
            if (PetService.isRunning) {
                activity.startService(Intent(activity, PetService::class.java)
                    .setAction("com.drarelio.desktopbuddy.SET_MOOD").putExtra("mood", m))
                Toast.makeText(spinner.context, "表情已切换", Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
