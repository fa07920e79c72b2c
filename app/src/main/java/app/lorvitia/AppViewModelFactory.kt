package app.lorvitia

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for creating [AdbViewModel] instances with dependencies.
 *
 * @param application The application context.
 */
class AppViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    /**
     * Creates an [AdbViewModel] instance.
     *
     * @param modelClass The class of the ViewModel to create.
     * @return An instance of [AdbViewModel].
     * @throws IllegalArgumentException if the modelClass is not assignable to [AdbViewModel].
     */
    @Suppress("UNCHECKED_CAST") // Suppress warning as the cast is checked by isAssignableFrom
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only AdbViewModel is built here, so any other ViewModel class requested through this
        // factory throws.
        return when {
            // isAssignableFrom lets a request for AdbViewModel or any supertype of it receive an
            // AdbViewModel; a subclass request fails the check and falls to the exception.
            modelClass.isAssignableFrom(AdbViewModel::class.java) -> {
                AdbViewModel(
                    app = application
                ) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
