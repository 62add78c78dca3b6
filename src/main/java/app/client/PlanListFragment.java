/*
 * Lists plans that match a PlanQuery and opens a contract screen for the chosen installment. The
 * query comes from fragment arguments or saved state and is edited through an AssetFilterPopup
 * that holds the same query object. buildQuery turns the query into a SQL WHERE fragment plus
 * positional arguments on a PlanoLoader. onCreateLoader builds the first query when loader 5 is
 * restarted, and startSearch reuses that loader for later searches, so it relies on onCreateLoader
 * having run. Results go to a PlanAdapter, which is switched into selection mode after each load.
 */
package app.client;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.PlanModel;

import adapter.PlanAdapter;
import app.loader.PlanoLoader;
import app.util.AppHelper;
import app.util.AssetFilterPopup;
import filter.PlanQuery;
import org.apache.commons.lang3.StringUtils;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class PlanListFragment extends ListFadeFragment
      implements LoaderManager.LoaderCallbacks<List<PlanModel>>, AdapterView.OnItemClickListener{
   private PlanQuery query;
   private PlanoLoader loader;
   private PlanAdapter adapter;
   private PedidoModel pedido;
   private FloatingActionButton fab;
   private AssetFilterPopup popup;
   private LayoutInflater inflater;

   /**
    * Every ? is appended together with its argument, so the argument array follows the placeholder
    * order: name pattern, minimum, maximum, product type, brand, model, sale type, plan, group,
    * reservation flag. The active-row conditions and the permite_reserva condition are always
    * present, so even an empty query filters on them. For example, a blank name, minimum 100, type
    * "1002" and reservation on give "... AND v.valor >= ? AND id_tipo_produto = ? AND id_marca =
    * 16  AND permite_reserva = ? ", with arguments for 100, "101" and "S".
    */
   public void buildQuery(PlanQuery query, PlanoLoader loader) {
		String searchText = "";
		ArrayList<String> statuses = new ArrayList<String>();

      // Price bounds compare v.valor unless the query's value type is "valor_total", which
      // switches them to p.valor.
      String priceColumnName = "v.valor";

      if (query.getTipo_valor().equals("valor_total")) {
         priceColumnName = "p.valor";
      }

      // The name is turned into a pattern by AppHelper and matched with GLOB against the product
      // code and name joined by a space.
      if (!StringUtils.isBlank(query.getNome_bem())) {
         searchText += " WHERE v.ativo = 1 AND p.ativo = 1 "
               + " AND p.codigo ||' '|| p.nome GLOB ? ";
         statuses.add(AppHelper.toAccentInsensitiveRegex(query.getNome_bem()));
      } else {
         searchText += " WHERE v.ativo = 1 AND p.ativo = 1 ";
      }

      // A bound of zero or below means no limit, and each bound is added on its own.
      if (query.getValor_minimo() > 0) {
         String search = " AND "+priceColumnName+" >= ?";
         searchText += search;
         statuses.add(String.valueOf(query.getValor_minimo()));
      }

      if (query.getValor_maximo() > 0) {
         String search = " AND "+priceColumnName+" <= ?";
         searchText += search;
         statuses.add(String.valueOf(query.getValor_maximo()));
      }

      // A stored boolean preference, false when absent, enables an extra NOT clause on sale type
      // and plan, which is appended only in the "101" case below.
      boolean usarExcessoesAplicacao = preferences.getBoolean("bc43826d05c2dfbdcbe874a1304a1143", false);
      String sqlIncludeExcessionApplicacao = "";
      if (usarExcessoesAplicacao) {
         sqlIncludeExcessionApplicacao = " AND NOT (id_tipo_venda = 71 OR id_tipo_venda = 61 OR id_tipo_venda = 88 AND id_plano = 1019 OR id_plano = 1043 OR id_plano = 1044) ";
      }

      if (!StringUtils.isBlank(query.getTipo_produto())) {
         // Codes from 1001 upward are rewritten into a real product type before line 121 binds it,
         // so the "?" receives the rewritten value. The rewrite is kept in a local value, so the
         // caller's query object keeps the original code.
         String tipoProduto = query.getTipo_produto();
         // Each branch appends exactly one placeholder, so the single add after the switch binds
         // it. Types without their own case are matched directly.
         switch (query.getTipo_produto()) {
            case "101":
               searchText +=
                     " AND id_tipo_produto = ? AND (id_tipo_venda != 10 OR id_plano != 1035)"
                           + sqlIncludeExcessionApplicacao;
               break;

            case "104":
               searchText +=
                     " AND id_tipo_produto = ? AND id_tipo_venda != 48 AND id_tipo_venda != 49 AND id_tipo_venda != 89 AND id_tipo_venda != 90 ";
               break;

            case "1001":
               tipoProduto = "104";

               searchText +=
                     " AND id_tipo_produto = ? AND (id_tipo_venda = 48 OR id_tipo_venda = 49 OR id_tipo_venda = 89 OR id_tipo_venda = 90) ";

               break;

            case "1002":
               tipoProduto = "101";
               searchText +=
                     " AND id_tipo_produto = ? AND id_marca = 16 ";
               break;

            case "1003":
               tipoProduto = "102";
               searchText +=
                     " AND id_tipo_produto = ? AND id_marca = 16 ";
               break;

            case "1004": // mostra apenas os empiricus
               tipoProduto = "101";
               searchText +=
                     " AND id_tipo_produto = ? AND id_tipo_venda = 10 AND id_plano = 1035";
               break;

            default:
               searchText += " AND id_tipo_produto = ? ";
               break;
         }
         statuses.add(tipoProduto);
      }

      if (!StringUtils.isBlank(query.getMarca())) {
         searchText += " AND id_marca = ? ";
         statuses.add(query.getMarca());
      }

      if (!StringUtils.isBlank(query.getModelo())) {
         searchText += " AND id_produto = ? ";
         statuses.add(query.getModelo());
      }

      if (!StringUtils.isBlank(query.getTipo_venda())) {
         searchText += " AND id_tipo_venda = ? ";
         statuses.add(query.getTipo_venda());
      }

      if (!StringUtils.isBlank(query.getPlano())) {
         searchText += " AND id_plano = ? ";
         statuses.add(query.getPlano());
      }

      if (!StringUtils.isBlank(query.getGrupo())) {
         searchText += " AND id_grupo = ? ";
         statuses.add(query.getGrupo());
      }

      // The reservation flag is always filtered: true binds "S" and false binds "N".
      searchText += " AND permite_reserva = ? ";
      statuses.add((query.getReserva()) ? "S" : "N");

      // filtro pelo indice de reajuste (prefixo do codigo do produto)

      String index = query.getReajuste();

      // The reajuste filter uses literal code prefixes with no placeholders, so it adds no
      // arguments. It is skipped for product types 106 and 107, and an index with no matching case
      // adds nothing.
      if (!StringUtils.isBlank(index) &&
            !query.getTipo_produto().equals("106") &&
            !query.getTipo_produto().equals("107")
            ) {
         switch (index) {
            case "FABRICANTE": {
               searchText +=
                     " AND p.codigo NOT LIKE 'IM%' AND p.codigo NOT LIKE 'CR%' "
                           + "  AND p.codigo NOT LIKE 'ME%'"
                           + "  AND p.codigo NOT LIKE 'AU%'"
                           + " AND p.codigo NOT LIKE 'EP%'"
                           + "  AND p.codigo NOT LIKE 'PH%'"
                           + " AND p.codigo NOT LIKE 'SE%'";
               break;
            }
            case "INCC": {
               searchText += " AND p.codigo LIKE 'IM%' "
                     + "  AND p.codigo NOT LIKE 'ME%'"
                     + "  AND p.codigo NOT LIKE 'AU%'"
                     + " AND p.codigo NOT LIKE 'EP%'";
               break;
            }
            case "IPCA": {
               searchText += " AND (p.codigo LIKE 'CR%'"
                     + " OR p.codigo LIKE 'ME%'"
                     + " OR p.codigo like 'AU%'"
                     + " OR p.codigo like 'EP%'"
                     + " OR p.codigo like 'PH%'"
                     + " OR p.codigo LIKE 'SE%')";
               break;
            }
         }
      }

      String[] status = statuses.toArray(new String[]{});

      loader.setSearchText(searchText);
      loader.setStatuses(status);
   }

   /**
    * This needs loader from onCreateLoader. The list stays hidden until onLoadFinished shows it
    * again.
    */
   public void startSearch(PlanQuery query) {
      buildQuery(query, loader);
      setListShown(false);
      loader.forceLoad();
   }

   @Override
   public void onActivityCreated(Bundle paramBundle) {
      super.onActivityCreated(paramBundle);
      LoaderManager manager = getActivity().getLoaderManager();
      // On first creation, the loader restart is posted after the short animation time, so the
      // initial load begins after that delay. On recreation, the adapter is reused, and the list
      // is hidden only when the adapter is not in selection mode, which onLoadFinished turns on
      // after every load.
      if (adapter == null) {
         adapter = new PlanAdapter(appContext, R.layout.adapter_planos);

         setEmptyText("");
         setListAdapter(adapter);
         setListShown(false);

         final PlanListFragment fragment = this;
         final LoaderManager loaderManager = manager;
         new Handler().postDelayed(new Runnable() {
            @Override public void run() {
               loaderManager.restartLoader(5, null, fragment);
            }
         }, getResources().getInteger(android.R.integer.config_shortAnimTime));
      } else {
         if (!adapter.isSelectionMode()) {
            setListShownNoAnimation(false);
         }
         setListAdapter(adapter);
      }

      // This runs in both branches, so the floating button and item clicks are attached to each
      // new list view.
      fab.attachToListView(getListView());
      getListView().setOnItemClickListener(this);
   }

   @Override public Loader<List<PlanModel>> onCreateLoader(int code, Bundle args) {
      loader = new PlanoLoader(appContext);
      // Building here means the first load already applies the query read in onCreateView.
      buildQuery(this.query, loader);
      return loader;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container,
         Bundle savedInstanceState) {
      this.inflater = inflater;
      View view = inflater.inflate(R.layout.fragment_planos, container, false);

      // Arguments take precedence over saved state; with neither, a fresh PlanQuery is used.
      if (getArguments() != null) {
         query = getArguments().getParcelable("consulta");
         pedido = getArguments().getParcelable("pedido");
      } else {
         if (savedInstanceState == null) {
            query = new PlanQuery();
         } else {
            query = savedInstanceState.getParcelable("consulta");
            pedido = savedInstanceState.getParcelable("pedido");
         }
      }
      // The name filter is cleared on each view creation, so it never carries over from arguments
      // or saved state.
      query.setNome_bem("");

      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // id que o ListFragment usa para a sua view de lista vazia
      view.findViewById(R.id.internalEmpty).setId(16711681);
      fadeView = view.findViewById(R.id.listContainer);
      contentView = view.findViewById(R.id.progressContainer);
      fadeShown = true;

      /**
       * FAB
       */
      fab = view.findViewById(R.id.fab);
      fab.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            showFilterPopup(view, container);
         }
      });

      fab.show();

      return view;
   }

   /**
    * The plan is identified by the installment currently chosen in the clicked row's spinner. Its
    * hash, the order if one is set, and a non-empty group are passed to a new ContractFragment.
    */
   @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Spinner spItemList = view.findViewById(R.id.spn_plano_prazos);
      PlanModel.Installment installment =
            ((PlanModel.Installment) spItemList.getSelectedItem());

      PlanModel plan = new PlanModel(installment.getHash());

      Bundle args = new Bundle();
      args.putString("hash", installment.getHash());
      if (pedido != null) {
         args.putParcelable("pedido", pedido);
      }
      if (query.getGrupo() != null && !query.getGrupo().isEmpty()) {
         args.putString("consulta", query.getGrupo());
      }
      NavigationActivity.addFragmentWithArgs(new ContractFragment(), args);
   }

   @Override public void onLoadFinished(Loader<List<PlanModel>> loader, List<PlanModel> data) {
      adapter.setItems(data);

      adapter.setSelectionMode(true);

      if (isResumed()) {
         setSelection(0);
         setListShown(true);
      } else {
         setListShownNoAnimation(true);
      }

      String msg = (data == null || data.size() == 0) ? "Nenhum plano encontrado" : "";
      setEmptyText(msg);
   }

   @Override public void onLoaderReset(Loader<List<PlanModel>> loader) {
      adapter.setItems(null);
   }

   @Override public void onPause() {
      super.onPause();

      // Closes the filter popup whenever the fragment pauses.
      if (popup != null) {
         popup.dismiss();
      }
   }

   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Only the query is written here; onCreateView reads it back under "consulta" when no
      // arguments are set.
      outState.putParcelable("consulta", query);
   }

   /**
    * The popup is built once, with this fragment and the shared query, and then reused. It is
    * shown under the button only when it is not already active.
    */
   private void showFilterPopup(View view, ViewGroup container) {
      if (popup == null) {
         popup = new AssetFilterPopup(inflater.inflate(R.layout.popup_filtro_produtos, container, false), appContext, this, query);
      }
      if (!popup.isActive()) {
         popup.showAsDropDown(view, 0, 0);
      }
   }
}
