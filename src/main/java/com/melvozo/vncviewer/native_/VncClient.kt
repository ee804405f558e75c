/*
 * Implements the client side of RFB to a VNC server, optionally through an SSH local port forward.
 * setSshTunnel must succeed before connect for the tunnel to be used; connect runs the handshake,
 * and one thread then keeps calling process() to decode server messages into an ARGB pixel array.
 * Other threads read that state through consumeDamage, blitFrameToBitmap and the clipboard
 * methods, all under frameLock. Outgoing events are encoded as byte arrays and queued on a single
 * writer thread. Failures become user-facing text in lastError and a nonzero return code.
 */
package com.melvozo.vncviewer.native_

import android.graphics.Bitmap
import android.graphics.Rect
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

data class FramebufferInfo(val width: Int, val height: Int)

/** 自上次 consumeDamage() 以来变化区域的外接矩形。 */
data class DamageRect(val x: Int, val y: Int, val width: Int, val height: Int)

/** 带给用户看的失败原因。 */
private class RfbException(message: String) : IOException(message)

/**
 * RFB 3.3/3.7/3.8 客户端（TCP，32 位真彩色，Raw/CopyRect/DesktopSize/ExtendedDesktopSize），
 * 可经 JSch 的 SSH 本地端口转发连接。读只在 connect()/process() 的线程上；发送经写线程排队，任何线程可调用。
 */
class VncClient : AutoCloseable {
    companion object {
        @Volatile
        private var storageRoot = ""
        private const val SEC_NONE = 1
        private const val SEC_VNC_AUTH = 2
        private const val SEC_VENCRYPT = 19
        private const val VENCRYPT_PLAIN = 256
        private val APPLE_SECURITY_TYPES = 30..35
        /**
         * Read timeout for the handshake and message bodies; process() lowers it to 5 ms only
         * while polling for the next message-type byte.
         */
        private const val IO_TIMEOUT_MS = 15_000

        /** 客户端文件（如默认的 known_hosts）所在目录。 */
        @JvmStatic
        fun configureStorageRoot(path: String) {
            storageRoot = path
            File(path).mkdirs()
        }
    }

    /**
     * One daemon thread keeps outgoing messages in call order without blocking callers, and it
     * does not keep the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "vnc-writer").apply { isDaemon = true } }
    private val frameLock = Any()
    /**
     * socket, input and output are set only after a successful handshake and are cleared together
     * by disconnect.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var input: DataInputStream? = null
    @Volatile private var output: OutputStream? = null
    @Volatile private var lastError = ""
    @Volatile private var serverName = ""
    @Volatile private var likelyMac = false
    @Volatile private var authLevel = 0
    @Volatile private var firstUpdate = false
    @Volatile private var sshSession: Session? = null
    /**
     * Local end of the SSH forward, set by setSshTunnel and used by connect while sshSession is
     * non-null.
     */
    private var tunnelHost = ""
    private var tunnelPort = 0

    // 以下由 frameLock 保护。
    private var fbWidth = 0
    private var fbHeight = 0
    /**
     * Row-major 0xAARRGGBB ints with stride fbWidth, the layout Bitmap.setPixels expects.
     */
    private var pixels = IntArray(0)
    private var screens: List<Rect> = emptyList()
    /**
     * Union of the areas changed since the last consumeDamage; null means nothing is pending.
     */
    private var damage: Rect? = null
    /**
     * remoteClipboard is text not yet taken; lastRemoteClipboard keeps the latest value so
     * requestClipboard can offer it again.
     */
    private var remoteClipboard: String? = null
    private var lastRemoteClipboard: String? = null

