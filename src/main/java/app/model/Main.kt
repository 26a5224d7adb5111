/*
 * Holds the Compose Desktop entry point and the shared screens. main runs AppMain.content inside
 * application. The composables here build the theme, a confirm dialog, the exit screens for the
 * vault and blocked states, the record toolbar and the prompt shown after an upload. ToolbarHost
 * and BrowserLaunchModal pull RecorderState and UploadStore from the global Koin context, so Koin
 * must be started before they compose. The toolbar only queues requests; RecorderState's loop does
 * the work and answers through onNotify.
 */
package app.model

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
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

/**
 * Each severity carries the title color that ConfirmDialog uses.
 */
enum class Severity(val color: Color) { Info(Color.Blue), Warning(Color(0xFFB34700)), Error(Color.Red) }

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
    Column(Modifier.padding(32.dp), Arrangement.spacedBy(16.dp)) {
        Text(message)
        Row {
            Button(onExit) { Text("Exit") }
            action()
        }
    }

/**
 * keyLost wins when both flags are set, and with neither set the message says no vault answered;
 * the extra button shows only when onLostKeyAction is given.
 */
@Composable
fun KeyVaultErrorScreen(onExit: () -> Unit, keyLost: Boolean = false, vaultUnreadable: Boolean = false, onLostKeyAction: (() -> Unit)? = null) =
    ExitScreen(
        when {
            keyLost -> "The master key is gone from the credential vault."
            vaultUnreadable -> "The master key in the credential vault can't be read."
            else -> "No credential vault (Secret Service) answers."
        },
        onExit,
    ) { onLostKeyAction?.let { TextButton(it) { Text("Make a new key at the next start") } } }

@Composable
fun BlockedAppScreen(state: AppState.Blocked, onExit: () -> Unit) = ExitScreen(state.reason, onExit)

@Composable
fun ToolbarHost(onNotify: (String, Severity) -> Unit) {
    val recorderState = remember { GlobalContext.get().get<RecorderState>() }
    Row(Modifier.padding(8.dp), Arrangement.spacedBy(8.dp)) {
        // Stop shows while either a local or a cloud session scope is set; both flows are
        // collected, so a change to either one recomposes the row.
        if (recorderState.scope.collectAsState().value != null || recorderState.sessionState.scope.collectAsState().value != null) {
            Button({ recorderState.request(null, onNotify) }) { Text("Stop") }
        } else {
            // Record asks for a local session, and the two cloud buttons differ only in
            // isStreaming.
            listOf(
                "Record" to SessionStatus(true, RecordingMode.Local, false),
                "Cloud stream" to SessionStatus(true, RecordingMode.Cloud, true),
                "Cloud batch" to SessionStatus(true, RecordingMode.Cloud, false),
            ).forEach { (label, wanted) -> Button({ recorderState.request(wanted, onNotify) }) { Text(label) } }
        }
    }
}

@Composable
fun BrowserLaunchModal() {
    val store = remember { GlobalContext.get().get<UploadStore>() }
    // Takes the first task that has a url; if there is none, nothing is composed.
    val uploaded = store.tasks.collectAsState().value.firstOrNull { it.url != null } ?: return
    // put replaces the task with the same file, so clearing url on either answer removes this
    // prompt and brings up the next task with a url.
    val answer = { open: Boolean ->
        if (open) ProcessBuilder("xdg-open", uploaded.url).start()
        store.put(uploaded.copy(url = null))
    }
    ConfirmDialog("Upload finished", "Show its page in the browser?", Severity.Info, { answer(false) }, { answer(true) }, "Open", "Later")
}
