/*
 * An IOException with a fixed Russian message telling the user to check the authorization prompt
 * on the device screen.
 */
package com.selmelia.wearload.adb

import java.io.IOException

class AdbAuthenticationFailedException : IOException("Аутентификация ADB не удалась. Проверьте запрос на экране устройства.")
