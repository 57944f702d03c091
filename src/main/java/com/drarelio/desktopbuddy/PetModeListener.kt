/*
 * Saves the spinner's chosen mode key to "pet_prefs" under "pet_mode". If PetService is running,
 * it also sends a SET_MODE intent so the pet switches right away. Only the first element of each
 * pair is read.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast

/** 渲染模式切换 —— 切换时运行中的宠物实时切换 */
class PetModeListener(
    private val modes: List<Pair<String, String>>,
    private val activity: MainActivity,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // pos indexes modes directly, so the list must follow the spinner adapter's order.
        val m = modes[pos].first
        val prefs = activity.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        // If the stored value (default "3d") already matches, nothing is written, sent or shown.
        if (prefs.getString("pet_mode", "3d") != m) {
            prefs.edit().putString("pet_mode", m).apply()
            if (PetService.isRunning) {
                activity.startService(Intent(activity, PetService::class.java)
                    .setAction("com.drarelio.desktopbuddy.SET_MODE").putExtra("mode", m))
                Toast.makeText(spinner.context, "已切换模式", Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
