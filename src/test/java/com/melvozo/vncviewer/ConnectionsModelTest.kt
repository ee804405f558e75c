/*
 * Robolectric unit tests for the connection model. One covers the repository round trip: save,
 * update, touch, reload through a second instance, then delete. One covers SSH targets falling
 * back to the VNC address. One covers host and port parsing, including bracketed IPv6 and rejected
 * ports. Each test builds its own inputs, so no order between them is needed.
 */
package com.melvozo.vncviewer

import androidx.test.core.app.ApplicationProvider
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.HostPort
import com.melvozo.vncviewer.model.SshConnectionConfig
import com.melvozo.vncviewer.model.normalizeSshConfigForAddress
import com.melvozo.vncviewer.model.parseHostPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionsModelTest {
    @Test
    fun repositoryRoundTripKeepsPasswordOnlyWhenStored() {
        val repository = ConnectionsRepository(ApplicationProvider.getApplicationContext())
        // The first argument is blank and storePassword is false, and the later assertion shows
        // the returned item has both the VNC and SSH passwords emptied.
        val saved = repository.saveConnection(
            ConnectionItem("", "办公室", "10.0.0.2:5901", "alice", "pw", false, 3, false, true,
                SshConnectionConfig(enabled = true, host = "gw", username = "alice", password = "pw", reuseDesktopCredentials = true), 0L),
        )
        repository.saveConnection(saved.copy(name = "家里", password = "pw2", storePassword = true))
        repository.touchConnection(saved.id, 42L)
        // A fresh repository instance reads storage back, so the check covers persistence, not
        // in-memory state. single() also proves the second save updated the entry rather than
        // adding a duplicate.
        val reread = ConnectionsRepository(ApplicationProvider.getApplicationContext()).loadConnections().single()
        // The password survives only because the update set storePassword to true, and lastUsedAt
        // carries the touched value 42.
        assertEquals(saved.copy(name = "家里", password = "pw2", storePassword = true, lastUsedAt = 42L), reread)
        assertEquals("" to "", saved.password to saved.ssh.password)
        repository.deleteConnection(saved.id)
        assertEquals(emptyList<ConnectionItem>(), repository.loadConnections())
    }

    @Test
    fun sshTargetFallsBackToAddressOnlyWhenBlank() {
        // With a blank remote host, address host1:5902 yields host1 and 5902. Explicit values are
        // kept, and a null config comes back disabled.
        val fromAddress = normalizeSshConfigForAddress(SshConnectionConfig(enabled = true), "host1:5902")
        assertEquals("host1" to 5902, fromAddress.remoteHost to fromAddress.remotePort)
        val given = normalizeSshConfigForAddress(
            SshConnectionConfig(enabled = true, remoteHost = "inner", remotePort = 5999), "host1:5902")
        assertEquals("inner" to 5999, given.remoteHost to given.remotePort)
        assertEquals(false, normalizeSshConfigForAddress(null, "host1").enabled)
    }

    @Test
    fun addressParsing() {
        // Surrounding spaces are trimmed and a missing port becomes 5900. A bare IPv6 address is
        // not split at its colons. A non-numeric port, or one above 65535 such as 70000, gives
        // null.
        assertEquals(HostPort("pc", 5900), parseHostPort(" pc "))
        assertEquals(HostPort("pc", 5901), parseHostPort("pc:5901"))
        assertEquals(HostPort("fe80::1", 5902), parseHostPort("[fe80::1]:5902"))
        assertEquals(HostPort("fe80::1", 5900), parseHostPort("fe80::1"))
        assertNull(parseHostPort("pc:59x"))
        assertNull(parseHostPort("pc:70000"))
    }
}
