package com.drarelio.desktopbuddy

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PetStatsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun store(json: String) =
        ctx.getSharedPreferences("pet_stats", 0).edit().putString("data", json).apply()

    @Test fun feedTodoAndPotAwardTheirXpAndCountThem() {
        PetStats.addFeed(ctx)
        PetStats.addTodoDone(ctx)
        PetStats.addPot(ctx, isCue = false)
        val d = PetStats.addPot(ctx, isCue = true).second
        assertEquals(5 + 10 + 2 + 1, d.xp)
        assertEquals(listOf(1, 1, 1, 2), listOf(d.feedCount, d.todosDone, d.dailyTodos, d.dailyPot))
    }

    @Test fun potXpStopsAtTheDailyCapWhileShotsStillCount() {
        repeat(20) { PetStats.addPot(ctx, isCue = false) }
        val d = PetStats.get(ctx)
        assertEquals(30, d.dailyPotXp)
        assertEquals(20, d.dailyPot)
        assertEquals(30, d.xp)
    }

    @Test fun oneAwardCanCrossSeveralLevels() {
        store("""{"xp":200,"level":1}""")
        val (up, d) = PetStats.addFeed(ctx)
        assertTrue(up)
        // 205 - 50 (Lv1) - 75 (Lv2) = 80, short of Lv3's 100.
        assertEquals(3 to 80, d.level to d.xp)
        assertEquals("Lv.3 渐渐熟悉 · 80/100 XP", PetStats.summaryWithXp(ctx))
    }

    @Test fun aNewDayResetsTheDailyCountersButKeepsTotalsAndXp() {
        store("""{"xp":30,"level":2,"click_count":40,"date":"2000-01-01","daily_click_xp":20,"daily_pomodoro":3,"daily_pot":9}""")
        val (up, d) = PetStats.addClick(ctx)
        assertFalse(up)
        assertEquals(listOf(31, 2, 41, 1, 0, 0), listOf(d.xp, d.level, d.clickCount, d.dailyClickXp, d.dailyPomodoro, d.dailyPot))
        assertEquals("今日: 互动1 · 🍅0 · 📝0 · 🎱0", PetStats.dailySummary(ctx))
    }

    @Test fun levelTitlesFollowTheirThresholds() {
        assertEquals(
            listOf("初来乍到", "初来乍到", "渐渐熟悉", "朝夕相伴", "默契十足", "心灵相通", "心灵相通", "灵魂伴侣"),
            listOf(0, 2, 3, 5, 7, 10, 12, 40).map { PetStats.levelTitle(it) })
    }

    @Test fun anUnreadableStoreStartsAgainFromFreshStats() {
        store("not json")
        assertEquals("Lv.1 初来乍到 · 0/50 XP", PetStats.summaryWithXp(ctx))
        PetStats.addFeed(ctx)
        assertEquals(5, JSONObject(ctx.getSharedPreferences("pet_stats", 0).getString("data", null)!!).getInt("xp"))
    }
}
