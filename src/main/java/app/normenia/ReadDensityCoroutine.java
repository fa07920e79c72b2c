/*
 * Reads one integer system setting through a ContentResolver, as a suspendable function of a scope
 * and a continuation. Each invoke creates a fresh copy bound to the given continuation and runs it
 * at once with Unit. The copy reads the setting synchronously and returns a boxed Integer. A
 * missing or unreadable value yields 0.
 */
package app.normenia;

import android.content.ContentResolver;
import android.provider.Settings;

import coroutine.SuspendBase;
import app.function.BinaryFunction;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import scope.Scope;
import util.CommonUtils;

// Kind 0 reads the forced display density, any other kind reads the user rotation.
public final class ReadDensityCoroutine extends SuspendBase implements BinaryFunction {
   public final int kind;
   public final ContentResolver $resolver;

   public ReadDensityCoroutine(ContentResolver resolver, int kind, Continuation continuation) {
      // The arity of 2 matches invoke, which takes a scope and a continuation.
      super(2, continuation);
      this.kind = kind;
      this.$resolver = resolver;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      // Both branches copy the resolver. Kind 0 stays 0 and every other kind becomes 1, which
      // invokeSuspend treats the same way.
      switch (this.kind) {
         case 0:
            return new ReadDensityCoroutine(this.$resolver, 0, continuation);
         default:
            return new ReadDensityCoroutine(this.$resolver, 1, continuation);
      }
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      Scope coroutineScope = (Scope)scope;
      Continuation completion = (Continuation)continuation;
      switch (this.kind) {
         case 0:
            // The scope only passes through create and is never read by the body.
            return ((ReadDensityCoroutine)this.create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
         default:
            return ((ReadDensityCoroutine)this.create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      int kind = this.kind;
      ContentResolver resolver = this.$resolver;
      if (kind != 0) {
         // A failure result is rethrown before any setting is read.
         CommonUtils.throwOnFailure(result);
         int rotation;
         try {
            // An absent USER_ROTATION gives the default 0, and any exception also gives 0.
            rotation = Settings.System.getInt(resolver, Settings.System.USER_ROTATION, 0);
         } catch (Exception e) {
            rotation = 0;
         }
         return new Integer(rotation);
      } else {
         CommonUtils.throwOnFailure(result);
         int density;
         try {
            // The value is read as text. A null leaves density at 0, "320" gives 320, and a
            // non-numeric string makes parseInt throw, which the catch turns into 0.
            String forced = Settings.Secure.getString(resolver, "display_density_forced");
            density = 0;
            if (forced != null) {
               density = Integer.parseInt(forced);
            }
         } catch (Exception e) {
            density = 0;
         }
         return new Integer(density);
      }
   }
}
