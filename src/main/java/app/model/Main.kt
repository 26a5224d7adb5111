package app.model

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import java.awt.Dimension
import org.koin.core.context.GlobalContext

fun main() = application(content = AppMain.content)

fun prepareWindow(window: ComposeWindow) {
    window.minimumSize = Dimension(600, 400)
}

@Composable
fun AppTheme(content: @Composable () -> Unit) = MaterialTheme { Surface(Modifier.fillMaxSize(), content = content) }

enum class Severity(val color: Color) { Info(Color(0xFF1565C0)), Warning(Color(0xFFB34700)), Error(Color(0xFFC62828)) }

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    severity: Severity,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String,
    dismissLabel: String = "Cancel",
) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title, color = severity.color) },
    text = { Text(message) },
    confirmButton = { Button(onConfirm) { Text(confirmLabel) } },
    dismissButton = { TextButton(onDismiss) { Text(dismissLabel) } },
)

@Composable
private fun ExitScreen(message: String, onExit: () -> Unit, action: @Composable () -> Unit = {}) =
    Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(message)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onExit) { Text("Exit") }
            action()
        }
    }

@Composable
fun KeyVaultErrorScreen(onExit: () -> Unit, keyLost: Boolean = false, vaultUnreadable: Boolean = false, onLostKeyAction: (() -> Unit)? = null) =
    ExitScreen(
        when {
            keyLost -> "The master key is gone from the credential vault."
            vaultUnreadable -> "The master key in the credential vault can't be read."
            else -> "No credential vault answers. Start and unlock a Secret Service keyring, then open the app again."
        },
        onExit,
    ) { onLostKeyAction?.let { TextButton(it) { Text("Make a new key at the next start") } } }

@Composable
fun BlockedAppScreen(state: AppState.Blocked, onExit: () -> Unit) = ExitScreen(state.reason, onExit)

@Composable
fun ToolbarHost(onNotify: (String, Severity) -> Unit) {
    val recorderState = remember { GlobalContext.get().get<RecorderState>() }
    val localScope by recorderState.scope.collectAsState()
    val cloudScope by remember { GlobalContext.get().get<SessionState>() }.scope.collectAsState()
    Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (localScope != null || cloudScope != null) {
            Button({ recorderState.request(null, onNotify) }) { Text("Stop") }
        } else {
            listOf(
                "Record" to SessionStatus(true, RecordingMode.Local, false),
                "Cloud stream" to SessionStatus(true, RecordingMode.Cloud, true),
                "Cloud batch" to SessionStatus(true, RecordingMode.Cloud, false),
            ).forEach { (label, wanted) -> Button({ recorderState.request(wanted, onNotify) }) { Text(label) } }
        }
    }
}

/** Offers to open the page of an uploaded recording in the browser. */
@Composable
fun BrowserLaunchModal() {
    val store = remember { GlobalContext.get().get<UploadStore>() }
    val uploaded = store.tasks.collectAsState().value.firstOrNull { it.url != null } ?: return
    val answer = { open: Boolean ->
        if (open) ProcessBuilder("xdg-open", uploaded.url).start()
        store.put(uploaded.copy(url = null))
    }
    ConfirmDialog("Upload finished", "Open its page in the browser?", Severity.Info, { answer(false) }, { answer(true) }, "Open", "Later")
}
