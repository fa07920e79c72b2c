/*
 * Shows the entries held by a LogViewModel in a bordered panel that switches between a
 * fixed-height scrollable list and a one-line summary of the newest entry. The view model's logs
 * are collected into Compose state, so each emitted list recomposes the panel. The expanded flag
 * is kept only in remembered local state and starts as true. While expanded, the panel also offers
 * copy and clear buttons: copy joins every entry into plain clipboard text, and clear is handed to
 * the view model, whose emptied list flows back in through the same collected state.
 */
package app.connection.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.lorvitia.LogViewModel
import app.lorvitia.StringResIds

/**
 * The expanded flag uses remember, not rememberSaveable, so it returns to true whenever this
 * composable re-enters composition, including after activity recreation.
 */
@Composable
fun LogView(logViewModel: LogViewModel) {
    // Any new list emitted by the view model recomposes the list, the summary line and the copy
    // text, so all three show the same entries.
    val logs by logViewModel.logs.collectAsState()
    val lazyListState = rememberLazyListState()
    var isExpanded by remember { mutableStateOf(true) }
    val context = LocalContext.current
    // This is resolved during composition because stringResource is a composable call and cannot
    // run inside the copy button's onClick lambda.
    val clipboardLabel = stringResource(StringResIds.logClipboardLabel)
    // Auto-scroll to the last log when new entries are added and list is expanded
    LaunchedEffect(logs.size) {
        // The effect restarts only when the entry count changes, so replacing the list with one of
        // the same size does not scroll, and expanding later does not scroll either, because
        // isExpanded is read but is not a key. The emptiness check keeps the target index from
        // becoming -1 after a clear; with 5 entries the list scrolls to index 4.
        if (logs.isNotEmpty() && isExpanded) {
            lazyListState.animateScrollToItem(logs.size - 1)
        }
    }

    // animateContentSize smooths the height change between the 200dp list and the single summary
    // line, and the 48dp minimum keeps the panel from collapsing below a usable height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = MaterialTheme.shapes.medium,
            ).animateContentSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content section (either scrollable LazyColumn or summary text)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(end = 48.dp), // Space for the button
        ) {
            // Scrollable content when expanded
            AnimatedVisibility(
                visible = isExpanded,
            ) {
                // The fixed 200dp height means older entries scroll out of view instead of growing
                // the panel.
                LazyColumn(
                    state = lazyListState,
                    modifier = Modifier
                        .height(200.dp)
                        .padding(8.dp),
                ) {
                    // Keying by id keeps item identity stable as entries are added or cleared;
                    // Compose's LazyColumn throws if two entries share an id.
                    items(
                        items = logs,
                        key = { it.id },
                    ) { logEntry ->
                        Text(
                            text = "${logEntry.timestamp}: ${logEntry.message}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (logEntry.isWatchMessage) {
                                        // Entries flagged isWatchMessage get a translucent
                                        // tertiary background so they stand out from the rest of
                                        // the log.
                                        MaterialTheme.colorScheme.tertiaryContainer.copy(
                                            alpha = 0.8f,
                                        )
                                    } else {
                                        Color.Transparent
                                    },
                                ).padding(horizontal = 4.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Summary text when collapsed
            AnimatedVisibility(
                visible = !isExpanded,
            ) {
                // Only the newest entry is shown, cut to one ellipsized line; an empty list falls
                // back to the noLogs string.
                Text(
                    text = logs.lastOrNull()?.let { "${it.timestamp}: ${it.message}" }
                        ?: stringResource(StringResIds.noLogs),
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Top-right button column
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            // Expand/Collapse button (always visible)
            IconButton(
                onClick = { isExpanded = !isExpanded },
            ) {
                // The arrow and its description follow the current state: an up arrow while
                // expanded, meaning the tap will collapse.
                Icon(
                    imageVector = if (isExpanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                    contentDescription = if (isExpanded) "Collapse" else "Expand",
                )
            }

            // Action buttons (only visible when expanded)
            AnimatedVisibility(
                visible = isExpanded,
            ) {
                // These buttons exist only while expanded. Copy writes every entry in list order,
                // one "timestamp: message" per line, as a single plain-text clip under
                // clipboardLabel.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Copy log button
                    IconButton(
                        onClick = {
                            val clipboardManager =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val logText = logs.joinToString("\n") { "${it.timestamp}: ${it.message}" }
                            val clip = ClipData.newPlainText(clipboardLabel, logText)
                            clipboardManager.setPrimaryClip(clip)
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.ContentCopy,
                            contentDescription = "Copy log",
                        )
                    }

                    // Clear log button
                    IconButton(
                        onClick = {
                            logViewModel.clearLogs()
                        },
                    ) {
                        // The view model is asked to clear its logs, and the panel updates only
                        // when the emptied list comes back through logs.
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = "Clear log",
                        )
                    }
                }
            }
        }
    }
}
