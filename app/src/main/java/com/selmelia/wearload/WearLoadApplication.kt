/*
 * Builds the app-wide object graph, mostly as lazy properties created on first access, all sharing
 * one LogViewModel and one coroutine scope. Transfers go through WearUseCases, which combines the
 * connection manager with an HTTP, a data-layer and a channel sender. HTTP calls use a client
 * whose interceptor consults the connection manager. onCreate wires the graph at startup, and
 * onTerminate tears it down.
 */
package com.selmelia.wearload

import android.app.Application
import app.lorvitia.AppRepository
import app.lorvitia.LogViewModel
import app.lorvitia.WearableConnector
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import app.watch.api.WatchAddressInterceptor
import app.watch.api.WatchApiService
import app.wear.HttpTransferManager
import app.wear.WearApkSender
import app.wear.WearFileSender
import settings.SettingsStore
import transfer.WearUseCases

class WearLoadApplication : Application() {

    val logViewModel by lazy { LogViewModel() }
    val database by lazy { AppDatabase.getInstance(this) }
    val serverRepository by lazy { AppRepository(database.serverDao(), this) }
    /**
     * Created eagerly, unlike the lazy properties. SupervisorJob keeps one failed child coroutine
     * from cancelling the others, until onTerminate cancels the whole scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val syncController by lazy { WearableConnector(this, logViewModel, serverRepository, appScope, apiClient) }

    val connectionManager by lazy { InstallResultCoroutine(this, logViewModel, appScope) }

    // HTTP client routed through the watch address interceptor, timeouts in seconds
    val httpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(WatchAddressInterceptor(connectionManager))
            .callTimeout(300, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
    }

    val apiClient by lazy { WatchApiService(httpClient) }
    val dataLayerSender by lazy { WearApkSender(this, logViewModel) }
    val channelSender by lazy { WearFileSender(this, logViewModel) }
    val httpTransferManager by lazy { HttpTransferManager(this, logViewModel, apiClient) }

    val useCases by lazy {
        WearUseCases(
            this,
            logViewModel,
            connectionManager,
            httpTransferManager,
            dataLayerSender,
            channelSender
        )
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        SettingsStore.init(this)
        // The first access to syncController here also constructs apiClient, httpClient and
        // connectionManager, because the connector takes apiClient and the interceptor takes
        // connectionManager.
        syncController.registerListeners()
        // connectionManager is built without the connector, so it only receives it here, once the
        // connector exists.
        connectionManager.setConnector(syncController)
    }

    override fun onTerminate() {
        super.onTerminate()
        appScope.cancel()
        syncController.unregisterListeners()
    }

    companion object {
        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: WearLoadApplication
    }
}
