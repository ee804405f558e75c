/*
 * Runs ViewerSession directly against a real Xtigervnc and a real SSH server, without the UI.
 * connect runs session.connect on the IO dispatcher while the test thread pumps the paused main
 * looper, which connect needs. Results are checked on the session's bitmap, lastError and
 * securityLevel. Remote effects are read back through TestHosts commands. One session per test
 * instance is closed in tearDown.
 */
package com.melvozo.vncviewer

import android.os.Looper
import com.melvozo.vncviewer.model.HostPort
import com.melvozo.vncviewer.model.SshConnectionConfig
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** native_.VncClient driven through ViewerSession against a real Xtigervnc and a real SSH server. */
@RunWith(RobolectricTestRunner::class)
class VncClientTest {
    /**
     * The session root is a fresh temporary directory, so each test instance starts with its own
     * directory.
     */
    private val session = ViewerSession(Files.createTempDirectory("vnc-root").toString())
    private val blue = 0xFF3366CC.toInt()

    @After
    fun tearDown() = session.close()

    /** Pumps the paused main looper (updateFrame switches to Main) until [done] holds or 20 s pass. */
    private fun until(done: () -> Boolean): Boolean {
        // Polls every 20 ms. Each pass idles the main looper so that posted frame updates run.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return true
    }

    private fun connect(password: String, ssh: SshConnectionConfig? = null, port: Int = TestHosts.vnc.port): Boolean {
        // Runs on IO so this thread stays free to pump the main looper while connect is working.
        val job = CoroutineScope(Dispatchers.IO).async {
            session.connect(HostPort("127.0.0.1", port), null, password, ssh)
        }
        // check throws IllegalStateException if connect has not finished within 20 s.
        check(until { job.isCompleted }) { "connect did not finish" }
        // The job has already completed here, so await returns its result without blocking.
        return runBlocking { job.await() }
    }

    @Test
    fun connectShowsTheServerFrameAndSendsPointerAndClipboard() {
        assertTrue(session.lastError, connect(TestHosts.VNC_PASSWORD))
        assertEquals(blue, session.bitmap!!.getPixel(10, 10))
        assertTrue(session.serverName.isNotBlank())
        // A direct connection is expected to report level 1; the SSH tunnel case expects 2.
        assertEquals(1, session.securityLevel)

        session.sendPointer(37, 41, 0)
        assertTrue(until { TestHosts.x(TestHosts.vnc, "xdotool", "getmouselocation").startsWith("x:37 y:41") })

        session.pushClipboard("hello from the viewer")
        assertTrue(until { TestHosts.x(TestHosts.vnc, "xclip", "-o", "-selection", "clipboard") == "hello from the viewer" })
    }

    @Test
    fun deliberateDisconnectIsNotReportedButALostServerIsOnce() {
        val reported = mutableListOf<String>()
        session.onDisconnected = { reported += it }
        // Eight connect and disconnect cycles must not fire onDisconnected even once.
        repeat(8) {
            assertTrue(session.lastError, connect(TestHosts.VNC_PASSWORD))
            session.disconnect()
        }
        pumpUntil(1000) { false }
        assertEquals(emptyList<String>(), reported)

        // This server is started with "None" and connected with an empty password, then killed to
        // simulate a lost server.
        val dying = TestHosts.startVnc("None")
        assertTrue(session.lastError, connect("", port = dying.port))
        dying.process.destroy()
        // Waits for the first report, then pumps another 500 ms to prove that no second report
        // follows.
        assertTrue(until { reported.isNotEmpty() })
        pumpUntil(500) { false }
        assertEquals(1, reported.size)
        assertFalse(session.connected)
    }

    @Test
    fun wrongPasswordFails() {
        assertFalse(connect("wrong-pw"))
        assertEquals("密码错误", session.lastError)
    }

    @Test
    fun connectsThroughTheSshTunnelAndRejectsABadSshPassword() {
        val ssh = SshConnectionConfig(
            enabled = true, host = "127.0.0.1", port = TestHosts.sshPort,
            username = TestHosts.SSH_USER, password = TestHosts.SSH_PASSWORD,
        )
        // A bad SSH password must fail and set the SSH error, not the VNC password error.
        assertFalse(connect(TestHosts.VNC_PASSWORD, ssh.copy(password = "bad")))
        assertEquals("SSH 认证失败", session.lastError)

        assertTrue(session.lastError, connect(TestHosts.VNC_PASSWORD, ssh))
        assertEquals(2, session.securityLevel)
        assertEquals(blue, session.bitmap!!.getPixel(5, 5))
    }
}
