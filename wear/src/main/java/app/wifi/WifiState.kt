package app.wifi

/**
 * Wi-Fi state of the watch as the server page needs it; Checking until the first look.
 */
enum class WifiState { Checking, Disabled, NotConnected, Connected }
