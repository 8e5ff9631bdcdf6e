/*
 * Runs work on a fresh thread and posts its result to the main looper unless the thread was
 * interrupted, so cancelled work reports nothing. Downloads stream into a .part file and post
 * percentages as they go.
 */
package tasks

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

class ModTaskRunner {
    private val main = Handler(Looper.getMainLooper())
    private var task: Thread? = null

    fun <T> run(work: () -> T, done: (Result<T>) -> Unit) {
        task = thread { runCatching(work).let { if (!Thread.interrupted()) main.post { done(it) } } }
    }

    fun download(link: String, file: File, progress: (Int) -> Unit, done: (Result<Boolean>) -> Unit) = run({
        val part = File("$file.part")
        try {
            val connection = URL(link).openConnection()
            val buffer = ByteArray(8192)
            var total = 0L
            connection.getInputStream().use { input ->
                val length = connection.contentLengthLong
                part.outputStream().use {
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Cancellation surfaces as a failed check, which ends the loop and lets
                        // finally delete the partial file.
                        check(!Thread.currentThread().isInterrupted)
                        it.write(buffer, 0, read)
                        total += read
                        // With a length of 20000 and 10000 bytes read this gives 50; an unknown
                        // length of -1 is raised to total, giving 100.
                        val percent = (100 * total / length.coerceAtLeast(total)).toInt()
                        main.post { progress(percent) }
                    }
                }
            }
            part.renameTo(file)
        } finally {
            part.delete()
        }
    }, done)

    fun cancel() {
        task?.interrupt()
    }
}
