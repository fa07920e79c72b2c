package app.lorvitia

/**
 * Data class representing a single log entry.
 * @property id Unique identifier for the log entry.
 * @property timestamp The timestamp of when the log entry was created.
 * @property message The log message content.
 * @property isWatchMessage Whether the message originated from the watch.
 */
data class LogEntry(
    val id: String,
    val timestamp: String,
    val message: String,
    val isWatchMessage: Boolean
)
