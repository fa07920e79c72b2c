package app.settings

import b1.b0_2

import s.s0_2
import s.y_2

import t1.f1_2

/**
 * Kind 0 draws the gradient tweaks item; any other kind draws the dismiss button.
 */
class SettingsItemContent(
    val kind: Int,
    val onClick: () -> Unit,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                val itemScope = p1 as u.b_2
                val `$composer` = p2 as g0.u_2
                val `$changed` = p3 as Int
                if (`$composer`.O(`$changed` and 1, (`$changed` and 17) != 16)) {
                    val contentPadding = g4.h_2.a
                    val startColor = b1.p_2.c(4294940672L)
                    val endColor = b1.p_2.c(4294313221L)
                    val contentColor = g4.n_2.a(endColor, `$composer`)
                    val gradientColors: List<b1.s_2>
                    val disabledGradientColors: List<b1.s_2>
                    // Gradient direction follows the layout direction
                    if ((`$composer`.j(f1_2.n) as n2.l_2) == n2.l_2.Ltr) {
                        `$composer`.W(1685883723)
                        gradientColors = c6.k_2.G(b1.s_2(startColor), b1.s_2(endColor))
                        val localContentColor = g4.q_2.a
                        // These reads subscribe to the local content colour; only the read matters
                        // here, since the result is not used.
                        b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                        // Disabled colours keep the hue at 38 percent alpha, for example
                        // startColor at alpha 0.38.
                        val disabledStart = b1.s_2.b(startColor, 0.38f)
                        b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                        val disabledEnd = b1.s_2.b(endColor, 0.38f)
                        disabledGradientColors = c6.k_2.G(b1.s_2(disabledStart), b1.s_2(disabledEnd))
                        // Must close the group opened in whichever direction branch ran.
                        `$composer`.p(false)
                    } else {
                        `$composer`.W(1686213067)
                        gradientColors = c6.k_2.G(b1.s_2(endColor), b1.s_2(startColor))
                        val localContentColor = g4.q_2.a
                        b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                        val disabledStart = b1.s_2.b(endColor, 0.38f)
                        b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                        val disabledEnd = b1.s_2.b(startColor, 0.38f)
                        disabledGradientColors = c6.k_2.G(b1.s_2(disabledStart), b1.s_2(disabledEnd))
                        `$composer`.p(false)
                    }
                    val background = f1.b_2(b0_2(gradientColors))
                    val disabledBackground = f1.b_2(b0_2(disabledGradientColors))
                    val localContentColor = g4.q_2.a
                    b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                    // All three disabled content colours are the same content colour at 38 percent
                    // alpha.
                    val disabledContent1 = b1.s_2.b(contentColor, 0.38f)
                    b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                    val disabledContent2 = b1.s_2.b(contentColor, 0.38f)
                    b1.p_2.p((`$composer`.j(localContentColor) as b1.s_2).a)
                    val disabledContent3 = b1.s_2.b(contentColor, 0.38f)
                    val colors = g4.v_2(
                        background,
                        contentColor,
                        contentColor,
                        contentColor,
                        disabledBackground,
                        disabledContent1,
                        disabledContent2,
                        disabledContent3
                    )
                    // Adds vertical padding of 4 around the item.
                    val modifier = y_2.j(s0_2.a, 0.0f, 4, 1)
                    q6.a_2.b(
                        SettingsComposables.tweaksItemTitle,
                        onClick,
                        modifier,
                        SettingsComposables.tweaksItemDescription,
                        SettingsComposables.tweaksItemIcon,
                        colors,
                        false,
                        null,
                        null,
                        null,
                        `$composer`,
                        28038,
                        1984
                    )
                } else {
                    `$composer`.R()
                }
            }

            else -> {
                val itemScope = p1 as u.b_2
                val `$composer` = p2 as g0.u_2
                val `$changed` = p3 as Int
                if (`$composer`.O(`$changed` and 1, (`$changed` and 17) != 16)) {
                    val defaultMinSize = g4.a_2.a
                    val colors =
                        g4.a_2.a(b1.p_2.c(4279900698L), 0L, 0L, `$composer`, 6, 14)
                    val modifier =
                        s0_2.c(u0.m_2.a, g4.a_2.b)
                    f5.a_2.b(
                        onClick,
                        modifier,
                        false,
                        colors,
                        null,
                        null,
                        SettingsComposables.dismissButtonLabel,
                        `$composer`,
                        12582912,
                        116
                    )
                } else {
                    `$composer`.R()
                }
            }
        }
        return Unit
    }
}
