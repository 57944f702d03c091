package com.drarelio.desktopbuddy

import android.os.Looper
import com.drarelio.desktopbuddy.stubs.StubServices
import com.drarelio.desktopbuddy.stubs.StubServices.Now
import com.drarelio.desktopbuddy.stubs.StubServices.Place
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PetExtrasTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hangzhou = Place("杭州", 30.25, 120.16)
    private val sunny = Now(21.5, 1, true, "2026-12-16T06:41", "2026-12-16T17:02")
    private var stub: StubServices? = null

    private fun services(quotes: List<Pair<String, String>> = listOf("一句话" to "某书"), ipApi: Place? = hangzhou,
                         ipinfo: Place? = null, now: Now = sunny) =
        StubServices(quotes, ipApi, ipinfo, now).also { stub = it; freshApp(services = it.start()) }

    @After fun tearDown() {
        stopPets()
        stub?.server?.shutdown()
    }

    @Test fun aPomodoroStartedFromTheMainScreenEndsInACountedPomodoro() {
        services()
        val a = launchMain()
        a.choose(3, 0)
        ShadowSettings.setCanDrawOverlays(true)
        a.click("开始番茄钟")
        val pet = runStartedPet().get()
        assertTrue(pet.petView.text.contains("🍅 专注 15 分钟"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertEquals(0, PetStats.get(app).pomodoroTotal)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(1 to 15, PetStats.get(app).let { it.pomodoroTotal to it.xp })
        assertEquals("🍅 番茄钟完成!", ShadowToast.getTextOfLatestToast())
        assertFalse(pet.petView.text.contains("🍅"))
    }

    @Test fun aShakeMakesThePetSayAQuoteFromTheService() {
        services(quotes = listOf("慢慢来" to "某人"))
        val shake = accelerometer()
        val pet = startPetFromMain().second.get()
        shake()
        idleUntil("the quote") { pet.petView.text.contains("「慢慢来」—— 某人") }
    }

    @Test fun theWeatherFromTheServiceShowsOnThePet() {
        services()
        val pet = startPetFromMain().second.get()
        idleUntil("the weather") { pet.petView.text.contains("杭州 晴朗 21.5°C") }
    }

    @Test fun shakeDetectorSeedsOnTheFirstSampleThenNeedsTheThresholdOutsideTheCooldown() {
        val d = ShakeDetector()
        assertFalse(d.feed(100f, 0f, 0f, 10_000))
        assertFalse(d.feed(110f, 0f, 0f, 10_100))   // 100 * 0.8 = 80, under 120
        assertTrue(d.feed(125f, 0f, 0f, 10_200))    // (80 + 225) * 0.8 = 244
        assertFalse(d.feed(160f, 0f, 0f, 11_000))   // inside the 1.4 s cooldown
        assertTrue(d.feed(200f, 0f, 0f, 12_700))
    }

    @Test fun weatherFallsBackToIpinfoAndReadsItsLoc() {
        services(ipApi = null, ipinfo = hangzhou, now = Now(5.0, 3, false, "", ""))
        val w = WeatherApi.fetch()!!
        assertEquals(listOf("杭州", 5.0, 3, false, 0L), listOf(w.city, w.temperature, w.weatherCode, w.isDay, w.sunriseMs))
        val asked = List(3) { stub!!.server.takeRequest().path!! }
        assertTrue(asked[0].startsWith("/ip-api.com/") && asked[1].startsWith("/ipinfo.io/"))
        assertTrue(asked[2], asked[2].contains("latitude=30.25&longitude=120.16"))
        stub!!.server.shutdown()
        services(ipApi = null, ipinfo = null)
        assertNull(WeatherApi.fetch())
    }

    @Test fun codeToStateMapsCodeRangesAndHeatOnlyByDay() {
        val day = listOf(0, 3, 45, 51, 67, 80, 71, 86, 95, 99, 4).map { WeatherApi.codeToState(it, true, 20.0) }
        assertEquals(listOf("clear_day", "cloudy", "fog", "rain", "rain", "rain", "snow", "snow", "thunderstorm",
            "thunderstorm", "clear_day"), day)
        assertEquals("hot", WeatherApi.codeToState(95, true, 33.0))
        assertEquals("clear_night", WeatherApi.codeToState(1, false, 35.0))
        assertEquals("rain", WeatherApi.codeToState(61, true, null))
        assertEquals("炎热", WeatherApi.stateLabel("hot"))
    }

    @Test fun quoteFallsBackToTheBuiltInListWhenTheServiceFailsOrSendsABlankQuote() {
        freshApp()
        val (text, from) = QuoteApi.fetch()
        assertTrue(text.isNotBlank() && from.isNotBlank())
        services(quotes = listOf("  " to "某书"))
        assertNotEquals("某书", QuoteApi.fetch().second)
        stub!!.server.shutdown()
        services(quotes = listOf("好句" to " "))
        assertEquals("好句" to "一言", QuoteApi.fetch())
    }
}
