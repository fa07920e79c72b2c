package app.settings

import g0.u_2

/**
 * Status chip icon; it takes no label, so the icon has no content description.
 */
class StatusChipContent(
    val icon: g1.e_2,
    val enabled: Boolean,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val chipScope = p1 as s.o_2
        val `$composer` = p2 as u_2
        val `$changed` = p3 as Int
        if (`$composer`.O(`$changed` and 1, (`$changed` and 17) != 16)) {
            // Enabled uses the same green as the granted status; disabled uses a shared preset
            // colour.
            val tint = if (enabled) b1.p_2.c(4278255517L) else b1.s_2.d
            j4.x_2.c(
                icon,
                null,
                null,
                tint,
                `$composer`,
                48,
                4
            )
        } else {
            `$composer`.R()
        }
        return Unit
    }
}
