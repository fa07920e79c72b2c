/*
 * Creates only FileManagerViewModel, passing in the Application, a shared LogViewModel and the
 * ManagedFileDao. Any other requested class throws IllegalArgumentException.
 */
package app.lorvitia

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selmelia.wearload.filemanager.database.ManagedFileDao
import app.filemanager.FileManagerViewModel

class LogViewModelFactory(
    private val application: Application, private val logViewModel: LogViewModel,
    private val managedFileInfoDao: ManagedFileDao
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of FileManagerViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(FileManagerViewModel::class.java)) return FileManagerViewModel(application, logViewModel, managedFileInfoDao) as T
        else throw IllegalArgumentException("Unknown ViewModel class")

    }
}
