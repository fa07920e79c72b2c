/*
 * Search screen state: query text, watch and phone scope flags, results and loading flag.
 */
package app.lorvitia

data class SearchUiState(
    val searchQuery: String = "",
    val searchInWatch: Boolean = true,
    val searchInPhone: Boolean = true,
    val searchResults: List<Any> = emptyList(),
    val isLoading: Boolean = false
)
