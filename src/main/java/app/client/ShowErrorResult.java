/*
 * Main-thread step after AceitesFragment's auto login fails: it pops the current fragment from
 * NavigationActivity and shows the Result's message as a toast on the app context.
 */
package app.client;

import app.sync.Result;
import app.ui.ToastUtils;

import br.newm.afvconsorcio.app.NavigationActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ShowErrorResult extends Lambda implements Function0 {
   final Result result;

   ShowErrorResult(Result result) {
      super(0);
      this.result = result;
   }

   @Override
   public Object invoke() {
      showError();
      return Unit.INSTANCE;
   }

   public final void showError() {
      NavigationActivity.popFragment();
      ToastUtils.showMessage(ListFadeFragment.appContext, result.getMessage());
   }
}
