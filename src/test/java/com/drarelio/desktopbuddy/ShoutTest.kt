package com.drarelio.desktopbuddy

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.drarelio.desktopbuddy.stubs.StubHub
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ShoutTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hub = StubHub(pingMs = 300)
    private lateinit var url: String
    private val peers = mutableListOf<Peer>()

    /** A second user: a plain WebSocket speaking the hub's protocol. */
    inner class Peer(val name: String) : WebSocketListener() {
        private val inbox = LinkedBlockingQueue<JSONObject>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)
        val code: String

        init {
            peers.add(this)
            send("register")
            val r = expect("registered")
            code = r.getString("code")
            send("login", "code" to code, "secret" to r.getString("secret"), "name" to name)
            expect("login_ok")
        }

        override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }

        fun send(type: String, vararg fields: Pair<String, String>) =
            ws.send(JSONObject().put("type", type).apply { fields.forEach { put(it.first, it.second) } }.toString())

        fun expect(type: String): JSONObject {
            while (true) {
                val m = inbox.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("$name got no $type")
                if (m.getString("type") == type) return m
            }
        }
    }

    @Before fun setUp() {
        url = hub.start()
        freshApp(hub = url)
    }

    @After fun tearDown() {
        stopPets()
        ShoutClient.get(app).shutdown()
        peers.forEach { it.ws.cancel() }
        hub.stop()
    }

    private val client get() = ShoutClient.get(app)

    private fun online(): MainActivity = launchMain().also { a ->
        idleUntil("login") { a.texts().any { it.startsWith("● 在线 · 我的码 ") } }
    }

    private fun MainActivity.type(hint: String, text: String) =
        views(window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    private fun MainActivity.waitFor(text: String) = idleUntil(text) { texts().any { it.contains(text) } }

    @Test fun registersShowsItsCodeRenamesAndRestoresOnAnotherPhone() {
        val a = online()
        val code = client.myCode
        val status = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("● 在线") }
        assertEquals("● 在线 · 我的码 $code" to FlatUi.OK, status.text.toString() to status.currentTextColor)
        assertTrue(code.matches(Regex("[A-Z0-9]{6}")))

        a.type("名字(最多 8 字)", "小明")
        a.click("改名")
        val friend = Peer("阿花")
        a.type("好友的 6 位码", friend.code)
        a.click("加好友")
        assertEquals("小明", friend.expect("friend_request").getString("name"))
        friend.send("accept_friend", "code" to code)
        a.waitFor("阿花 (${friend.code}) · 在线")
        val backup = client.backupString()
        assertTrue(a.texts().contains(backup))

        // Another phone: no identity yet, so it registers a code of its own.
        app.getSharedPreferences("shout_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        freshApp(hub = url)
        val b = online()
        assertFalse(client.myCode == code)
        b.type("粘贴备份码", backup.lowercase())
        // The hub answers the old socket's close only after the new one is open, as a far hub does.
        synchronized(hub) { b.click("恢复"); Thread.sleep(300) }
        b.waitFor("阿花 (${friend.code}) · 在线")
        Thread.sleep(300)
        b.waitFor("● 在线 · 我的码 $code")
        assertTrue(client.sendShout(friend.code, "换手机了"))
        assertEquals("换手机了", friend.expect("shout").getString("text"))
    }

    @Test fun addsAcceptsIgnoresAndRemovesFriendsAndSeesThemComeAndGo() {
        val a = online()
        val me = client.myCode
        val ignored = Peer("路人")
        ignored.send("add_friend", "code" to me)
        a.waitFor("路人 (${ignored.code}) ")
        assertEquals("路人 (${ignored.code}) 想加你为好友", ShadowToast.getTextOfLatestToast())
        a.click("忽略")
        assertEquals(me, ignored.expect("friend_declined").getString("code"))
        idleUntil("the request gone") { !a.texts().contains("路人 (${ignored.code}) ") }

        val asker = Peer("阿强")
        asker.send("add_friend", "code" to me)
        a.waitFor("阿强 (${asker.code}) ")
        a.click("接受")
        assertEquals(me, asker.expect("friend_added").getString("code"))
        a.waitFor("阿强 (${asker.code}) · 在线")

        a.type("好友的 6 位码", "abc")
        a.click("加好友")
        assertEquals("请输入 6 位码, 并等连上中枢", ShadowToast.getTextOfLatestToast())
        a.type("好友的 6 位码", "ZZZZZZ")
        a.click("加好友")
        idleUntil("the error notice") { ShadowToast.getTextOfLatestToast() == "❌ 没有这个码: ZZZZZZ" }

        asker.send("name_update", "name" to "强哥")
        a.waitFor("强哥 (${asker.code}) · 在线")
        asker.ws.close(1000, "bye")
        a.waitFor("强哥 (${asker.code}) · 离线")
        a.click("强哥 (${asker.code}) · 离线")
        a.click("删除好友")
        idleUntil("the friend gone") { a.texts().none { it.startsWith("强哥") } }
    }

    @Test fun shoutsGoBothWaysLiveAndAfterBeingOfflineWithHistoryAndABubbleOverThePet() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = online()
        val me = client.myCode
        val friend = Peer("阿花")
        friend.send("add_friend", "code" to me)
        a.waitFor("阿花 (${friend.code}) ")
        a.click("接受")
        a.waitFor("阿花 (${friend.code}) · 在线")
        a.click("阿花 (${friend.code}) · 在线")
        a.type("呼点什么", "吃饭了吗")
        a.click("呼!")
        assertEquals(listOf(me, "吃饭了吗"), friend.expect("shout").let { listOf(it.getString("from"), it.getString("text")) })

        a.click("启动宠物")
        val pet = runStartedPet().get()
        friend.send("shout", "to" to me, "text" to "吃了")
        friend.send("shout", "to" to me, "text" to "吃了")
        a.waitFor("我: 吃饭了吗\nTA: 吃了\nTA: 吃了")
        val wm = pet.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The shadow lists a view again when a second show comes before it is attached, though the
        // window manager refuses that add; distinct counts the bubbles on screen.
        val bubble = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<ShoutBubbleView>().distinct().single()
        assertEquals(listOf("阿花", friend.code, "2"), listOf(bubble.fromName, bubble.fromCode, "${bubble.count}"))
        bubble.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        a.click("清空记录")
        assertTrue(ShoutStore.last(app, friend.code).isEmpty())

        client.shutdown()
        a.waitFor("○ 离线")
        friend.expect("offline")
        friend.send("shout", "to" to me, "text" to "在吗")
        client.connect()
        a.waitFor("TA: 在吗")
    }

    @Test fun restoreParsesOnlyACodeAndA32HexSecret() {
        freshApp()
        val hex = "0123456789abcdef0123456789abcdef"
        assertFalse(client.restore("AB12CD$hex"))
        assertFalse(client.restore("AB12C-$hex"))
        assertFalse(client.restore("AB12CD-${hex.dropLast(1)}g"))
        assertFalse(client.restore("AB-12CD-$hex"))
        assertTrue(client.restore(" ab12cd : ${hex.uppercase()} "))
        assertEquals("AB12CD-$hex", client.backupString())
    }

    @Test fun sendShoutAndAddFriendRefuseWhatTheHubMustNotGet() {
        assertFalse(client.sendShout("AB12CD", "离线时不发"))
        online()
        assertFalse(client.sendShout("AB12CD", "   "))
        assertFalse(client.sendShout("AB12CD", "一二三四五六七八九十一二三四五"))
        assertFalse(client.addFriend("AB12C"))
        assertTrue(client.addFriend(" ab12cd "))
        assertTrue(client.sendShout("AB12CD", " 一二三四五六七八九十一二三四 "))
        assertEquals("一二三四五六七八九十一二三四", ShoutStore.last(app, "AB12CD").single().text)
    }

    @Test fun aRejectedLoginRegistersANewCode() {
        client.prefs().edit().putString("code", "AB12CD").putString("secret", "0".repeat(32)).apply()
        val a = launchMain()
        // The client registers again a second after the refusal.
        idleUntil("a new code") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            a.texts().any { it.startsWith("● 在线 · 我的码 ") }
        }
        assertEquals("凭证失效, 已重新注册新号码", ShadowToast.getTextOfLatestToast())
        assertFalse(client.myCode == "AB12CD")
        assertNotNull(client.prefs().getString("secret", null))
    }

    @Test fun shoutStoreKeepsTheLast50AndReadsUnreadableDataAsEmpty() {
        repeat(55) { ShoutStore.append(app, "AB12CD", it % 2 == 0, "第$it") }
        val msgs = ShoutStore.last(app, "AB12CD")
        assertEquals(listOf(50, "第5", "第54", false), listOf(msgs.size, msgs.first().text, msgs.last().text, msgs.first().mine))
        assertEquals(listOf("第53", "第54"), ShoutStore.last(app, "AB12CD", 2).map { it.text })
        app.getSharedPreferences("shout_msgs", Context.MODE_PRIVATE).edit().putString("AB12CD", "{bad").apply()
        assertTrue(ShoutStore.last(app, "AB12CD").isEmpty())
    }
}
