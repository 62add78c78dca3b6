package app.client;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference to AceitesFragment.reload on the captured fragment, used as TermsAcceptDialog's
 * completion callback.
 */
final class ReloadRef extends FunctionReferenceImpl implements Function0 {
   ReloadRef(Object receiver) {
      // The name and signature strings only describe the reference; invokeReload makes the actual
      // call.
      super(0, receiver, AceitesFragment.class, "reload", "reload()V", 0);
   }

   @Override
   public final Object invoke() {
      invokeReload();
      return Unit.INSTANCE;
   }

   public final void invokeReload() {
      // The receiver is always the AceitesFragment passed to the constructor.
      AceitesFragment.reload((AceitesFragment) receiver);
   }
}
