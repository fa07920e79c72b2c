package app.watch.api

import com.selmelia.wearload.InstallResultCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends requests made for http://watch.local to the watch server the connection manager is
 * connected to. Other requests, and all requests while no address is connected, go out as they are.
 */
class WatchAddressInterceptor(private val connectionManager: InstallResultCoroutine) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val address = connectionManager.connectedAddressFlow.value
        if (request.url.host != "watch.local" || address == null) {
            return chain.proceed(request)
        }
        val target = connectionManager.normalizeUrl(address).toHttpUrl()
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
