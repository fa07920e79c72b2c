/*
 * Applies a display density change as a suspendable function of a scope and a continuation. When
 * forced is set, it first writes the value to the secure display_density_forced setting. It then
 * calls a window manager density method that SystemTweaksManager locates through reflection: the
 * set method for a positive density, and the clear method otherwise. Every exception inside the
 * try is logged rather than thrown. The result is the reflective call's return value, the log
 * call's int, or null.
 */
package app.normenia;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.selmelia.wearload.SystemTweaksManager;

import coroutine.SuspendBase;
import app.function.BinaryFunction;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import util.CommonUtils;

import java.lang.reflect.Method;

public final class SetDensityCoroutine extends SuspendBase implements BinaryFunction {
   public final boolean $forced;
   public final int $newDensity;
   public final ContentResolver $resolver;

   public SetDensityCoroutine(ContentResolver resolver, int newDensity, boolean forced, Continuation continuation) {
      super(2, continuation);
      this.$forced = forced;
      this.$newDensity = newDensity;
      this.$resolver = resolver;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new SetDensityCoroutine(this.$resolver, this.$newDensity, this.$forced, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((SetDensityCoroutine)this.create(scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // A failure result is rethrown here, outside the try, so the catch below does not swallow
      // it.
      CommonUtils.throwOnFailure(result);
      boolean forced = this.$forced;
      int density = this.$newDensity;
      try {
         if (forced) {
            // A non-positive density clears the forced setting.
            String value = density > 0 ? String.valueOf(density) : null;
            Settings.Secure.putString(this.$resolver, "display_density_forced", value);
         }
         // Reflection must be initialised before the method and window manager fields are read.
         SystemTweaksManager.INSTANCE.initReflection();
         Method setMethod = SystemTweaksManager.setDensityMethod;
         Method clearMethod = SystemTweaksManager.clearDensityMethod;
         if (density > 0) {
            if (setMethod != null) {
               // Newer window managers take the user id as an extra third argument.
               if (setMethod.getParameterCount() == 3) {
                  // Both forms pass the same leading 0 and the density; only the three-parameter
                  // form gets the extra trailing 0.
                  return setMethod.invoke(SystemTweaksManager.iWindowManager, new Integer(0), new Integer(density), new Integer(0));
               }
               return setMethod.invoke(SystemTweaksManager.iWindowManager, new Integer(0), new Integer(density));
            }
            // When there is no set method, the problem is logged and the log call's int is
            // returned instead of throwing.
            int wtf = Log.wtf("SystemTweaksManager", "setDensityMethod is null");
            return new Integer(wtf);
         }
         // Density 0 or less takes this path. For example, -1 with forced first stores null in the
         // setting and then calls the clear method; without a clear method, null is returned.
         if (clearMethod != null) {
            return clearMethod.invoke(SystemTweaksManager.iWindowManager, new Integer(0), new Integer(0));
         }
         return null;
      } catch (Exception e) {
         int wtf = Log.wtf("SystemTweaksManager", "SetDensity failed", e);
         return new Integer(wtf);
      }
   }
}
