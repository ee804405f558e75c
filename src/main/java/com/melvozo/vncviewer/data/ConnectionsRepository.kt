/*
 * Persists saved connections and a few app-wide settings in one private SharedPreferences file.
 * The connection list is a single JSON array string under one key, while flags and per-connection
 * monitor layouts each have their own keys. Every list change reads the whole array through
 * loadConnections/fromJson, edits it in memory and rewrites it through writeConnections/toJson, so
 * each call replaces the entire stored list. Reads fill missing fields with defaults, so sparse
 * entries still load.
 */
package com.melvozo.vncviewer.data

import android.content.Context
import android.graphics.Rect
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 已保存的连接与应用设置，存于 SharedPreferences（连接列表为 JSON）。
 */
class ConnectionsRepository(context: Context) {
    /**
     * applicationContext is used so the repository never keeps an Activity alive; every key in the
     * companion object lives in this one file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("connections", Context.MODE_PRIVATE)

    fun loadConnections(): List<ConnectionItem> {
        // An absent key yields "[]", so a fresh install loads an empty list; a malformed stored
        // string throws from JSONArray.
        val array = JSONArray(prefs.getString(KEY_CONNECTIONS, "[]"))
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    /** 按 id 新增或更新；id 为空时分配新 id。密码仅在 storePassword 时保存（沿用 VNC 账号密码时的 SSH 密码亦然）。 */
    fun saveConnection(item: ConnectionItem): ConnectionItem {
        // A blank id gets a fresh UUID, so a new item becomes a new entry. The VNC password is
        // blanked unless storePassword is set. The SSH password is blanked only when storePassword
        // is off and the SSH login reuses the desktop credentials; a separately entered SSH
        // password is kept.
        val saved = item.copy(
            id = item.id.ifBlank { UUID.randomUUID().toString() },
            password = if (item.storePassword) item.password else "",
            ssh = if (item.storePassword || !item.ssh.reuseDesktopCredentials) item.ssh else item.ssh.copy(password = "")
        )
        // Dropping any entry with the same id before appending makes this an upsert, and moves the
        // saved item to the end of the list.
        val list = loadConnections().filter { it.id != saved.id } + saved
        writeConnections(list)
        return saved
    }

    fun deleteConnection(id: String) {
        writeConnections(loadConnections().filter { it.id != id })
    }

    /**
     * Only the matching entry's lastUsedAt changes; an unknown id leaves the contents unchanged,
     * but the list is still rewritten.
     */
    fun touchConnection(id: String, at: Long = System.currentTimeMillis()) {
        writeConnections(loadConnections().map { if (it.id == id) it.copy(lastUsedAt = at) else it })
    }

    var agreementsAccepted: Boolean
        get() = prefs.getBoolean(KEY_AGREEMENTS, false)
        set(value) = prefs.edit().putBoolean(KEY_AGREEMENTS, value).apply()

    var ctrlPassthrough: Boolean
        get() = prefs.getBoolean(KEY_CTRL_PASSTHROUGH, false)
        set(value) = prefs.edit().putBoolean(KEY_CTRL_PASSTHROUGH, value).apply()

    /**
     * Defaults to true, unlike the other flags here, which default to false.
     */
    fun isEdgeClampEnabled(): Boolean = prefs.getBoolean(KEY_EDGE_CLAMP, true)

