/*
 * Fetches one quote text plus its source name from the hitokoto.cn JSON endpoint, and returns a
 * random built-in pair whenever the request fails, the JSON is bad or the text is blank. fetch
 * drives the request through httpGet, which redirects the URL through base when base is set.
 * httpGet reads the whole body as a UTF-8 string and returns null on any failure.
 */
package com.drarelio.desktopbuddy

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 取一句正文 + 来源名。
 *
 * 优先用 hitokoto.cn（返回 hitokoto + from），没网或失败时走一套内置的短语兜底。
 */
object QuoteApi {

    private const val HITOKOTO_URL =
        "https://v1.hitokoto.cn/?c=i&c=d&c=k"

    /**
     * Each entry is a (text, from) pair, the same shape fetch returns, so a fallback can be
     * returned directly.
     */
    private val FALLBACK_QUOTES = listOf(
        "生活明朗，万物可爱。" to "人间值得",
        "凡是过往，皆为序章。" to "莎士比亚",
        "种一棵树最好的时间是十年前，其次是现在。" to "谚语",
        "日拱一卒，功不唐捐。" to "胡适",
        "山高路远，看世界，也找自己。" to "网络",
        "今天也要好好吃饭，好好睡觉。" to "桌面伙伴",
        "慢慢来，比较快。" to "行胜于言",
        "心中有丘壑，眉目作山河。" to "网络",
        "但行好事，莫问前程。" to "增广贤文",
        "保持热爱，奔赴山海。" to "网络",
        "星光不问赶路人，时光不负有心人。" to "大冰",
        "道阻且长，行则将至。" to "荀子",
        "愿你走出半生，归来仍是少年。" to "网络",
    )

    /**
     * Empty on a phone. Otherwise every request goes to this base address instead, with the
     * original host as the first path segment: https://v1.hitokoto.cn/?c=i goes to
     * BASE/v1.hitokoto.cn/?c=i.
     */
    @Volatile var base = ""

    /** 调一次网，返回 (text, from)。永远不抛异常。 */
    fun fetch(): Pair<String, String> {
        try {
            val resp = httpGet(HITOKOTO_URL, timeoutMs = 6_000)
            if (resp != null) {
                val json = JSONObject(resp)
                val text = json.optString("hitokoto").trim()
                // optString yields an empty string for a missing key, so a missing or blank source
                // gets the default label.
                val from = json.optString("from").trim().ifEmpty { "一言" }
                // Blank text is treated like a failure and falls through to the fallback list.
                if (text.isNotEmpty()) return text to from
            }
        } catch (_: Exception) {
            // ignore, fallback below
        }
        return FALLBACK_QUOTES.random()
    }

    fun httpGet(urlStr: String, timeoutMs: Int): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = if (base.isEmpty()) urlStr else base.trimEnd('/') + "/" + urlStr.substringAfter("://")
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("User-Agent", "DesktopBuddyAndroid/1.0")
            }
            // Any status other than 200 yields null, and finally still disconnects.
            if (conn.responseCode != 200) return null
            val out = ByteArrayOutputStream()
            conn.inputStream.use { ins ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
            // The body is decoded only once it has been fully read, so multi-byte characters split
            // across 8192-byte reads stay intact.
            out.toString(Charsets.UTF_8.name())
        } catch (_: Exception) {
            // Timeouts, connect errors and bad URLs all become null, so callers only need to check
            // for null.
            null
        } finally {
            conn?.disconnect()
        }
    }
}
