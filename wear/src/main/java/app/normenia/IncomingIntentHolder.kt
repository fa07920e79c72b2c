package app.normenia

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the install confirmation intent waiting for the user; it starts as null.
 */
object IncomingIntentHolder {
    /**
     * Null means no confirmation is pending; as a StateFlow it keeps only the latest intent.
     */
    val intent = MutableStateFlow<Intent?>(null)
}
