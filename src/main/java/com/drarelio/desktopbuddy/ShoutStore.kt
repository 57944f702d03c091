/*
 * Keeps a chat history for each code in private SharedPreferences, storing each code's messages as
 * one JSON array string of objects with a mine flag, text and timestamp. append reads the array,
 * adds a message and writes it back trimmed to the newest 50, while last reads it back oldest
 * first.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// 本地消息存储：SharedPreferences + JSON
object ShoutStore {

    private const val PREFS = "shout_msgs"
    private const val KEEP = 50

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun last(ctx: Context, code: String, limit: Int = KEEP): List<Msg> {
        val arr = loadArr(ctx, code)
        val out = ArrayList<Msg>()
        // For example, with 50 stored and a limit of 10, reading starts at index 40; a limit above
        // the count starts at 0.
        val start = (arr.length() - limit).coerceAtLeast(0)
        for (i in start until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                Msg(
                    mine = o.optInt("m") == 1,
                    text = o.optString("t"),
                    ts = o.optLong("ts")
                )
            )
        }
        return out
    }

    fun append(ctx: Context, code: String, mine: Boolean, text: String) {
        val arr = loadArr(ctx, code)
        val obj = JSONObject()
            .put("m", if (mine) 1 else 0)
            .put("t", text)
            .put("ts", System.currentTimeMillis())
        arr.put(obj)
        // 只保留最后 KEEP 条
        while (arr.length() > KEEP) arr.remove(0)
        prefs(ctx).edit().putString(code, arr.toString()).apply()
    }

    fun clear(ctx: Context, code: String) {
        prefs(ctx).edit().remove(code).apply()
    }

    private fun loadArr(ctx: Context, code: String): JSONArray {
        val s = prefs(ctx).getString(code, null) ?: return JSONArray()
        // A missing or unparsable value reads as an empty history, so the next append overwrites a
        // bad entry with a fresh array.
        return try { JSONArray(s) } catch (e: Exception) { JSONArray() }
    }

    data class Msg(val mine: Boolean, val text: String, val ts: Long)
}
