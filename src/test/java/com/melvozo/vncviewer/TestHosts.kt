/*
 * Starts external servers on first use: Xtigervnc processes for VNC and an in-process sshd for
 * tunnels. The lazy properties mean only tests that touch a host pay its start cost, and a JVM
 * shutdown hook tears each one down. Tests read the port and display from Vnc, run X clients
 * against a display through x, and reuse the fixed credentials and the 320x240 geometry as
 * expected values.
 */
package com.melvozo.vncviewer

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

/**
 * The real hosts the tests use, all on 127.0.0.1: Xtigervnc (Debian's tigervnc-standalone-server)
 * with VncAuth or with no security, and an SSH server (Apache MINA sshd, in this JVM) that allows
 * port forwarding. Each starts on first use and stops when the JVM exits.
 */
object TestHosts {
    const val VNC_PASSWORD = "vncpass1"
    const val SSH_USER = "tunnel"
    const val SSH_PASSWORD = "tunnelpw"
    const val WIDTH = 320
    const val HEIGHT = 240

    class Vnc(val display: Int, val port: Int, val process: Process)

    /** Xtigervnc with VncAuth; its root window is solid #3366CC. */
    val vnc: Vnc by lazy { startVnc("VncAuth") }

    /** Xtigervnc with security type None; its root window is solid #3366CC. */
    val openVnc: Vnc by lazy { startVnc("None") }

    val sshPort: Int by lazy {
        val server = SshServer.setUpDefaultServer()
        server.host = "127.0.0.1"
        // Port 0 lets the OS choose, and server.port returns the bound port once started.
        server.port = 0
        // A temp path is created and then deleted, so the provider gets a path with no file and
        // writes a newly generated host key there.
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser").also { Files.delete(it) })
        // Only the fixed tunnel user and password are accepted.
        server.passwordAuthenticator = PasswordAuthenticator { user, pw, _ -> user == SSH_USER && pw == SSH_PASSWORD }
        // Forwarding must be permitted, or the client's tunnels to the VNC port would be refused.
        server.forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        server.start()
        Runtime.getRuntime().addShutdownHook(Thread { server.stop(true) })
        server.port
    }

    /** Runs an X client against the display and returns what it printed. */
    fun x(vnc: Vnc, vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true)
            .apply { environment()["DISPLAY"] = ":${vnc.display}" }.start()
        // The output is read to the end before waitFor, so the client never stalls on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        return out.trim()
    }

    /** A new Xtigervnc; [Vnc.process] lets a test kill it. */
    fun startVnc(security: String): Vnc {
        // Binds port 0 and closes the socket just to learn a free port number.
        val port = ServerSocket(0).use { it.localPort }
        // Takes the first display from 20 to 99 with neither an X socket nor a lock file; first()
        // throws if all of them are taken.
        val display = (20..99).first { !File("/tmp/.X11-unix/X$it").exists() && !File("/tmp/.X$it-lock").exists() }
        val args = mutableListOf(
            "Xtigervnc", ":$display", "-rfbport", "$port", "-localhost", "-SecurityTypes", security,
            "-geometry", "${WIDTH}x$HEIGHT", "-depth", "24", "-AlwaysShared", "-BlacklistThreshold", "1000",
        )
        if (security == "VncAuth") {
            val passwordFile = File.createTempFile("vncpasswd", "")
            // vncpasswd -f reads the password from stdin and writes the encoded file contents to
            // stdout, and those bytes become the password file.
            val vncpasswd = ProcessBuilder("vncpasswd", "-f").start()
            vncpasswd.outputStream.use { it.write("$VNC_PASSWORD\n".toByteArray()) }
            passwordFile.writeBytes(vncpasswd.inputStream.readBytes())
            vncpasswd.waitFor()
            args += listOf("-PasswordFile", passwordFile.path)
        }
        val process = ProcessBuilder(args).redirectErrorStream(true)
            .redirectOutput(File.createTempFile("xtigervnc", ".log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Tries a TCP connect every 100 ms for up to 15 s. check fails at once if the process
        // exits or the deadline passes.
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "Xtigervnc did not start" }
            Thread.sleep(100)
        }
        // Paints the root solid once the port answers, so tests can compare pixel colours after
        // connecting.
        return Vnc(display, port, process).also { x(it, "xsetroot", "-solid", "#3366CC") }
    }
}
