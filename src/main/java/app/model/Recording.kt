/*
 * Holds recording sessions and the two background pipelines they feed. RecorderState takes
 * requests from a channel in order, creating a Koin scope for each ActiveSession and closing it on
 * stop; local sessions go into scope, cloud ones into sessionState.scope. On stop, a local
 * recording is queued for transcription and a cloud batch one for upload, while a streamed one was
 * already sent live. UploadStore is the task list that both Transcriber and SystemAudioUploadQueue
 * take PENDING files from, told apart by folder.
 */
package app.model

import ai.loomfy.feature.record.upload.SystemAudioUploadQueue
import app.model.Models.ModelVariant
import java.io.*
import java.util.Properties
import javax.sound.sampled.*
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.module.dsl.singleOf
import org.koin.core.scope.Scope
import org.koin.dsl.module

object Models {
    enum class ModelVariant { Base }
}

enum class AcceleratorTier { NONE }

enum class RecordingMode { Local, Cloud }

data class SessionStatus(val isRecording: Boolean, val mode: RecordingMode, val isStreaming: Boolean)

val recordingsDir get() = File(dataDir, "recordings").apply { mkdirs() }

/** Records the default capture line to a WAV file, then hands it on; a stream is sent as it comes. */
class ActiveSession(
    private val request: SessionStatus,
    private val backend: Backend,
    private val transcriber: Transcriber,
    private val uploadQueue: SystemAudioUploadQueue,
) {
    val status = MutableStateFlow(request)
    private val file = File(recordingsDir, "${System.currentTimeMillis()}.wav")
    /**
     * 16 kHz, 16-bit signed little-endian mono comes to 32,000 bytes a second, so the 16,000-byte
     * read buffer holds half a second.
     */
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    /**
     * Opened and started while the session is built, so recording begins as soon as Koin creates
     * the session.
     */
    private val line = AudioSystem.getTargetDataLine(format).apply {
        open(format)
        start()
    }
    private val audio = ByteArrayOutputStream()
    /**
     * Reads until stop closes the line; streamed chunks are sent from this same thread, and a
     * failed send is skipped.
     */
    private val reader = thread {
        val buffer = ByteArray(16_000)
        while (line.isOpen) {
            val count = line.read(buffer, 0, buffer.size)
            audio.write(buffer, 0, count)
            // copyOf(count) sends only the bytes just read, not leftovers from an earlier, fuller
            // read.
            if (request.isStreaming && count > 0) runCatching { backend.send("stream/${file.name}", buffer.copyOf(count)) }
        }
    }

    fun stop() {
        line.close()
        reader.join()
        // The frame count is bytes over 2 because a mono 16-bit frame is two bytes: 64,000 bytes
        // give 32,000 frames, two seconds.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(audio.toByteArray()), format, audio.size() / 2L), AudioFileFormat.Type.WAVE, file)
        status.update { it.copy(isRecording = false) }
        when {
            request.mode == RecordingMode.Local -> transcriber.submit(file)
            !request.isStreaming -> uploadQueue.enqueue(file)
        }
    }
}

class SessionState {
    val scope = MutableStateFlow<Scope?>(null)
}

class RecorderState(private val koin: Koin, val sessionState: SessionState) {
    val scope = MutableStateFlow<Scope?>(null)
    private val requests = Channel<Pair<SessionStatus?, (String, Severity) -> Unit>>(Channel.UNLIMITED)

    /** A [wanted] null stops the running recording. */
    fun request(wanted: SessionStatus?, onNotify: (String, Severity) -> Unit) = requests.trySend(wanted to onNotify)

