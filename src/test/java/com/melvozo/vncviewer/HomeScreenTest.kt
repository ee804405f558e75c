/*
 * Compose UI tests for MainActivity's home screen under Robolectric, driven through the visible
 * labels. They cover agreement consent, adding and searching, editing, deletion, the password
 * prompt on connect, the about page and the edge-clamp setting. Results are checked two ways: by
 * re-creating the activity and reading the UI again, and by opening ConnectionsRepository
 * directly. Most tests accept the agreement first, because the home list appears only after that
 * dialog is accepted.
 */
package com.melvozo.vncviewer

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so each use builds a repository on the current activity, which stays
     * correct after the scenario re-creates it.
     */
    private val repo get() = ConnectionsRepository(rule.activity)

    private fun agree() = rule.onNodeWithText("同意").performClick()
    private fun text(s: String) = rule.onNodeWithText(s)

    /** Accepts the agreements, stores one connection without a password and re-creates the activity to list it. */
    private fun seed(ssh: SshConnectionConfig = SshConnectionConfig()) {
        agree()
        repo.saveConnection(ConnectionItem("", "办公室", "127.0.0.1:1", "alice", "", false, 3, false, false, ssh, 0L))
        // A save made behind the running UI only shows once the activity is re-created and loads
        // from the repository again.
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun agreeStoresAcceptanceAndShowsHome() {
        text("用户协议与隐私政策").assertIsDisplayed()
        agree()
        text("用户协议与隐私政策").assertDoesNotExist()
        text("还没有保存的连接").assertExists()
        // Acceptance must be persisted, not just hidden from the screen.
        assertTrue(repo.agreementsAccepted)
    }

    @Test
    fun exitFinishesTheActivity() {
        val activity = rule.activity
        text("退出").performClick()
        assertTrue(activity.isFinishing)
        // Leaving through the exit button must not record acceptance.
        assertFalse(ConnectionsRepository(activity).agreementsAccepted)
    }

    @Test
    fun addedConnectionIsFoundBySearchAfterRecreate() {
        agree()
        text("新增第一个连接").performScrollTo().performClick()
        text("名称").performTextInput("办公室")
        text("VNC 地址").performTextInput("127.0.0.1:5901")
        text("VNC 账号").performTextInput("alice")
        text("保存").performClick()
        // Re-creating proves the form's save reached storage. The search then matches on part of
        // the name, and a term matching nothing shows the empty-result message.
        rule.activityRule.scenario.recreate()
        text("搜索").performTextInput("办公")
        text("办公室").assertExists()
        text("VNC 账号：alice").assertExists()
        text("搜索").performTextReplacement("机房")
        text("办公室").assertDoesNotExist()
        text("没有匹配的连接").assertExists()
    }

    @Test
    fun editSavesBasicAdvancedAndSshFields() {
        seed()
        text("编辑").performScrollTo().performClick()
        text("名称").performTextReplacement("机房")
        text("高级").performClick()
        // The view-only switch and the SSH section sit below the visible area, so each one is
        // scrolled to before it is clicked.
        text("仅查看（不发送输入）").performScrollTo().performClick()
        text("SSH 隧道").performScrollTo().performClick()
        text("SSH 主机").performTextInput("127.0.0.1")
        text("SSH 用户名").performTextInput("bob")
        // Replacement rather than input, because the port field already holds a value.
        text("SSH 端口").performTextReplacement("2222")
        text("保存").performClick()
        text("机房").assertExists()
        // The card summarises the tunnel as user@host:port.
        text("SSH：bob@127.0.0.1:2222").assertExists()
        val saved = repo.loadConnections().single()
        assertTrue(saved.viewOnly && saved.ssh.enabled)
        assertEquals(listOf("bob", "127.0.0.1", "2222"), listOf(saved.ssh.username, saved.ssh.host, "${saved.ssh.port}"))
    }

    @Test
    fun deleteCanBeCancelledAndConfirmed() {
        seed()
        // Cancel must leave the item in place; only the confirm button in the dialog removes it,
        // from both the list and storage.
        text("删除").performScrollTo().performClick()
        text("取消").performClick()
        text("办公室").assertExists()
        text("删除").performScrollTo().performClick()
        text("确认删除").performClick()
        text("还没有保存的连接").assertExists()
        assertTrue(repo.loadConnections().isEmpty())
    }

    @Test
    fun connectWithoutPasswordPromptsAndBlankOnlyToastsAndTheFormKeepsSshAfterRecreate() {
        val ssh = SshConnectionConfig(enabled = true, host = "127.0.0.1", port = 1, username = "bob")
        seed(ssh)
        // More than one node carries the connect label, so an index picks which one is clicked.
        rule.onAllNodesWithText("连接")[1].performScrollTo().performClick()
        // Confirming with nothing typed only shows a toast and leaves the prompt open.
        text("确定").performClick()
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        text("输入密码").assertIsDisplayed()
        text("连接密码").performTextInput("secret")
        text("确定").performClick()
        // The screen switches to the viewer before the tunnel result is known. Afterwards the use
        // time is written but the one-time password is not.
        rule.waitUntil(5_000) { rule.activity.screen == AppScreen.Viewer }
        val saved = repo.loadConnections().single()
        assertTrue(saved.lastUsedAt > 0)
        assertEquals("", saved.password)
        // The tunnel to port 1 fails and the viewer goes home; after re-creation the form still tunnels.
        assertTrue(pumpUntil { rule.waitForIdle(); rule.activity.screen == AppScreen.Home })
        rule.activityRule.scenario.recreate()
        text("例如 192.168.1.2:5900；不单独指定目标时会使用这里").assertExists()
        rule.onAllNodesWithText("连接")[0].performScrollTo().performClick()
        // The form save after re-creation must leave the SSH config exactly as seeded.
        assertEquals(ssh, repo.loadConnections().single().ssh)
    }

    @Test
    fun aboutCopyWritesClipboardAndAgreementCanBeReread() {
        agree()
        text("关于").performClick()
        text("VNC 远程桌面 ${BuildConfig.VERSION_NAME}").assertIsDisplayed()
        text("复制邮箱").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("contact@vendor.example", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("邮箱已复制", ShadowToast.getTextOfLatestToast())
        text("隐私政策").performClick()
        rule.onNodeWithContentDescription("隐私政策全文").assertIsDisplayed()
    }

    @Test
    fun edgeClampTogglePersists() {
        agree()
        text("设置").performClick()
        // The switch starts on, so edge clamping defaults to enabled. The off state must survive
        // re-creation and also read as disabled from the repository.
        text("边缘限制").assertIsOn().performClick().assertIsOff()
        rule.activityRule.scenario.recreate()
        text("边缘限制").assertIsOff()
        assertFalse(repo.isEdgeClampEnabled())
    }
}
