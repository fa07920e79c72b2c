package com.selmelia.wearload.adb

import java.io.IOException

/**
 * Thrown when ADB daemon requires wireless pairing before connecting.
 */
class AdbPairingRequiredException(message: String) : IOException(message)
