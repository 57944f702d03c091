/*
 * Finds an approximate location from the public IP, first via ip-api.com and then via ipinfo.io,
 * fetches current weather plus today's sunrise and sunset from open-meteo, and maps WMO codes to
 * sprite state names and Chinese labels. Control flows from fetch to one geolocation step and then
 * to fetchWeather, with all HTTP going through QuoteApi.httpGet. Any failure along the path yields
 * null, and no state is kept between calls.
 */
package com.drarelio.desktopbuddy

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 用 ip-api.com / ipinfo.io 定位 + open-meteo 获取当前天气。
 * 返回天气对象或 null。
 */
object WeatherApi {

    /**
     * A sunrise or sunset value of 0 means the time was missing or could not be parsed.
     */
    data class Weather(
        val temperature: Double,    // 摄氏度
        val weatherCode: Int,       // WMO weather code
        val isDay: Boolean,
        val city: String,
        /** 今日日出 / 日落时刻（epoch ms）。0 表示未知。 */
        val sunriseMs: Long = 0L,
        val sunsetMs: Long = 0L
    )

    /**
     * 主流程：
     *   1. ip-api.com 拿城市 + 经纬度
     *   2. ipinfo.io fallback
     *   任一成功立刻拿经纬度去查天气；都失败返回 null。
     */
    fun fetch(): Weather? {
        /**
         * This try also covers JSON errors in the ip-api body and any exception from fetchWeather,
         * which has no try of its own.
         */
        return try {
            // 1. 试 ip-api（拿到 city + 经纬度一步到位）
            val geoText = QuoteApi.httpGet("http://ip-api.com/json/?lang=zh-CN&fields=status,lat,lon,city", 8000)
            if (geoText == null) {
                fallbackByIpInfo()
            } else {
                val geo = JSONObject(geoText)
                // A non-"success" status falls back to ipinfo.io instead of using partial
                // coordinates.
                if (geo.optString("status") != "success") {
                    fallbackByIpInfo()
                } else {
                    val lat = geo.optDouble("lat")
                    val lon = geo.optDouble("lon")
                    // An empty city name becomes "本地" so the label is never blank.
                    val city = geo.optString("city").ifEmpty { "本地" }
                    fetchWeather(lat, lon, city)
                }
            }
        } catch (_: Exception) { null }
    }

    /** ipinfo.io fallback：经纬度在 loc 字段里（"lat,lon"） */
    private fun fallbackByIpInfo(): Weather? {
        return try {
            val text = QuoteApi.httpGet("https://ipinfo.io/json", 8000) ?: return null
            val obj = JSONObject(text)
            // For example, "31.23,121.47" splits into two parts. Any other part count returns
            // null, and a bad number throws and is caught as null.
            val loc = obj.optString("loc").split(",")
            if (loc.size != 2) return null
            val lat = loc[0].toDouble()
            val lon = loc[1].toDouble()
            val city = obj.optString("city").ifEmpty { "本地" }
            fetchWeather(lat, lon, city)
        } catch (_: Exception) { null }
    }

    private fun fetchWeather(lat: Double, lon: Double, city: String): Weather? {
        // With timezone=auto, the daily sunrise and sunset strings come back in the location's
        // local time.
        val weatherUrl = "https://api.open-meteo.com/v1/forecast" +
            "?latitude=$lat&longitude=$lon" +
            "&current_weather=true" +
            "&timezone=auto" +
            "&daily=sunrise,sunset"
        val wText = QuoteApi.httpGet(weatherUrl, 12000) ?: return null
        val wObj = JSONObject(wText)
        // Missing current_weather returns null. A missing daily block only leaves the sun times at
        // 0.
        val cur = wObj.optJSONObject("current_weather") ?: return null
        val daily = wObj.optJSONObject("daily")
        // Index 0 of each daily array is today.
        val sunriseStr = daily?.optJSONArray("sunrise")?.optString(0)
        val sunsetStr = daily?.optJSONArray("sunset")?.optString(0)
        return Weather(
            temperature = cur.optDouble("temperature", 0.0),
            weatherCode = cur.optInt("weathercode", 0),
            isDay = cur.optInt("is_day", 1) == 1,
            city = city,
            sunriseMs = parseIsoLocal(sunriseStr),
            sunsetMs = parseIsoLocal(sunsetStr)
        )
    }

    /** 时间字符串格式为 "yyyy-MM-dd'T'HH:mm"（本地时区） */
    private fun parseIsoLocal(s: String?): Long {
        // Null, empty or unparsable input all map to 0L, the same "unknown" value that Weather
        // uses.
        if (s.isNullOrEmpty()) return 0L
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            sdf.timeZone = TimeZone.getDefault()
            sdf.parse(s)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    /** 把 WMO code 映射成 sprite state */
    fun codeToState(code: Int, isDay: Boolean, temp: Double?): String {
        // 高温优先（白天 33℃+ 任何天气都当炎热）
        if (temp != null && temp >= 33.0 && isDay) return "hot"

        // For code 61 at 34℃ by day, the result is "hot", while the same reading at night gives
        // "rain". Unlisted codes fall back to clear.
        return when (code) {
            0, 1, 2 -> if (isDay) "clear_day" else "clear_night"
            3 -> "cloudy"
            45, 48 -> "fog"
            in 51..67,
            80, 81, 82 -> "rain"
            71, 73, 75, 77,
            85, 86 -> "snow"
            95, 96, 99 -> "thunderstorm"
            else -> if (isDay) "clear_day" else "clear_night"
        }
    }

    /**
     * Any state not matched here, including unexpected strings, is labelled "未知".
     */
    fun stateLabel(state: String): String = when (state) {
        "clear_day" -> "晴朗"
        "clear_night" -> "晴夜"
        "cloudy" -> "阴天"
        "rain" -> "雨"
        "thunderstorm" -> "雷暴"
        "snow" -> "雪"
        "fog" -> "雾"
        "hot" -> "炎热"
        else -> "未知"
    }
}
