/*
 * Saves the chosen scene key under "scene" in "pet_prefs". If PetService is running, it also sends
 * a SET_SCENE intent so the scene changes without a restart.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast

/** 场景切换 —— 切换时运行中的宠物实时换场景 */
class PetSceneListener(
    private val scenes: List<Pair<String, String>>,
    private val activity: MainActivity,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // scenes must match the spinner adapter's order, because pos indexes it directly.
        val key = scenes[pos].first
        val prefs = activity.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        // Re-selecting the stored scene, or "fox" when none is stored, writes nothing and sends no
        // intent.
        if (prefs.getString("scene", "fox") != key) {
            prefs.edit().putString("scene", key).apply()
            if (PetService.isRunning) {
                activity.startService(Intent(activity, PetService::class.java)
                    .setAction("com.drarelio.desktopbuddy.SET_SCENE").putExtra("scene", key))
                Toast.makeText(spinner.context, "已切换场景", Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
