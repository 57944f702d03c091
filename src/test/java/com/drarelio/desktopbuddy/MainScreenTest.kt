package com.drarelio.desktopbuddy

import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshApp()
    @After fun tearDown() = stopPets()

    @Test fun mainScreenShowsTitleLevelAndTodaysCountsInTheFlatStyle() {
        PetStats.addPomodoro(app)
        val texts = launchMain().texts()
        assertTrue(texts.contains("我的桌面伙伴"))
        assertTrue(texts.contains("Lv.1 初来乍到 · 15/50 XP\n今日: 互动0 · 🍅1 · 📝0 · 🎱0"))
        assertTrue(texts.containsAll(listOf("宠物", "番茄钟", "呼")))
    }

    @Test fun startButtonAsksForTheOverlayThenStartsAndStopsThePet() {
        val a = launchMain()
        a.click("启动宠物")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        a.click("启动宠物")
        val pet = runStartedPet()
        assertTrue(PetService.isRunning)
        assertTrue(pet.get().petView.isAttachedToWindow)
        assertNotNull(shadowOf(pet.get()).lastForegroundNotification)

        a.click("停止宠物")
        assertEquals(PetService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        pet.destroy()
        assertFalse(PetService.isRunning)
        assertFalse(pet.get().petView.isAttachedToWindow)
    }

    @Test fun modeChosenWhilePetIsStoppedIsOnlySavedThenShownWhenItStarts() {
        val a = launchMain()
        a.choose(0, 1)
        assertEquals("2d", app.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).getString("pet_mode", null))
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        a.click("启动宠物")
        assertEquals("2D · 自动 · 小狐狸", runStartedPet().get().petView.text)
    }

    @Test fun modeMoodAndSceneChosenOnTheMainScreenSwitchTheRunningPet() {
        val (a, pet) = startPetFromMain()
        a.choose(0, 1)
        pet.deliver()
        assertEquals("2D · 自动 · 小狐狸", pet.get().petView.text)
        a.choose(1, 2)
        assertEquals("表情已切换", ShadowToast.getTextOfLatestToast())
        pet.deliver()
        a.choose(2, 2)
        pet.deliver()
        assertEquals("2D · 犯困 · 双人", pet.get().petView.text)
    }

    @Test fun tappingThePetEarnsXpUpToTheDailyCapAndTellsOfALevelUp() {
        repeat(3) { PetStats.addPomodoro(app) }
        val (_, pet) = startPetFromMain()
        repeat(4) { pet.get().petView.performClick() }
        assertEquals(49, PetStats.get(app).xp)
        assertNull(ShadowToast.getTextOfLatestToast())
        pet.get().petView.performClick()
        assertEquals("升级啦! Lv.2 初来乍到", ShadowToast.getTextOfLatestToast())
        repeat(20) { pet.get().petView.performClick() }
        assertEquals(20, PetStats.get(app).dailyClickXp)
        assertEquals(25, PetStats.get(app).clickCount)
    }
}
