package com.drarelio.desktopbuddy

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings

/**
 * Runs the main looper until [cond] holds, while other threads (sockets, fetches) work. Its clock
 * stands still, so no delayed retry hides a fault.
 */
fun idleUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** A loopback address on which nothing listens. */
fun closedAddress(scheme: String): String = "$scheme://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

/**
 * A fresh ShoutClient singleton for this test's application, pointed at [hub] (a closed port by
 * default), and the outside services pointed at [services] (likewise).
 */
fun freshApp(hub: String = closedAddress("ws"), services: String = closedAddress("http")) {
    val inst = ShoutClient::class.java.getDeclaredField("inst").apply { isAccessible = true }
    (inst.get(null) as ShoutClient?)?.shutdown()
    inst.set(null, null)
    ShoutClient.get(RuntimeEnvironment.getApplication()).prefs().edit().putString(ShoutClient.KEY_HUB, hub).apply()
    QuoteApi.base = services
}

fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

private val pets = mutableListOf<ServiceController<PetService>>()

/** Creates and starts the service the app last asked for, as Android would. */
fun runStartedPet(): ServiceController<PetService> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    return Robolectric.buildService(PetService::class.java, intent).create().startCommand(0, 1).also { pets.add(it) }
}

/** Stops the pets a test left running, as Android does when the app goes. */
fun stopPets() {
    pets.filter { PetService.isRunning }.forEach { it.destroy() }
    pets.clear()
}

/** Opens the main screen, with the overlay permission granted, and starts the pet from it. */
fun startPetFromMain(): Pair<MainActivity, ServiceController<PetService>> {
    ShadowSettings.setCanDrawOverlays(true)
    val a = launchMain()
    a.click("启动宠物")
    return a to runStartedPet()
}

/** Hands the app's last service intent to the running pet. */
fun ServiceController<PetService>.deliver() =
    withIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).startCommand(0, 2)

/** Gives the phone an accelerometer (before the pet starts); the function returned shakes it. */
fun accelerometer(): () -> Unit {
    val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
    return {
        // Past ShakeDetector's cooldown, counted from the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        for (x in listOf(0f, 30f)) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(x, 0f, 9.8f)).build())
        }
    }
}

fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun MainActivity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** Chooses item [pos] of the main screen's spinner number [spinner]. */
fun MainActivity.choose(spinner: Int, pos: Int) {
    views(window.decorView).filterIsInstance<Spinner>()[spinner].setSelection(pos)
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.click(label: String) {
    views(window.decorView).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
