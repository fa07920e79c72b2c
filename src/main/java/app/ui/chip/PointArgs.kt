/*
 * Returns the third entry of values as an Int whatever kind is; a list with fewer than three
 * entries throws.
 */
package app.ui.chip

import app.function.NullaryFunction

class PointArgs(
    @JvmField val kind: Int,
    @JvmField val values: List<Any?>
) : NullaryFunction<Int> {
    override fun invoke(): Int {
        return when (kind) {
            0 -> values[2] as Int
            else -> values[2] as Int
        }
    }
}
