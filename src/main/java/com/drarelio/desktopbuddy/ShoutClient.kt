/*
 * Keeps one WebSocket session with the hub per process. connect() opens the socket, and onOpen
 * either logs in with the stored code and secret or asks to register. Each incoming JSON message
 * is parsed on the main thread and dispatched by its type field in handle(), which updates the
 * shared friends and requests lists, the online flag and myCode. Changes reach every registered
 * Listener through emit(). When the current socket fails or closes, scheduleReconnect() clears ws
 * and retries connect() after a doubling delay, until shutdown() sets wantStop.
 */
package com.drarelio.desktopbuddy

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 呼 App 的 WebSocket 客户端单例: 跟中枢保持长连接(断线自动重连), 管好友表/登录,
 * 发呼词, 并把连接状态/好友变化/收到的呼通过 Listener 同步给 UI。
 *
 * 设计要点:
 *  - 单例 + applicationContext。
 *  - 好友「在线/离线」靠中枢 online/offline 推送维护。
 *  - 断线后在后台按指数退避重连, UI 只反映当前状态。
 */
class ShoutClient private constructor(private val appCtx: Context) {

    companion object {
        private const val WS_URL = "wss://shout-hub.example/ws"

        // 一条呼最多的字数。
        const val MAX_TEXT = 14

        // SharedPreferences 文件与键: 这台机器在中枢的身份。
        private const val PREFS = "shout_prefs"
        /**
         * Code and secret together form the identity. onOpen logs in with both when present,
         * backupString joins them as code-secret, and login_fail removes both so the next
         * connection registers.
         */
        private const val KEY_CODE = "code"
        private const val KEY_SECRET = "secret"
        private const val KEY_NAME = "name"
        // 中枢地址; 没设时用 WS_URL。
        const val KEY_HUB = "hub"
        private const val TAG = "ShoutClient"

        @Volatile private var inst: ShoutClient? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each creating one. Only the
         * application context is kept.
         */
        fun get(ctx: Context): ShoutClient = inst ?: synchronized(this) {
            inst ?: ShoutClient(ctx.applicationContext).also { inst = it }
        }
    }

    /** 一个好友(在线状态靠中枢推送维护): 码/名/在线。 */
    data class Friend(val code: String, var name: String, var online: Boolean)

    /**
     * Every method has an empty default, so an implementer overrides only what it needs. Calls
     * made through emit() always arrive on the main looper.
     */
    interface Listener {
        fun onConnection(online: Boolean) {}
        /** 好友列表变化(初始列表/加删/上下线/改名)。 */
        fun onFriendsChanged(friends: List<Friend>) {}
        /** 有好友加上了。 */
        fun onFriendAdded(code: String, name: String) {}
        /** 被人加好友, 在等你接受。 */
        fun onFriendRequest(code: String, name: String) {}
        /** 你申请的好友被拒。 */
        fun onFriendDeclined(code: String) {}
        /** 待接受的好友申请列表变化。 */
        fun onRequestsChanged(requests: List<Friend>) {}

        /** 收到一条呼(实时或离线补发)。 */
        fun onShout(fromCode: String, fromName: String, text: String) {}
        /** 一次性提示文字(拉人结果/错误等)。 */
        fun onNotice(msg: String) {}
    }

    /**
     * Incoming messages, listener callbacks and backoff retries are all posted here, so handle()
     * and the list mutations run on one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Listener>()
    /**
     * The client is built lazily once and reused across reconnects. ws is non-null from the moment
     * a socket is requested until it fails, is closed, or is replaced.
     */
    private var client: OkHttpClient? = null
    private var ws: WebSocket? = null

    /** 连接是否已登录在线。 */
    @Volatile var online = false
        private set

    /** 主动停掉就不再重连。默认一直尝试连接。 */
    private var wantStop = false

    /** 本机中枢码(6位, 没注册时为空)。 */
    @Volatile var myCode: String = ""
        private set

    /**
     * Both lists are rebuilt on login_ok and edited in place by later pushes. Listeners receive
     * toList() copies, not these lists.
     */
    val friends = mutableListOf<Friend>()
    val requests = mutableListOf<Friend>()

    /**
     * Unlike emit(), the initial state is delivered synchronously on the caller's thread before
     * this returns.
     */
    fun addListener(l: Listener) {
        synchronized(listeners) { listeners.add(l) }
        // 马上把当前状态推一遍, 新订阅者不用等下一次变化就能渲染。
        l.onConnection(online); l.onFriendsChanged(friends.toList()); l.onRequestsChanged(requests.toList())
    }

    fun removeListener(l: Listener) { synchronized(listeners) { listeners.remove(l) } }

    fun prefs(): SharedPreferences = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun myName(): String = prefs().getString(KEY_NAME, "") ?: ""

