/*
 * Stand-in for the four outside services that the pet calls through QuoteApi.httpGet (the quote
 * service v1.hitokoto.cn, the place services ip-api.com and ipinfo.io, and the weather service
 * api.open-meteo.com), which can't be reached here. One mockwebserver on a loopback port serves
 * them all; QuoteApi.base points the app at it, and the first path segment names the host.
 * Not the real services: it answers from what its run gives it.
 */
package com.drarelio.desktopbuddy.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubServices(
    /** (text, source) pairs; the quote service picks one at random. */
    private val quotes: List<Pair<String, String>>,
    /** The place ip-api answers; null makes it answer status "fail". */
    private val ipApiPlace: Place?,
    /** The place ipinfo answers; null makes it answer 404. */
    private val ipinfoPlace: Place?,
    private val weather: Now
) : Dispatcher() {

    data class Place(val city: String, val lat: Double, val lon: Double)

    /** The current weather, and today's sunrise and sunset as "yyyy-MM-dd'T'HH:mm". */
    data class Now(val temperature: Double, val code: Int, val isDay: Boolean, val sunrise: String, val sunset: String)

    /** The server itself: takeRequest() shows what the app asked, shutdown() stops it. */
    val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on a loopback port and returns the base address for QuoteApi.base. */
    fun start(): String {
        server.start()
        return server.url("/").toString()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = when (url.pathSegments.first()) {
            "v1.hitokoto.cn" -> quotes.random().let { (text, from) -> JSONObject().put("hitokoto", text).put("from", from) }
            "ip-api.com" -> ipApiPlace?.let {
                JSONObject().put("status", "success").put("city", it.city).put("lat", it.lat).put("lon", it.lon)
            } ?: JSONObject().put("status", "fail").put("message", "reserved range")
            "ipinfo.io" -> ipinfoPlace?.let { JSONObject().put("city", it.city).put("loc", "${it.lat},${it.lon}") }
            "api.open-meteo.com" -> JSONObject()
                .put("latitude", url.queryParameter("latitude")!!.toDouble())
                .put("longitude", url.queryParameter("longitude")!!.toDouble())
                .put("current_weather", JSONObject().put("temperature", weather.temperature)
                    .put("weathercode", weather.code).put("is_day", if (weather.isDay) 1 else 0))
                .put("daily", JSONObject().put("sunrise", JSONArray().put(weather.sunrise))
                    .put("sunset", JSONArray().put(weather.sunset)))
            else -> null
        } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    }
}
