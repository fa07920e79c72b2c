/*
 * The states of the link to the watch; MainScreen shows them as raw names.
 */
package app.lorvitia

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING_MANUALLY,
    CONNECTING_WEARABLE_API,
    CONNECTED,
    ERROR
}
