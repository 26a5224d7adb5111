/*
 * Starts the dependency container once, checks the credential vault and the master key, and only
 * then resolves the recording, upload and session services and opens the main window. Each failed
 * gate opens a small window holding only the error screen and returns early, so none of the later
 * services are fetched or started. Once the gates pass, several launched effects start the
 * background work. Upload task statuses and the live session status are gathered into a
 * pending-work flag, which decides whether closing the window exits at once or first shows a
 * confirm dialog that can stop the recording.
 */
package app.model

import ai.loomfy.feature.record.upload.SystemAudioUploadQueue
import ai.loomfy.initialWindowSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import loomfy.composeapp.generated.resources.Res
import loomfy.composeapp.generated.resources.app_icon
import loomfy.composeapp.generated.resources.close_confirm_button
import loomfy.composeapp.generated.resources.close_confirm_jobs_suffix
import loomfy.composeapp.generated.resources.close_confirm_message
import loomfy.composeapp.generated.resources.close_confirm_recording_cloud_batch
import loomfy.composeapp.generated.resources.close_confirm_recording_cloud_stream
import loomfy.composeapp.generated.resources.close_confirm_recording_local
import loomfy.composeapp.generated.resources.close_confirm_title
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.core.context.startKoin

/**
 * The desktop application content. Boots Koin, gates on the credential
 * vault, then hosts the main [Window].
 */
object AppMain {

