/*
 * Renders the connection home screen of a VNC viewer in Compose. The screen has a quick-connect
 * form, a searchable list of saved connections sorted by last use, and dialogs for editing,
 * deleting, password entry, about, agreement text and one-time consent. The form's values live in
 * MutableState holders that the caller owns and passes in, so launchConnection, deleteConnection
 * and fillConnectionForm can rewrite them from outside composition. Connecting goes through
 * launchConnection: it checks the address, asks for a password when none is available, then saves,
 * touches and reloads the list, fills the form and switches MainActivity to the viewer screen.
 * Agreement markdown is turned into AnnotatedString blocks by parseMarkdownBlocks and
 * stripInlineMarkdown.
 */
package com.melvozo.vncviewer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig
import com.melvozo.vncviewer.model.normalizeConnName
import com.melvozo.vncviewer.model.normalizeSshConfigForAddress
import com.melvozo.vncviewer.model.parseHostPort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Drives three things: the asset loading in HomeScreen, the about-dialog buttons (in list order),
 * and the lookup by type in the agreement dialog. That lookup uses first{}, so any type shown
 * there must have an entry here.
 */
internal val agreementDocuments = listOf(
    AgreementDocument(AgreementType.PrivacyPolicy, "隐私政策", "privacy_policy.md", "隐私政策全文"),
    AgreementDocument(AgreementType.UserAgreement, "用户协议", "user_agreement.md", "用户协议全文"),
)

/**
 * Maps fields by position into the draft and drops lastUsedAt. The save lambda in HomeScreen
 * restores lastUsedAt from the stored item with the same id.
 */
private fun ConnectionItem.toEditState() =
    EditConnectionState(id, name, address, user, password, storePassword, touchScrollStep, macMode, viewOnly, ssh)

/**
 * Keeps only dialog-local state itself. Every connection field is a hoisted parameter, so
 * launching, deleting or saving can refill the form. The connecting flag only disables the buttons
 * that start a connection.
 */
