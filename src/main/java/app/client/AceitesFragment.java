/*
 * Lists the acceptance items that the server says should be shown and that are not yet accepted.
 * Each time the view is created, onViewCreated attaches the adapter that onCreate built, hides the
 * header and calls loadAceites. loadAceites runs a worker thread that logs in automatically and
 * syncs the items. It then posts either ShowErrorResult or ShowAceitesResult back to the main
 * thread. A tap on an item opens TermsAcceptDialog with a ReloadRef callback, and that callback
 * reaches loadAceites again through the static reload method.
 */
package app.client;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import adapter.AceiteAdapter;
import app.dialog2.TermsAcceptDialog;
import ids.ViewIds;
import app.sync.AceiteRepository;
import app.sync.AuthService;
import app.sync.Result;
import app.util.MainThreadUtils;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.componentes.NewmTextView;
import br.newm.afvconsorcio.model.AceiteModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

/**
 * Lists acceptance items that must be shown and have not yet been accepted; tapping one opens
 * TermsAcceptDialog, which reloads the list when done.
 */
public final class AceitesFragment extends ListFadeFragment {
   /**
    * Created once in onCreate, so it survives the view being destroyed and recreated. It is read
    * by onViewCreated, by the click handler and, through getAdapter, by ShowAceitesResult.
    */
   private AceiteAdapter adapter;

   public Map<Integer, View> viewCache = new LinkedHashMap<>();

   /**
    * Static accessor that lets ShowAceitesResult, a separate class, reach the private adapter.
    */
   public static final AceiteAdapter getAdapter(AceitesFragment fragment) {
      return fragment.adapter;
   }

   /**
    * Entry point used by ReloadRef so that the dialog's completion can start a new private
    * loadAceites run.
    */
   public static final void reload(AceitesFragment fragment) {
      fragment.loadAceites();
   }

   /**
    * The clicked position indexes straight into the adapter, and a null item is ignored. The
    * dialog gets the item's url and tipo. After a reload, an item the server now marks as accepted
    * drops out of the list, because loadAceites filters out accepted items.
    */
   private static final void onAceiteClicked(AceitesFragment fragment, AdapterView<?> parent, View view, int position, long id) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fragment, "this$0");
      AceiteAdapter adapter = fragment.adapter;
      if (adapter == null) {
         kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("adapter");
         adapter = null;
      }
      AceiteModel aceite = adapter.getItem(position);
      if (aceite != null) {

         Context ctx = appContext;
         kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ctx, "ctx");

         final AceitesFragment f = fragment;
         String url = aceite.getUrl();
         String tipo = aceite.getTipo();
         ReloadRef reloadCallback = new ReloadRef(f);
         new TermsAcceptDialog(ctx, url, tipo, reloadCallback).show();
      }
   }

   /**
    * Every call starts a new worker thread. Results come back only through lambdas posted to the
    * main thread, so no view is touched off the main thread. setListShown(false) here is paired
    * with setListShown(true) in ShowAceitesResult.
    */
   private final void loadAceites() {
      setListShown(false);

      final class AceitesLoader extends Lambda implements Function0 {


         AceitesLoader() {
            super(0);
         }

         @Override
         public final Object invoke() {
            loadAceitesData();
            return Unit.INSTANCE;
         }

         public final void loadAceitesData() {
            // The sync is attempted only after a successful auto login. A failure posts
            // ShowErrorResult, which leaves this screen.
            Result result = AuthService.autoLogin();
            if (!result.isSuccess()) {
               MainThreadUtils.postToMainThread(new ShowErrorResult(result));

            } else {
               ArrayList<AceiteModel> list;
               // A null iterable is passed on as a null list, which ShowAceitesResult treats as a
               // connection failure, unlike an empty list. As an example, an item with exibir true
               // and aceito false is kept, while items with exibir true and aceito true, or exibir
               // false, are dropped.
               Iterable iterable = AceiteRepository.Companion.syncAceites();
               if (iterable != null) {
                  list = new ArrayList<>();
                  for (Object element : iterable) {
                     AceiteModel aceite = (AceiteModel) element;
                     boolean exibir = aceite.getExibir();
                     boolean aceito = aceite.getAceito();
                     if (exibir) {
                        if (!aceito) {
                           list.add(aceite);
                        }
                     }
                  }
               } else {
                  list = null;
               }
               MainThreadUtils.postToMainThread(new ShowAceitesResult(AceitesFragment.this, list));
            }
         }
      }
      // Kotlin's thread(): starts at once as a non-daemon thread with no class loader, no name and
      // priority -1, which leaves the default priority.
      ThreadsKt.thread(true, false, null, null, -1, new AceitesLoader());
   }

   public void clearCache() {
      this.viewCache.clear();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Context ctx = appContext;
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ctx, "ctx");
      this.adapter = new AceiteAdapter(ctx);
   }

   @SuppressLint({"InflateParams"})
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inflater, "inflater");
      // Inflated with no parent, hence the InflateParams suppression, so any layout params on the
      // layout's root are not applied.
      return inflater.inflate(R.layout.fragment_lista_aceites, null);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Drops cached views that belonged to the destroyed view.
      clearCache();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      ActionBar actionBar;

      // The activity or its action bar can be null, and the title is set only when both exist.
      Activity activity = AceitesFragment.this.getActivity();
      if (activity != null) {
         actionBar = activity.getActionBar();
      } else {
         actionBar = null;
      }

      if (actionBar != null) {
         actionBar.setTitle("Aceites");
      }
      // ListFragment's internal empty-view id
      ((NewmTextView) view.findViewById(ViewIds.emptyText)).setId(16711681);
      this.fadeView = (FrameLayout) view.findViewById(ViewIds.listContainer);
      this.contentView = (LinearLayout) view.findViewById(ViewIds.progressContainer);
      AceiteAdapter it = this.adapter;
      if (it == null) {
         kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("adapter");
         it = null;
      }
      // The adapter is attached before loadAceites runs, so ShowAceitesResult fills a list that is
      // already bound.
      this.setListAdapter(it);

      this.getListView().setOnItemClickListener((parent, itemView, position, id) -> onAceiteClicked(this, parent, itemView, position, id));

      ((TextView) view.findViewById(ViewIds.headerText)).setAlpha(0.0F);
      // Runs on every view creation, so returning to this fragment fetches the items again.
      loadAceites();
   }
}
