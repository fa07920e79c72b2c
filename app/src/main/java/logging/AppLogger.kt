/*
 * Forwards logging calls to Crashlytics. Each getInstance or instance call wraps
 * FirebaseCrashlytics.getInstance() in a new AppLogger, and the two functions behave alike.
 */
package logging

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Crashlytics behind the app's own names: breadcrumb lines, custom keys and non-fatal
 * exceptions.
 */
class AppLogger private constructor(private val crashlytics: FirebaseCrashlytics) {
    fun log(message: String) = crashlytics.log(message)

    fun setStringKey(key: String, value: String) = crashlytics.setCustomKey(key, value)

    /**
     * Int values are stored as their decimal string.
     */
    fun setIntKey(key: String, value: Int) = crashlytics.setCustomKey(key, value.toString())

    fun recordException(throwable: Throwable) = crashlytics.recordException(throwable)

    companion object {
        fun getInstance(): AppLogger = AppLogger(FirebaseCrashlytics.getInstance())

        fun instance(): AppLogger = getInstance()
    }
}
