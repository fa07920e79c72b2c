/*
 * Reads and changes display density and screen rotation, either through the window manager service
 * reached by reflection or through system settings. initReflection must run first because it fills
 * the shared fields iWindowManager, setDensityMethod and clearDensityMethod, which setDensity and
 * getPhysicalDensity then read. Every read and write runs on the IO dispatcher. If reflection is
 * not requested or no method was found, setDensity falls back to writing the forced-density secure
 * setting.
 */
package com.selmelia.wearload

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import androidx.annotation.Keep

import java.lang.reflect.Method

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.lsposed.hiddenapibypass.HiddenApiBypass

@Keep
object SystemTweaksManager {
    var clearDensityMethod: Method? = null
    private const val TAG = "SystemTweaksManager"

    var iWindowManager: Any? = null
    var setDensityMethod: Method? = null

    private fun bypassHiddenApiRestrictions() {
        try {
            // The "L" prefix matches every class signature, exempting all hidden APIs
            HiddenApiBypass.addHiddenApiExemptions("L")
            Log.i(TAG, "Hidden API restrictions bypassed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bypass hidden API restrictions", e)
        }
    }

    @SuppressLint("PrivateApi")
    fun initReflection() {
        // The lookup runs only while the service proxy is null. If the proxy came back null, the
        // next call tries again, but once it is set, a missing method is never looked up again.
        if (iWindowManager == null) {
            bypassHiddenApiRestrictions()
            try {
                val wmStubClass = Class.forName("android.view.IWindowManager\$Stub")
                val serviceManagerClass = Class.forName("android.os.ServiceManager")
                val getServiceMethod = serviceManagerClass.getMethod("getService", String::class.java)
                val windowBinder = getServiceMethod.invoke(null, "window")
                val asInterfaceMethod = wmStubClass.getMethod("asInterface", IBinder::class.java)
                iWindowManager = asInterfaceMethod.invoke(null, windowBinder)

                val iWindowManagerClass: Class<*>? = iWindowManager?.javaClass
                // Newer releases take (displayId, density, userId), older ones (displayId, density)
                setDensityMethod = if (iWindowManagerClass != null) {
                    try {
                        iWindowManagerClass.getMethod(
                            "setForcedDisplayDensityForUser",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                        )
                    } catch (e: Exception) {
                        try {
                            iWindowManagerClass.getMethod(
                                "setForcedDisplayDensity",
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                            )
                        } catch (e2: Exception) {
                            null
                        }
                    }
                } else {
                    null
                }

                clearDensityMethod = try {
                    iWindowManagerClass?.getMethod(
                        "clearForcedDisplayDensityForUser",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                } catch (e: Exception) {
                    null
                }

                if (setDensityMethod == null) {
                    Log.wtf(TAG, "Could not find setForcedDisplayDensityForUser method via reflection")
                }
            } catch (e: Exception) {
                Log.wtf(TAG, "Reflection init failed", e)
            }
        }
    }

    suspend fun setDensity(resolver: ContentResolver, value: Int, forceReflection: Boolean = true) =
        withContext(Dispatchers.IO) {
            val densityStr = value.toString()
            try {
                if (forceReflection) {
                    if (setDensityMethod != null) {
                        val userId = 0
                        // Chooses the argument list by the arity found in initReflection, always
                        // passing display 0 and user 0. For example, value 320 with the
                        // three-argument form becomes invoke(iWindowManager, 0, 320, 0).
                        if (setDensityMethod!!.parameterTypes.size == 3) {
                            setDensityMethod!!.invoke(iWindowManager, 0, value, userId)
                        } else {
                            setDensityMethod!!.invoke(iWindowManager, 0, value)
                        }
                        return@withContext true
                    } else {
                        Log.e(TAG, "setDensity: setDensityMethod is null!")
                    }
                }
                // Reached when forceReflection is false or no method was found. It returns whether
                // the settings write succeeded.
                return@withContext Settings.Secure.putString(resolver, "display_density_forced", densityStr)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set density", e)
            }
            // Reached only after an exception, so any failure, including one thrown from the
            // reflective call, returns false.
            return@withContext false
        }

    suspend fun getDensity(resolver: ContentResolver) =
        withContext(Dispatchers.IO) {
            // Null when the setting is absent, is not a whole number, or the read throws.
            runCatching { Settings.Secure.getString(resolver, "display_density_forced")?.toIntOrNull() }.getOrNull()
        }

    suspend fun getPhysicalDensity() = withContext(Dispatchers.IO) {
        runCatching {
            // Null if initReflection has not set the proxy, or if the lookup, call or Int cast
            // fails. Only display 0 is queried.
            iWindowManager?.javaClass
                ?.getMethod("getInitialDisplayDensity", Int::class.javaPrimitiveType)
                ?.invoke(iWindowManager, 0) as? Int
        }.getOrNull()
    }

    suspend fun setUserRotation(resolver: ContentResolver, value: Int) = withContext(Dispatchers.IO) {
        // -1 means automatic rotation
        val autoRotationValue = if (value == -1) 1 else 0
        // The && skips the rotation write if the auto-rotate write fails. Value -1 turns
        // auto-rotation on and is still stored as the user rotation, while 1 turns it off and
        // stores 1.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, autoRotationValue) &&
            Settings.System.putInt(resolver, Settings.System.USER_ROTATION, value)
    }

    suspend fun getUserRotation(resolver: ContentResolver) =
        withContext(Dispatchers.IO) {
            // getInt without a default throws when the setting is missing, and runCatching turns
            // that into null.
            runCatching { Settings.System.getInt(resolver, Settings.System.USER_ROTATION) }.getOrNull()
        }
}