    fun connect(host: String, port: Int, user: String?, password: String?): Int {
        // Drops any earlier session but keeps the SSH tunnel, so a reconnect goes through it
        // again.
        disconnect()
        lastError = ""
        serverName = ""
        likelyMac = false
        val s = Socket()
        return try {
            s.tcpNoDelay = true
            // With a tunnel, the TCP connection goes to the local forward; the VNC server is then
            // reached from the SSH side.
            val target = if (sshSession != null) InetSocketAddress(tunnelHost, tunnelPort) else InetSocketAddress(host, port)
            // 10 s connect timeout; the read timeout applies from here on, so each handshake read
            // waits at most IO_TIMEOUT_MS.
            s.connect(target, 10_000)
            s.soTimeout = IO_TIMEOUT_MS
            // The 64 KiB buffer serves the many small reads of an update from memory, and its
            // available() count lets process() drain several messages per call.
            val inp = DataInputStream(BufferedInputStream(s.getInputStream(), 1 shl 16))
            val out = s.getOutputStream()
            handshake(inp, out, user, password)
            socket = s
            input = inp
            output = out
            0
        } catch (e: Exception) {
            runCatching { s.close() }
            lastError = when (e) {
                is RfbException -> e.message.orEmpty()
                is ConnectException -> "连接被拒绝"
                is UnknownHostException -> "无法解析主机：$host"
                is SocketTimeoutException -> "连接超时"
                is EOFException -> "服务器关闭了连接"
                else -> "连接失败：${e.message ?: e.javaClass.simpleName}"
            }
            // 0 means connected; 1 means failed, with the reason in lastError.
            1
        }
    }

    private fun handshake(inp: DataInputStream, out: OutputStream, user: String?, password: String?) {
        // The server's ProtocolVersion is exactly 12 ASCII bytes, e.g. "RFB 003.008\n".
        val banner = String(ByteArray(12).also { inp.readFully(it) }, Charsets.US_ASCII)
        val version = Regex("RFB (\\d{3})\\.(\\d{3})\n").matchEntire(banner) ?: throw RfbException("不是 VNC 服务器")
        val serverMinor = version.groupValues[2].toInt()
        // 3.889 是 Apple 的服务器，按 3.8 协商。
        likelyMac = serverMinor == 889
        // Picks the highest version this client knows that does not exceed the server's: 3.8 for
        // 3.8 and above (including 3.889 or any major above 3), 3.7 for 3.7, and 3.3 for anything
        // else, e.g. 3.5.
        val minor = when {
            version.groupValues[1].toInt() > 3 || serverMinor >= 8 -> 8
            serverMinor == 7 -> 7
            else -> 3
        }
        out.write("RFB 003.00$minor\n".toByteArray(Charsets.US_ASCII))
        out.flush()
        // Under 3.3 the server dictates one 32-bit type; from 3.7 it offers a list and the client
        // replies with one byte.
        val type = if (minor == 3) {
            // Type 0 means the server refused, and a reason string follows.
            inp.readInt().also { if (it == 0) throw RfbException("服务器拒绝连接：${readString(inp)}") }
        } else {
            val count = inp.readUnsignedByte()
            if (count == 0) throw RfbException("服务器拒绝连接：${readString(inp)}")
            val offered = ByteArray(count).also { inp.readFully(it) }.map { it.toInt() and 0xFF }
            // Offering any Apple security type marks the server as likely a Mac even when its
            // version is not 3.889.
            if (offered.any { it in APPLE_SECURITY_TYPES }) likelyMac = true
            // VeNCrypt is chosen only when a user name is given, because its Plain subtype sends
            // both user and password; otherwise VNC auth is preferred over None. E.g. offered
            // [1,2,19] with no user selects 2.
            val chosen = when {
                !user.isNullOrBlank() && SEC_VENCRYPT in offered -> SEC_VENCRYPT
                SEC_VNC_AUTH in offered -> SEC_VNC_AUTH
                SEC_NONE in offered -> SEC_NONE
                else -> throw RfbException("不支持的安全类型")
            }
            out.write(chosen)
            out.flush()
            chosen
        }
        // authLevel is 0 for None and 1 for either password method; getSecurityLevel reports it.
        authLevel = when (type) {
            SEC_NONE -> 0
            SEC_VNC_AUTH -> vncAuth(inp, out, password.orEmpty())
            SEC_VENCRYPT -> vencryptPlain(inp, out, user.orEmpty(), password.orEmpty())
            else -> throw RfbException("不支持的安全类型")
        }
        // SecurityResult：3.8 总是发送；更早的版本在 None 时不发送。
        if ((type != SEC_NONE || minor == 8) && inp.readInt() != 0) {
            val reason = if (minor == 8) readString(inp) else ""
            throw RfbException(if (type == SEC_NONE) "服务器拒绝连接：$reason" else "密码错误")
        }
        // Shared flag 1 asks the server to keep other clients connected.
        out.write(1) // ClientInit: shared
        out.flush()
        val width = inp.readUnsignedShort()
        val height = inp.readUnsignedShort()
        inp.readFully(ByteArray(16)) // 服务器像素格式，随后由 SetPixelFormat 覆盖
        serverName = String(readBytes(inp), Charsets.UTF_8)
        // Size, screens and clipboard are reset under the lock so readers never mix the new size
        // with the previous session's state.
        synchronized(frameLock) {
            resize(width, height)
            screens = emptyList()
            remoteClipboard = null
            lastRemoteClipboard = null
        }
        firstUpdate = false
        // SetPixelFormat：32 位小端，0x00RRGGBB。
        out.write(message {
            writeByte(0); write(ByteArray(3))
            writeByte(32); writeByte(24); writeByte(0); writeByte(1)
            writeShort(255); writeShort(255); writeShort(255)
            writeByte(16); writeByte(8); writeByte(0); write(ByteArray(3))
        })
        // Only these encodings are announced, so readRect handles each of them and rejects any
        // other.
        val encodings = intArrayOf(0, 1, -223, -308) // Raw, CopyRect, DesktopSize, ExtendedDesktopSize
        out.write(message { writeByte(2); writeByte(0); writeShort(encodings.size); encodings.forEach { writeInt(it) } })
        out.flush()
    }

