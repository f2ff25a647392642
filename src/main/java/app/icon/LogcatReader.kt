package app.icon

import android.util.Log
import java.io.IOException

/**
 * Reads the lines a logcat process prints and hands each one on; when the output ends (a dump also
 * waits for the process to exit) it runs onFinished.
 */
class LogcatReader(
    val process: Process,
    val follow: Boolean,
    val onLine: (String) -> Unit,
    val command: String,
    val onFinished: () -> Unit
) : Runnable {
    override fun run() {
        try {
            process.inputStream.bufferedReader().forEachLine(onLine)
            if (!follow) {
                process.waitFor()
            }
        } catch (e: IOException) {
            Log.w("LogcatMonitor", "reading $command: $e")
        }
        onFinished()
    }
}