@Composable
internal fun HomeScreen(
    activity: Activity?, repository: ConnectionsRepository, connections: MutableState<List<ConnectionItem>>,
    selectedConnectionId: MutableState<String>, connName: MutableState<String>, address: MutableState<String>,
    user: MutableState<String>, password: MutableState<String>, storePassword: MutableState<Boolean>,
    touchScrollStep: MutableIntState, macMode: MutableState<Boolean>, sshConfig: MutableState<SshConnectionConfig>,
    pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>, connecting: Boolean,
    showToast: (String) -> Unit, onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    // Has no keys, so both asset files are read once per entry into composition, synchronously on
    // the composition thread. The map is keyed by AgreementType, and getValue below relies on
    // every document type having been loaded here.
    val agreementTexts = remember {
        agreementDocuments.associate { doc -> doc.type to context.assets.open(doc.assetName).bufferedReader().use { it.readText() } }
    }
    // Seeded once from the repository flag. onAgree writes both this state and the repository, so
    // the consent gate closes immediately and stays closed on later starts.
    val accepted = remember { mutableStateOf(repository.agreementsAccepted) }
    val showAbout = remember { ShowAboutDialogState() }
    val activeAgreement = remember { ActiveAgreementDialogState() }
    val search = remember { SearchKeywordState() }
    val passwordVisible = remember { PasswordVisibleState() }
    // Null means no edit dialog is shown. Otherwise it holds the draft being edited, which is
    // replaced by a new copy on every change.
    val editState = remember { mutableStateOf<EditConnectionState?>(null) }
    val pendingDelete = remember { mutableStateOf<ConnectionItem?>(null) }
    val focusAddress = remember { FocusRequester() }
    val focusUser = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }
    // Recomputed on each recomposition. It is null when the selected id is empty or no longer
    // matches a stored connection, which also hides the Edit button.
    val current = connections.value.find { it.id == selectedConnectionId.value }
    // Binds all hoisted state once, so saved cards, the form and the edit flow all start a
    // connection through the same launchConnection call.
    val launch = { item: ConnectionItem ->
        launchConnection(
            showToast, activity, context, connections, selectedConnectionId, connName, address, user, password,
            storePassword, touchScrollStep, macMode, sshConfig, repository, pendingPasswordPrompt, item,
        )
    }
    val connectForm = {
        val target = address.value.trim()
        launch(ConnectionItem(
            current?.takeIf { it.address == target }?.id ?: "", connName.value, target, user.value, password.value,
            storePassword.value, touchScrollStep.intValue, macMode.value, current?.viewOnly ?: false, sshConfig.value, 0L,
        ))
    }
    // Puts the text on the clipboard under the label "VNC", then shows the caller's toast. The
    // about dialog's copy buttons use it.
    val copyText: (String, String) -> Unit = { text, toast ->
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("VNC", text))
        showToast(toast)
    }

    // The whole screen scrolls as one column, so the form and the full saved list share a single
    // scroll state.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onOpenSettings) { Text("设置") }
            TextButton(onClick = { showAbout.value = true }) { Text("关于") }
        }
        Card {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The IME chain runs name → address → user → password. The password field has no
                // Next action, only Done, and Done runs connectForm, so the keyboard's done key
                // starts a connection.
                Field("名称（可选）", connName.value, { connName.value = it }, next = ConnectionAddressDoneAction(focusAddress)::invoke)
                // The hint is built from a throwaway EditConnectionState that carries only the
                // current SSH config; every other field is left at its default.
                Field("地址", address.value, { address.value = it }, focusAddress, ConnectionUserNextAction(focusUser)::invoke,
                    hint = { BasicEditConnectionHint(EditConnectionState(ssh = sshConfig.value))() })
                Field("账号（可选）", user.value, { user.value = it }, focusUser, ConnectionPasswordDoneAction(focusPassword)::invoke)
                Field("密码", password.value, { password.value = it }, focusPassword, done = connectForm,
                    secret = !passwordVisible.value,
                    trailing = { TextButton(onClick = PasswordVisibilityToggle(passwordVisible)) { PasswordVisibilityLabel(passwordVisible) } })
                TextButton(onClick = ConnectionStorePasswordToggle({ storePassword.value = it }, storePassword.value)::invoke) {
                    ConnectionStorePasswordLabel(storePassword.value)()
                }
                StepSlider(touchScrollStep.intValue, ConnectionTouchScrollStepChange({ touchScrollStep.intValue = it })::invoke)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while connecting is true, so the form cannot start a second launch
                    // while one is in progress.
                    Button(onClick = connectForm, enabled = !connecting) { ConnectionConnectingLabel(connecting)(this) }
                    // Builds the draft from the live form values, including unsaved typing, not
                    // from the stored item. Only the id and viewOnly come from the selected
                    // connection.
                    if (current != null) OutlinedButton(onClick = {
                        editState.value = EditConnectionState(current.id, connName.value, address.value, user.value, password.value,
                            storePassword.value, touchScrollStep.intValue, macMode.value, current.viewOnly, sshConfig.value)
                    }, content = EditButtonText)
                }
            }
        }
        // A new draft starts with step 3, the same default deleteConnection uses when it blanks
        // the form.
        val openAdd = { editState.value = EditConnectionState(touchScrollStep = 3) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已保存的连接", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Button(onClick = openAdd, content = AddButtonText)
        }
        // The search field appears only when at least one connection is saved. A keyword typed
        // earlier stays in search state and still applies once the list is non-empty again.
        if (connections.value.isEmpty()) {
            Text("还没有保存的连接", color = MaterialTheme.colorScheme.secondary)
            OutlinedButton(onClick = openAdd) { EmptyStateActionLabel("新增第一个连接")(this) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(search.value, { search.value = it }, Modifier.weight(1f), label = { Text("搜索") }, singleLine = true)
                if (search.value.isNotEmpty()) TextButton(onClick = { search.value = "" }, content = ClearButtonText)
            }
            // Trimmed before matching. An empty keyword matches every item, because contains("")
            // is always true.
            val keyword = search.value.trim()
            // Sorts by last use first, then filters. A connection matches if its name, address,
            // user or SSH host contains the keyword, ignoring case. For example, "LAB" matches an
            // SSH host "lab-gw".
            val shown = connections.value.sortedWith(ConnectionLastUsedDescending()).filter { c ->
                listOf(c.name, c.address, c.user, c.ssh.host).any { it.contains(keyword, ignoreCase = true) }
            }
            if (shown.isEmpty()) Text("没有匹配的连接", color = MaterialTheme.colorScheme.secondary)
            shown.forEach { item ->
                Card(Modifier.fillMaxWidth()) {
                    // The presentation is rebuilt per card from stored fields. The password is
                    // only checked for emptiness, to decide whether the description tells the user
                    // a password will be asked on connect.
                    ConnectionCardContent(
                        buildConnectionPresentation(item.address, item.ssh, item.user, item.password), item, connecting,
                        onOpenConnection = launch, onEditConnection = { editState.value = it.toEditState() },
                        onDeleteConnection = { pendingDelete.value = it }, selected = item.id == selectedConnectionId.value,
                    )(this)
                }
            }
        }
    }

    // Full-screen dialog (platform default width is turned off). It stays open until save or
    // dismiss sets editState back to null.
    editState.value?.let { state ->
        val dismiss = { editState.value = null }
        Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Looks up the stored item with the same id only to carry its lastUsedAt over; a
                // new draft gets 0. Name and address are trimmed, user and password are not. The
                // step passes through normalizeTouchScrollStep. The list is then reloaded from the
                // repository rather than patched in place.
                val save = { s: EditConnectionState ->
                    val old = connections.value.find { it.id == s.id }
                    val saved = repository.saveConnection(ConnectionItem(
                        s.id, s.name.trim(), s.address.trim(), s.user, s.password, s.storePassword,
                        normalizeTouchScrollStep(s.touchScrollStep), s.macMode, s.viewOnly, s.ssh, old?.lastUsedAt ?: 0L,
                    ))
                    connections.value = repository.loadConnections()
                    if (s.id.isNotEmpty() && s.id == selectedConnectionId.value) {
                        // Refills the form only when the edited item is the selected one. It uses
                        // the draft's password, not the saved item's, so the form keeps the typed
                        // password whatever storePassword is.
                        fillConnectionForm(saved, s.password, selectedConnectionId, connName, address, user, password,
                            storePassword, touchScrollStep, macMode, sshConfig)
                    }
                    editState.value = null
                    showToast("已保存")
                }
                EditConnectionCardContent(state, { editState.value = it }, dismiss, save)(this)
            }
        }
    }
    // Dismissing and cancelling both go through CancelDeleteAction. The confirm button gets every
    // hoisted form state so the form can be reset when the selected connection is the one removed.
    pendingDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = CancelDeleteAction(pendingDelete),
            title = { Text("删除连接") },
            text = { Text("确定删除「${normalizeConnName(item.name, item.address)}」？") },
            confirmButton = {
                TextButton(onClick = ConfirmDeleteAction(item, showToast, connections, selectedConnectionId, connName, address,
                    user, password, storePassword, touchScrollStep, macMode, sshConfig, repository, pendingDelete)) { Text("确认删除") }
            },
            dismissButton = { TextButton(onClick = CancelDeleteAction(pendingDelete)) { Text("取消") } },
        )
    }
    // Shown whenever launchConnection stores a prompt state, which only happens when the resolved
    // password is empty. The confirm action receives all form state and the repository, so it can
    // launch again with the typed password.
    pendingPasswordPrompt.value?.let { prompt ->
        AlertDialog(
            onDismissRequest = ClearPasswordPromptAction(pendingPasswordPrompt),
            title = { Text("输入密码") },
            text = {
                Column {
                    // normalizeConnName gets both the name and the address, so the prompt still
                    // has a heading when the name is blank.
                    Text(normalizeConnName(prompt.connection.name, prompt.connection.address))
                    Field("连接密码", prompt.password, PasswordPromptInput(prompt, pendingPasswordPrompt), secret = true)
                    TextButton(onClick = StorePasswordToggleAction(prompt, pendingPasswordPrompt)) { StorePasswordLabel(prompt)() }
                }
            },
            confirmButton = {
                Button(onClick = PasswordPromptConnectAction(prompt, showToast, activity, context, connections, selectedConnectionId,
                    connName, address, user, password, storePassword, touchScrollStep, macMode, sshConfig, repository,
                    pendingPasswordPrompt)) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = ClearPasswordPromptAction(pendingPasswordPrompt)) { Text("取消") } },
        )
    }
    // The about dialog offers an open action and a copy action for the website, GitHub and email,
    // plus one button per agreement document.
    if (showAbout.value) {
        AlertDialog(
            onDismissRequest = { showAbout.value = false },
            title = { Text("关于") },
            text = {
                Column {
                    Text("${stringResource(R.string.app_name)} ${BuildConfig.VERSION_NAME}")
                    Row { TextButton(onClick = OpenWebsiteAction(context)) { Text("打开官网") }; TextButton(onClick = CopyWebsiteAction(copyText)) { Text("复制官网") } }
                    Row { TextButton(onClick = OpenGithubAction(context)) { Text("打开 GitHub") }; TextButton(onClick = CopyGithubAction(copyText)) { Text("复制 GitHub") } }
                    Row { TextButton(onClick = OpenContactEmailAction(context)) { Text("发送邮件") }; TextButton(onClick = CopyContactEmailAction(copyText)) { Text("复制邮箱") } }
                    // These buttons set activeAgreement without closing the about dialog, so the
                    // agreement dialog is composed after it and appears on top.
                    Row { agreementDocuments.forEach { doc -> TextButton(onClick = { activeAgreement.value = doc.type }) { Text(doc.title) } } }
                }
            },
            confirmButton = { TextButton(onClick = { showAbout.value = false }) { Text("关闭") } },
        )
    }
    // The type comes only from the buttons built from agreementDocuments, so the first{} lookup
    // finds a match.
    activeAgreement.value?.let { type ->
        val doc = agreementDocuments.first { it.type == type }
        AlertDialog(
            onDismissRequest = { activeAgreement.value = null },
            title = { Text(doc.title) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).semantics { contentDescription = doc.contentDescription }) {
                    // The text is parsed on every recomposition. The column's height is capped at
                    // 420dp and has its own scroll, so long documents do not stretch the dialog.
                    parseMarkdownBlocks(agreementTexts.getValue(type)).forEach { Text(it as AnnotatedString) }
                }
            },
            confirmButton = { TextButton(onClick = { activeAgreement.value = null }) { Text("关闭") } },
        )
    }
    // The consent gate is composed last, so it sits above every other dialog. Back press and
    // outside taps are disabled by the positional DialogProperties arguments, and onDismissRequest
    // does nothing. Exit finishes the activity, which does nothing when activity is null.
    if (!accepted.value) {
        Dialog(onDismissRequest = {}, properties = DialogProperties(false, false, usePlatformDefaultWidth = false)) {
            BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
                AgreementsConsentDialogBox(
                    agreementTexts.getValue(AgreementType.PrivacyPolicy), agreementTexts.getValue(AgreementType.UserAgreement),
                    onExit = { activity?.finish() },
                    onAgree = { repository.agreementsAccepted = true; accepted.value = true },
                )(this)
            }
        }
    }
}

