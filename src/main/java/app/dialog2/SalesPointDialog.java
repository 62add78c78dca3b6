/*
 * Dialog for choosing the sales point the user works under, offered from PontoVenda in a spinner.
 * The cancelable argument controls both back-button and outside-touch dismissal. Saving a real
 * selection writes its name, code and commissioned id to shared preferences synchronously. It then
 * sends the id, name and code to the server and reloads acceptances on a background thread, clears
 * the timeline documents, closes, rebuilds the home drawer menu and opens the timeline. If the
 * placeholder is still selected, it only shows a toast.
 */
package app.dialog2;

import app.client.TimelineFragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.OpcaoBase;
import br.newm.afvconsorcio.model.PontoVenda;

import app.store.PedidoDocsStore;
import app.sync.AceiteRepository;
import app.sync.WebService;
import app.ui.ToastUtils;
import app.util.AppHelper;

import java.util.HashMap;
import java.util.Map;

public class SalesPointDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
    /**
     * Kept as a field because the click handler reads the selection from it.
     */
    private Spinner spinner;

    public SalesPointDialog(Context context, boolean cancelable) {
        super(context, R.style.customDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(cancelable);
        setCancelable(cancelable);

        setContentView(R.layout.dialog_ponto_venda);

        spinner = findViewById(R.id.spn_dialog_ponto_venda);
        Button btnSave = findViewById(R.id.btn_dialog_ponto_venda_salvar);

        AppHelper.createSpinnerAdapter(PontoVenda.getPontoVenda(), spinner);

        btnSave.setOnClickListener(this);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btn_dialog_ponto_venda_salvar:

                // Only the "Selecione..." placeholder is rejected; any other item is cast to
                // OpcaoBase.OpcaoCodigo, so the adapter's real items must be of that type.
                if(!spinner.getSelectedItem().toString().equals("Selecione..."))
                {
                    SharedPreferences.Editor sp = AFVApplication.getPreferences().edit();

                    OpcaoBase.OpcaoCodigo pontoVenda = (OpcaoBase.OpcaoCodigo) spinner.getSelectedItem();

                    int pontoVendaId = pontoVenda.getId();
                    String pontoVendaCodigo = pontoVenda.getCodigo();
                    String pontoVendaNomeCodigo = pontoVenda.getNome();
                    // Integer.valueOf throws NumberFormatException if the commissioned code is not
                    // a decimal integer, and it does so before anything is saved.
                    int idComissionado = Integer.valueOf(pontoVenda.getCodigoComissionado());

                    sp.putString("a7ccdd5192493935292d1c39d41c629e", pontoVendaNomeCodigo);

                    sp.putString("74aaea3b97c7cebe2a27762d100f6aec", pontoVendaCodigo);

                    sp.putInt("7ca87eccc7423b1fdb670f116a848a30", idComissionado);

                    // commit() blocks until the values are written, unlike apply(), which is why
                    // the ApplySharedPref lint warning is suppressed on this method.
                    sp.commit();

                    Map<String, Object> params = new HashMap<>();

                    params.put("id_ponto_venda", pontoVendaId);
                    params.put("nome_ponto_venda", pontoVendaNomeCodigo);
                    params.put("cod_ponto_venda", pontoVendaCodigo);

                    // Network calls run off the main thread; getAceites starts only after the save
                    // request returns, and the dialog does not wait for either one.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WebService.requestObject("../Sistema/includes/acoes/salvar_pontos_venda.php", params);

                            AceiteRepository.getAceites();
                        }
                    }).start();

                    PedidoDocsStore.clearDocsTimeline();

                    SalesPointDialog.this.dismiss();

                    // The cast requires the current NavigationActivity instance to be a
                    // HomeActivity; otherwise it throws ClassCastException.
                    HomeActivity homeActivity = (HomeActivity)NavigationActivity.getInstance();
                    homeActivity.setupDrawerMenu();

                    NavigationActivity.replaceFragment(new TimelineFragment());

                } else{
                    ToastUtils.showToast(getContext(), "Selecione um Ponto de Venda");
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns false, so no touch event handled here is consumed.
        return false;
    }
}
