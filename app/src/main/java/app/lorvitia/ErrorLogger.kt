package app.lorvitia

import android.util.Log

/**
 * Utility class for logging errors.
 */
object ErrorLogger {
    /**
     * Logs an error with a tag, message, and throwable.
     * @param tag The tag for the error log.
     * @param message The error message.
     * @param throwable The throwable that caused the error.
     */
    fun logError(tag: String, message: String, throwable: Throwable?) {
        // A null throwable is passed through, which logs the message without a stack trace.
        Log.e(tag, message, throwable)
    }
}