    /**
     * Application content for `application { ... }`. When the vault is
     * unreachable or the master key is not usable, only the key-vault
     * screen is shown; otherwise the main window with its close-confirm
     * dialog.
     */
    val content: @Composable ApplicationScope.() -> Unit = content@{
        // Wrapping startKoin in remember runs it once per composition; without it every
        // recomposition would try to start the container again.
        val app = remember { startKoin { modules(appModules()) } }
        val backend = remember { app.koin.get<Backend>() }
        // Attached before the vault probes below, which log errors when boot is blocked.
        remember { Logger.attach(backend) }
        // The vault is probed once; a host without a reachable credential
        // vault is refused instead of storing the key in cleartext.
        val vaultBlocked = remember {
            // Blocked exactly when isVaultReachable reports false; the result is remembered, so
            // the probe never repeats during this composition.
            val blocked = !isVaultReachable()
            if (blocked) {
                Logger.error(
                    "boot blocked: no reachable credential vault (libsecret found no usable backend)",
                    context = LogContext.build(),
                )
                // Tracking is wrapped in runCatching so an analytics failure cannot stop the
                // blocked screen from appearing.
                runCatching {
                    trackEvent(
                        "boot_keyvault_blocked",
                        LogContext.build() + mapOf("reason" to "no_vault"),
                    )
                }
            }
            blocked
        }
        // Master key state, probed once. `Usable` falls through to the
        // normal app; a blocked vault skips the probe.
        val keyVaultStatus = remember {
            // With the vault blocked the key probe is skipped and the status is set to Usable, so
            // the first gate below lets it through and the vault-blocked window shows instead.
            val status = if (vaultBlocked) KeyVault.Status.Usable else probeKeyVault()
            if (status != KeyVault.Status.Usable) {
                // Every non-Usable status other than Lost is reported as vault_unreadable.
                val reason = if (status == KeyVault.Status.Lost) "key_lost" else "vault_unreadable"
                Logger.error(
                    "boot blocked: master key $reason",
                    context = LogContext.build(),
                )
                runCatching {
                    trackEvent(
                        "boot_keyvault_blocked",
                        LogContext.build() + mapOf("reason" to reason),
                    )
                }
            }
            status
        }
        // This gate runs before the vault check, but a blocked vault never reaches it because its
        // status was set to Usable above.
        if (keyVaultStatus != KeyVault.Status.Usable) {
            Window(
                onCloseRequest = this@content::exitApplication,
                title = "Brightnote",
                icon = painterResource(Res.drawable.app_icon),
            ) {
                AppTheme {
                    // The lost-key action is passed only for Lost; for Unreadable it stays null,
                    // so the screen gets no extra action.
                    KeyVaultErrorScreen(
                        onExit = this@content::exitApplication,
                        keyLost = keyVaultStatus == KeyVault.Status.Lost,
                        vaultUnreadable = keyVaultStatus == KeyVault.Status.Unreadable,
                        onLostKeyAction = if (keyVaultStatus == KeyVault.Status.Lost) {
                            {
                                // The loss is acknowledged before the process exits, so the
                                // acknowledgement happens even though the app closes right after.
                                acknowledgeKeyLost()
                                exitApplication()
                            }
                        } else {
                            null
                        },
                    )
                }
            }
            // Returning here leaves every service below unresolved and none of the launched
            // effects started.
            return@content
        }
        if (vaultBlocked) {
            Window(
                onCloseRequest = this@content::exitApplication,
                title = "Brightnote",
                icon = painterResource(Res.drawable.app_icon),
            ) {
                AppTheme {
                    // Shown with only the exit callback, without the key flags used by the window
                    // above.
                    KeyVaultErrorScreen(onExit = this@content::exitApplication)
                }
            }
            return@content
        }
        // Resolved only after the vault gates have passed.
        val uploadStore = remember { app.koin.get<UploadStore>() }
        val preferences = remember { app.koin.get<Preferences>() }
        val recorderState = remember { app.koin.get<RecorderState>() }
        val sessionState = remember { app.koin.get<SessionState>() }
        val appController = remember { app.koin.get<AppController>() }
        val systemAudioUploadQueue = remember { app.koin.get<SystemAudioUploadQueue>() }
        val transcriber = remember { app.koin.get<Transcriber>() }
        val recorderScope by recorderState.scope.collectAsState()
        val sessionScope by sessionState.scope.collectAsState()
        // An active recorder scope wins over the session scope; when both are null, activeSession
        // is null and nothing counts as recording.
        val liveScope = recorderScope ?: sessionScope
        val activeSession = liveScope?.let { scope ->
            remember(scope) { scope.get<ActiveSession>() }
        }
        val coroutineScope = rememberCoroutineScope()
        val notifier = remember { Notifier(backend, coroutineScope) }
        // Each effect gets its own coroutine, so a long-running call such as drain or keepAlive
        // does not hold up the others. Keys are remembered instances or Unit, so each effect
        // starts once.
        LaunchedEffect(appController) { appController.start(coroutineScope) }
        LaunchedEffect(systemAudioUploadQueue) { systemAudioUploadQueue.drain() }
        LaunchedEffect(transcriber) { transcriber.start() }
        LaunchedEffect(Unit) { systemAudioUploadQueue.restoreQueue() }
        LaunchedEffect(Unit) { backend.connect() }
        LaunchedEffect(Unit) { backend.keepAlive() }
        LaunchedEffect(Unit) { recorderState.applyPreferredModel(preferences, backend) }
        LaunchedEffect(Unit) { recorderState.start() }

        val windowSize = remember { initialWindowSize(1100, 800) }
        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            width = windowSize.width.dp,
            height = windowSize.height.dp,
        )
        // Status names of the upload jobs that are still in flight.
        val uploadTasks by uploadStore.tasks.collectAsState()
        // Statuses are compared by enum name. For example, tasks in PENDING, DONE and UPLOADING
        // give a pendingCount of 2.
        val activeStatuses = uploadTasks
            .map { it.status.name }
            .filter { it in listOf("PENDING", "TRANSCRIBING", "DIARIZING", "UPLOADING") }
        val pendingCount = activeStatuses.size
        val hasActiveUploads = pendingCount > 0
        val sessionStatus = activeSession?.status?.collectAsState()?.value
        val isRecording = sessionStatus?.isRecording ?: false
        val recordingMode = sessionStatus?.mode
        val isStreaming = sessionStatus?.isStreaming ?: false
        // Either an upload in flight or a live recording is enough to require confirmation before
        // closing.
        val hasPendingWork = hasActiveUploads || isRecording
        // Closing while recording or uploading asks for confirmation first.
        var showCloseConfirm by remember { mutableStateOf(false) }
        // The close handler reads the values from the latest recomposition, so it sees the current
        // upload count and recording state.
        Window(
            onCloseRequest = {
                if (hasPendingWork) {
                    runCatching {
                        trackEvent(
                            "app_close_prompted",
                            closeEventProps(pendingCount, isRecording, recordingMode?.name, isStreaming, activeStatuses),
                        )
                    }
                    showCloseConfirm = true
                } else {
                    exitApplication()
                }
            },
            state = windowState,
            title = "Brightnote",
            icon = painterResource(Res.drawable.app_icon),
            resizable = true,
        ) {
            // Shared by both dialog outcomes; abandoned is true only when the user confirms
            // closing despite pending work.
            fun trackCloseResolved(abandoned: Boolean) {
                runCatching {
                    trackEvent(
                        "app_close_resolved",
                        closeEventProps(pendingCount, isRecording, recordingMode?.name, isStreaming, activeStatuses) +
                            ("abandoned" to abandoned),
                    )
                }
            }

            // Runs once, with the composed window instance.
            LaunchedEffect(Unit) { prepareWindow(window) }
            AppTheme {
                val appState by appController.state.collectAsState()
                val blockedState = appState as? AppState.Blocked
                // The blocked-app screen is held back while recording, so a recording in progress
                // keeps its normal UI.
                if (blockedState != null && !isRecording) {
                    BlockedAppScreen(blockedState, this@content::exitApplication)
                } else {
                    Box(Modifier.fillMaxSize()) {
                        ToolbarHost { message, variant -> notifier.show(message, variant) }
                        BrowserLaunchModal()
                    }
                }
                if (showCloseConfirm) {
                    // Local mode is checked before streaming, so a local recording always gets the
                    // local text whatever the streaming flag says.
                    val recordingMessage = if (isRecording) {
                        when {
                            recordingMode == RecordingMode.Local ->
                                stringResource(Res.string.close_confirm_recording_local)
                            isStreaming ->
                                stringResource(Res.string.close_confirm_recording_cloud_stream)
                            else ->
                                stringResource(Res.string.close_confirm_recording_cloud_batch)
                        }
                    } else {
                        null
                    }
                    // With a recording, the count is appended as a suffix to the recording text;
                    // without one, the standalone upload message is used. Example: recording in
                    // cloud stream mode with 3 uploads gives the stream text followed by the
                    // suffix formatted with 3.
                    val jobsMessage = when {
                        !hasActiveUploads -> null
                        isRecording -> String.format(
                            stringResource(Res.string.close_confirm_jobs_suffix),
                            pendingCount,
                        )
                        else -> String.format(
                            stringResource(Res.string.close_confirm_message),
                            pendingCount,
                        )
                    }
                    // Null parts drop out, and the parts join without a separator, so the strings
                    // must carry their own spacing.
                    val message = listOfNotNull(recordingMessage, jobsMessage).joinToString("")
                    ConfirmDialog(
                        title = stringResource(Res.string.close_confirm_title),
                        message = message,
                        severity = Severity.Warning,
                        onDismiss = {
                            trackCloseResolved(abandoned = false)
                            showCloseConfirm = false
                        },
                        onConfirm = {
                            trackCloseResolved(abandoned = true)
                            runCatching { flushAnalytics() }
                            showCloseConfirm = false
                            if (isRecording) {
                                // The session is stopped only when recording; otherwise exit
                                // happens with nothing stopped first.
                                activeSession.stop()
                            }
                            exitApplication()
                        },
                        confirmLabel = stringResource(Res.string.close_confirm_button),
                    )
                }
            }
        }
    }
}