    private fun vncAuth(inp: DataInputStream, out: OutputStream, password: String): Int {
        val challenge = ByteArray(16).also { inp.readFully(it) }
        // VNC 认证的 DES 密钥：密码前 8 字节，每字节位序反转。
        val key = ByteArray(8) { i -> password.getOrNull(i)?.let { (Integer.reverse(it.code and 0xFF) ushr 24).toByte() } ?: 0 }
        // ECB encrypts the 16-byte challenge as two independent 8-byte blocks, giving a 16-byte
        // response.
        val cipher = Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES")) }
        out.write(cipher.doFinal(challenge))
        out.flush()
        return 1
    }

    private fun vencryptPlain(inp: DataInputStream, out: OutputStream, user: String, password: String): Int {
        // The client always answers version 0.2; a nonzero status byte means the server rejected
        // it.
        inp.readUnsignedShort() // 服务器的 VeNCrypt 版本
        out.write(byteArrayOf(0, 2))
        out.flush()
        if (inp.readUnsignedByte() != 0) throw RfbException("不支持的安全类型")
        // A one-byte count followed by that many 32-bit subtypes; Plain must be among them.
        val subtypes = IntArray(inp.readUnsignedByte()) { inp.readInt() }
        if (VENCRYPT_PLAIN !in subtypes) throw RfbException("不支持的安全类型")
        val u = user.toByteArray(Charsets.UTF_8)
        val p = password.toByteArray(Charsets.UTF_8)
        // Sends the chosen subtype, then both lengths, then the UTF-8 user and password bytes.
        out.write(message { writeInt(VENCRYPT_PLAIN); writeInt(u.size); writeInt(p.size); write(u); write(p) })
        out.flush()
        return 1
    }

    /** 处理已到达的服务端消息，最多等待几毫秒；连接断开后返回非 0。 */
    fun process(): Int {
        // Snapshots the fields once, because disconnect() on another thread may null them during
        // the call.
        val s = socket
        val inp = input
        if (s == null || inp == null) {
            lastError = lastError.ifBlank { "连接已断开" }
            return 1
        }
        return try {
            do {
                // The 5 ms timeout lets the call return 0 quickly when nothing is pending. The
                // full timeout is restored before the message body is read, so a message split
                // across packets is still read completely.
                s.soTimeout = 5
                val type = try {
                    inp.read()
                } catch (_: SocketTimeoutException) {
                    return 0
                }
                if (type < 0) throw EOFException()
                s.soTimeout = IO_TIMEOUT_MS
                handleMessage(type, inp)
            } while (inp.available() > 0)
            0
        } catch (e: Exception) {
            // Any read error, EOF or protocol error ends the session; later calls find no socket
            // and return 1 at once.
            lastError = (e as? RfbException)?.message ?: "连接已断开"
            disconnect()
            1
        }
    }

