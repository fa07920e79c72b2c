package app.connection.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.lorvitia.StringResIds

/**
 * Extracted composable lambdas from [AdbScreen] so the Compose Compiler can
 * allocate them once.
 */
internal object AdbScreenLambdas {

    /**
     * Each lambda calls stringResource when it composes, not when the object is created, so the
     * text follows the current configuration.
     */
    val titleText: @Composable () -> Unit = {
        Text(stringResource(StringResIds.title))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(StringResIds.backDescription)
        )
    }

    /**
     * Same icon as backIcon, with a different content description for accessibility.
     */
    val backIconAlt: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(StringResIds.backDescriptionAlt)
        )
    }

    /**
     * The RowScope receiver gives this lambda the content-slot type of Material3 buttons, so it
     * can be passed straight to one. Dropping the receiver would break those call sites.
     */
    val rowLabelA: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.rowLabelAText))
    }

    val rowLabelB: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.rowLabelBText))
    }

    val labelLine165: @Composable () -> Unit = {
        Text(stringResource(StringResIds.leadingLabel))
    }

    val labelLine172: @Composable () -> Unit = {
        Text(stringResource(StringResIds.followingLabel))
    }

    val buttonLabelLine183: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.buttonLabelLine183Text))
    }

    val labelLine191: @Composable () -> Unit = {
        Text(stringResource(StringResIds.labelLine191Text))
    }

    val buttonLabelLine203: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.buttonLabelLine203Text))
    }

    /**
     * Uses the same string resource as labelLine165 but is a separate instance. Changing one
     * label's text does not change the other's.
     */
    val labelLine254: @Composable () -> Unit = {
        Text(stringResource(StringResIds.leadingLabel))
    }

    /**
     * Uses the same resource as labelLine172, kept as its own value like labelLine254.
     */
    val labelLine261: @Composable () -> Unit = {
        Text(stringResource(StringResIds.followingLabel))
    }

    val buttonLabelLine274: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.buttonLabelLine274Text))
    }

    val buttonLabelLine400: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.buttonLabelLine400Text))
    }

    val buttonLabelLine427: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.buttonLabelLine427Text))
    }
}
