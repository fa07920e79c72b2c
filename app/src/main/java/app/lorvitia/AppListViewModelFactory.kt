/*
 * Builds AppListViewModel from one shared AppRepository and ManagedFileDao when the
 * ViewModelProvider asks for it.
 */
package app.lorvitia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selmelia.wearload.filemanager.database.ManagedFileDao

class AppListViewModelFactory(private val appRepository: AppRepository ,private val managedFileInfoDao: ManagedFileDao
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(AppListViewModel::class.java))return AppListViewModel(appRepository, managedFileInfoDao)as T
        else throw  IllegalArgumentException("Unknown ViewModel class")
    }

}