    private fun handleMessage(type: Int, inp: DataInputStream) {
        when (type) {
            0 -> { // FramebufferUpdate
                inp.readUnsignedByte()
                repeat(inp.readUnsignedShort()) { readRect(inp) }
                // Requests the next incremental update as soon as one is applied, which keeps
                // updates streaming; connect never sends a request, so the first one must come
                // from the caller through requestUpdate.
                requestUpdate(true)
            }
            1 -> { // SetColourMapEntries：真彩色下忽略
                inp.readUnsignedByte()
                inp.readUnsignedShort()
                // Skips the entry count × 6 bytes, which are three 16-bit colour values per entry.
                inp.readFully(ByteArray(inp.readUnsignedShort() * 6))
            }
            2 -> Unit // Bell：无负载
            3 -> { // ServerCutText
                inp.readFully(ByteArray(3))
                // Latin-1 maps each byte to one char, so any byte sequence decodes.
                val text = String(readBytes(inp), Charsets.ISO_8859_1)
                synchronized(frameLock) {
                    remoteClipboard = text
                    lastRemoteClipboard = text
                }
            }
            else -> throw RfbException("无法识别的服务器消息：$type")
        }
    }

    private fun readRect(inp: DataInputStream) {
        val x = inp.readUnsignedShort()
        val y = inp.readUnsignedShort()
        val w = inp.readUnsignedShort()
        val h = inp.readUnsignedShort()
        when (val encoding = inp.readInt()) {
            0 -> {
                // Each row is read outside the lock and copied in under it, so readers wait for at
                // most one row at a time.
                val row = ByteArray(w * 4)
                for (r in 0 until h) {
                    inp.readFully(row)
                    synchronized(frameLock) {
                        val base = (y + r) * fbWidth + x
                        for (c in 0 until w) {
                            val i = c * 4
                            // Bytes arrive as blue, green, red, unused and are repacked as opaque
                            // ARGB, e.g. bytes 0x10 0x20 0x30 0x00 give 0xFF302010.
                            pixels[base + c] = (0xFF shl 24) or ((row[i + 2].toInt() and 0xFF) shl 16) or
                                ((row[i + 1].toInt() and 0xFF) shl 8) or (row[i].toInt() and 0xFF)
                        }
                    }
                }
                synchronized(frameLock) { markDamage(x, y, w, h) }
                // 首帧指第一次收到像素，而不是只有尺寸/屏幕信息的更新。
                firstUpdate = true
            }
            1 -> {
                // Source corner of the copy; the block goes through a temporary array so
                // overlapping source and destination areas copy correctly.
                val sx = inp.readUnsignedShort()
                val sy = inp.readUnsignedShort()
                synchronized(frameLock) {
                    val tmp = IntArray(w * h)
                    for (r in 0 until h) System.arraycopy(pixels, (sy + r) * fbWidth + sx, tmp, r * w, w)
                    for (r in 0 until h) System.arraycopy(tmp, r * w, pixels, (y + r) * fbWidth + x, w)
                    markDamage(x, y, w, h)
                }
            }
            -223 -> synchronized(frameLock) { resize(w, h) }
            -308 -> {
                // For this pseudo-rectangle, w and h are the new framebuffer size, followed by a
                // screen count, padding and 16 bytes per screen.
                val count = inp.readUnsignedByte()
                inp.readFully(ByteArray(3))
                val list = List(count) {
                    inp.readInt() // id
                    val sx = inp.readUnsignedShort()
                    val sy = inp.readUnsignedShort()
                    val rect = Rect(sx, sy, sx + inp.readUnsignedShort(), sy + inp.readUnsignedShort())
                    inp.readInt() // flags
                    rect
                }
                synchronized(frameLock) {
                    // Resizes only on a real size change, because resize() clears the frame to
                    // black.
                    if (w != fbWidth || h != fbHeight) resize(w, h)
                    screens = list
                }
            }
            else -> throw RfbException("不支持的编码：$encoding")
        }
    }

