package com.drarelio.desktopbuddy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.drarelio.desktopbuddy.FlatUi.flatBtn

/** 主界面: 宠物等级与开关、渲染模式/表情/场景、番茄钟, 以及「呼」。界面用代码搭一列, 由 FlatUi 换肤。 */
class MainActivity : Activity(), ShoutClient.Listener {

    companion object {
        val MODES = listOf("3d" to "3D", "2d" to "2D")
        val MOODS = listOf("auto" to "自动", "happy" to "开心", "sleepy" to "犯困", "sad" to "难过")
        val SCENES = listOf("fox" to "小狐狸", "pair" to "一对", "duo" to "双人")
        val POMO_MINS = intArrayOf(15, 25, 45, 60)

        fun label(items: List<Pair<String, String>>, key: String) = items.find { it.first == key }?.second ?: key
    }

    private lateinit var col: LinearLayout
    private lateinit var level: TextView
    private lateinit var petBtn: Button
    private lateinit var shout: ShoutClient
    private lateinit var status: TextView
    private lateinit var backup: TextView
    private lateinit var requestList: LinearLayout
    private lateinit var friendList: LinearLayout
    private lateinit var chat: LinearLayout
    private lateinit var history: TextView
    private var chosen = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        text(getString(R.string.app_title)).textSize = 22f
        level = text("")

        text("—— 宠物 ——")
        petBtn = button("启动宠物") { togglePet() }.apply { flatBtn(accent = true) }
        val prefs = getSharedPreferences("pet_prefs", MODE_PRIVATE)
        text("渲染模式")
        spinner(MODES, prefs.getString("pet_mode", "3d")) { PetModeListener(MODES, this, it) }
        text("表情")
        spinner(MOODS, prefs.getString("mood", "auto")) { PetMoodListener(MOODS, this, it) }
        text("场景")
        spinner(SCENES, prefs.getString("scene", "fox")) { PetSceneListener(SCENES, this, it) }

        text("—— 番茄钟 ——")
        spinner(POMO_MINS.map { "$it" to "$it 分钟" }, "${prefs.getInt("pomo_min", 25)}") {
            PomoMinListener(prefs, POMO_MINS)
        }
        button("开始番茄钟") { startPet("com.drarelio.desktopbuddy.START_POMO") }

