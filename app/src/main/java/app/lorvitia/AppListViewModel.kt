package app.lorvitia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelia.wearload.filemanager.database.ManagedFileDao
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

@FlowPreview
class AppListViewModel(
    private val appRepository: AppRepository,
    private val managedFileInfoDao: ManagedFileDao
) : ViewModel() {

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    val queryFlow = MutableStateFlow("")
    val searchInWatch = MutableStateFlow(true)
    val searchInPhone = MutableStateFlow(true)

    init {
        // Only the query is debounced, so toggling a filter reloads at once while typing waits 300
        // ms of quiet; combine emits nothing until each of the three flows has a value, which the
        // initial values provide.
        combine(queryFlow.debounce(300), searchInWatch, searchInPhone) { query, watch, phone ->
            loadApps(query, watch, phone)
        }.onEach { screenStates ->
            _uiState.update { value ->
                value.copy(
                    searchResults = screenStates,
                    isLoading = false
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * The phone switch feeds the managed-file side of loadApps and is mirrored into the UI
     * state's searchInPhone.
     */
    fun setSearchInPhone(value: Boolean) {
        searchInPhone.value = value
        _uiState.update { it.copy(searchInPhone = value) }
    }

    /**
     * The watch switch feeds the app-repository side of loadApps and is mirrored into the UI
     * state's searchInWatch.
     */
    fun setSearchInWatch(value: Boolean) {
        searchInWatch.value = value
        _uiState.update { it.copy(searchInWatch = value) }
    }


    /**
     * Sets isLoading before the debounced reload runs; the collector in init clears it once
     * results arrive. The text the query already holds brings no reload, so it changes nothing.
     */
    fun setQuery(query: String) {
        if (query == queryFlow.value) return
        queryFlow.value = query
        _uiState.update { it.copy(searchQuery = query, isLoading = true) }
    }

    /**
     * A blank query returns an empty list without touching the repository or the DAO; app matches
     * always come before file matches.
     */
    private suspend fun loadApps(query: String, searchApps: Boolean , searchManagedFiles: Boolean):List<ScanTarget> {
        if (query.isBlank()) return emptyList()
        val extendedScanInfo: MutableList<ScanTarget> = mutableListOf()
        if(searchApps){
            appRepository.findAppInfo(query).forEach {
                extendedScanInfo.add( ScanTarget.App(it))
            }
        }
        if(!searchManagedFiles) return extendedScanInfo
        managedFileInfoDao.searchFiles(query).forEach {
            extendedScanInfo.add( ScanTarget.File(it))
        }
        return extendedScanInfo
    }
}