    /** 调用时须持有 frameLock。 */
    private fun resize(width: Int, height: Int) {
        fbWidth = width
        fbHeight = height
        // Fills the new array with opaque black and marks the whole area damaged, so the next
        // consumeDamage covers the full frame.
        pixels = IntArray(width * height) { 0xFF000000.toInt() }
        // Old damage is dropped first so rectangles from the previous size are not merged into the
        // new one.
        damage = null
        markDamage(0, 0, width, height)
    }

    /** 调用时须持有 frameLock。 */
    private fun markDamage(x: Int, y: Int, w: Int, h: Int) {
        (damage ?: Rect().also { damage = it }).union(x, y, x + w, y + h)
    }

    fun consumeDamage(): DamageRect? = synchronized(frameLock) {
        // An empty union returns null; damage is cleared either way, so each change is reported
        // once.
        val d = damage?.takeIf { !it.isEmpty }
        damage = null
        d?.let { DamageRect(it.left, it.top, it.width(), it.height()) }
    }

    fun hasReceivedFirstUpdate(): Boolean = firstUpdate

    fun getFramebufferInfo(): FramebufferInfo = synchronized(frameLock) { FramebufferInfo(fbWidth, fbHeight) }

    /** 把像素复制进尺寸相同的 ARGB_8888 Bitmap；尺寸不符时返回 false。 */
    fun blitFrameToBitmap(bitmap: Bitmap): Boolean = synchronized(frameLock) {
        // The bitmap must match getFramebufferInfo(); a zero-width frame or a recycled bitmap also
        // returns false without copying.
        val fits = fbWidth > 0 && !bitmap.isRecycled && bitmap.width == fbWidth && bitmap.height == fbHeight
        if (fits) bitmap.setPixels(pixels, 0, fbWidth, 0, 0, fbWidth, fbHeight)
        fits
    }

    fun requestUpdate(incremental: Boolean) {
        val info = getFramebufferInfo()
        send(message {
            writeByte(3); writeByte(if (incremental) 1 else 0)
            writeShort(0); writeShort(0); writeShort(info.width); writeShort(info.height)
        })
    }

    fun sendPointer(x: Int, y: Int, mask: Int) {
        // Coordinates are clamped to the 16-bit fields of PointerEvent; mask is the one-byte
        // button bitmask.
        send(message { writeByte(5); writeByte(mask); writeShort(x.coerceIn(0, 0xFFFF)); writeShort(y.coerceIn(0, 0xFFFF)) })
    }

    fun sendKey(keysym: Int, down: Boolean) {
        send(message { writeByte(4); writeByte(if (down) 1 else 0); writeShort(0); writeInt(keysym) })
    }

    /** ClientCutText（Latin-1，RFB 规定的编码）。 */
    fun setClipboardText(text: String) {
        // Characters outside Latin-1 become the charset's replacement byte.
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        send(message { writeByte(6); write(ByteArray(3)); writeInt(bytes.size); write(bytes) })
    }

    /** 让最近一次收到的服务端剪贴板文本重新可取。 */
    fun requestClipboard() {
        // Does nothing before any text arrives in a session, because handshake clears both fields.
        synchronized(frameLock) { remoteClipboard = lastRemoteClipboard }
    }

    fun hasRemoteClipboardText(): Boolean = synchronized(frameLock) { remoteClipboard != null }

    fun takeRemoteClipboardText(): String = synchronized(frameLock) {
        // Returns the pending text, or an empty string if none is pending, and clears it;
        // hasRemoteClipboardText stays false until new text arrives or requestClipboard runs.
        remoteClipboard.orEmpty().also { remoteClipboard = null }
    }

    fun getServerName(): String = serverName

    fun getLastError(): String = lastError

    /** 0 未连接或无保护，1 密码，2 加密（SSH 隧道）。 */
    fun getSecurityLevel(): Int = when {
        // A live SSH session outranks the RFB auth level, so VNC auth over a tunnel reports 2.
        socket == null -> 0
        sshSession?.isConnected == true -> 2
        else -> authLevel
    }

    fun isServerLikelyMac(): Boolean = likelyMac