/**
 * Shows a single edge-clamp switch. Its handler is given both the repository and the state holder.
 */
@Composable
internal fun SystemSettingsScreen(repository: ConnectionsRepository, edgeClampEnabled: MutableState<Boolean>, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("系统设置", style = MaterialTheme.typography.titleLarge)
        }
        SwitchRow("边缘限制", edgeClampEnabled.value, SystemSettingsEdgeClampLambda(repository, edgeClampEnabled))
        Text("开启后，拖动和缩放画面时不会越过远程桌面的边缘。", style = MaterialTheme.typography.bodySmall)
    }
}

/** 有密码（输入或已保存）时填表、保存并打开查看器；没有时弹出密码框。 */
internal fun launchConnection(
    showToast: (String) -> Unit, activity: Activity?, context: Context, connections: MutableState<List<ConnectionItem>>,
    selectedConnectionId: MutableState<String>, connName: MutableState<String>, address: MutableState<String>,
    user: MutableState<String>, password: MutableState<String>, storePassword: MutableState<Boolean>,
    touchScrollStep: MutableIntState, macMode: MutableState<Boolean>, sshConfig: MutableState<SshConnectionConfig>,
    repository: ConnectionsRepository, pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>,
    connection: ConnectionItem, passwordOverride: String? = null, storePasswordOverride: Boolean? = null,
) {
    // An address that parseHostPort rejects stops the launch before anything is saved, touched or
    // prompted.
    if (parseHostPort(connection.address) == null) {
        showToast("请输入有效的地址")
        return
    }
    // An override, which the password prompt supplies, wins over the stored password. If the
    // result is empty, only the prompt state is set and nothing is saved.
    val pw = passwordOverride ?: connection.password
    if (pw.isEmpty()) {
        pendingPasswordPrompt.value = ConnectionPasswordPromptState(connection)
        return
    }
    // The save uses the resolved password and store flag. Everything after this uses the returned
    // item, so its id, not connection.id, is the one touched and selected, including when the
    // connection was passed in with an empty id.
    val saved = repository.saveConnection(connection.copy(
        password = pw,
        storePassword = storePasswordOverride ?: connection.storePassword,
    ))
    // Touch happens before the reload, so the refreshed list already carries the new last-used
    // time and the sort order.
    repository.touchConnection(saved.id)
    connections.value = repository.loadConnections()
    // When reuseDesktopCredentials is set, the SSH username and password are replaced by the VNC
    // user and the resolved password. This copy only goes into the form state; the saved item
    // keeps its own SSH fields.
    val ssh = saved.ssh.let { if (it.reuseDesktopCredentials) it.copy(username = saved.user, password = pw) else it }
    fillConnectionForm(saved.copy(ssh = ssh), pw, selectedConnectionId, connName, address, user, password, storePassword,
        touchScrollStep, macMode, sshConfig)
    // The prompt is cleared before switching screens, so a launch started from the prompt does not
    // leave it pending. The screen only changes when the activity is a MainActivity.
    pendingPasswordPrompt.value = null
    (activity as? MainActivity)?.screen = AppScreen.Viewer
}

