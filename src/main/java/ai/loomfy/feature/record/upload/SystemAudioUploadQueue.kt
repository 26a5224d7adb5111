/*
 * Moves finished recordings into the upload-queue folder and registers them in the shared
 * UploadStore as PENDING. drain then uploads them one at a time and deletes each file once the
 * server accepts it. restoreQueue re-registers files that were already in the folder, in name
 * order.
 */
package ai.loomfy.feature.record.upload

import app.model.*
import java.io.File

/** Recordings wait for upload in the data folder's `upload-queue`. */
class SystemAudioUploadQueue(private val backend: Backend, private val store: UploadStore) {
    private val dir get() = File(dataDir, "upload-queue").apply { mkdirs() }

    fun restoreQueue() = dir.listFiles()!!.sorted().forEach { store.put(UploadTask(it, UploadStatus.PENDING)) }

    fun enqueue(recording: File) {
        val queued = File(dir, recording.name)
        recording.renameTo(queued)
        store.put(UploadTask(queued, UploadStatus.PENDING))
    }

    /**
     * Never returns; the server's reply becomes the task's url, which the browser prompt then
     * offers.
     */
    suspend fun drain(): Nothing = store.work(dir, UploadStatus.UPLOADING) { file ->
        backend.send("upload", file.readBytes()).also { file.delete() }
    }
}
