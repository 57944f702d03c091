/*
 * Tracks a pet's XP, level and activity counts as one JSON record in shared preferences, with
 * per-day counters that reset when the date changes. Each add method loads the record, updates its
 * counters and saves, then calls award, which reloads the stored record, adds XP and carries
 * overflow through level thresholds before saving again. Because award reads from storage, callers
 * must save their own changes before calling it or those changes are lost. Readers go through get,
 * which also rolls the day over.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object PetStats {
    private const val PREFS = "pet_stats"
    private const val XP_CLICK = 1
    /**
     * The check runs before adding, so at 1 XP per click exactly 20 clicks a day earn XP.
     */
    private const val XP_CLICK_DAILY_CAP = 20
    private const val XP_POT = 2
    private const val XP_POT_CUE = 1
    /**
     * The cap is checked before adding, so the daily total can pass it by one step: at 29 a
     * non-cue pot adds 2 and reaches 31.
     */
    private const val XP_POT_DAILY_CAP = 30
    private const val XP_TODO = 10
    private const val XP_POMODORO = 15
    private const val XP_FEED = 5

    private val LEVEL_TITLES = listOf(
        1 to "初来乍到",
        3 to "渐渐熟悉",
        5 to "朝夕相伴",
        7 to "默契十足",
        10 to "心灵相通",
        13 to "灵魂伴侣"
    )

    /**
     * Keeps the name of the last threshold not above level, so level 8 gets the title for 7, and
     * levels below 1 still get the first title.
     */
    fun levelTitle(level: Int): String {
        var title = LEVEL_TITLES.first().second
        for ((threshold, name) in LEVEL_TITLES) {
            if (level >= threshold) title = name
        }
        return title
    }

    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun load(ctx: Context): Data {
        // A missing record gives a fresh default at level 1 dated today, and unreadable JSON falls
        // back to the same default.
        val json = ctx.getSharedPreferences(PREFS, 0).getString("data", null) ?: return Data()
        return try {
            val j = JSONObject(json)
            Data(
                xp = j.optInt("xp", 0),
                level = j.optInt("level", 1).coerceAtLeast(1),
                feedCount = j.optInt("feed_count", 0),
                clickCount = j.optInt("click_count", 0),
                pomodoroTotal = j.optInt("pomodoro_total", 0),
                todosDone = j.optInt("todos_done", 0),
                date = j.optString("date", today()),
                dailyClickXp = j.optInt("daily_click_xp", 0),
                dailyPomodoro = j.optInt("daily_pomodoro", 0),
                dailyTodos = j.optInt("daily_todos", 0),
                dailyPot = j.optInt("daily_pot", 0),
                dailyPotXp = j.optInt("daily_pot_xp", 0)
            )
        } catch (_: Exception) {
            Data()
        }
    }

    private fun save(ctx: Context, d: Data) {
        val j = JSONObject().apply {
            put("xp", d.xp)
            put("level", d.level)
            put("feed_count", d.feedCount)
            put("click_count", d.clickCount)
            put("pomodoro_total", d.pomodoroTotal)
            put("todos_done", d.todosDone)
            put("date", d.date)
            put("daily_click_xp", d.dailyClickXp)
            put("daily_pomodoro", d.dailyPomodoro)
            put("daily_todos", d.dailyTodos)
            put("daily_pot", d.dailyPot)
            put("daily_pot_xp", d.dailyPotXp)
        }
        // apply updates the in-memory preferences at once, so the load inside award sees this
        // write.
        ctx.getSharedPreferences(PREFS, 0).edit().putString("data", j.toString()).apply()
    }

    private fun rollDaily(ctx: Context, d: Data): Data {
        val t = today()
        // Any date change resets the counters, including a clock moved backward; a save happens
        // only when a reset occurs.
        if (d.date != t) {
            d.date = t
            d.dailyClickXp = 0
            d.dailyPomodoro = 0
            d.dailyTodos = 0
            d.dailyPot = 0
            d.dailyPotXp = 0
            save(ctx, d)
        }
        return d
    }

    private fun award(ctx: Context, xp: Int): Pair<Boolean, Data> {
        // Reloads from storage, so it counts only what the caller has already saved.
        var d = rollDaily(ctx, load(ctx))
        var leveledUp = false
        // Zero or negative XP returns the record without adding anything.
        if (xp <= 0) return leveledUp to d
        d.xp += xp
        // Example: level 1 with 45 XP plus 15 gives 60, at least 50, so it becomes level 2 with 10
        // XP, and then needs 75.
        while (d.xp >= xpForLevel(d.level)) {
            d.xp -= xpForLevel(d.level)
            d.level += 1
            leveledUp = true
        }
        save(ctx, d)
        return leveledUp to d
    }

    // 升级曲线：每级比上一级多 25 XP（Lv1→2 需 50 XP）
    fun xpForLevel(level: Int) = 50 + (level - 1) * 25

    data class Data(
        var xp: Int = 0, var level: Int = 1,
        var feedCount: Int = 0, var clickCount: Int = 0,
        var pomodoroTotal: Int = 0, var todosDone: Int = 0,
        var date: String = today(),
        var dailyClickXp: Int = 0,
        var dailyPomodoro: Int = 0,
        var dailyTodos: Int = 0,
        var dailyPot: Int = 0,
        var dailyPotXp: Int = 0
    )

    fun addClick(ctx: Context): Pair<Boolean, Data> {
        val d = rollDaily(ctx, load(ctx))
        d.clickCount++
        if (d.dailyClickXp < XP_CLICK_DAILY_CAP) {
            d.dailyClickXp += XP_CLICK
            // This save must come before award, because award reloads the record.
            save(ctx, d)
            return award(ctx, XP_CLICK)
        }
        save(ctx, d)
        /**
         * Past the cap the click is still counted, but no XP is given and no level-up is reported.
         */
        return false to d
    }

    fun addFeed(ctx: Context): Pair<Boolean, Data> {
        // There is no day rollover here; award rolls the day after this save, and feedCount is not
        // a daily counter.
        val d = load(ctx)
        d.feedCount++
        save(ctx, d)
        return award(ctx, XP_FEED)
    }

    fun addPomodoro(ctx: Context): Pair<Boolean, Data> {
        val d = rollDaily(ctx, load(ctx))
        d.dailyPomodoro++
        d.pomodoroTotal++
        save(ctx, d)
        return award(ctx, XP_POMODORO)
    }

    fun addTodoDone(ctx: Context): Pair<Boolean, Data> {
        val d = rollDaily(ctx, load(ctx))
        d.dailyTodos++
        d.todosDone++
        save(ctx, d)
        return award(ctx, XP_TODO)
    }

    fun addPot(ctx: Context, isCue: Boolean): Pair<Boolean, Data> {
        val d = rollDaily(ctx, load(ctx))
        d.dailyPot++
        if (d.dailyPotXp < XP_POT_DAILY_CAP) {
            // Cue pots give 1 XP and others 2; both count toward the shared daily cap.
            val xp = if (isCue) XP_POT_CUE else XP_POT
            d.dailyPotXp += xp
            save(ctx, d)
            return award(ctx, xp)
        }
        save(ctx, d)
        return false to d
    }

    fun get(ctx: Context): Data = rollDaily(ctx, load(ctx))

    fun summary(ctx: Context): String {
        val d = get(ctx)
        return "Lv.${d.level} ${levelTitle(d.level)}"
    }

    fun summaryWithXp(ctx: Context): String {
        val d = get(ctx)
        return "Lv.${d.level} ${levelTitle(d.level)} · ${d.xp}/${xpForLevel(d.level)} XP"
    }

    fun dailySummary(ctx: Context): String {
        val d = get(ctx)
        // The interaction figure is today's click XP, so it stops at the cap even when more clicks
        // were counted.
        return "今日: 互动${d.dailyClickXp} · 🍅${d.dailyPomodoro} · 📝${d.dailyTodos} · 🎱${d.dailyPot}"
    }
}