/**
 * Deletes, then reloads the list. If the deleted item was selected, the form is replaced by a
 * blank connection: empty id, storePassword true, step 3, default SSH config. selectedConnectionId
 * therefore becomes "".
 */
internal fun deleteConnection(
    showToast: (String) -> Unit, connections: MutableState<List<ConnectionItem>>, selectedConnectionId: MutableState<String>,
    connName: MutableState<String>, address: MutableState<String>, user: MutableState<String>, password: MutableState<String>,
    storePassword: MutableState<Boolean>, touchScrollStep: MutableIntState, macMode: MutableState<Boolean>,
    sshConfig: MutableState<SshConnectionConfig>, repository: ConnectionsRepository, deleting: ConnectionItem,
) {
    repository.deleteConnection(deleting.id)
    connections.value = repository.loadConnections()
    if (selectedConnectionId.value == deleting.id) {
        fillConnectionForm(ConnectionItem("", "", "", "", "", true, 3, false, false, SshConnectionConfig(), 0L), "",
            selectedConnectionId, connName, address, user, password, storePassword, touchScrollStep, macMode, sshConfig)
    }
    showToast("已删除")
}

/**
 * Copies every form-backed field. viewOnly and lastUsedAt have no form state and are skipped. The
 * password comes from pw rather than item.password, so callers decide which password the form
 * shows.
 */
