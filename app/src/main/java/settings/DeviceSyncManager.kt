package settings

import android.content.Context

/**
 * Keeps the application context for device sync; MainActivity initialises it at start.
 */
object DeviceSyncManager {
    /**
     * Reading context before init throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
