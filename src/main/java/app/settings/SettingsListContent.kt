package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import g0.d1_2
import g0.k1_2

import o0.d_2

/**
 * Builds the settings list in fixed order: header, optional tweaks entry, permission rows, unlock
 * item and the context item.
 */
class SettingsListContent(
    val showAdvanced: Boolean,
    val tweaksUnlockedState: d1_2<Boolean>,
    val onTweaksClick: () -> Unit,
    val installAllowed: Boolean,
    val prefs: SharedPreferences?,
    val context: Context,
    val unlockMessage: String,
    val lockedFormat: String,
    val unlockCounter: k1_2,
    val toastState: d1_2<Toast?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val listScope = p1 as u.g_2

        // Header
        u.g_2.m(listScope, SettingsComposables.settingsHeaderItem)

        // Advanced section (Tweaks button) - only if showAdvanced and unlocked
        if (showAdvanced && tweaksUnlockedState.value) {
            u.g_2.m(
                listScope,
                d_2(
                    -1984946139, true, SettingsItemContent(0, onTweaksClick)
                )
            )
        }

        u.g_2.m(
            listScope,
            SettingsComposables.permissionsHeaderItem
        )

        // Permission status: Install packages
        u.g_2.m(
            listScope, d_2(
                -976742398, true, PermissionStatusContent(1, installAllowed)
            )
        )

        // Permission status: System tweaks
        u.g_2.m(
            listScope, d_2(
                -177167869, true, PermissionStatusContent(2, showAdvanced)
            )
        )

        // Unlock item (repeated taps unlock the tweaks)
        u.g_2.m(listScope, SettingsComposables.footerHeaderItem)
        u.g_2.m(
            listScope, d_2(
                1421981189, true, UnlockItemContent(
                    showAdvanced,
                    prefs,
                    context,
                    unlockMessage,
                    lockedFormat,
                    tweaksUnlockedState,
                    unlockCounter,
                    toastState
                )
            )
        )

        // Item that receives the context
        u.g_2.m(
            listScope, d_2(
                -2073411578, true, f7.b_2(3, context)
            )
        )
        return Unit
    }
}