    /** 启动/唤醒连接: 已在连或已连上就忽略。 */
    fun connect() {
        // ws is assigned synchronously below, so a second call while the handshake is still
        // pending returns here. After a failure, scheduleReconnect nulls ws so the retry can pass.
        if (online || ws != null) return
        wantStop = false
        // Drops a pending backoff retry, so a manual connect is not followed by a second timed
        // attempt.
        main.removeCallbacks(retryRunnable)
        if (client == null) {
            client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                // 不开 OkHttp 自带 ping; 保活靠中枢的 ping/pong。
                .pingInterval(0, TimeUnit.SECONDS)
                .build()
        }
        // A stored hub value wins. WS_URL is used only when the key is absent.
        val req = Request.Builder().url(prefs().getString(KEY_HUB, null) ?: WS_URL).build()
        ws = client!!.newWebSocket(req, listener)
    }

    /** 彻底关连接, 不再重连。 */
    fun shutdown() {
        // wantStop is set before closing, so this socket's onClosed schedules no retry. Nulling ws
        // also means that socket no longer matches ws in either callback.
        wantStop = true; main.removeCallbacks(retryRunnable)
        ws?.close(1000, "bye"); ws = null
        updateOnline(false)
    }

    // ── 对外动作 ────────────────────────────────

    /** 把收到的一条呼记到呼历史(空的不记, 出错忽略)。 */
    private fun recordIncoming(fromCode: String, text: String) {
        if (fromCode.isBlank() || text.isBlank()) return
        runCatching { ShoutStore.append(appCtx, fromCode, false, text) }
    }

    /** 发一条呼给好友(经中枢转发)。成功发出返回 true。 */
    fun sendShout(to: String, textRaw: String): Boolean {
        // Length counts UTF-16 chars after trimming. With MAX_TEXT 14, a 14-char message passes
        // and a 15-char one is rejected. A character outside the BMP, such as most emoji, counts
        // as two.
        val t = textRaw.trim()
        if (t.isEmpty()) return false
        // 硬守卫: 超过 MAX_TEXT 字不发。
        if (t.length > MAX_TEXT) return false
        // Requires a completed login, not just an open socket.
        if (!online) return false
        val sent = send(JSONObject().put("type", "shout").put("to", to).put("text", t))
        // send() is false when there is no socket or the message was not queued, and then nothing
        // is written to history.
        if (sent) {
            // 发出了才记到本地历史。
            runCatching { ShoutStore.append(appCtx, to, true, t) }
        }
        return sent
    }

    /** 按 6 位码加好友。 */
    fun addFriend(code: String): Boolean {
        // " ab12cd" becomes "AB12CD". Any length other than 6 after trimming is rejected without
        // sending, but the characters themselves are not checked.
        val c = code.trim().uppercase()
        if (c.length != 6) return false
        return send(JSONObject().put("type", "add_friend").put("code", c))
    }

    /** 接受一条好友申请。 */
    fun acceptFriend(code: String): Boolean =
        send(JSONObject().put("type", "accept_friend").put("code", code))

    /** 忽略一条好友申请。 */
    fun ignoreFriend(code: String): Boolean =
        send(JSONObject().put("type", "ignore_friend").put("code", code))

    /** 删好友。 */
    fun removeFriend(code: String): Boolean =
        send(JSONObject().put("type", "remove_friend").put("code", code))

    /** 改显示名(最多 8 字, 本机持久化 + 在线时立即推到中枢)。 */
    fun setName(name: String) {
        // take(8) keeps the first 8 UTF-16 chars, so "abcdefghij" is saved as "abcdefgh".
        val n = name.trim().take(8)
        prefs().edit().putString(KEY_NAME, n).apply()
        // The name is saved even when offline, and onOpen sends it with the next login. An empty
        // name is saved but not pushed.
        if (online && n.isNotEmpty()) send(JSONObject().put("type", "name_update").put("name", n))
    }

    /**
     * Returns "" when either part is missing. The code-secret format is the one restore() parses.
     */
    fun backupString(): String {
        val code = prefs().getString(KEY_CODE, null) ?: return ""
        val secret = prefs().getString(KEY_SECRET, null) ?: return ""
        return "$code-$secret"
    }

