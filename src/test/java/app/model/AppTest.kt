/*
 * Runs the whole app against a Python backend script in a temporary folder and drives it through
 * the windows' accessibility tree. AppRun starts the server on a free port, points backend.url and
 * app.data at it, then runs application on its own thread. end exits the app, stops Koin and kills
 * the server, so the next test starts clean. until polls for about 30 seconds and fails with
 * whatever the server logged. The tests cover the vault screens, each recording mode, close
 * confirmation, the blocked state and upload retries.
 */
package app.model

import ai.loomfy.feature.record.upload.SystemAudioUploadQueue
import androidx.compose.ui.window.*
import java.awt.*
import java.awt.event.WindowEvent
import java.io.File
import java.net.*
import javax.accessibility.AccessibleContext
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import kotlinx.coroutines.swing.Swing
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.koin.core.context.*

/** Runs the stand-in and the app as `main()` does; reads and clicks its windows. */
open class AppRun {
    @get:Rule val folder = TemporaryFolder()
    private var server: Process? = null
    private var app: ApplicationScope? = null
    private var running: Thread? = null
    val serverLog get() = File(folder.root, "log").takeIf { it.exists() }?.readText().orEmpty()
    // Reads running, so it is valid only after startApp.
    val exited get() = !running!!.isAlive

    fun serve(minimum: String = Backend.VERSION) {
        // Binding port 0 yields a free port, which is released for the server to take.
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("python3", "stubs/backend.py", "$port", minimum, "${folder.root}/log").start()
        System.setProperty("backend.url", "http://localhost:$port")
        System.setProperty("app.data", folder.root.path)
        // Waits until the server's port accepts connections.
        until { runCatching { Socket("localhost", port).close() }.isSuccess }
    }

    fun startApp(minimum: String = Backend.VERSION) {
        serve(minimum)
        // Passing false keeps the JVM alive when the app exits; app is captured so end can close
        // it.
        running = thread { application(false) { app = this; AppMain.content(this) } }
    }

    @After fun end() {
        app?.let { onEdt { it.exitApplication() } }
        running?.join()
        stopKoin()
        server?.destroy()
    }

    fun until(check: () -> Boolean) {
        // 300 tries of 100 ms each, about 30 seconds in all.
        repeat(300) { if (check()) return; Thread.sleep(100) }
        fail("timed out; the server got $serverLog")
    }

    // Runs the block on the Swing event thread, where AWT windows and their accessibility objects
    // are read and changed.
    private fun <T> onEdt(block: () -> T) = runBlocking(Dispatchers.Swing) { block() }

    // Searches depth-first for the first node whose accessible name contains text.
    private fun AccessibleContext.find(text: String): AccessibleContext? = takeIf { accessibleName?.contains(text) == true }
        ?: (0 until accessibleChildrenCount).firstNotNullOfOrNull { getAccessibleChild(it).accessibleContext.find(text) }

    fun node(text: String) = onEdt { Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { it.accessibleContext.find(text) } }

    fun shows(text: String) = until { node(text) != null }

    fun click(label: String) {
        shows(label)
        // Action 0 is the node's default action, a press for a button.
        node(label)!!.accessibleAction.let { onEdt { it.doAccessibleAction(0) } }
    }

    fun closeWindow() {
        Thread.sleep(500)
        // Sends WINDOW_CLOSING to the first showing frame, as the title-bar close button would.
        onEdt { Frame.getFrames().first { it.isShowing }.run { dispatchEvent(WindowEvent(this, WindowEvent.WINDOW_CLOSING)) } }
    }
}

/** Runs with no Secret Service (see pom.xml). */
class NoVaultTest : AppRun() {
    @Test fun noVaultShowsItsScreenAndReportsIt() {
        startApp()
        click("Exit")
        // The exit screen must report no_vault as an event before the app exits.
        until { exited && "event boot_keyvault_blocked" in serverLog && "no_vault" in serverLog }
    }
}

class AppTest : AppRun() {
    @Test fun lostKeyIsReportedAndOnceAcknowledgedANewOneIsMadeButAMalformedOneIsUnreadable() {
        // With the entry cleared and the marker present, the app sees a lost key.
        secretTool("clear")
        File(folder.root, "master-key.made").createNewFile()
        startApp()
        click("Make a new key")
        until { exited && "key_lost" in serverLog }
        // After the acknowledgement, this probe stores a new key and reports it as usable.
        assertEquals(KeyVault.Status.Usable, probeKeyVault())
        // A stored value that is not 64 hex characters probes as Unreadable.
        secretTool("store", "--label=bad", input = "bad")
        assertEquals(KeyVault.Status.Unreadable, probeKeyVault())
        secretTool("clear")
    }

    @Test fun startsAndRecordsInEachModeWithThePreferredModelAndHandsTheRecordingOn() {
        startApp()
        click("Record")
        click("Stop")
        // The transcript must name the Base model, the default preferred one.
        until { File(folder.root, "recordings").listFiles()!!.any { it.name.endsWith("txt") && "audio, Base model" in it.readText() } }
        click("Cloud stream")
        until { "stream 16000" in serverLog }
        click("Stop")
        click("Cloud batch")
        click("Stop")
        // Open answers the browser prompt raised by the finished cloud-batch upload.
        click("Open")
        until { "upload" in serverLog && "page 1" in serverLog }
        closeWindow()
        until { exited }
    }

    @Test fun closingAsksFirstWhileUploadingOrRecording() {
        startApp()
        shows("Record")
        // This file has no parent folder, so no worker ever takes it and one job stays open.
        GlobalContext.get().get<UploadStore>().put(UploadTask(File("held"), UploadStatus.PENDING))
        closeWindow()
        shows("1 upload job(s) are still in progress")
        click("Cancel")
        click("Record")
        closeWindow()
        shows("A local recording is in progress and will be stopped. 1 upload job(s) are also")
        click("Close anyway")
        until { exited && "abandoned=true" in serverLog }
        // The local recording was stopped and written before the app exited.
        assertTrue(File(folder.root, "recordings").list()!!.any { it.endsWith("wav") })
    }

    @Test fun refusedClientIsBlockedOnceNotRecording() {
        startApp("9.0")
        shows("Version 1.0.0 is no longer served")
        val backend = GlobalContext.get().get<Backend>()
        // Clearing verdict directly unblocks the app without waiting for a ping.
        backend.verdict.value = ""
        click("Record")
        shows("Stop")
        backend.verdict.value = "Refused"
        // While recording, a refusal leaves the toolbar in place; the blocked screen appears only
        // after Stop.
        Thread.sleep(500)
        assertNotNull(node("Stop"))
        click("Stop")
        shows("Refused")
    }

    @Test fun restoredRecordingStaysPendingWhileItsUploadFailsThenLeavesTheQueue() = runBlocking(Dispatchers.IO) {
        serve()
        val queued = File(folder.newFolder("upload-queue"), "1.wav").apply { writeText("audio") }
        val store = UploadStore()
        // Port 1 refuses connections, so every upload fails and the task stays PENDING; the
        // timeout ends drain, which never returns.
        withTimeoutOrNull(2000) { SystemAudioUploadQueue(Backend("http://localhost:1"), store).run { restoreQueue(); drain() } }
        assertEquals(listOf(UploadTask(queued, UploadStatus.PENDING)), store.tasks.value)
        // Against the running server the upload succeeds, the file is deleted and the reply
        // becomes url.
        withTimeoutOrNull(3000) { SystemAudioUploadQueue(Backend(), store).drain() }
        assertTrue(store.tasks.value.single().url != null && !queued.exists())
    }
}
