/*
 * Renders a search screen that reads the list view model's uiState, edits the query and two source
 * toggles through that model's setters, and lists the results below. Data goes one way: the screen
 * reads searchQuery, searchInWatch, searchInPhone, isLoading and searchResults, and writes only
 * through setQuery, setSearchInWatch and setSearchInPhone, so any filtering happens in the view
 * model. Each result is split by type, with ScanTarget.App going to AppListItem and
 * ScanTarget.File going to FileListItem, and each row is handed its own callbacks. The watch
 * toggle's cyan is reused as the app row tint and the phone toggle's green as the file row tint.
 */
package app.connection.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.selmelia.wearload.filemanager.database.AppFileInfo
import app.filemanager.FileManagerViewModel
import app.permission.PermissionViewModel
import app.lorvitia.AppListViewModel
import app.lorvitia.ScanTarget

/**
 * Composable for the search screen UI.
 */
@Composable
fun SearchScreen(
    searchViewModel: AppListViewModel,
    fileManagerViewModel: FileManagerViewModel,
    permissionViewModel: PermissionViewModel,
    onDeleteApp: (String) -> Unit,
    onDownloadApp: (String) -> Unit,
    onInstallFile: (AppFileInfo) -> Unit,
    onOpenFile: (AppFileInfo) -> Unit,
    onDeleteFile: (AppFileInfo) -> Unit
) {
    // collectAsState subscribes to the flow and triggers recomposition on each new value, and the
    // delegate makes every read of uiState below return the latest snapshot.
    val uiState by searchViewModel.uiState.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Строка поиска и фильтров
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field is controlled: it shows uiState.searchQuery, and each keystroke goes to
            // setQuery, so typed text appears only once the view model emits a state holding it.
            // weight(1f) gives the field whatever width the two checkboxes leave.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = { searchViewModel.setQuery(it) },
                modifier = Modifier.weight(1f),
                placeholder = TaggedRange.INSTANCE.placeholder(),
                leadingIcon = TaggedRange.INSTANCE.leadingIcon(),
                trailingIcon = {
                    // Показываем кнопку очистки при непустом тексте
                    if (uiState.searchQuery.isNotEmpty()) {
                        // The clear button exists only while the query is non-empty, and setting
                        // the query to "" removes it again on the next recomposition.
                        IconButton(
                            onClick = { searchViewModel.setQuery("") },
                            content = TaggedRange.INSTANCE.clearButtonContent()
                        )
                    }
                }
            )

            // The watch checkbox reads searchInWatch and writes through setSearchInWatch, so the
            // shown state depends on that setter updating searchInWatch in uiState.
            CheckboxWithIcon(
                checked = uiState.searchInWatch,
                onCheckedChange = { checked -> searchViewModel.setSearchInWatch(checked) },
                icon = Icons.Default.Watch,
                color = Color(0xFF00BCD4)
            )

            // The phone checkbox reads searchInPhone and writes through setSearchInPhone, so the
            // box only changes when that setter updates searchInPhone.
            CheckboxWithIcon(
                checked = uiState.searchInPhone,
                onCheckedChange = { checked -> searchViewModel.setSearchInPhone(checked) },
                icon = Icons.Default.PhoneAndroid,
                color = Color(0xFF4CAF50)
            )
        }

        // Отображение результатов или индикатора загрузки
        if (uiState.isLoading) {
            // While isLoading is true the list is not composed at all, so earlier results are
            // hidden and a centered spinner takes the remaining space.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // No key is given, so rows are identified by position and any per-row state
                // follows the index rather than the item when results reorder.
                items(uiState.searchResults) { target ->
                    when (target) {
                        is ScanTarget.App -> {
                            // App rows identify the app to the delete and download callbacks by
                            // packageName alone, and both view models are passed down unchanged.
                            AppListItem(
                                app = target.appInfo,
                                onDelete = { onDeleteApp(target.appInfo.packageName) },
                                onDownload = { onDownloadApp(target.appInfo.packageName) },
                                fileManagerViewModel = fileManagerViewModel,
                                permissionViewModel = permissionViewModel,
                                modifier = Modifier.background(Color(0xFF00BCD4).copy(alpha = 0.1f))
                            )
                        }

                        is ScanTarget.File -> {
                            // Tapping anywhere on the row opens the file through onOpenFile, while
                            // install and delete go through FileListItem's own callbacks with the
                            // same fileInfo.
                            FileListItem(
                                file = target.fileInfo,
                                onInstall = { onInstallFile(target.fileInfo) },
                                onDelete = { onDeleteFile(target.fileInfo) },
                                modifier = Modifier.clickable { onOpenFile(target.fileInfo) }.background(Color(0xFF4CAF50).copy(alpha = 0.1f))
                            )
                        }
                    }

                    // The divider sits inside the same item slot as the row, so every row,
                    // including the last, is followed by one.
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Reusable component for a checkbox paired with an icon.
 * @param checked Current checked state.
 * @param onCheckedChange Callback for state changes.
 * @param icon The Icon to display next to the checkbox.
 * @param color The checked color of the checkbox and the tint of the icon.
 */
@Composable
fun CheckboxWithIcon(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    icon: ImageVector,
    color: Color
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox keeps no state of its own: it reports the requested value to
        // onCheckedChange and only changes when the caller passes a new checked.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = color
            )
        )
        // A null contentDescription leaves the icon out of accessibility, so the checkbox alone
        // conveys the state. The icon is always tinted with color, while the box uses color only
        // when checked.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = color
        )
    }
}
