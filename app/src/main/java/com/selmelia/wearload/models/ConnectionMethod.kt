/*
 * Lists the connection methods: NONE, BLUETOOTH and WIFI_LOCAL.
 */
package com.selmelia.wearload.models

enum class ConnectionMethod {
    NONE,
    BLUETOOTH,
    WIFI_LOCAL
}