private fun fillConnectionForm(
    item: ConnectionItem, pw: String, selectedConnectionId: MutableState<String>, connName: MutableState<String>,
    address: MutableState<String>, user: MutableState<String>, password: MutableState<String>,
    storePassword: MutableState<Boolean>, touchScrollStep: MutableIntState, macMode: MutableState<Boolean>,
    sshConfig: MutableState<SshConnectionConfig>,
) {
    selectedConnectionId.value = item.id
    connName.value = item.name
    address.value = item.address
    user.value = item.user
    password.value = pw
    storePassword.value = item.storePassword
    touchScrollStep.intValue = item.touchScrollStep
    macMode.value = item.macMode
    sshConfig.value = item.ssh
}

internal fun buildConnectionPresentation(address: String, ssh: SshConnectionConfig, user: String, password: String): ConnectionPresentation {
    val target = address.trim().ifBlank { "未填写地址" }
    val ask = if (password.isEmpty()) "，连接时输入密码" else ""
    if (!ssh.enabled) {
        return ConnectionPresentation("直连", "直接连接", "直接连接 VNC 服务器$ask", target, pathSummary = "本机 → $target")
    }
    val tunnel = normalizeSshConfigForAddress(ssh, address)
    // The VNC target shown for a tunnel comes from the normalized config, while the SSH server
    // text uses ssh.host and ssh.port as stored.
    val vnc = "${tunnel.remoteHost}:${tunnel.remotePort}"
    // With reuseDesktopCredentials set, the login shown is the VNC user. For example, user "bob",
    // host "gw" and port 22 give "bob@gw:22"; a blank login gives "gw:22".
    val login = if (ssh.reuseDesktopCredentials) user else ssh.username
    val server = "${if (login.isBlank()) "" else "$login@"}${ssh.host}:${ssh.port}"
    // authType 2 means key login. Any other value, not only 1, is described as password login.
    val auth = when {
        ssh.reuseDesktopCredentials -> "沿用 VNC 账号密码登录 SSH"
        ssh.authType == 2 -> "使用私钥登录 SSH"
        else -> "使用密码登录 SSH"
    }
    return ConnectionPresentation("SSH", "SSH 隧道", "$auth$ask", vnc, server, "本机 → SSH ${ssh.host} → $vnc", usesSsh = true)
}

