/*
 * Loads the logged user's sales hierarchy, then fetches portfolio indicators and draws one
 * pie-chart card each for compliance, overdue and cancellation rates. Control runs from the
 * connectivity receiver registered in onResume through reloadIfConnected, reloadHierarchy and
 * loadIndicators to addIndicatorCard, with each remote result arriving in a callback that also
 * swaps the loading bar for the scroll content. The three code lists and the hierarchy flags are
 * shared state: the first hierarchy fetch fills them, the filter dialog receives them, and every
 * detail screen gets them in its argument bundle. Views are looked up in onCreateView, so it must
 * run before any callback fires.
 */
package app.client;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.HierarchyModel;
import br.newm.afvconsorcio.model.ProductSummary;

import app.dialog2.HierarchyFilterDialog;
import app.ui.ToastUtils;
import app.sync.RemoteCalls;
import app.util.AppHelper;
import app.util.ErrorCallback;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PortfolioFragment extends BaseFragment implements NavigationActivity.BackHandler {

    /**
     * Accreditor, partner and commissioned point codes sent to the indicator request and handed on
     * to the filter dialog and detail screens; they start empty, or come from the fragment
     * arguments.
     */
    private ArrayList<String> credenciadorCodes;
    private ArrayList<String> partnerCodes;
    private ArrayList<String> commissionedCodes;
    private Button canopusButton;
    private LinearLayout commissionButtons;
    private LinearLayout chartsContainer;
    private ProgressBar loadingBar;
    private ScrollView contentScroll;
    private LayoutInflater inflater;
    /**
     * Set to the fragment arguments, or to an empty bundle when there are none or after a return
     * from CanopusUniverseFragment.
     */
    private Bundle filterArgs;
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu has been created.
     */
    private MenuItem filterItem;

    /**
     * Passed straight to fetchPerformanceIndicators; when arguments exist it is replaced by their
     * value, which is false if the key is absent.
     */
    private boolean includeSalePoint = true;
    private boolean detailsIncludeLoggedPv = false;
    private boolean isPartner = false;
    private boolean isCommissioned = false;
    /**
     * True until a hierarchy fetch succeeds; while true, reloadHierarchy asks the server instead
     * of reusing the stored codes and flags.
     */
    private boolean loadHierarchy = true;
    /**
     * Stays empty until the hierarchy is known; the values compared against it below are
     * "parceiro", "comissionado", "credenciador" and "agente".
     */
    private String hierarchyName = "";
    /**
     * Read by nothing in this class except the filter dialog constructor.
     */
    private boolean selectSales = false;

    /**
     * True for every name other than "parceiro", including the initial empty string;
     * Objects.equals also makes a null name count as not a partner.
     */
    private boolean isNotPartner(){
        return !Objects.equals(hierarchyName, "parceiro");
    }

    public PortfolioFragment() {
        credenciadorCodes = new ArrayList<>();
        partnerCodes      = new ArrayList<>();
        commissionedCodes = new ArrayList<>();
    }

    @Override
    public boolean canPop() {
        return false;
    }

    @Override
    public void onFragmentPopped(Fragment fragment) {
        // Only a return from CanopusUniverseFragment resets the filters and reloads the hierarchy.
        // Other popped fragments leave the current state as it is.
        if(fragment.getClass().toString().equals(CanopusUniverseFragment.class.toString())){
            loadingBar.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
            filterArgs = new Bundle();
            credenciadorCodes = new ArrayList<>();
            partnerCodes      = new ArrayList<>();
            commissionedCodes = new ArrayList<>();
            loadHierarchy     = true;
            reloadIfConnected();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate sets the shared appContext that onResume, onPause, the toasts
        // and the chart factory all use.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filtrar, menu);
        filterItem = menu.findItem(R.id.action_filtrar);

        // The filter action stays hidden for commissioned users and while the hierarchy is still
        // unknown; a successful non-commissioned fetch shows it again.
        if (hierarchyName.equals("comissionado") | hierarchyName.equals("")) {
            filterItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        View root = inflater.inflate(R.layout.fragment_indicadores_carteira, container, false);

        // Recebe parâmetros de filtro, se houver
        if(this.getArguments() != null) {
            // Each value is read without a default, so an absent boolean key becomes false and an
            // absent list key becomes null.
            filterArgs        = this.getArguments();
            credenciadorCodes = filterArgs.getStringArrayList("credenciadores");
            partnerCodes      = filterArgs.getStringArrayList("parceiros");
            commissionedCodes = filterArgs.getStringArrayList("comissionados");
            // When the arguments say not to reload the hierarchy, the codes and flags passed in
            // are used as they are and no hierarchy request is made.
            loadHierarchy     = filterArgs.getBoolean("carregar_hierarquia");
            isPartner         = filterArgs.getBoolean("isParceiro");
            isCommissioned    = filterArgs.getBoolean("isComissionado");
            hierarchyName     = filterArgs.getString("nome_hierarquia");
            selectSales       = filterArgs.getBoolean("selecionar_vendas");
            includeSalePoint  = filterArgs.getBoolean("deve_incluir_ponto_venda");
            detailsIncludeLoggedPv = filterArgs.getBoolean("detalhes_deve_incluir_pv_logado");
        }
        else{
            filterArgs = new Bundle();
            credenciadorCodes = new ArrayList<>();
            partnerCodes      = new ArrayList<>();
            commissionedCodes = new ArrayList<>();

        }

        if(getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getString(R.string.titulo_menu_carteira));
        }

        setHasOptionsMenu(true);

        this.canopusButton           = root.findViewById(R.id.btn_universo_canopus);
        this.loadingBar              = root.findViewById(R.id.loading);
        this.contentScroll           = root.findViewById(R.id.scv_conteudo);
        this.commissionButtons       = root.findViewById(R.id.ln_botoes_comissionado);
        Button clientesAtrasadosBtn  = root.findViewById(R.id.btn_cliente_atrasados);
        Button clientesAdimplentesBtn = root.findViewById(R.id.btn_clientes_adimplentes);
        this.chartsContainer         = root.findViewById(R.id.ln_graficos);

        // Each click listener reads the fields at click time, so a later hierarchy load or reset
        // changes what is sent.
        canopusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("credenciadores", credenciadorCodes);
                bundle.putStringArrayList("parceiros", partnerCodes);
                bundle.putStringArrayList("comissionados",commissionedCodes);
                NavigationActivity.addFragmentWithArgs(new CanopusUniverseFragment(), bundle);
                bundle.clear();
            }
        });

        clientesAdimplentesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("credenciadores", credenciadorCodes);
                bundle.putStringArrayList("parceiros", partnerCodes);
                bundle.putStringArrayList("comissionados", commissionedCodes);
                bundle.putBoolean("isParceiro", isPartner);
                // The commissioned flag is derived from hierarchyName here rather than taken from
                // isCommissioned, which may have come from arguments.
                bundle.putBoolean("isComissionado", hierarchyName.equals("comissionado"));
                bundle.putBoolean("detalhes_deve_incluir_pv_logado", detailsIncludeLoggedPv);
                NavigationActivity.addFragmentWithArgs(new CotasAdimplentesFragment(), bundle);
            }
        });

        clientesAtrasadosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("credenciadores", credenciadorCodes);
                bundle.putStringArrayList("parceiros", partnerCodes);
                bundle.putStringArrayList("comissionados", commissionedCodes);
                bundle.putBoolean("isParceiro", isPartner);
                bundle.putBoolean("isComissionado", hierarchyName.equals("comissionado"));
                bundle.putBoolean("detalhes_deve_incluir_pv_logado", detailsIncludeLoggedPv);
                NavigationActivity.addFragmentWithArgs(new OverdueQuotasFragment(), bundle);
            }
        });

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filtrar) {
            HierarchyFilterDialog dialog = new HierarchyFilterDialog(appContext, credenciadorCodes, partnerCodes, commissionedCodes, selectSales);
            dialog.show();
        }
        // Returning false leaves the selection unconsumed, so normal menu processing still
        // continues after the dialog is shown.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on each pause matches the registration on each resume, so connectivity
        // broadcasts are only handled while the fragment is in the foreground.
        appContext.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Apart from onFragmentPopped, this receiver is the only caller of reloadIfConnected;
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering normally delivers the current
        // state at once and starts the first load.
        appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Every connectivity broadcast starts a reload when the network is up. The hierarchy codes are
     * fetched once; later reloads reuse them.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadIfConnected();
        }
    };

    /**
     * The card type string picks which rate, product list and details target are used; a type not
     * handled by the switch leaves the product lists empty, so the card gets no legend rows.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void addIndicatorCard(ProductSummary summary, String tipo) {

        // Inflated without a parent and later appended to chartsContainer, so calls add cards in
        // call order.
        View linhaNova = inflater.inflate(R.layout.adapter_card_indice, null);

        LinearLayout         lnLegendas       = linhaNova.findViewById(R.id.ln_legendas);
        TextView             txvTitulo        = linhaNova.findViewById(R.id.txv_titulo_indice);
        TextView             txvPerc          = linhaNova.findViewById(R.id.txv_perc_indice);
        LinearLayout         lnVerDetalhes    = linhaNova.findViewById(R.id.ln_ver_detalhes);

        CategorySeries graphData     = new CategorySeries("");
        DefaultRenderer graphSettings = new DefaultRenderer();
        ArrayList<String> produtos   = new ArrayList<>();
        ArrayList<String> percs      = new ArrayList<>();
        ArrayList<Double> percsGraph = new ArrayList<>();

        try {
            switch (tipo) {
                case "adimplencia":
                    txvTitulo.setText("Índice de Adimplência");

                    // The rate is formatted with two decimals in the default locale and any dot
                    // swapped for a comma; for example 87.5 becomes "87,50%" under a dot-decimal
                    // locale.
                    String perc_adimplencia = String.format("%.2f", summary.getPerc_adimplencia());
                    perc_adimplencia = perc_adimplencia.replace(".", ",") + "%";

                    txvPerc.setText(perc_adimplencia);

                    lnVerDetalhes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Because && binds tighter than ||, details open when the hierarchy is
                            // neither "credenciador" nor "agente", or when exactly one partner
                            // code is selected; an "agente" user with partner codes [A, B] gets
                            // the toast, and with [A] the overdue-free screen opens.
                            if (!hierarchyName.equals("credenciador") && !hierarchyName.equals("agente") || partnerCodes.size() == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("credenciadores", credenciadorCodes);
                                bundle.putStringArrayList("parceiros", partnerCodes);
                                bundle.putStringArrayList("comissionados", commissionedCodes);
                                bundle.putBoolean("isParceiro", isPartner);
                                bundle.putBoolean("isComissionado", hierarchyName.equals("comissionado"));
                                bundle.putBoolean("detalhes_deve_incluir_pv_logado", detailsIncludeLoggedPv);
                                NavigationActivity.addFragmentWithArgs(new CotasAdimplentesFragment(), bundle);
                            } else {
                                ToastUtils.show(appContext, "Selecione apenas um parceiro para visualizar mais detalhes");
                            }
                        }
                    });

                    // The three lists are filled in step, so index i refers to the same product in
                    // each and in the color list used below.
                    for (int i=0; i<summary.getAdimplencia_produtos().size(); i++) {
                        ProductSummary.ProductItem prod_atual = summary.getAdimplencia_produtos().get(i);
                        percs.add(String.valueOf(prod_atual.getPercentual()));
                        produtos.add(prod_atual.getNm_produto());
                        percsGraph.add(prod_atual.getPercentual());
                    }
                    break;
                case "atraso":
                    txvTitulo.setText("Índice de Atraso");

                    String perc_atraso = String.format("%.2f", summary.getPerc_atraso());
                    perc_atraso = perc_atraso.replace(".", ",") + "%";

                    txvPerc.setText(perc_atraso);

                    lnVerDetalhes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!hierarchyName.equals("credenciador") && !hierarchyName.equals("agente") || partnerCodes.size() == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("credenciadores", credenciadorCodes);
                                bundle.putStringArrayList("parceiros", partnerCodes);
                                bundle.putStringArrayList("comissionados", commissionedCodes);
                                bundle.putBoolean("isParceiro", isPartner);
                                bundle.putBoolean("isComissionado", hierarchyName.equals("comissionado"));
                                bundle.putBoolean("detalhes_deve_incluir_pv_logado", detailsIncludeLoggedPv);
                                NavigationActivity.addFragmentWithArgs(new OverdueQuotasFragment(), bundle);
                            } else {
                                ToastUtils.show(appContext, "Selecione apenas um parceiro para visualizar mais detalhes");
                            }
                        }
                    });

                    for (int i=0; i<summary.getAtraso_produtos().size(); i++) {
                        ProductSummary.ProductItem prod_atual = summary.getAtraso_produtos().get(i);
                        percs.add(String.valueOf(prod_atual.getPercentual()));
                        produtos.add(prod_atual.getNm_produto());
                        percsGraph.add(prod_atual.getPercentual());
                    }
                    break;
                case "cancelamento":
                    txvTitulo.setText("Índice de Cancelamento");

                    String perc_cancelamento = String.format("%.2f", summary.getPerc_cancelamento());
                    perc_cancelamento = perc_cancelamento.replace(".", ",") + "%";

                    txvPerc.setText(perc_cancelamento);

                    // Cancellation has no detail screen, so its details link is hidden.
                    lnVerDetalhes.setVisibility(View.GONE);

                    for (int i=0; i<summary.getCancelamento_produtos().size(); i++) {
                        ProductSummary.ProductItem prod_atual = summary.getCancelamento_produtos().get(i);
                        percs.add(String.valueOf(prod_atual.getPercentual()));
                        produtos.add(prod_atual.getNm_produto());
                        percsGraph.add(prod_atual.getPercentual());
                    }
                    break;
            }

            // Colors are matched to products by index; a missing or unparsable color throws, which
            // the catch below logs before the card is still added.
            ArrayList<String> cores = new ArrayList<>(summary.getCores());

            graphSettings.setDisplayValues(false);
            graphSettings.setBackgroundColor(Color.argb(100, 50, 50, 50));
            graphSettings.setApplyBackgroundColor(false);
            graphSettings.setLabelsTextSize(24f);
            graphSettings.setLabelsColor(Color.BLACK);
            graphSettings.setShowLegend(false);
            graphSettings.setZoomEnabled(false);

            // The slice total is the sum of product percentages, not 100; with products at 30 and
            // 10 the total is 40 and the slice labels read "75.00%" and "25.00%".
            double total = 0;
            for (Double perc : percsGraph) {
                total+=perc;
            }

            for (int i=0; i<percs.size(); i++) {
                View legendaItem = inflater.inflate(R.layout.adapter_card_indice_legenda, null);

                View      colorView    = legendaItem.findViewById(R.id.legenda_color);
                TextView  produtoTxv   = legendaItem.findViewById(R.id.txv_title_legenda);
                TextView  percTxv      = legendaItem.findViewById(R.id.txv_perc_legenda);
                SimpleSeriesRenderer produtoGraph = new SimpleSeriesRenderer();

                // Slice labels use Locale.US with a dot, while the legend text below uses the
                // product's own percentage with a comma.
                String legenda = String.format(Locale.US, "%.2f%%", (percsGraph.get(i) * 100) / total);
                graphData.add(legenda, percsGraph.get(i));
                // The string round trip through String.valueOf gives back the same double that was
                // stored in percsGraph.
                double percDouble = Double.parseDouble(percs.get(i));

                // Recolors the legend swatch's existing background drawable, which must be a
                // GradientDrawable or the cast throws into the catch below.
                GradientDrawable gradientDrawable  = (GradientDrawable) colorView.getBackground();
                gradientDrawable.setColor(Color.parseColor(cores.get(i)));

                produtoTxv.setText(produtos.get(i));
                percTxv.setText(String.format("%.2f", percDouble).replace(".", ",") + "%");
                // One renderer is added per slice in the same order as graphData entries, which is
                // how the chart pairs colors with slices.
                produtoGraph.setColor(Color.parseColor(cores.get(i)));
                graphSettings.addSeriesRenderer(produtoGraph);

                lnLegendas.addView(legendaItem);
            }

            LinearLayout pieChartWrapper = linhaNova.findViewById(R.id.grafico_pizza_indice);
            pieChartWrapper.removeAllViews();

            View  pieChart   = ChartFactory.getPieChartView(appContext, graphData, graphSettings);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pieChartWrapper.addView(pieChart, lp);

        } catch (Exception e) {
            Log.e("erro ", "inicializa_graficos", e);
        }
        // Runs even after an exception, so a card that failed part way is still shown with
        // whatever was filled in.
        chartsContainer.addView(linhaNova);
    }

    public void reloadHierarchy() {

        // The first load fetches the hierarchy; later loads skip the request and reuse the stored
        // codes and flags.
        if(loadHierarchy) {
            try {
                RemoteCalls.fetchHierarchy(true, true,
                        new ErrorCallback<HierarchyModel>() {
                            @Override
                            public void onError(String error) {
                                // On failure only the loading state is cleared; loadHierarchy
                                // stays true, so the next reload tries the fetch again.
                                loadingBar.setVisibility(View.GONE);
                                contentScroll.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onResult(HierarchyModel result) {
                                // Each code loop appends to the current lists; onFragmentPopped
                                // replaces them with empty lists before setting loadHierarchy back
                                // to true.
                                hierarchyName        = result.getNome_Hierarquia();
                                // The codes below are appended once; later reloads reuse the lists.
                                loadHierarchy        = false;
                                isCommissioned       = Objects.equals(hierarchyName, "comissionado");
                                detailsIncludeLoggedPv = Objects.equals(hierarchyName, "parceiro");

                                // Only partner users collect commissioned point codes; for other
                                // hierarchies that list keeps whatever it held.
                                if (result.getNome_Hierarquia().equals("parceiro")) {
                                    isPartner = true;
                                    for (int i = 0; i < result.getComissionados().size(); i++)
                                        commissionedCodes.add(result.getComissionados().get(i).getCd_ponto_comissionado());
                                }

                                // Commissioned users get no indicator request: the branch below
                                // only reveals the content and the commission buttons.
                                if (!hierarchyName.equals("comissionado")){
                                    filterItem.setVisible(true);

                                    for (int i = 0; i < result.getCredenciadores().size(); i++)
                                        credenciadorCodes.add(result.getCredenciadores().get(i).getCd_ponto_credenciador());

                                    for (int i = 0; i < result.getParceiros().size(); i++)
                                        partnerCodes.add(result.getParceiros().get(i).getCd_ponto_parceiro());
                                    // Called only after all codes are added, since
                                    // fetchPerformanceIndicators receives these lists.
                                    loadIndicators(isPartner);
                                }else{
                                    loadingBar.setVisibility(View.GONE);
                                    contentScroll.setVisibility(View.VISIBLE);
                                    commissionButtons.setVisibility(View.VISIBLE);
                                }

                            }
                        });
            }catch (Exception ignored){}
        }
        else {
            // Uses the cached commissioned flag to choose between fetching indicators and showing
            // the commission buttons, matching the branches of the first load.
            if(!isCommissioned)
                loadIndicators(isPartner);
            else {
                loadingBar.setVisibility(View.GONE);
                contentScroll.setVisibility(View.VISIBLE);
                commissionButtons.setVisibility(View.VISIBLE);
            }
        }
    }

    public void loadIndicators(boolean isCompany) {
        try {
            // The company argument receives isPartner from both callers, and the partner check
            // supplies a separate flag from hierarchyName.
            RemoteCalls.fetchPerformanceIndicators(isCompany, includeSalePoint, isNotPartner(), credenciadorCodes, partnerCodes, commissionedCodes,
                    new ErrorCallback<ProductSummary>() {
                        @Override
                        public void onError(String error) {
                            loadingBar.setVisibility(View.GONE);
                            contentScroll.setVisibility(View.VISIBLE);
                            // The server error text is shown as is, and the previous cards, if
                            // any, stay on screen.
                            ToastUtils.show(appContext, error);
                        }

                        @Override
                        public void onResult(ProductSummary result) {
                            loadingBar.setVisibility(View.GONE);
                            canopusButton.setVisibility(View.VISIBLE);
                            contentScroll.setVisibility(View.VISIBLE);

                            // Clearing first keeps repeated reloads from stacking cards; the three
                            // calls below fix the card order as compliance, overdue, cancellation.
                            chartsContainer.removeAllViews();

                            addIndicatorCard(result, "adimplencia");
                            addIndicatorCard(result, "atraso");
                            addIndicatorCard(result, "cancelamento");
                        }
                    });
        }catch (Exception ignored){}
    }

    public void reloadIfConnected() {
        // Without a network nothing happens, so the loading bar keeps its current visibility until
        // a later connectivity broadcast.
        if (AppHelper.hasNetwork())
            reloadHierarchy();
    }
}
