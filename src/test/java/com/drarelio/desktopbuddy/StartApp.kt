package com.drarelio.desktopbuddy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.drarelio.desktopbuddy.stubs.StubHub
import com.drarelio.desktopbuddy.stubs.StubServices
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * Starts the app in its host, Robolectric: `mvn -q test -Dtest=StartApp` (the plain test run skips
 * it). It brings up the stand-in services and hub on loopback, points the app's settings at them,
 * opens the main screen, starts the pet as a user would, shakes the phone, prints what the main
 * screen and the pet show, and draws both into target/main.png and target/pet.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val services = StubServices(listOf("慢慢来，比较快。" to "某本书"), StubServices.Place("杭州", 30.25, 120.16), null,
            StubServices.Now(21.5, 1, true, "2026-12-16T06:41", "2026-12-16T17:02"))
        val hub = StubHub()
        freshApp(hub = hub.start(), services = services.start())
        val shake = accelerometer()
        ShadowSettings.setCanDrawOverlays(true)

        val main = launchMain()
        idleUntil("the hub") { main.texts().any { it.startsWith("● 在线") } }
        main.click("启动宠物")
        val pet = runStartedPet().get()
        idleUntil("the weather") { pet.petView.text.contains("°C") }
        shake()
        idleUntil("a quote") { pet.petView.text.contains("「") }

        println("== 主界面 ==\n" + main.texts().filter { it.isNotBlank() }.joinToString("\n"))
        println("== 宠物 ==\n" + pet.petView.text)
        val column = (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        snap(column, "main")
        snap(pet.petView, "pet")
        stopPets()
        hub.stop()
        services.server.shutdown()
    }

    private fun snap(v: View, name: String) {
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(FlatUi.BG_PAGE) }.also { v.draw(it) }
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name.png")
    }
}