/**
 * A 50 percent corner radius turns the surface into a pill around the label.
 */
@Composable
internal fun ConnectionRouteBadge(label: String) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(label, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Zero or negative means never connected. Otherwise the time is formatted as "yyyy-MM-dd HH:mm" in
 * the default locale and time zone, with a new formatter built on each call.
 */
internal fun formatLastUsed(lastUsedAt: Long): String =
    if (lastUsedAt <= 0L) "从未连接" else "上次连接：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(lastUsedAt))

internal fun defaultSelectedTab() = EditConnectionTab.Basic

/**
 * Stateless apart from focus and password visibility. Every edit goes through onStateChange with a
 * new copy of state, and the caller owns the tab selection and the scroll state.
 */
@Composable
internal fun EditConnectionCardBody(
    scrollState: ScrollState, state: EditConnectionState, presentation: ConnectionPresentation, selectedTab: EditConnectionTab,
    onSelectedTabChange: (EditConnectionTab) -> Unit, onStateChange: (EditConnectionState) -> Unit,
    onDismiss: () -> Unit, onSave: (EditConnectionState) -> Unit,
) {
    // Eleven requesters are remembered once and unpacked by position: five, then the next five,
    // then index 10. Reordering the list changes which field each requester focuses.
    val focus = remember { List(11) { FocusRequester() } }
    val (fAddress, fUser, fPassword, fSshUser, fKeyPath) = focus
    val (fPassphrase, fPort, fPublicKey, fKnownHosts, fRemoteHost) = focus.drop(5)
    val fRemotePort = focus[10]
    val passwordVisible = remember { PasswordVisibleState() }
    val ssh = state.ssh
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (state.id.isEmpty()) "新增连接" else "编辑连接", style = MaterialTheme.typography.titleLarge)
        Text("${presentation.modeTitle}：${presentation.pathSummary}", style = MaterialTheme.typography.bodySmall)
        Text(presentation.modeDescription, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        // The selected index is the enum ordinal, so EditConnectionTab's order must match the tab
        // order. Any tab other than Basic gets the advanced label.
        TabRow(selectedTabIndex = selectedTab.ordinal) {
            EditConnectionTab.entries.forEach { tab ->
                Tab(tab == selectedTab, { onSelectedTabChange(tab) }, text = { Text(if (tab == EditConnectionTab.Basic) "基本" else "高级") })
            }
        }
        // weight with fill = false lets the scrolling area shrink to its content but never push
        // the button row off the card.
        Column(Modifier.weight(1f, fill = false).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (selectedTab == EditConnectionTab.Basic) {
                Field("名称", state.name, { onStateChange(state.copy(name = it)) }, next = BasicEditConnectionFocusAddressAction(fAddress)::invoke)
                Field("VNC 地址", state.address, BasicEditConnectionAddressChange(onStateChange, state)::invoke, fAddress,
                    BasicEditConnectionFocusUserAction(fUser)::invoke, hint = { BasicEditConnectionHint(state)() })
                // The change handler is chosen by reuseDesktopCredentials, so the same field gets
                // different handling when the VNC credentials are reused for SSH.
                Field("VNC 账号", state.user,
                    if (ssh.reuseDesktopCredentials) BasicEditConnectionDesktopUserChange(onStateChange, state)::invoke
                    else BasicEditConnectionUserChange(onStateChange, state)::invoke,
                    fUser, BasicEditConnectionFocusPasswordAction(fPassword)::invoke)
                Field("VNC 密码", state.password, BasicEditConnectionDesktopPasswordChange(onStateChange, state)::invoke, fPassword,
                    secret = !passwordVisible.value,
                    trailing = { TextButton(onClick = PasswordVisibilityToggle(passwordVisible)) { PasswordVisibilityLabel(passwordVisible) } })
                SwitchRow("保存密码", state.storePassword, BasicEditConnectionStorePasswordChange(onStateChange, state)::invoke)
            } else {
                // The advanced tab holds the scroll step, Mac mode, view-only and all SSH
                // settings.
                StepSlider(state.touchScrollStep, TouchScrollStepChangeHandler(onStateChange, state))
                SwitchRow("Mac 模式", state.macMode) { onStateChange(state.copy(macMode = it)) }
                SwitchRow("仅查看（不发送输入）", state.viewOnly, ViewOnlyChangeHandler(onStateChange, state))
                SwitchRow("SSH 隧道", ssh.enabled, SshEnabledChangeHandler(onStateChange, state))
                // The SSH fields depend on two values. authType 2 shows the key path, passphrase
                // and public key. Any other authType shows the SSH password, but only when VNC
                // credentials are not reused.
                if (ssh.enabled) {
                    val sshCopy = { s: SshConnectionConfig -> onStateChange(state.copy(ssh = s)) }
                    // The next action receives the reuse flag and three requesters and picks the
                    // next focus from them, since the username field may be hidden.
                    Field("SSH 主机", ssh.host, SshHostChangeHandler(onStateChange, state),
                        next = SshKeyFocusOrPortAction(ssh.reuseDesktopCredentials, state, fKeyPath, fPort, fSshUser))
                    SwitchRow("沿用 VNC 账号密码", ssh.reuseDesktopCredentials, SetSshDesktopReuseAction(onStateChange, state))
                    if (!ssh.reuseDesktopCredentials) {
                        Field("SSH 用户名", ssh.username, SshUsernameChangeHandler(onStateChange, state), fSshUser,
                            FocusSshKeyPathOrPortAction(state, fKeyPath, fPort))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only authType 1 and 2 have chips. Any other value selects neither chip
                        // but still falls into the password branch below.
                        FilterChip(ssh.authType == 1, SelectSshAuthPasswordAction(onStateChange, state), { Text("密码登录") })
                        FilterChip(ssh.authType == 2, SelectSshAuthKeyAction(onStateChange, state), { Text("私钥登录") })
                    }
                    if (ssh.authType == 2) {
                        Field("私钥路径", ssh.privateKeyPath, { sshCopy(ssh.copy(privateKeyPath = it)) }, fKeyPath, FocusSshKeyPassphraseAction(fPassphrase))
                        Field("私钥口令", ssh.keyPassphrase, { sshCopy(ssh.copy(keyPassphrase = it)) }, fPassphrase,
                            { RequestSshPortFocus(fPort)() }, secret = true)
                    } else if (!ssh.reuseDesktopCredentials) {
                        Field("SSH 密码", ssh.password, SshPasswordChangeHandler(onStateChange, state), next = { RequestSshPortFocus(fPort)() }, secret = true)
                    }
                    // A port of 0 is shown as an empty field rather than "0". The target port
                    // below does the same.
                    Field("SSH 端口", if (ssh.port == 0) "" else ssh.port.toString(), SshPortChangeHandler(onStateChange, state), fPort,
                        SshNextFieldAction(state, fPublicKey, fKnownHosts, fRemoteHost), number = true)
                    if (ssh.authType == 2) {
                        Field("公钥路径（可选）", ssh.publicKeyPath, { sshCopy(ssh.copy(publicKeyPath = it)) }, fPublicKey,
                            SshNextFieldAfterHostAction(state, fKnownHosts, fRemoteHost))
                    }
                    Field("known_hosts 路径", ssh.knownHostsPath, SshKnownHostsPathChangeHandler(onStateChange, state), fKnownHosts,
                        FocusSshRemoteHostAction(fRemoteHost))
                    SwitchRow("严格检查主机密钥", ssh.strictHostKeyCheck) { sshCopy(ssh.copy(strictHostKeyCheck = it)) }
                    Field("目标主机（留空用地址）", ssh.remoteHost, UpdateSshRemoteHostAction(onStateChange, state), fRemoteHost,
                        FocusSshRemotePortAction(fRemotePort))
                    Field("目标端口", if (ssh.remotePort == 0) "" else ssh.remotePort.toString(),
                        UpdateSshRemotePortAction(onStateChange, state), fRemotePort, number = true)
                    // Has no focus requester and no next action, so the IME shows Done and the
                    // focus chain ends at the target port.
                    Field("本地绑定地址", ssh.bindHost, UpdateSshBindHostAction(onStateChange, state))
                    SwitchRow("代理转发", ssh.agentForwarding, SshAgentForwardingChangeHandler(onStateChange, state))
                }
            }
        }
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text("取消") }
            // The save action captures the current draft, and onSave in HomeScreen writes it and
            // closes the dialog.
            Button(onClick = EditConnectionSaveAction(onSave, state)) { Text("保存") }
        }
    }
}

