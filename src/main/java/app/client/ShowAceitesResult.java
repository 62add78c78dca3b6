/*
 * Main-thread step after AceitesFragment loads its items. A non-null list fills the adapter, sets
 * the empty text and fades the header. A null list, which means the sync returned nothing, closes
 * the screen with a connection-unavailable message.
 */
package app.client;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import adapter.AceiteAdapter;
import adapter.BaseListAdapter;
import ids.ViewIds;
import app.ui.ToastUtils;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.AceiteModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ShowAceitesResult extends Lambda implements Function0 {
   final AceitesFragment fragment;
   final List<AceiteModel> aceites;

   ShowAceitesResult(AceitesFragment fragment, List<AceiteModel> aceites) {
      super(0);
      this.fragment = fragment;
      this.aceites = aceites;
   }

   @Override
   public Object invoke() {
      showAceites();
      return Unit.INSTANCE;
   }

   public final void showAceites() {
      // The list is shown in both branches, including the failure path just before the fragment is
      // popped.
      fragment.setListShown(true);
      if (aceites != null) {
         AceiteAdapter adapter = AceitesFragment.getAdapter(fragment);
         if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            adapter = null;
         }
         // setData$default is Kotlin's bridge for default arguments. Mask 2 sets the bit of the
         // second parameter, so the boolean takes its declared default and the false passed here
         // is ignored.
         BaseListAdapter.setData$default(adapter, aceites, false, 2, null);
         fragment.setEmptyText(aceites.isEmpty() ? "Nenhum aceite encontrado" : "");
         // The view can be gone if it was destroyed between the post and this run, and the header
         // animation is then skipped.
         View view = fragment.getView();
         if (view != null) {
            TextView it = view.findViewById(ViewIds.headerText);
            if (it != null) {
               ViewPropertyAnimator animate = it.animate();
               if (animate != null) {
                  // The header starts at alpha 0 from onViewCreated. With 3 items it fades to 1
                  // over 300 ms, and with 0 items it goes to, or stays at, 0.
                  ViewPropertyAnimator alpha = animate.alpha(aceites.isEmpty() ? 0.0F : 1.0F);
                  if (alpha != null) {
                     ViewPropertyAnimator duration = alpha.setDuration(300L);
                     if (duration != null) {
                        duration.start();
                     }
                  }
               }
            }
         }
      } else {
         // This branch is reached when AceiteRepository.syncAceites returned null, not when it
         // returned an empty list.
         NavigationActivity.popFragment();
         ToastUtils.showMessageRes(ListFadeFragment.appContext, R.string.conexao_indisponivel);
      }
   }
}