    fun setEdgeClampEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_EDGE_CLAMP, enabled).apply()
    }

    /** 某连接手动设定的显示器布局；未设定时 null。 */
    fun loadManualMonitors(connectionId: String): List<Rect>? {
        // Each connection has its own key, the prefix followed by the id; a missing key returns
        // null rather than an empty list.
        val text = prefs.getString(KEY_MONITORS + connectionId, null) ?: return null
        val array = JSONArray(text)
        // Each element is a four-int array in left, top, right, bottom order, matching
        // saveManualMonitors; e.g. [[0,0,1920,1080]] becomes one Rect(0,0,1920,1080).
        return (0 until array.length()).map {
            val r = array.getJSONArray(it)
            Rect(r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3))
        }
    }

    fun saveManualMonitors(connectionId: String, rects: List<Rect>) {
        val array = JSONArray()
        rects.forEach { array.put(JSONArray(listOf(it.left, it.top, it.right, it.bottom))) }
        prefs.edit().putString(KEY_MONITORS + connectionId, array.toString()).apply()
    }

    private fun writeConnections(list: List<ConnectionItem>) {
        val array = JSONArray()
        list.forEach { array.put(toJson(it)) }
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next loadConnections already sees this list.
        prefs.edit().putString(KEY_CONNECTIONS, array.toString()).apply()
    }

    private fun toJson(item: ConnectionItem) = JSONObject()
        .put("id", item.id).put("name", item.name).put("address", item.address)
        .put("user", item.user).put("password", item.password)
        .put("storePassword", item.storePassword).put("touchScrollStep", item.touchScrollStep)
        .put("macMode", item.macMode).put("viewOnly", item.viewOnly)
        .put("lastUsedAt", item.lastUsedAt)
        .put("ssh", JSONObject()
            .put("enabled", item.ssh.enabled).put("host", item.ssh.host).put("port", item.ssh.port)
            .put("username", item.ssh.username).put("password", item.ssh.password)
            .put("authType", item.ssh.authType).put("privateKeyPath", item.ssh.privateKeyPath)
            .put("publicKeyPath", item.ssh.publicKeyPath).put("keyPassphrase", item.ssh.keyPassphrase)
            .put("knownHostsPath", item.ssh.knownHostsPath)
            .put("strictHostKeyCheck", item.ssh.strictHostKeyCheck)
            .put("remoteHost", item.ssh.remoteHost).put("remotePort", item.ssh.remotePort)
            .put("bindHost", item.ssh.bindHost).put("agentForwarding", item.ssh.agentForwarding)
            .put("reuseDesktopCredentials", item.ssh.reuseDesktopCredentials))

    /**
     * Only id is required, and getString throws if it is missing. Other fields fall back to opt
     * defaults: empty strings, false and 0, plus a scroll step of 3, SSH port 22 and authType 1. A
     * missing ssh object reads as an empty one, giving a disabled tunnel.
     */
    private fun fromJson(o: JSONObject): ConnectionItem {
        val s = o.optJSONObject("ssh") ?: JSONObject()
        return ConnectionItem(
            id = o.getString("id"),
            name = o.optString("name"),
            address = o.optString("address"),
            user = o.optString("user"),
            password = o.optString("password"),
            storePassword = o.optBoolean("storePassword"),
            touchScrollStep = o.optInt("touchScrollStep", 3),
            macMode = o.optBoolean("macMode"),
            viewOnly = o.optBoolean("viewOnly"),
            ssh = SshConnectionConfig(
                enabled = s.optBoolean("enabled"),
                host = s.optString("host"),
                port = s.optInt("port", 22),
                username = s.optString("username"),
                password = s.optString("password"),
                authType = s.optInt("authType", 1),
                privateKeyPath = s.optString("privateKeyPath"),
                publicKeyPath = s.optString("publicKeyPath"),
                keyPassphrase = s.optString("keyPassphrase"),
                knownHostsPath = s.optString("knownHostsPath"),
                strictHostKeyCheck = s.optBoolean("strictHostKeyCheck"),
                remoteHost = s.optString("remoteHost"),
                remotePort = s.optInt("remotePort"),
                bindHost = s.optString("bindHost"),
                agentForwarding = s.optBoolean("agentForwarding"),
                reuseDesktopCredentials = s.optBoolean("reuseDesktopCredentials")
            ),
            lastUsedAt = o.optLong("lastUsedAt")
        )
    }

    private companion object {
        const val KEY_CONNECTIONS = "connections"
        const val KEY_AGREEMENTS = "agreements_accepted"
        const val KEY_CTRL_PASSTHROUGH = "ctrl_passthrough"
        const val KEY_EDGE_CLAMP = "edge_clamp"
        const val KEY_MONITORS = "manual_monitors_"
    }
}