/**
 * Concatenates the blocks of both documents into one scrolling column, with the privacy policy
 * first. Exit and Agree are the only ways out.
 */
@Composable
internal fun AgreementsConsentCardContent(
    scrollState: ScrollState, privacyPolicyText: String, userAgreementText: String, onExit: () -> Unit, onAgree: () -> Unit,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("用户协议与隐私政策", style = MaterialTheme.typography.titleLarge)
        Column(Modifier.weight(1f, fill = false).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            (parseMarkdownBlocks(privacyPolicyText) + parseMarkdownBlocks(userAgreementText)).forEach { Text(it as AnnotatedString) }
        }
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onExit) { Text("退出") }
            Button(onClick = onAgree) { Text("同意") }
        }
    }
}

/** 标题、列表项与段落（相邻行合并）各成一块；每块都是 AnnotatedString。 */
internal fun parseMarkdownBlocks(markdown: String): List<CharSequence> {
    val blocks = mutableListOf<CharSequence>()
    val paragraph = StringBuilder()
    // Adds the paragraph only if it has non-whitespace text, then always clears it, so repeated
    // blank lines add no empty blocks.
    fun flush() {
        if (paragraph.isNotBlank()) blocks += ParseMarkdownBlocksFlushParagraph(paragraph.toString())
        paragraph.clear()
    }
    markdown.lines().map { it.trim() }.forEach { line ->
        when {
            line.isEmpty() -> flush()
            line.startsWith("#") -> {
                flush()
                // trimStart('#') removes every leading hash, so "### T" and "# T" render alike,
                // bold at 18sp.
                blocks += buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp)) { append(stripInlineMarkdown(line.trimStart('#').trim()) as AnnotatedString) }
                }
            }
            // The open paragraph is flushed first so block order matches the source. Each bullet
            // becomes its own block with "• " in place of the two-character marker.
            line.startsWith("- ") || line.startsWith("* ") -> { flush(); blocks += ParseMarkdownBlocksFlushParagraph("• " + line.drop(2)) }
            else -> paragraph.append(line)
        }
    }
    // A trailing paragraph that is not followed by a blank line is emitted here.
    flush()
    return blocks
}

