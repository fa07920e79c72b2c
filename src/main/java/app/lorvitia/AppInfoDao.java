package app.lorvitia;

import com.selmelia.wearload.AppInfoEntity;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

/**
 * App info storage, with one suspend method per operation.
 */
public interface AppInfoDao {

    /**
     * Emits the app list again whenever the stored data changes.
     */
    Flow observeApps();

    /**
     * Each method takes a Continuation and returns an Object, either the result or a suspend
     * marker.
     */
    Object getAllApps(Continuation continuation);

    Object getLaunchableApps(Continuation continuation);

    Object findByPackage(String packageName,
            Continuation continuation);

    Object insertAll(List entities,
            Continuation continuation);

    Object insert(AppInfoEntity entity, Continuation continuation);

    Object clearAll(Continuation continuation);
}
