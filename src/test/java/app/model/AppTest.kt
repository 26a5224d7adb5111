package app.model

import ai.loomfy.feature.record.upload.SystemAudioUploadQueue
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application
import java.awt.Frame
import java.awt.Window
import java.awt.event.WindowEvent
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import javax.accessibility.AccessibleContext
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import kotlinx.coroutines.swing.Swing
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/** Runs the stand-in server and the app as `main()` does, and reads and clicks what its windows show. */
open class AppRun {
    @get:Rule val folder = TemporaryFolder()
    private var server: Process? = null
    private var app: ApplicationScope? = null
    var running: Thread? = null
    val serverLog get() = File(folder.root, "server.log").takeIf { it.exists() }?.readText().orEmpty()

    fun serve(minimum: String = Backend.VERSION) {
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("python3", "stubs/backend.py", "$port", minimum, "${folder.root}/server.log").start()
        System.setProperty("backend.url", "http://localhost:$port")
        System.setProperty("app.data", folder.root.path)
        until { runCatching { Socket("localhost", port).close() }.isSuccess }
    }

    fun startApp() {
        running = thread { application(false) { app = this; AppMain.content(this) } }
    }

    @After fun end() {
        app?.let { onEdt { it.exitApplication() } }
        running?.join()
        stopKoin()
        server?.destroy()
    }

    fun until(check: () -> Boolean) {
        repeat(300) { if (check()) return; Thread.sleep(100) }
        fail("timed out; the server got:\n$serverLog")
    }

    private fun <T> onEdt(block: () -> T) = runBlocking(Dispatchers.Swing) { block() }

    /** The first thing shown whose text holds [text], or with [button], the button labelled [text]. */
    private fun AccessibleContext.find(text: String, button: Boolean): AccessibleContext? =
        takeIf { if (button) accessibleName == text else accessibleName?.contains(text) == true }
            ?: (0 until accessibleChildrenCount).firstNotNullOfOrNull { getAccessibleChild(it).accessibleContext.find(text, button) }

    fun node(text: String, button: Boolean = false) =
        onEdt { Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { it.accessibleContext.find(text, button) } }

    fun shows(text: String) = until { node(text) != null }

    fun click(label: String) {
        until { node(label, true) != null }
        node(label, true)!!.accessibleAction.let { onEdt { it.doAccessibleAction(0) } }
    }

    fun closeWindow() = onEdt { Frame.getFrames().first { it.isShowing }.run { dispatchEvent(WindowEvent(this, WindowEvent.WINDOW_CLOSING)) } }
}

/** Runs with no Secret Service at its D-Bus address (see pom.xml). */
class NoVaultTest : AppRun() {
    @Test fun noVaultShowsItsScreenAndReportsIt() {
        serve()
        startApp()
        click("Exit")
        until { !running!!.isAlive && "event boot_keyvault_blocked" in serverLog && "no_vault" in serverLog }
    }
}

class AppTest : AppRun() {
    private fun secretTool(vararg args: String, input: String = "") = ProcessBuilder("secret-tool", *args, "service", "brightnote").start().run {
        outputStream.use { it.write(input.toByteArray()) }
        waitFor()
    }

    @Test fun startsItsWindowAndAppliesThePreferredModel() {
        serve()
        startApp()
        shows("Record")
        until { "connect 1.0.0" in serverLog && "model Base" in serverLog }
    }

    @Test fun lostKeyIsReportedAndItsAcknowledgementLetsANewKeyBeMade() {
        serve()
        secretTool("clear")
        File(folder.root, "master-key.made").createNewFile()
        startApp()
        click("Make a new key at the next start")
        until { !running!!.isAlive && "key_lost" in serverLog }
        end()
        startApp()
        shows("Record")
        assertEquals(KeyVault.Status.Usable, probeKeyVault())
    }

    @Test fun malformedKeyIsUnreadable() {
        serve()
        secretTool("store", "--label=bad", input = "bad")
        startApp()
        shows("can't be read")
        until { "vault_unreadable" in serverLog }
        secretTool("clear")
    }

    @Test fun recordsInEachModeAndHandsTheRecordingOn() {
        serve()
        startApp()
        click("Record")
        click("Stop")
        until { File(folder.root, "recordings").listFiles()!!.any { it.name.endsWith("txt") && "audio, Base model" in it.readText() } }
        click("Cloud stream")
        until { "stream 16000" in serverLog }
        click("Stop")
        click("Cloud batch")
        click("Stop")
        click("Open")
        until { "upload" in serverLog && "page 1" in serverLog }
    }

    @Test fun closingAsksFirstWhileUploadingOrRecording() {
        serve()
        startApp()
        shows("Record")
        GlobalContext.get().get<UploadStore>().put(UploadTask(File("held"), UploadStatus.PENDING))
        Thread.sleep(500)
        closeWindow()
        shows("1 upload job(s) are still in progress")
        click("Cancel")
        click("Record")
        Thread.sleep(500)
        closeWindow()
        shows("A local recording is in progress. It will be stopped. 1 upload job(s) are also")
        click("Close anyway")
        until { !running!!.isAlive }
        assertTrue("app_close_resolved" in serverLog && "abandoned=true" in serverLog)
        assertTrue(File(folder.root, "recordings").list()!!.any { it.endsWith("wav") })
    }

    @Test fun refusedClientIsBlockedOnceNotRecording() {
        serve(minimum = "9.0")
        startApp()
        shows("Version 1.0.0 is no longer served")
        val backend = GlobalContext.get().get<Backend>()
        backend.verdict.value = ""
        click("Record")
        backend.verdict.value = "Refused"
        Thread.sleep(500)
        assertNotNull(node("Stop"))
        click("Stop")
        shows("Refused")
    }

    @Test fun restoredRecordingStaysPendingWhileItsUploadFailsThenLeavesTheQueue() = runBlocking(Dispatchers.IO) {
        System.setProperty("app.data", folder.root.path)
        val queued = File(folder.newFolder("upload-queue"), "1.wav").apply { writeText("audio") }
        val store = UploadStore()
        val failing = launch { SystemAudioUploadQueue(Backend("http://localhost:1"), store).run { restoreQueue(); drain() } }
        delay(2000)
        failing.cancel()
        assertEquals(listOf(UploadTask(queued, UploadStatus.PENDING)), store.tasks.value)
        serve()
        val draining = launch { SystemAudioUploadQueue(Backend(), store).drain() }
        until { store.tasks.value.single().url != null && !queued.exists() }
        draining.cancel()
    }
}
