package app.settings

import b1.n0_2

import com.selmelia.wearload.R

import g1.z_2

import app.ui.compose.i1_2

import java.util.Locale

import s.q0_2

/**
 * Kind 0 draws an uppercase status chip, kind 1 the install packages row, and any other kind the
 * system tweaks row.
 */
class PermissionStatusContent(
    val kind: Int,
    val granted: Boolean,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                val chipScope = p1 as q0_2
                val `$composer` = p2 as g0.u_2
                val `$changed` = p3 as Int
                if (`$composer`.O(`$changed` and 1, (`$changed` and 17) != 16)) {
                    // Each branch opens its own group key so the two string lookups never share
                    // slot state.
                    val statusText = if (granted) {
                        `$composer`.W(-2039798048)
                        // Locale.ROOT keeps uppercasing stable for languages with special case
                        // rules.
                        n0.c_2.y(R.string.permission_granted, `$composer`)
                            .uppercase(Locale.ROOT)
                    } else {
                        `$composer`.W(-2039795968)
                        n0.c_2.y(R.string.permission_not_granted, `$composer`)
                            .uppercase(Locale.ROOT)
                    }
                    // Closes the group opened in either branch; it must run once after both of
                    // them.
                    `$composer`.p(false)
                    // Colours are packed ARGB longs: opaque green when granted, opaque red when
                    // not.
                    val statusColor = b1.p_2.c(if (granted) 4278255517L else 4294917376L)
                    val fontWeight = f2.k_2.h
                    i1_2.a(
                        statusText,
                        null,
                        statusColor,
                        l6.c_2.A(10),
                        fontWeight,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        `$composer`,
                        199680,
                        0,
                        131026
                    )
                } else {
                    `$composer`.R()
                }
            }

            1 -> {
                val itemScope = p1 as u.b_2
                val `$composer` = p2 as g0.u_2
                val `$changed` = p3 as Int
                if (`$composer`.O(`$changed` and 1, (`$changed` and 17) != 16)) {
                    val title = n0.c_2.y(R.string.settings_permission_install_packages, `$composer`)
                    // Cached vector icon, built on first use
                    var icon = q6.a_2.c_3
                    if (icon == null) {
                        val builder = g1.d_2("Rounded.InstallMobile", false)
                        val fillType = z_2.a
                        val fillColor = b1.s_2.b
                        val fill = n0_2(fillColor)
                        val path = g1.f_2()
                        // Path data for the download arrow; its coordinates lie on a 24 by 24
                        // grid.
                        path.h(18.71f, 13.29f)
                        path.g(3.59f, -3.59f)
                        path.c(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
                        path.g(0.0f, 0.0f)
                        path.c(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f)
                        path.f(19.0f, 10.17f)
                        path.j(4.0f)
                        path.c(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        path.e(0.0f)
                        path.c(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                        path.k(6.17f)
                        path.g(-1.89f, -1.88f)
                        path.c(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f)
                        path.g(0.0f, 0.0f)
                        path.c(-0.39f, 0.39f, -0.39f, 1.02f, 0.0f, 1.41f)
                        path.g(3.59f, 3.59f)
                        path.b(17.69f, 13.68f, 18.32f, 13.68f, 18.71f, 13.29f)
                        path.a()
                        // Each path gets its own fill object built from the same colour.
                        g1.d_2.a(builder, path.a, fill)
                        val fill2 = n0_2(fillColor)
                        val path2 = g1.f_2()
                        // Outline of the phone body, with a gap on the right side for the arrow.
                        path2.h(17.0f, 18.0f)
                        path2.d(7.0f)
                        path2.j(6.0f)
                        path2.e(7.0f)
                        path2.j(1.0f)
                        path2.d(7.0f)
                        path2.b(5.9f, 1.0f, 5.0f, 1.9f, 5.0f, 3.0f)
                        path2.k(18.0f)
                        path2.c(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        path2.e(10.0f)
                        path2.c(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        path2.k(-5.0f)
                        path2.e(-2.0f)
                        path2.j(18.0f)
                        path2.a()
                        g1.d_2.a(builder, path2.a, fill2)
                        // Building before the cache write means a partly built icon is never
                        // stored.
                        icon = builder.b()
                        q6.a_2.c_3 = icon
                    }
                    SettingsComposables.PermissionStatusRow(
                        title,
                        granted,
                        icon,
                        `$composer`,
                        0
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
                    val title = n0.c_2.y(R.string.settings_permission_system_tweaks, `$composer`)
                    // Cached vector icon, built on first use
                    var icon = f5.a_2.e
                    if (icon == null) {
                        val builder = g1.d_2("Rounded.AdminPanelSettings", false)
                        val fillType = z_2.a
                        val fillColor = b1.s_2.b
                        val fill = n0_2(fillColor)
                        val path = g1.f_2()
                        // Shield outline with a notch cut out at the lower right for the person
                        // badge.
                        path.h(17.0f, 11.0f)
                        path.c(0.34f, 0.0f, 0.67f, 0.04f, 1.0f, 0.09f)
                        path.j(7.58f)
                        path.c(0.0f, -0.8f, -0.47f, -1.52f, -1.2f, -1.83f)
                        path.g(-5.5f, -2.4f)
                        path.c(-0.51f, -0.22f, -1.09f, -0.22f, -1.6f, 0.0f)
                        path.g(-5.5f, 2.4f)
                        path.b(3.47f, 6.07f, 3.0f, 6.79f, 3.0f, 7.58f)
                        path.k(3.6f)
                        path.c(0.0f, 4.54f, 3.2f, 8.79f, 7.5f, 9.82f)
                        path.c(0.55f, -0.13f, 1.08f, -0.32f, 1.6f, -0.55f)
                        path.b(11.41f, 19.47f, 11.0f, 18.28f, 11.0f, 17.0f)
                        path.b(11.0f, 13.69f, 13.69f, 11.0f, 17.0f, 11.0f)
                        path.a()
                        g1.d_2.a(builder, path.a, fill)
                        val fill2 = n0_2(fillColor)
                        val path2 = g1.f_2()
                        path2.h(17.0f, 13.0f)
                        path2.c(-2.21f, 0.0f, -4.0f, 1.79f, -4.0f, 4.0f)
                        path2.c(0.0f, 2.21f, 1.79f, 4.0f, 4.0f, 4.0f)
                        path2.i(4.0f, -1.79f, 4.0f, -4.0f)
                        path2.b(21.0f, 14.79f, 19.21f, 13.0f, 17.0f, 13.0f)
                        path2.a()
                        // Person badge head: three arcs close a circle of radius 1.12 around 17,
                        // 15.5.
                        path2.h(17.0f, 14.38f)
                        path2.c(0.62f, 0.0f, 1.12f, 0.51f, 1.12f, 1.12f)
                        path2.i(-0.51f, 1.12f, -1.12f, 1.12f)
                        path2.i(-1.12f, -0.51f, -1.12f, -1.12f)
                        // The last segment is added as a raw node, so the path node list is used
                        // directly for the fill.
                        val node = g1.n_2(16.38f, 14.38f, 17.0f, 14.38f)
                        val nodes = path2.a
                        nodes.add(node)
                        path2.a()
                        path2.h(17.0f, 19.75f)
                        path2.c(-0.93f, 0.0f, -1.74f, -0.46f, -2.24f, -1.17f)
                        path2.c(0.05f, -0.72f, 1.51f, -1.08f, 2.24f, -1.08f)
                        path2.i(2.19f, 0.36f, 2.24f, 1.08f)
                        path2.b(18.74f, 19.29f, 17.93f, 19.75f, 17.0f, 19.75f)
                        path2.a()
                        // Passes the node list itself, which also holds the appended node.
                        g1.d_2.a(builder, nodes, fill2)
                        icon = builder.b()
                        f5.a_2.e = icon
                    }
                    SettingsComposables.PermissionStatusRow(
                        title,
                        granted,
                        icon,
                        `$composer`,
                        0
                    )
                } else {
                    `$composer`.R()
                }
            }
        }
        return Unit
    }
}