    /** 从 备份字符串 恢复身份(用同码换设备)。重连进中枢后拿回好友列表。 */
    fun restore(backup: String): Boolean {
        // Spaces are removed and ':' becomes '-', so "ab12cd:0f…" and "AB12CD - 0f…" both split
        // into code and secret. Uppercasing the whole string first is undone for the secret below.
        val parts = backup.trim().uppercase()
            .replace(" ", "").replace(":", "-")
            .split("-")
        // An extra dash yields more than two parts and is rejected.
        if (parts.size != 2) return false
        val code = parts[0]
        val secret = parts[1].lowercase()
        // The code is checked only for length. The secret must be exactly 32 lowercase hex chars
        // after lowercasing.
        if (code.length != 6 || secret.length != 32 || !secret.all { it in '0'..'9' || it in 'a'..'f' }) return false
        // The prefs are written before shutdown() and connect(), so the new socket's onOpen reads
        // the new pair. connect() also clears the wantStop flag that shutdown() set.
        prefs().edit().putString(KEY_CODE, code).putString(KEY_SECRET, secret).apply()
        // 断开重连以 login 进入新身份
        shutdown(); connect(); return true
    }

    // ── 内部: 连接/收发 ──────────────────────────────────────────────

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "WS open")
            // Prefs are read fresh on every open, so after login_fail clears the keys this branch
            // sends register.
            val p = prefs()
            val c = p.getString(KEY_CODE, null)
            val s = p.getString(KEY_SECRET, null)
            if (c != null && s != null) {
                webSocket.send(JSONObject().put("type", "login")
                    .put("code", c).put("secret", s)
                    .put("name", p.getString(KEY_NAME, "") ?: "").toString())
            } else {
                webSocket.send(JSONObject().put("type", "register").toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Only the first 200 chars are logged.
            Log.d(TAG, "<< ${text.take(200)}")
            // A malformed message is logged and dropped, and the socket stays open. Messages are
            // handled on the main thread, where listeners read the friend and request lists.
            main.post { try { handle(JSONObject(text)) } catch (e: Exception) { Log.w(TAG, "bad msg: ${e.message}") } }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WS fail: ${t.message}")
            // A socket that is no longer ws (closed by shutdown, restore or login_fail) changes
            // nothing, so it can't clear the socket that replaced it.
            if (webSocket === ws) scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "WS closed: $code $reason")
            // As in onFailure, only the current socket schedules a retry; after shutdown() none
            // is scheduled, as scheduleReconnect checks wantStop.
            if (webSocket === ws && !wantStop) scheduleReconnect()
        }
    }

    /**
     * Returns false when there is no socket. Otherwise it returns WebSocket.send's result, which
     * is false once the socket is closing or its outgoing queue is full.
     */
    private fun send(o: JSONObject): Boolean {
        val s = ws ?: return false
        Log.d(TAG, ">> $o")
        return s.send(o.toString())
    }

    // 退避重连: 5s 起, 每次×2 封顶 60s, 登录成功后归位。
    private var retryMs = 5000L
    private val retryRunnable = Runnable { connect() }
    private fun scheduleReconnect() {
        // Called from OkHttp callback threads. Nulling ws lets the next connect() open a new
        // socket, and updateOnline(false) notifies only if the state actually changes.
        ws = null; updateOnline(false)
        if (wantStop) return
        // Removing before posting keeps at most one retry pending.
        main.removeCallbacks(retryRunnable)
        main.postDelayed(retryRunnable, retryMs)
        // Successive delays run 5s, 10s, 20s, 40s, 60s, 60s, and so on, until login_ok resets
        // retryMs.
        retryMs = (retryMs * 2).coerceAtMost(60_000L)
    }

    private fun handle(m: JSONObject) {
        when (m.optString("type")) {
            "registered" -> {
                // A new identity is saved, then login is sent on the same socket without
                // reconnecting.
                myCode = m.optString("code")
                prefs().edit().putString(KEY_CODE, myCode)
                    .putString(KEY_SECRET, m.optString("secret")).apply()
                Log.i(TAG, "registered as $myCode")
                send(JSONObject().put("type", "login").put("code", myCode)
                    .put("secret", m.optString("secret")).put("name", myName()))
            }
            "login_ok" -> {
                // Read from prefs so that myCode shows whichever identity just logged in,
                // including one set by restore().
                myCode = prefs().getString(KEY_CODE, "") ?: ""
                retryMs = 5000L
                // The hub's list replaces the local one completely on every login.
                friends.clear()
                val fs = m.optJSONArray("friends") ?: JSONArray()
                for (i in 0 until fs.length()) {
                    val f = fs.getJSONObject(i)
                    friends.add(Friend(
                        f.optString("code"),
                        f.optString("name").ifEmpty { f.optString("code") },
                        f.optBoolean("online")
                    ))
                }
                // Because emit posts in order, listeners see the connection change before the
                // friend and request lists.
                updateOnline(true)
                emit { it.onFriendsChanged(friends.toList()) }
                // 待接受的好友申请。
                requests.clear()
                val rs = m.optJSONArray("requests") ?: JSONArray()
                for (i in 0 until rs.length()) {
                    val r = rs.getJSONObject(i)
                    val c = r.optString("code")
                    requests.add(Friend(c, r.optString("name").ifEmpty { c }, false))
                }
                emit { it.onRequestsChanged(requests.toList()) }
                // 离线期间收到的呼: 先记历史再通知。
                val off = m.optJSONArray("offline") ?: JSONArray()
                for (i in 0 until off.length()) {
                    val o = off.getJSONObject(i)
                    val fc = o.optString("from"); val ft = o.optString("text")
                    recordIncoming(fc, ft)
                    emit { it.onShout(o.optString("from"),
                        o.optString("from_name").ifEmpty { "好友" },
                        o.optString("text")) }
                }
            }
            "login_fail" -> {
                // 身份失效: 清掉身份, 稍后按新注册再连。
                Log.w(TAG, "login_fail: ${m.optString("reason")}")
                // With both keys gone, the next onOpen sends register. The retry is posted after
                // 1s without touching retryMs, and since ws is nulled first, the old socket's
                // onClosed does not match ws and schedules nothing.
                prefs().edit().remove(KEY_CODE).remove(KEY_SECRET).apply()
                emit { it.onNotice("凭证失效, 已重新注册新号码") }
                ws?.close(1000, "re-register"); ws = null
                main.postDelayed(retryRunnable, 1000)
            }
            "friend_added" -> {
                // 不在列表就加上(在线)。
                val fc = m.optString("code")
                // A code already in the list is not added twice. New entries start as online.
                if (friends.none { it.code == fc }) {
                    friends.add(Friend(fc, m.optString("name").ifEmpty { fc }, true))
                    emit { it.onFriendsChanged(friends.toList()) }
                }
                // 顺带清掉同码的待接受申请。
                if (requests.any { it.code == fc }) {
                    requests.removeAll { it.code == fc }
                    emit { it.onRequestsChanged(requests.toList()) }
                }
                // Fires even when the friend was already listed, passing the raw name, which may
                // be empty.
                emit { it.onFriendAdded(fc, m.optString("name")) }
            }
            "friend_request" -> {
                // 被人加好友, 等你接受(进申请列表)。
                val c = m.optString("code")
                val n = m.optString("name").ifEmpty { c }
                // An empty or duplicate code is not added to requests, but onFriendRequest is
                // still emitted.
                if (c.isNotEmpty() && requests.none { it.code == c }) {
                    requests.add(Friend(c, n, false))
                    emit { it.onRequestsChanged(requests.toList()) }
                }
                emit { it.onFriendRequest(c, n) }
            }
            "friend_declined" ->
                emit { it.onFriendDeclined(m.optString("code")) }
            "friend_removed" -> {
                // Listeners are notified even if no entry matched.
                friends.removeAll { it.code == m.optString("code") }
                emit { it.onFriendsChanged(friends.toList()) }
            }
            "friend_request_ignored" -> {
                requests.removeAll { it.code == m.optString("code") }
                emit { it.onRequestsChanged(requests.toList()) }
            }
            "online"  -> markOnline(m.optString("code"), true)
            "offline" -> markOnline(m.optString("code"), false)
            "error"   -> emit { it.onNotice("❌ ${m.optString("msg")}") }
            "info"    -> emit { it.onNotice(m.optString("msg")) }
            "shout"   -> {
                // 先记历史再通知。
                recordIncoming(m.optString("from"), m.optString("text"))
                emit { it.onShout(
                    m.optString("from"),
                    m.optString("from_name").ifEmpty { "好友" },
                    m.optString("text")) }
            }
            "ping" -> send(JSONObject().put("type", "pong"))
            "name_update" -> {
                // 某好友改名了, 更新本地好友列表显示名并通知 UI 刷新。
                val f = friends.find { it.code == m.optString("code") }
                // A code not in the friend list is ignored.
                if (f != null) {
                    f.name = m.optString("name").ifEmpty { f.code }
                    emit { it.onFriendsChanged(friends.toList()) }
                }
            }
        }
    }

    /**
     * Codes not in the friend list are ignored without notifying anyone.
     */
    private fun markOnline(code: String, on: Boolean) {
        friends.find { it.code == code }?.let {
            it.online = on
            emit { l -> l.onFriendsChanged(friends.toList()) }
        }
    }

    private fun updateOnline(v: Boolean) {
        // Only real changes notify, so the repeated false calls from shutdown and
        // scheduleReconnect emit once.
        if (online == v) return
        online = v
        emit { it.onConnection(v) }
    }

    private fun emit(block: (Listener) -> Unit) {
        // The snapshot is taken under the lock before posting, so a listener added or removed
        // afterwards does not change this delivery. The callbacks run on the main thread even when
        // emit is called from an OkHttp thread.
        val snapshot = synchronized(listeners) { listeners.toList() }
        main.post { snapshot.forEach(block) }
    }
}
