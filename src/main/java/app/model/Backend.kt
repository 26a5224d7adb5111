/*
 * Wraps plain HTTP posts to the backend and builds on them: the server's verdict on this client
 * version, the app state derived from it, notices, and fire-and-forget logs and analytics events.
 * connect and keepAlive post VERSION and store the reply in verdict, and AppController maps that
 * reply to Ready or Blocked. post sends nothing until Logger is attached, so earlier logs reach
 * only stderr and earlier events are dropped. flushAnalytics waits until every queued post has
 * run.
 */
package app.model

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class Backend(private val url: String = System.getProperty("backend.url", "http://localhost:8765")) {
    /** Blank while the server serves this client, else why it refuses it. */
    val verdict = MutableStateFlow("")

    // Posts body to url/path and returns the reply as text; an HTTP error status or an I/O failure
    // throws, so callers wrap the call in runCatching.
    fun send(path: String, body: ByteArray): String {
        val connection = URI("$url/$path").toURL().openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    fun send(path: String, text: String) = send(path, text.toByteArray())

    private suspend fun report(path: String) {
        // A failed request leaves verdict unchanged, so an unreachable server never blocks the
        // app, and an empty reply unblocks it.
        runCatching { verdict.value = withContext(Dispatchers.IO) { send(path, VERSION) } }
    }

    suspend fun connect() = report("connect")

    suspend fun keepAlive(): Nothing {
        while (true) {
            // Pings every 30 seconds, so a changed verdict can take up to that long to show.
            delay(30_000)
            report("ping")
        }
    }

    companion object {
        const val VERSION = "1.0.0"
    }
}

sealed interface AppState {
    data object Ready : AppState

    data class Blocked(val reason: String) : AppState
}

class AppController(private val backend: Backend) {
    val state = MutableStateFlow<AppState>(AppState.Ready)

    fun start(scope: CoroutineScope) {
        // Blank also covers whitespace-only replies, which count as Ready.
        backend.verdict.onEach { state.value = if (it.isBlank()) AppState.Ready else AppState.Blocked(it) }.launchIn(scope)
    }
}

class Notifier(private val backend: Backend, private val scope: CoroutineScope) {
    fun show(message: String, variant: Severity) {
        scope.launch(Dispatchers.IO) { runCatching { backend.send("notice", "$variant $message") } }
    }
}

/** Sends logs and events in order, off the caller's thread. */
private val sender = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

private fun post(path: String, text: String) {
    val backend = Logger.backend ?: return
    // Posts run one by one on the single sender thread, so they leave in call order; a failed post
    // is dropped.
    sender.execute { runCatching { backend.send(path, text) } }
}

object Logger {
    var backend: Backend? = null

    fun attach(backend: Backend) {
        this.backend = backend
    }

    fun error(message: String, context: Map<String, Any?>) {
        System.err.println("ERROR $message $context")
        post("log", "$message $context")
    }
}

object LogContext {
    fun build() = mapOf("app_version" to Backend.VERSION, "os" to System.getProperty("os.name"), "java" to System.getProperty("java.version"))
}

fun trackEvent(name: String, props: Map<String, Any?>) = post("event", "$name $props")

fun flushAnalytics() {
    // The executor has one thread, so waiting on an empty task returns only after every earlier
    // post has run.
    sender.submit {}.get()
}

fun closeEventProps(pendingCount: Int, isRecording: Boolean, mode: String?, isStreaming: Boolean, activeStatuses: List<String>) =
    mapOf("pending" to pendingCount, "recording" to isRecording, "mode" to mode, "streaming" to isStreaming, "statuses" to activeStatuses)
