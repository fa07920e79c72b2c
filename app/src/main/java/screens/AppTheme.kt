package screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The phone app's material3 theme: the default light or dark scheme, following the system.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // There is no dynamic color. The stock light or dark palette is picked again when the system
    // setting changes and this recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
