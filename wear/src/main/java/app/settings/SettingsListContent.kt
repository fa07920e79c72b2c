package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Builds the settings list in fixed order: header, optional tweaks entry, permission rows and the
 * unlock item.
 */
class SettingsListContent(
    val showAdvanced: Boolean,
    val tweaksUnlockedState: MutableState<Boolean>,
    val onTweaksClick: () -> Unit,
    val installAllowed: Boolean,
    val prefs: SharedPreferences?,
    val context: Context,
    val unlockMessage: String,
    val lockedFormat: String,
    val unlockCounter: MutableIntState,
    val toastState: MutableState<Toast?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Header
        listScope.item { SettingsComposables.settingsHeaderItem() }

        // Advanced section (Tweaks button) - only if showAdvanced and unlocked
        if (showAdvanced && tweaksUnlockedState.value) {
            listScope.item { SettingsItemContent(0, onTweaksClick).Content() }
        }

        listScope.item { SettingsComposables.permissionsHeaderItem() }

        // Permission status: Install packages
        listScope.item { PermissionStatusContent(1, installAllowed).Content() }

        // Permission status: System tweaks
        listScope.item { PermissionStatusContent(2, showAdvanced).Content() }

        // Unlock item (repeated taps unlock the tweaks)
        listScope.item { SettingsComposables.footerHeaderItem() }
        listScope.item {
            UnlockItemContent(
                showAdvanced,
                prefs,
                context,
                unlockMessage,
                lockedFormat,
                tweaksUnlockedState,
                unlockCounter,
                toastState
            ).Content()
        }
    }
}