    /** 服务端报告多于一个屏幕时返回这些屏幕，否则返回预设，再否则返回整个画面。 */
    fun detectMonitors(fallback: Array<Rect>?): Array<Rect> = synchronized(frameLock) {
        when {
            // Server screens are copied so callers cannot change them; the fallback is returned as
            // given.
            screens.size > 1 -> screens.map { Rect(it) }.toTypedArray()
            !fallback.isNullOrEmpty() -> fallback
            else -> arrayOf(Rect(0, 0, fbWidth, fbHeight))
        }
    }

    /** 建立 SSH 隧道（本地端口转发到 remoteHost:remotePort）；之后 connect() 经隧道连接。 */
    fun setSshTunnel(config: SshTunnelConfig): Int {
        clearSshTunnel()
        lastError = ""
        return try {
            val jsch = JSch()
            // Without a configured path, known_hosts is read from the storage root set by
            // configureStorageRoot.
            jsch.setKnownHosts(config.knownHostsPath.ifBlank { File(storageRoot, "known_hosts").path })
            if (config.authType == 2) {
                // Key auth: the public-key path and passphrase are optional and passed as null
                // when blank or empty.
                jsch.addIdentity(
                    config.privateKeyPath,
                    config.publicKeyPath.ifBlank { null },
                    config.keyPassphrase.ifEmpty { null }?.toByteArray(Charsets.UTF_8),
                )
            }
            // sshSession is set before connecting so the catch block's clearSshTunnel also
            // disconnects a half-open session.
            val session = jsch.getSession(config.username, config.host, config.port).also { sshSession = it }
            if (config.authType != 2) session.setPassword(config.password)
            session.setConfig("StrictHostKeyChecking", if (config.strictHostKeyCheck) "yes" else "no")
            // Limits JSch to the methods of the chosen auth type.
            session.setConfig("PreferredAuthentications", if (config.authType == 2) "publickey" else "password,keyboard-interactive")
            session.connect(10_000)
            tunnelHost = config.bindHost.ifBlank { "127.0.0.1" }
            // Local port 0 lets the system pick a free port; JSch returns that port, and connect()
            // targets it.
            tunnelPort = session.setPortForwardingL(tunnelHost, 0, config.remoteHost, config.remotePort)
            0
        } catch (e: Exception) {
            clearSshTunnel()
            val msg = e.message.orEmpty()
            // Sorts failures by JSch's message text: a message starting with "Auth" or containing
            // "HostKey" gets specific wording.
            lastError = when {
                msg.startsWith("Auth") -> "SSH 认证失败"
                "HostKey" in msg -> "SSH 主机密钥校验失败"
                else -> "SSH 连接失败：${msg.ifBlank { e.javaClass.simpleName }}"
            }
            1
        }
    }

    fun clearSshTunnel() {
        // Clearing the field first makes a second call a no-op, and getSecurityLevel stops
        // reporting 2 at once.
        val session = sshSession ?: return
        sshSession = null
        runCatching { session.disconnect() }
    }

    fun disconnect() {
        // Fields are nulled before the close so send() drops new messages; closing the socket also
        // makes a read blocked in process() fail, which ends that loop.
        val s = socket
        socket = null
        input = null
        output = null
        authLevel = 0
        runCatching { s?.close() }
    }

    /**
     * Closes the session, then the tunnel, then the writer; shutdown still runs writes already
     * queued, and send() swallows the rejection of later ones.
     */
    override fun close() {
        disconnect()
        clearSshTunnel()
        writer.shutdown()
    }

    /** 按当前连接排队发送；未连接时丢弃。 */
    private fun send(data: ByteArray) {
        // Captures the current stream so a queued write goes to the session it was sent for, even
        // if a reconnect replaces output.
        val out = output ?: return
        // The outer runCatching swallows rejection after close(); the inner one drops write
        // errors.
        runCatching {
            writer.execute {
                runCatching {
                    out.write(data)
                    out.flush()
                }
            }
        }
    }

    /**
     * Each message is built whole and written in one call, so messages never interleave;
     * DataOutputStream writes big-endian, as RFB requires.
     */
    private fun message(build: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).build() }.toByteArray()

    /**
     * An RFB string is a 32-bit length followed by that many bytes.
     */
    private fun readBytes(inp: DataInputStream): ByteArray = ByteArray(inp.readInt()).also { inp.readFully(it) }

    private fun readString(inp: DataInputStream): String = String(readBytes(inp), Charsets.UTF_8)
}
