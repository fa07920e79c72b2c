/*
 * Builds the AppInstallCoroutine view model for a ViewModelProvider, passing it the application,
 * AppRepository, InstallResultCoroutine, WatchApiService and WearableConnector held by this
 * factory. A request for any other class makes create throw IllegalArgumentException.
 */
package app.lorvitia

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.watch.api.WatchApiService
import com.selmelia.wearload.AppInstallCoroutine
import com.selmelia.wearload.InstallResultCoroutine

/**
 * Factory for creating [AppInstallCoroutine] instances with dependencies.
 */
class MainViewModelFactory(
    private val application: Application,
    private val repository: AppRepository,
    private val watchConnectionRepository: InstallResultCoroutine,
    private val watchApiService: WatchApiService,
    private val wearableConnector: WearableConnector
) : ViewModelProvider.Factory {
    //Creates an [AppInstallCoroutine] instance with dependencies.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom also accepts a supertype of AppInstallCoroutine, such as ViewModel
            // itself, and an AppInstallCoroutine is returned for it too; this check is what lets
            // the unchecked cast to T hold.
            modelClass.isAssignableFrom(AppInstallCoroutine::class.java) -> {
                AppInstallCoroutine(
                    application,
                    repository,
                    watchConnectionRepository,
                    watchApiService,
                    wearableConnector
                ) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
