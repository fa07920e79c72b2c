package app.settings

import android.content.ContentResolver

import g0.d1_2
import g0.j1_2
import g0.k1_2

import o0.d_2

/**
 * Advanced list: header, tweak cards, rotation item, then the dismiss button under its own header.
 */
class AdvancedSettingsContent(
    val developerState: j1_2<Boolean>,
    val toggleState: d1_2<Boolean>,
    val density: n2.c_2,
    val coroutineScope: x6.u_2,
    val resolver: ContentResolver,
    val setting1State: j1_2<Boolean>,
    val setting2State: j1_2<Boolean>,
    val counterState: k1_2,
    val warningState: k1_2,
    val onDismiss: () -> Unit,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val listScope = p1 as u.g_2

        // Header
        u.g_2.m(listScope, SettingsComposables.advancedHeaderItem)

        // Tweak cards
        u.g_2.m(
            listScope,
            d_2(
                1370097017, true, TweakCards(
                    developerState,
                    toggleState,
                    density,
                    coroutineScope,
                    resolver,
                    setting1State,
                    setting2State,
                    counterState
                )
            )
        )

        // The rotation item shares the coroutine scope and resolver with the tweak cards but
        // tracks its own warning counter.
        u.g_2.m(
            listScope,
            d_2(-635393862, true, RotationItemContent(coroutineScope, warningState, resolver))
        )

        // Dismiss button
        u.g_2.m(listScope, SettingsComposables.advancedButtonHeaderItem)
        // Kind 1 of SettingsItemContent draws the dismiss button, which calls onDismiss when
        // clicked.
        u.g_2.m(
            listScope,
            d_2(
                -351408324,
                true,
                SettingsItemContent(1, onDismiss)
            )
        )
        return Unit
    }
}
