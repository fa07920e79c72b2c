/*
 * Holds the ADB setup screen's title, arrow icons, and button and field labels as fixed composable
 * lambdas in a singleton object. Each lambda looks up its text with stringResource when it is
 * composed, not when the object is created, so the shown text follows the current locale and
 * configuration. Lambdas typed RowScope.() -> Unit match the content slot of Material 3 buttons.
 * Plain () -> Unit ones match slots such as a text field label or an app bar title.
 */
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

    val titleText: @Composable () -> Unit = {
        Text(stringResource(StringResIds.adbSetupTitle))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Its content description is what
     * accessibility services announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(StringResIds.backDescription)
        )
    }

    /**
     * Draws the same arrow as backIcon but gives it its own description, so screen readers can
     * tell this action apart from the plain back action.
     */
    val previousStepIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(StringResIds.previousStepDescription)
        )
    }

    /**
     * The RowScope receiver lets this label be passed directly as a button's content.
     */
    val pairByCodeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.pairByCode))
    }

    val alreadyPairedLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.alreadyPaired))
    }

    /**
     * Has no RowScope receiver, unlike the button labels, because label slots of this kind take a
     * plain composable.
     */
    val pairingIpLabel: @Composable () -> Unit = {
        Text(stringResource(StringResIds.ipAddressLabel))
    }

    val pairingPortLabel: @Composable () -> Unit = {
        Text(stringResource(StringResIds.portLabel))
    }

    val findWatchLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.findWatch))
    }

    val pairingCodeLabel: @Composable () -> Unit = {
        Text(stringResource(StringResIds.pairingCodeLabel))
    }

    val pairLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.pairButton))
    }

    /**
     * Uses the same string resource as pairingIpLabel but is a separate instance. Changing one
     * label's text does not change the other's.
     */
    val connectIpLabel: @Composable () -> Unit = {
        Text(stringResource(StringResIds.ipAddressLabel))
    }

    /**
     * Uses the same resource as pairingPortLabel, kept as its own value like connectIpLabel.
     */
    val connectPortLabel: @Composable () -> Unit = {
        Text(stringResource(StringResIds.portLabel))
    }

    val connectLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.connectButton))
    }

    val installClientLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.installClientButton))
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringResIds.doneButton))
    }
}