/** 去掉 **粗体**、`代码` 与 [文字](链接) 的标记；粗体保留为粗体样式。 */
internal fun stripInlineMarkdown(text: String): CharSequence = buildAnnotatedString {
    var last = 0
    Regex("""\*\*(.+?)\*\*|`(.+?)`|\[(.+?)]\((.+?)\)""").findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        // Only the first three groups are taken. Groups that did not take part are empty strings,
        // so code + label yields whichever one matched.
        val (bold, code, label) = m.destructured
        if (bold.isNotEmpty()) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) } else append(code + label)
        last = m.range.last + 1
    }
    append(text.substring(last))
}

internal fun openExternalLink(context: Context, url: String) =
    startOrToast(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), "没有可以打开链接的应用")

internal fun openEmailClient(context: Context, address: String) =
    startOrToast(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")), "没有可以发送邮件的应用")

/**
 * FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context. Only
 * ActivityNotFoundException is turned into a toast; any other exception propagates.
 */
private fun startOrToast(context: Context, intent: Intent, failure: String) {
    try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, failure, Toast.LENGTH_SHORT).show()
    }
}

/**
 * The IME action is Next whenever next is given, otherwise Done. onDone is wired only when done is
 * given. The keyboard type is chosen in order: number, then secret, then text, so a numeric secret
 * gets the number pad.
 */
@Composable
private fun Field(
    label: String, value: String, onChange: (String) -> Unit, focus: FocusRequester? = null,
    next: ((KeyboardActionScope) -> Unit)? = null, done: (() -> Unit)? = null, secret: Boolean = false,
    number: Boolean = false, trailing: (@Composable () -> Unit)? = null, hint: (@Composable () -> Unit)? = null,
) = OutlinedTextField(
    value, onChange, if (focus == null) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().focusRequester(focus),
    label = { Text(label) }, singleLine = true, trailingIcon = trailing, supportingText = hint,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(
        keyboardType = if (number) KeyboardType.Number else if (secret) KeyboardType.Password else KeyboardType.Text,
        imeAction = if (next != null) ImeAction.Next else ImeAction.Done,
    ),
    keyboardActions = KeyboardActions(onNext = next, onDone = if (done == null) null else ({ done() })),
)

/**
 * The whole row is toggleable, and the Switch has a null callback, so a tap is handled once by the
 * row and the label is also clickable.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }

@Composable
private fun StepSlider(step: Int, onChange: (Int) -> Unit) = Column {
    Text("触控滚动步长：$step")
    Slider(step.toFloat(), { onChange(it.roundToInt()) }, valueRange = 1f..10f, steps = 8)
}
