package app.settings

import s.s0_2

/**
 * Row content lambda that draws one icon with a label and tint. The composer and change flags
 * arrive untyped as the second and third arguments.
 */
class ActionButtonContent(
    val icon: g1.e_2,
    val label: String,
    val tint: Long,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        val rowScope = p1 as s.o_2
        val `$composer` = p2 as g0.u_2
        val `$changed` = p3 as Int
        // Skips drawing only when bit 0 of the flags is clear and bits 0 and 4 together equal 16;
        // otherwise the body runs.
        if (`$composer`.O(`$changed` and 1, (`$changed` and 17) != 16)) {
            val modifier = s0_2.c(u0.m_2.a, 24)
            j4.x_2.c(
                icon,
                label,
                modifier,
                tint,
                `$composer`,
                0x180,
                0
            )
        } else {
            `$composer`.R()
        }
        return Unit
    }
}