        shout = ShoutClient.get(this)
        shoutSection()
        FlatUi.apply(col)
        setContentView(ScrollView(this).apply { setBackgroundColor(FlatUi.BG_PAGE); addView(col) })
        shout.addListener(this)
        shout.connect()
    }

    override fun onResume() {
        super.onResume()
        level.text = "${PetStats.summaryWithXp(this)}\n${PetStats.dailySummary(this)}"
        petBtn.text = if (PetService.isRunning) "停止宠物" else "启动宠物"
    }

    override fun onDestroy() {
        shout.removeListener(this)
        super.onDestroy()
    }

    private fun togglePet() {
        if (!PetService.isRunning) return startPet(null)
        stopService(Intent(this, PetService::class.java))
        petBtn.text = "启动宠物"
    }

    /** 启动宠物(可带一个动作); 没有悬浮窗权限时先去系统页授权。 */
    private fun startPet(action: String?) {
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        startForegroundService(Intent(this, PetService::class.java).setAction(action))
        petBtn.text = "停止宠物"
    }

    // ── 呼 ──────────────────────────────────────────────

    private fun shoutSection() {
        text("—— 呼 ——")
        status = text("")
        val name = edit("名字(最多 8 字)").apply { setText(shout.myName()) }
        button("改名") { shout.setName(name.text.toString()); toast("已改名") }
        val code = edit("好友的 6 位码")
        button("加好友") { if (!shout.addFriend(code.text.toString())) toast("请输入 6 位码, 并等连上中枢") }
        text("好友申请")
        requestList = column()
        text("好友")
        friendList = column()
        chat = column().apply { visibility = View.GONE }
        history = text("", chat)
        val msg = edit("呼点什么", chat).apply { filters = arrayOf(InputFilter.LengthFilter(ShoutClient.MAX_TEXT)) }
        button("呼!", chat) {
            if (shout.sendShout(chosen, msg.text.toString())) { msg.setText(""); showHistory() } else toast("没发出去, 等连上中枢再试")
        }
        button("清空记录", chat) { ShoutStore.clear(this, chosen); showHistory() }
        button("删除好友", chat) { shout.removeFriend(chosen) }.flatBtn(danger = true)
        text("备份码(换手机时用)")
        backup = text("")
        val restore = edit("粘贴备份码")
        button("恢复") { if (!shout.restore(restore.text.toString())) toast("备份码不对") }
    }

    private fun choose(code: String) {
        chosen = code
        chat.visibility = if (code.isEmpty()) View.GONE else View.VISIBLE
        showHistory()
    }

    private fun showHistory() {
        history.text = ShoutStore.last(this, chosen).joinToString("\n") { (if (it.mine) "我: " else "TA: ") + it.text }
    }

    override fun onConnection(online: Boolean) {
        status.text = if (online) "● 在线 · 我的码 ${shout.myCode}" else "○ 离线, 连接中…"
        status.setTextColor(if (online) FlatUi.OK else FlatUi.OFFLINE)
        backup.text = shout.backupString()
    }

    override fun onFriendsChanged(friends: List<ShoutClient.Friend>) {
        friendList.removeAllViews()
        if (friends.none { it.code == chosen }) choose("")
        for (f in friends) {
            button("${f.name} (${f.code}) · ${if (f.online) "在线" else "离线"}", friendList) { choose(f.code) }.apply {
                flatBtn()
                setTextColor(if (f.online) FlatUi.OK else FlatUi.OFFLINE)
            }
        }
    }

    override fun onRequestsChanged(requests: List<ShoutClient.Friend>) {
        requestList.removeAllViews()
        for (r in requests) {
            val row = column(requestList).apply { orientation = LinearLayout.HORIZONTAL }
            text("${r.name} (${r.code}) ", row)
            button("接受", row) { shout.acceptFriend(r.code) }
            button("忽略", row) { shout.ignoreFriend(r.code) }
        }
        FlatUi.apply(requestList)
    }

    override fun onFriendAdded(code: String, name: String) = toast("已加好友 ${name.ifEmpty { code }}")
    override fun onFriendRequest(code: String, name: String) = toast("$name ($code) 想加你为好友")
    override fun onFriendDeclined(code: String) = toast("$code 没有接受你的好友申请")
    override fun onShout(fromCode: String, fromName: String, text: String) { if (fromCode == chosen) showHistory() }
    override fun onNotice(msg: String) = toast(msg)

    // ── 搭界面的小工具 ──────────────────────────────────

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun text(s: String, to: LinearLayout = col) =
        TextView(this).apply { text = s; setTextColor(FlatUi.TEXT_PRI) }.also { to.addView(it) }

    private fun edit(hint: String, to: LinearLayout = col) =
        EditText(this).apply { this.hint = hint }.also { to.addView(it) }

    private fun button(s: String, to: LinearLayout = col, onClick: () -> Unit) =
        Button(this).apply { text = s; setOnClickListener { onClick() } }.also { to.addView(it) }

    private fun column(to: LinearLayout = col) =
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { to.addView(it) }

    /** 下拉框: 显示 items 的名字, 选中存着的 key。 */
    private fun spinner(items: List<Pair<String, String>>, key: String?, listener: (Spinner) -> AdapterView.OnItemSelectedListener) =
        Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items.map { it.second })
            setSelection(items.indexOfFirst { it.first == key }.coerceAtLeast(0), false)
            onItemSelectedListener = listener(this)
        }.also { col.addView(it) }
}
