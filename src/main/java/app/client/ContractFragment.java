/*
 * Shows the details of a plan identified by a sale hash and lets the user choose one of its term
 * and group offerings, then buy it into an order or email its details. onCreateView resolves the
 * hash, order and group filter from the arguments or saved state, reads the plan and its sibling
 * sale rows from the local SQLite database, and builds one radio row per offering. The hash field
 * is shared state: the radio listener rewrites it, and the buy and email handlers read it. The
 * screen turns read-only when the order's status is anything other than "Pendente". Emailing logs
 * in and calls the web service on a background thread, posting toasts back through a handler.
 */
package app.client;

import android.app.Dialog;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.componentes.NewmRadioGroup;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.PlanModel;

import app.dialog2.InstallmentDialog;
import app.dialog2.PlanDetailTableDialog;
import app.sync.AuthService;
import app.sync.Result;
import app.sync.WebService;
import app.util.AppHelper;
import app.util.UiUtils;
import app.ui.ToastUtils;
import json.JsonObject;
import db.AppDatabase;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContractFragment extends BaseFragment implements OnClickListener
{
    /**
     * Hash of the sale row currently shown or selected; the radio listener replaces it, so the buy
     * and email actions always use the checked offering.
     */
    private String hash;
    private Button buyButton;
    private ImageView emailImage;
    /**
     * True when the order is no longer "Pendente"; hides the buy button and disables every
     * offering radio.
     */
    private boolean readonly = false;
    private PedidoModel pedido;
    /**
     * Group id to filter offerings by; an empty string means no filter.
     */
    private String grupoFilter;

    /**
     * Offerings listed on screen, filled in onCreateView and also handed to the rate table dialog.
     */
    ArrayList<PlanModel.Installment> opcoes;

    public ContractFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_detalhe_plano, null);

        // Arguments take priority over saved state; the "consulta" key falls back to an empty
        // filter when it is absent.
        if (getArguments() != null) {
            hash = getArguments().getString("hash");
            pedido = getArguments().getParcelable("pedido");
            grupoFilter = getArguments().getString("consulta", "");
        } else if (savedInstanceState != null) {
            hash = savedInstanceState.getString("hash");
            pedido = savedInstanceState.getParcelable("pedido");
            grupoFilter = savedInstanceState.getString("consulta", "");

        }

        TextView productName          		= rootView.findViewById(R.id.txv_plano_produto_nome);
        TextView productTotalValor    		= rootView.findViewById(R.id.txv_plano_produto_valor_total);
        NewmRadioGroup installmentContainer = rootView.findViewById(R.id.linear_plano_prazos);
        TextView productDesc          		= rootView.findViewById(R.id.txv_plano_produto_descricao);
        TextView productDetail        		= rootView.findViewById(R.id.txv_plano_produto_detalhes);
        Button taxaDetail       			= rootView.findViewById(R.id.btn_taxa_detalhes);
        TextView labelFacilidades   		= rootView.findViewById(R.id.lbl_facilidades_webview);

        taxaDetail.setPadding(15, 15, 15, 15);

        TextView productSeguro        		= rootView.findViewById(R.id.txv_plano_produto_seguro);
        final TextView txvTaxaAdm           = rootView.findViewById(R.id.txv_plano_produto_taxa_adm);
        final TextView txvCodGrupo          = rootView.findViewById(R.id.txv_plano_produto_cod_grupo);

        emailImage        = rootView.findViewById(R.id.imv_plano_produto_email);
        buyButton            = rootView.findViewById(R.id.btn_comprar);
        WebView facilidadesWebView				 = rootView.findViewById(R.id.facilidades_webview);
        facilidadesWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        // Once the facility HTML finishes loading, the enclosing scroll view is reset to its top
        // so the screen opens at the plan header.
        facilidadesWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ScrollView pai = rootView.findViewById(R.id.detalhe_plano_scroll);
                pai.setScrollY(0);
            }
        });

        // Clears the container before rows are added below, so rebuilding the view does not
        // duplicate offerings.
        installmentContainer.removeAllViews();

        // Checking a radio makes its offering current, updating the rate and group labels so they
        // match the new hash.
        installmentContainer.setChangeListener(new NewmRadioGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(RadioButton radioButton) {
                PlanModel.Installment planSelected = (PlanModel.Installment) radioButton.getTag();

                hash = planSelected.getHash();
                txvTaxaAdm.setText(AppHelper.formatNumber(planSelected.getTaxa_adm())+" %");
                txvCodGrupo.setText(planSelected.getCodigo_grupo());
            }
        });

        taxaDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PlanDetailTableDialog planTableDialog = new PlanDetailTableDialog(appContext, opcoes);
                planTableDialog.show();
            }
        });

        // When this screen was opened from an order's detail, that order replaces any order passed
        // in the arguments; if it already has a plan, buying means changing it.
        Fragment prevFrag = NavigationActivity.getPreviousFragment();

        // Opened from an order's detail screen: take over its order
        if (prevFrag instanceof OrderDetailFragment){
            pedido = ((OrderDetailFragment)prevFrag).getOrder();
            if(pedido.getPlano() != null){
                buyButton.setText("Confirmar Alteração");
            }
        }

        // With no order, readonly stays false and buying is allowed.
        if(pedido != null) readonly = !pedido.getStatus().equals("Pendente");

        if(readonly){
            buyButton.setVisibility(View.GONE);
        }else{
            buyButton.setOnClickListener(this);
        }

        emailImage.setOnClickListener(this);
        emailImage.setOnTouchListener(this);

        opcoes = new ArrayList<PlanModel.Installment>();

        // A null codigo is taken to mean the hash did not resolve to a stored plan.
        PlanModel selectedPlan = new PlanModel(hash);
        boolean isPlanDefined = selectedPlan.getCodigo() != null;

        // Fallback: the order's own plan becomes the single offering, carrying only hash, term and
        // instalment value, so the rate and group labels are left blank further down.
        if(!isPlanDefined){

            selectedPlan = pedido.getPlano();

            PlanModel.Installment inst = new PlanModel.Installment();
            inst.setHash(hash);
            inst.setPrazo(selectedPlan.getPrazo());
            inst.setValor(selectedPlan.getValor_parcela());

            opcoes.add(inst);
        }else{

            SQLiteDatabase db = AppDatabase.getDatabase();

            // Looks up the sale row for the hash to get the plan, sale type, product and
            // reservation flag that identify its sibling offerings.
            Cursor vendaCursor = db.rawQuery("SELECT id_plano,v.id_tipo_venda,id_produto,permite_reserva FROM tb_venda v LEFT JOIN tb_caracteristicas_facilidades_grupo USING (id_plano) WHERE _hash_ = ?", new String[] {hash});

            if(vendaCursor!=null){
                if (vendaCursor.moveToFirst()){
                    String sIdPlano = vendaCursor.getString(vendaCursor.getColumnIndex("id_plano"));
                    String sTpVenda = vendaCursor.getString(vendaCursor.getColumnIndex("id_tipo_venda"));
                    String sIdProduto = vendaCursor.getString(vendaCursor.getColumnIndex("id_produto"));
                    String sPermiteReserva= vendaCursor.getString(vendaCursor.getColumnIndex("permite_reserva"));

                    // The cursor is closed as soon as the four keys are read, before the next
                    // queries reuse the database.
                    vendaCursor.close();

                    // Facility text is keyed by plan and product type; with no matching row txtFac
                    // stays empty.
                    Cursor textoCursor = db.rawQuery("SELECT texto FROM tb_texto_facilidades_grupo WHERE id_plano = ? AND cod_tipo_produto = ?", new String[] {sIdPlano, String.valueOf(selectedPlan.getId_tipo_produto())});
                    String txtFac = "";
                    if(textoCursor !=null){
                        if(textoCursor.moveToFirst()){
                            txtFac = textoCursor.getString(textoCursor.getColumnIndex("texto"));
                            textoCursor.close();
                        }else{
                            textoCursor.close();
                        }
                    }
                    // Blank or missing text hides both the web view and its label instead of
                    // showing an empty frame.
                    if(!AppHelper.nullToEmpty(txtFac).trim().isEmpty()) {
                        facilidadesWebView.loadData(txtFac, "text/html", "UTF-8");
                    }else{
                        facilidadesWebView.setVisibility(View.GONE);
                        labelFacilidades.setVisibility(View.GONE);
                    }
                    // Sibling offerings share plan, sale type, product and reservation flag and
                    // must be active; longest terms come first.
                    Cursor c = db.rawQuery("SELECT _hash_, prazo, valor, taxa_adm, cd_grupo, permite_reserva, id_grupo, assembleia FROM tb_venda WHERE id_plano = ? AND id_tipo_venda = ? AND id_produto = ? AND ativo = 1 AND permite_reserva = ? ORDER BY prazo desc", new String[] {sIdPlano, sTpVenda, sIdProduto, sPermiteReserva});

                    if(c!=null){
                        if (c.moveToFirst()){
                            do {
                                int prazo      = c.getInt(c.getColumnIndex("prazo"));
                                String sHash      = c.getString(c.getColumnIndex("_hash_"));
                                double valor      = c.getDouble(c.getColumnIndex("valor"));
                                double taxaAdm    = c.getDouble(c.getColumnIndex("taxa_adm"));
                                String cdGrupo    = c.getString(c.getColumnIndex("cd_grupo"));
                                String idGrupo    = c.getString(c.getColumnIndex("id_grupo"));
                                int assembleia    = c.getInt(c.getColumnIndex("assembleia"));

                                // With a group filter set, only rows from that group are listed.
                                if(grupoFilter.isEmpty() || idGrupo.equals(grupoFilter)) {
                                    boolean jaExiste = false;

                                    // Keeps only the first row seen for each term and group pair;
                                    // for example, two active rows of 60 months in group "A"
                                    // produce a single radio, holding the earlier row's hash.
                                    for (PlanModel.Installment i : opcoes) {
                                        if (i.getPrazo() == c.getInt(c.getColumnIndex("prazo")) && i.getCodigo_grupo().equals(c.getString(c.getColumnIndex("cd_grupo")))) {
                                            jaExiste = true;
                                            break;
                                        }
                                    }

                                    if (!jaExiste) {
                                        PlanModel.Installment opcao = new PlanModel.Installment();
                                        opcao.setHash(sHash);
                                        opcao.setPrazo(prazo);
                                        opcao.setValor(valor);
                                        opcao.setTaxa_adm(taxaAdm);
                                        opcao.setCodigo_grupo(cdGrupo);
                                        opcao.setPermite_reserva(sPermiteReserva);
                                        opcao.setAssembleia(assembleia);

                                        opcoes.add(opcao);
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                }else{
                    vendaCursor.close();
                }
            }
        }

        NumberFormat formatter = AppHelper.getCurrencyFormat();

        // Each offering becomes a horizontal row holding a weighted radio button and a fixed-size
        // detail button.
        for(PlanModel.Installment inst : opcoes){

            LinearLayout installmentRow = new LinearLayout(appContext);
            installmentRow.setOrientation(LinearLayout.HORIZONTAL);
            installmentRow.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // For example, a 60-month offering in group "0123" with assembly 0 reads "Plano de 60
            // meses / 1ª parcela de <value> | Grupo: 0123"; the assembly suffix is added only when
            // it is above zero.
            String planData = "Plano de "+inst.getPrazo()+" meses / 1ª parcela de "+formatter.format(inst.getValor());
            planData += AppHelper.nullToEmpty(" | Grupo: ")+inst.getCodigo_grupo();
            planData+= inst.getAssembleia() > 0?" - Assembleia: "+inst.getAssembleia():"";
            RadioButton installment = new RadioButton(appContext);
            installment.setTag(inst);

            installment.setText(planData);
            installment.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_small));
            installment.setTypeface(null, Typeface.BOLD);

            LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(0, 5, 0, 0);
            installment.setLayoutParams(lp);

            if(readonly) installment.setEnabled(false);

            // The offering whose hash matches the current one starts checked and fills the labels,
            // which stay blank when the plan came from the order.
            if(inst.getHash().equals(hash)){

                installment.setChecked(true);
                txvTaxaAdm.setText((isPlanDefined ? AppHelper.formatNumber(inst.getTaxa_adm())+" %" : ""));
                txvCodGrupo.setText((isPlanDefined ? inst.getCodigo_grupo() : ""));
            }

            installmentRow.addView(installment);

            ImageButton detail = new ImageButton(appContext);
            detail.setBackgroundResource(R.drawable.icon_detail);

            // The scaled density is cast to int before multiplying, so at a density of 2.75 the
            // button is 45 × 2 = 90 pixels square.
            lp = new LayoutParams(45 * (int) getResources().getDisplayMetrics().scaledDensity, 45 * (int) getResources().getDisplayMetrics().scaledDensity);
            detail.setLayoutParams(lp);
            detail.setOnTouchListener(this);
            detail.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // Each detail button captures its own offering, so the dialog shows that row's
                    // data whatever radio is checked.
                    InstallmentDialog dialog = new InstallmentDialog(appContext, inst);
                    dialog.show();
                }
            });

            installmentRow.setPadding(15, 15, 15, 15);
            installmentRow.addView(detail);

            installmentContainer.addView(installmentRow);
        }

        // Header fields come from the plan resolved above: the stored plan, or the order's plan in
        // the fallback case.
        productName.setText(AppHelper.nullToEmpty(selectedPlan.getCodigo()+" - " +selectedPlan.getNome()));
        productTotalValor.setText(formatter.format(selectedPlan.getValor_total()));
        productDetail.setText(selectedPlan.getDetalhes());
        productDesc.setText(Html.fromHtml(AppHelper.nullToEmpty(selectedPlan.getDescricao())));
        productSeguro.setText(selectedPlan.getSeguro()+" %");

        return rootView;
    }

    @Override
    public void onClick(View view)
    {
        // Buying creates an order when there is none, loads the selected hash into it, stores it,
        // and opens the order detail screen with it.
        if(view == buyButton){
            if (pedido == null) pedido = new PedidoModel();
            pedido.loadHash(hash);
            pedido.inserir();

            Fragment fragment = new OrderDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable("pedido", pedido);
            NavigationActivity.replaceFragmentWithArgs(fragment, args);
        }
        else if(view == emailImage){
            final Dialog dialog = new Dialog(BaseFragment.appContext, R.style.customDialogEmail);
            dialog.setContentView(R.layout.dialog_email_plano);
            dialog.setCanceledOnTouchOutside(true);
            Button btnOk = dialog.findViewById(R.id.dialog_email_plano_btn_ok);
            Button btnFechar= dialog.findViewById(R.id.dialog_email_plano_btn_fechar);
            final EditText edtEmails= dialog.findViewById(R.id.dialog_email_plano_edt_emails);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The input is split on commas and every trimmed entry must pass validation;
                    // one bad address rejects the whole list.
                    String emails[] = edtEmails.getText().toString().split(",");
                    boolean validated = true;
                    for(String em:emails){
                        if(!AppHelper.isValidEmail(em.trim())){
                            validated = false;
                        }
                    }
                    if(validated){
                        handler = new Handler();
                        // Login and the web request run off the main thread; every toast is posted
                        // through the handler so that it runs on the UI thread.
                        Thread queryThread = new Thread(){
                            @Override
                            public  void run(){
                                Result result = AuthService.autoLogin();
                                // The confirmation toast is posted before the request is sent, so
                                // it appears whether or not the send later succeeds.
                                if (result.isSuccess()){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(BaseFragment.appContext, "O e-mail do produto será enviado em instantes!");
                                        }
                                    });
                                    HashMap<String, Object> params = new HashMap<>();
                                    // The raw comma-separated text is sent as typed, not the
                                    // trimmed entries that were validated.
                                    params.put("email", edtEmails.getText().toString());

                                    // The plan is reloaded by the current hash and serialised to
                                    // JSON for the email body.
                                    params.put("infos_produto", new JsonObject(new PlanModel(hash)).toString());
                                    params.put("_hash_", hash);

                                    WebService.requestObject("../EnviarEmail/envio_email_produto.php", params);
                                }else{
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(BaseFragment.appContext, result.getMessage());
                                        }
                                    });
                                }
                            }
                        };
                        queryThread.start();
                        // The dialog closes right after the thread starts; its outcome is reported
                        // only through the toasts.
                        dialog.dismiss();
                    }else{
                        ToastUtils.show(BaseFragment.appContext, "Digite apenas e-mails válidos");
                    }
                }
            });
            btnFechar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Gives the email image and the detail buttons a visual alpha change while they are
        // pressed.
        return UiUtils.applyAlphaFeedback(view, motionEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current selection's hash, so a rebuilt screen without arguments checks the
        // same offering.
        outState.putString("hash", hash);
        outState.putBoolean("readonly", readonly);
    }
}