    suspend fun start() {
        // Requests are handled one at a time in arrival order, so a Stop sent right after a start
        // acts on that new session.
        for ((wanted, onNotify) in requests) {
            // On failure the notice uses the cause's message when there is one, otherwise the
            // error's own; on success the returned text is sent as Info.
            runCatching {
                // Stop checks the local scope first and then clears both scope flows.
                val live = scope.value ?: sessionState.scope.value
                if (wanted == null) {
                    live?.get<ActiveSession>()?.stop()
                    live?.close()
                    scope.value = null
                    sessionState.scope.value = null
                    "Recording stopped"
                } else {
                    // The id comes from nanoTime, and wanted becomes the scope source that the
                    // scoped definition reads; get builds the session now, so an audio error
                    // surfaces here before the scope is published.
                    val session = koin.createScope<ActiveSession>("${System.nanoTime()}", wanted)
                    session.get<ActiveSession>()
                    (if (wanted.mode == RecordingMode.Local) scope else sessionState.scope).value = session
                    "Recording started"
                }
            }.fold({ onNotify(it, Severity.Info) }, { onNotify("Recording failed: ${(it.cause ?: it).message}", Severity.Error) })
        }
    }

    suspend fun applyPreferredModel(preferences: Preferences, backend: Backend) {
        runCatching { withContext(Dispatchers.IO) { backend.send("model", preferences.preferredModel.name) } }
    }
}

class Preferences {
    /**
     * Read fresh on each access; a missing file or key falls back to the recommended model, and a
     * name that matches no variant makes valueOf throw.
     */
    val preferredModel
        get() = Properties().apply { File(dataDir, "preferences.properties").takeIf { it.exists() }?.reader()?.use(::load) }
            .getProperty("model")?.let(ModelVariant::valueOf) ?: ModelSelectionState().recommendedModel
}

enum class UploadStatus { PENDING, UPLOADING, TRANSCRIBING, DONE }

/** [url]: an uploaded recording's page, until its offer is answered. */
data class UploadTask(val file: File, val status: UploadStatus, val url: String? = null)

class UploadStore {
    val tasks = MutableStateFlow(emptyList<UploadTask>())

    /**
     * Drops any task for the same file first, so each file appears once and the updated task moves
     * to the end.
     */
    fun put(task: UploadTask) = tasks.update { list -> list.filter { it.file != task.file } + task }

    /** Runs [job] on the PENDING recordings in [dir] one at a time; a failed one stays PENDING and is retried. */
    suspend fun work(dir: File, busy: UploadStatus, job: (File) -> String?): Nothing {
        while (true) {
            // Suspends until a PENDING task in dir exists and takes the earliest in list order;
            // the folder check keeps the transcriber and the uploader off each other's files.
            val task = tasks.map { list -> list.firstOrNull { it.status == UploadStatus.PENDING && it.file.parentFile == dir } }
                .filterNotNull()
                .first()
            // Marked busy before the job runs, so the next pass does not pick it again.
            put(task.copy(status = busy))
            runCatching { withContext(Dispatchers.IO) { job(task.file) } }
                .onSuccess { put(task.copy(status = UploadStatus.DONE, url = it)) }
                .onFailure {
                    // Puts back the original PENDING task and waits 10 seconds before the next
                    // pass.
                    put(task)
                    delay(10_000)
                }
        }
    }
}

class Transcriber(private val backend: Backend, private val store: UploadStore) {
    fun submit(recording: File) = store.put(UploadTask(recording, UploadStatus.PENDING))

    suspend fun start(): Nothing = store.work(recordingsDir, UploadStatus.TRANSCRIBING) {
        // Writes the transcript beside the recording, so 1.wav yields 1.txt; returning null leaves
        // no url, so no browser prompt appears.
        File(it.path.removeSuffix("wav") + "txt").writeText(backend.send("transcribe", it.readBytes()))
        null
    }
}

/**
 * Every component is a singleton except ActiveSession, which lives per scope; getSource() is the
 * SessionStatus passed to createScope.
 */
fun appModules() = module {
    single { Backend() }
    singleOf(::UploadStore)
    singleOf(::Preferences)
    singleOf(::SessionState)
    // RecorderState gets the Koin instance so it can create session scopes.
    single { RecorderState(getKoin(), get()) }
    singleOf(::AppController)
    singleOf(::SystemAudioUploadQueue)
    singleOf(::Transcriber)
    scope<ActiveSession> { scoped { ActiveSession(getSource()!!, get(), get(), get()) } }
}
