/*
 * Stand-in for the 呼 hub (wss://shout-hub.example/ws), which can't be reached here: a small hub on
 * a loopback port, one mockwebserver WebSocket upgrade per connection, that does the hub's work
 * for every message ShoutClient sends and reads. It keeps its users in memory only. The setting
 * ShoutClient.KEY_HUB in shout_prefs points the app at it.
 */
package com.drarelio.desktopbuddy.stubs

import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubHub(private val pingMs: Long = 20_000) : Dispatcher() {

    private class User(val secret: String, var name: String) {
        val friends = linkedSetOf<String>()
        /** Codes that asked to befriend this user. */
        val requests = linkedSetOf<String>()
        /** Shouts kept while this user was offline. */
        var offline = JSONArray()
        var socket: WebSocket? = null
    }

    private val users = HashMap<String, User>()
    private val random = SecureRandom()
    private val server = MockWebServer().also { it.dispatcher = this }
    private val pinger = Executors.newSingleThreadScheduledExecutor()

    /** Starts on a loopback port and returns the address for ShoutClient.KEY_HUB. */
    fun start(): String {
        server.start()
        pinger.scheduleAtFixedRate({ pingAll() }, pingMs, pingMs, TimeUnit.MILLISECONDS)
        return "ws://${server.hostName}:${server.port}/ws"
    }

    fun stop() {
        pinger.shutdownNow()
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Connection())

    private fun msg(type: String) = JSONObject().put("type", type)

    private fun WebSocket.send(o: JSONObject) = send(o.toString())

    private fun newCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = String(CharArray(6) { chars[random.nextInt(chars.length)] })
            if (code !in users) return code
        }
    }

    private fun tellFriends(u: User, o: JSONObject) = u.friends.forEach { users[it]?.socket?.send(o) }

    @Synchronized private fun pingAll() = users.values.forEach { it.socket?.send(msg("ping")) }

    private inner class Connection : WebSocketListener() {
        /** The code logged in on this socket. */
        var me = ""

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubHub) {
            handle(webSocket, JSONObject(text))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@StubHub) { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(ws: WebSocket) = synchronized(this@StubHub) {
            val u = users[me] ?: return
            if (u.socket !== ws) return
            u.socket = null
            tellFriends(u, msg("offline").put("code", me))
        }

        private fun handle(ws: WebSocket, m: JSONObject) {
            val c = m.optString("code")
            if (m.optString("type") == "register") {
                val code = newCode()
                val secret = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                users[code] = User(secret, "")
                ws.send(msg("registered").put("code", code).put("secret", secret))
                return
            }
            if (m.optString("type") == "login") return login(ws, c, m)
            val u = users[me]?.takeIf { it.socket === ws } ?: return
            val other = users[c]
            when (m.optString("type")) {
                "add_friend" -> if (other == null) {
                    ws.send(msg("error").put("msg", "没有这个码: $c"))
                } else {
                    other.requests.add(me)
                    other.socket?.send(msg("friend_request").put("code", me).put("name", u.name))
                    ws.send(msg("info").put("msg", "已向 $c 发出好友申请"))
                }
                "accept_friend" -> if (u.requests.remove(c) && other != null) {
                    u.friends.add(c)
                    other.friends.add(me)
                    ws.send(msg("friend_added").put("code", c).put("name", other.name))
                    other.socket?.send(msg("friend_added").put("code", me).put("name", u.name))
                }
                "ignore_friend" -> if (u.requests.remove(c)) {
                    ws.send(msg("friend_request_ignored").put("code", c))
                    other?.socket?.send(msg("friend_declined").put("code", me))
                }
                "remove_friend" -> if (u.friends.remove(c) && other != null) {
                    other.friends.remove(me)
                    ws.send(msg("friend_removed").put("code", c))
                    other.socket?.send(msg("friend_removed").put("code", me))
                }
                "shout" -> {
                    val to = users[m.optString("to")]
                    if (to != null && m.optString("to") in u.friends) {
                        val s = msg("shout").put("from", me).put("from_name", u.name).put("text", m.optString("text"))
                        to.socket?.send(s) ?: to.offline.put(s)
                    }
                }
                "name_update" -> {
                    u.name = m.optString("name")
                    tellFriends(u, msg("name_update").put("code", me).put("name", u.name))
                }
            }
        }

        private fun login(ws: WebSocket, code: String, m: JSONObject) {
            val u = users[code]
            if (u == null || u.secret != m.optString("secret")) {
                ws.send(msg("login_fail").put("reason", "unknown code or wrong secret"))
                return
            }
            me = code
            u.socket = ws
            m.optString("name").takeIf { it.isNotEmpty() }?.let { u.name = it }
            val friends = JSONArray()
            u.friends.forEach { f ->
                val friend = users[f]!!
                friends.put(JSONObject().put("code", f).put("name", friend.name).put("online", friend.socket != null))
            }
            val requests = JSONArray()
            u.requests.forEach { r -> requests.put(JSONObject().put("code", r).put("name", users[r]!!.name)) }
            ws.send(msg("login_ok").put("friends", friends).put("requests", requests).put("offline", u.offline))
            u.offline = JSONArray()
            tellFriends(u, msg("online").put("code", code))
        }
    }
}
