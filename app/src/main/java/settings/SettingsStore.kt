/*
 * Holds the app's settings in memory as StateFlows, backed by a private SharedPreferences file.
 * init must run first: it opens the file, converts the old boolean transfer flag into a
 * transfer_method string, and loads each stored value into its flow. Each setter updates its flow
 * at once, so collectors see the change immediately, then queues the disk write on a one-thread IO
 * scope. Callers only see the read-only StateFlows, so every change goes through a setter.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * SettingsStore is a singleton object that encapsulates all app settings using SharedPreferences.
 */
object SettingsStore {
    /**
     * These are the stored values of transfer_method. The default is used when nothing is stored
     * or when the stored string is null.
     */
    const val TRANSFER_METHOD_CHANNEL_API = "channel_api"
    const val TRANSFER_METHOD_DATA_LAYER = "data_layer"
    const val TRANSFER_METHOD_DEFAULT = "smart"

    /**
     * This is assigned only in init. Reading it earlier, including inside a queued write, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    // One write at a time, in the order the setters were called.
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * Each flow starts at the same default that init passes to the getter, so the state before
     * init matches the state after loading an empty file.
     */
    private val logVisibleFlow = MutableStateFlow(true)
    val logVisible: StateFlow<Boolean> = logVisibleFlow.asStateFlow()

    private val displayFileSizeFlow = MutableStateFlow(true)
    val displayFileSize: StateFlow<Boolean> = displayFileSizeFlow.asStateFlow()

    private val imagePreviewSizeFlow = MutableStateFlow(70)
    val imagePreviewSize: StateFlow<Int> = imagePreviewSizeFlow.asStateFlow()

    private val displayVersionFlow = MutableStateFlow(true)
    val displayVersion: StateFlow<Boolean> = displayVersionFlow.asStateFlow()

    private val displayPackageNameFlow = MutableStateFlow(true)
    val displayPackageName: StateFlow<Boolean> = displayPackageNameFlow.asStateFlow()

    private val displayLabelFlow = MutableStateFlow(true)
    val displayLabel: StateFlow<Boolean> = displayLabelFlow.asStateFlow()

    private val displayDateTimeFlow = MutableStateFlow(true)
    val displayDateTime: StateFlow<Boolean> = displayDateTimeFlow.asStateFlow()

    private val transferMethodFlow = MutableStateFlow(TRANSFER_METHOD_DEFAULT)
    val transferMethod: StateFlow<String> = transferMethodFlow.asStateFlow()

    /**
     * An empty string means no address has been saved yet.
     */
    private val lastConnectedIpFlow = MutableStateFlow("")
    val lastConnectedIp: StateFlow<String> = lastConnectedIpFlow.asStateFlow()

    /**
     * Initializes the SettingsStore and loads the stored values before it returns.
     */
    fun init(context: Context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)

        // Values load before init returns, so a setter called after init is not overwritten by
        // the stored value.
        run {
            // Migration for old 'use_channel_api' boolean preference
            if (preferences.contains("use_channel_api")) {
                // The false default never applies here, because contains has already confirmed
                // that the key exists.
                val oldUseChannelApi = preferences.getBoolean("use_channel_api", false)
                val newMethod =
                    if (oldUseChannelApi) TRANSFER_METHOD_CHANNEL_API else TRANSFER_METHOD_DATA_LAYER
                // The new key is written and the old one removed in one edit, so the next init
                // finds no old key and skips the migration. The edit extension applies the change
                // asynchronously by default, and the in-memory read sees it at once.
                preferences.edit {
                    putString("transfer_method", newMethod)
                    remove("use_channel_api")
                }
                transferMethodFlow.value = newMethod
            } else {
                // getString is nullable on the platform API, so the elvis operator still
                // guarantees a non-null value.
                transferMethodFlow.value =
                    preferences.getString("transfer_method", TRANSFER_METHOD_DEFAULT)
                        ?: TRANSFER_METHOD_DEFAULT
            }

            logVisibleFlow.value = preferences.getBoolean("log_visible", true)
            displayFileSizeFlow.value = preferences.getBoolean("display_file_size", true)
            imagePreviewSizeFlow.value = preferences.getInt("image_preview_size", 70)
            displayVersionFlow.value = preferences.getBoolean("display_version", true)
            displayPackageNameFlow.value = preferences.getBoolean("display_package_name", true)
            displayLabelFlow.value = preferences.getBoolean("display_label", true)
            displayDateTimeFlow.value = preferences.getBoolean("display_date_time", true)
            lastConnectedIpFlow.value = preferences.getString("last_connected_ip", "") ?: ""
        }
    }

    fun setTransferMethod(method: String) {
        // The flow updates at once, but the write happens later on IO. Calls made before init
        // are overwritten when it loads the stored values, and preferences must be assigned by
        // then or this throws.
        transferMethodFlow.value = method
        scope.launch {
            preferences.edit {
                putString("transfer_method", method)
            }
        }
    }

    fun setLastConnectedIp(ip: String) {
        // Blank input such as "" or "  " returns without touching the flow or storage, so the last
        // real address is kept.
        if (ip.isBlank()) return

        lastConnectedIpFlow.value = ip
        scope.launch {
            preferences.edit {
                putString("last_connected_ip", ip)
            }
        }
    }

    fun setLogVisible(value: Boolean) {
        logVisibleFlow.value = value
        scope.launch {
            preferences.edit {
                putBoolean("log_visible", value)
            }
        }
    }

    fun setDisplayFileSize(value: Boolean) {
        displayFileSizeFlow.value = value
        scope.launch {
            preferences.edit {
                putBoolean("display_file_size", value)
            }
        }
    }

    fun setImagePreviewSize(size: Int) {
        // Out-of-range values are clamped before both the flow and the stored value, for example
        // 35 becomes 40 and 125 becomes 120.
        val clampedSize = size.coerceIn(40, 120)
        imagePreviewSizeFlow.value = clampedSize
        scope.launch {
            preferences.edit {
                putInt("image_preview_size", clampedSize)
            }
        }
    }

    fun increaseImagePreviewSize() {
        // This reads the current flow value, so quick repeated calls stack: 70 becomes 80, then
        // 90. At 120 the clamp leaves the value unchanged.
        setImagePreviewSize(imagePreviewSize.value + 10)
    }

    fun decreaseImagePreviewSize() {
        // At 40 the result of 30 is clamped back to 40.
        setImagePreviewSize(imagePreviewSize.value - 10)
    }

    fun setDisplayVersion(value: Boolean) {
        displayVersionFlow.value = value
        scope.launch {
            preferences.edit {
                putBoolean("display_version", value)
            }
        }
    }

    fun setDisplayPackageName(value: Boolean) {
        displayPackageNameFlow.value = value
        scope.launch {
            preferences.edit {
                putBoolean("display_package_name", value)
            }
        }
    }

    fun setDisplayLabel(value: Boolean) {
        displayLabelFlow.value = value
        scope.launch {
            preferences.edit {
                putBoolean("display_label", value)
            }
        }
    }

    /**
     * Like the other boolean setters, the writes run one at a time in call order, so the stored
     * value ends at the last call, the same as the flow.
     */
    fun setDisplayDateTime(value: Boolean) {
        displayDateTimeFlow.value = value
        scope.launch {
            preferences.edit {
                putBoolean("display_date_time", value)
            }
        }
    }
}
