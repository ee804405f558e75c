/*
 * Hosts the app's three top-level screens and switches between them through the observable screen
 * property. That property is written into the instance bundle by name and read back on
 * re-creation. onCreate takes the viewer session from a ViewModel, so the session outlives the
 * activity, and builds one connections repository and a toast helper. The Compose tree owns the
 * connection form state and passes the same MutableState holders to the home and viewer screens,
 * so an edit on one is seen by the other. Mouse events go to whatever handler the viewer has put
 * in activeGenericMotionHandler.
 */
package com.melvozo.vncviewer

import android.os.Bundle
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.SshConnectionConfig
import com.melvozo.vncviewer.ui.theme.GreenTigerTheme

class MainActivity : MouseSafeActivity() {
    /** 当前顶层界面；launchConnection 切换到 Viewer，重建后恢复。 */
    var screen by mutableStateOf(AppScreen.Home)

    /**
     * The global is read on every mouse event, so a handler the viewer installs or clears takes
     * effect at once; null leaves mouse events to default dispatch.
     */
    override fun mouseHandler(): ((MotionEvent) -> Boolean)? = activeGenericMotionHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring before setContent means the first composition already shows the saved screen;
        // the string is the enum name that onSaveInstanceState wrote.
        savedInstanceState?.getString(KEY_SCREEN)?.let { screen = AppScreen.valueOf(it) }
        // ViewModelProvider returns the same ViewerViewModel across configuration changes, so a
        // rotation keeps the session and its connection.
        val session = ViewModelProvider(this)[ViewerViewModel::class.java].session
        val repository = ConnectionsRepository(this)
        val showToast: (String) -> Unit = { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }

        setContent {
            GreenTigerTheme {
                // Loaded once per composition; the viewer writes a reloaded list back here after
                // saving, so the home list refreshes.
                val connections = remember { mutableStateOf(repository.loadConnections()) }
                val selectedConnectionId = rememberSaveable { mutableStateOf("") }
                val connName = rememberSaveable { mutableStateOf("") }
                val address = rememberSaveable { mutableStateOf("") }
                val user = rememberSaveable { mutableStateOf("") }
                val password = rememberSaveable { mutableStateOf("") }
                val storePassword = rememberSaveable { mutableStateOf(true) }
                // Number of wheel pulses the viewer sends per two-finger scroll notch, 3 by
                // default.
                val touchScrollStep = rememberSaveable { mutableIntStateOf(3) }
                val macMode = rememberSaveable { mutableStateOf(false) }
                // Not saveable: after re-creation the form takes the selected connection's SSH settings again.
                val sshConfig = remember {
                    mutableStateOf(connections.value.find { it.id == selectedConnectionId.value }?.ssh ?: SshConnectionConfig())
                }
                val pendingPasswordPrompt = remember { mutableStateOf<ConnectionPasswordPromptState?>(null) }
                // Read from the repository once; the settings and viewer screens change these
                // states directly, so a change shows without another read.
                val edgeClampEnabled = remember { mutableStateOf(repository.isEdgeClampEnabled()) }
                val ctrlPassthrough = remember { mutableStateOf(repository.ctrlPassthrough) }
                // Back is intercepted only off the home screen and always returns home; on Home
                // the system handles back itself.
                val goHome = { screen = AppScreen.Home }
                if (screen != AppScreen.Home) BackHandler(onBack = goHome)
                when (screen) {
                    AppScreen.Home -> HomeScreen(
                        activity = this, repository = repository, connections = connections,
                        selectedConnectionId = selectedConnectionId, connName = connName, address = address,
                        user = user, password = password, storePassword = storePassword,
                        touchScrollStep = touchScrollStep, macMode = macMode, sshConfig = sshConfig,
                        pendingPasswordPrompt = pendingPasswordPrompt, connecting = session.connecting,
                        showToast = showToast, onOpenSettings = { screen = AppScreen.SystemSettings }
                    )
                    // The viewer gets the same form states, so a server name it adopts into
                    // connName also appears on the home form.
                    AppScreen.Viewer -> ViewerScreen(
                        session = session, repository = repository, connections = connections,
                        selectedConnectionId = selectedConnectionId, connName = connName, address = address,
                        user = user, password = password, touchScrollStep = touchScrollStep, macMode = macMode,
                        sshConfig = sshConfig, edgeClampEnabled = edgeClampEnabled,
                        ctrlPassthrough = ctrlPassthrough, showToast = showToast, onBack = goHome
                    )
                    AppScreen.SystemSettings -> SystemSettingsScreen(
                        repository = repository, edgeClampEnabled = edgeClampEnabled, onBack = goHome
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the enum name is stored, and valueOf in onCreate turns it back into the screen.
        outState.putString(KEY_SCREEN, screen.name)
    }

    private companion object {
        const val KEY_SCREEN = "screen"
    }
}
