/*
 * Supplies the search field's placeholder, leading icon and clear-button content from one shared
 * INSTANCE. placeholder and leadingIcon build a new lambda on each call, while clearButtonContent
 * returns the shared closeIconLambda.
 */
package app.connection.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selmelia.wearload.R

/**
 * The search field's slots in [SearchScreen]: placeholder, leading icon and the clear button.
 */
class TaggedRange {
    fun placeholder(): @Composable () -> Unit = { Text(stringResource(R.string.search_placeholder)) }

    fun leadingIcon(): @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

    fun clearButtonContent(): @Composable () -> Unit = closeIconLambda

    companion object {
        val INSTANCE = TaggedRange()
    }
}
