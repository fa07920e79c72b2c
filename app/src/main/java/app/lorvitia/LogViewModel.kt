/*
 * Keeps an ordered, in-memory list of log entries and one transfer-progress snapshot, each exposed
 * as a read-only StateFlow over a private MutableStateFlow. Every change builds a new list or
 * object and assigns it, so collectors receive a fresh value instead of a mutated old one. addLog
 * returns a random id, which callers later pass to updateLog or replaceLog to change that entry.
 * An entry counts as coming from the watch when its message starts with "Watch:".
 */
package app.lorvitia

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * ViewModel for managing log entries and transfer progress.
 */
class LogViewModel : ViewModel() {
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs
    private val _progress = MutableStateFlow(TransferProgress())
    val progress: StateFlow<TransferProgress> = _progress

    fun addLog(message: String): String {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // The watch flag is recomputed from the text on every add, update and replace, so editing
        // a message can change it.
        val isWatch = message.startsWith("Watch:")
        val logId = UUID.randomUUID().toString()
        _logs.value = _logs.value + LogEntry(id = logId, timestamp = timestamp, message = message, isWatchMessage = isWatch)
        return logId
    }

    /**
     * Keeps the entry in its position and refreshes its timestamp; an unknown id leaves the list
     * unchanged.
     */
    fun updateLog(id: String, newMessage: String) {
        val currentLogs = _logs.value.toMutableList()
        val index = currentLogs.indexOfFirst { it.id == id }
        if (index != -1) {
            val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            val isWatch = newMessage.startsWith("Watch:")
            currentLogs[index] = LogEntry(id = id, timestamp = timestamp, message = newMessage, isWatchMessage = isWatch)
            _logs.value = currentLogs
        }
    }

    // Removes the entry with this id (if present) and appends a fresh one with the same id at the end.
    fun replaceLog(id: String, newMessage: String) {
        val currentLogs = _logs.value.toMutableList()
        // Remove the old log entry.
        val index = currentLogs.indexOfFirst { it.id == id }
        // Unlike updateLog, an unknown id still falls through to the append below, so this can add
        // a new entry with a caller-chosen id.
        if (index != -1) {
            currentLogs.removeAt(index)
        }
        // Add the new log entry with the updated message.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val isWatch = newMessage.startsWith("Watch:")
        currentLogs.add(LogEntry(id = id, timestamp = timestamp, message = newMessage, isWatchMessage = isWatch))
        _logs.value = currentLogs
    }

    fun clearLogs() {
        _logs.value = emptyList()
    }
    fun updateProgress(
        currentFile: String,
        progress: Float,
        speed: String,
        remainingTime: String,
        isVisible: Boolean
    ) {
        // Each call replaces the whole snapshot; nothing from the previous one is kept.
        _progress.value = TransferProgress(
            currentFile = currentFile,
            progress = progress,
            speed = speed,
            remainingTime = remainingTime,
            isVisible = isVisible
        )
    }
}
