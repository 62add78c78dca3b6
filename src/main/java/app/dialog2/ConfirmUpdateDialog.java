/*
 * Asks the user whether to install a newer system version, using the shared yes/no layout. Yes
 * first checks a stored boolean flag and then the pending-order state. Only when both allow it
 * does it ask the current HomeActivity to show its authentication dialog. No stores
 * "desatualizado" under the same status key that UpdateDialog.refreshStatus reads, then reports
 * false to the callback.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;
import app.util.AppHelper;
import app.util.ResultCallback;
import app.util.UiUtils;
import app.ui.ToastUtils;

public class ConfirmUpdateDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    public SharedPreferences prefs = AFVApplication.getPreferences();
    private final ResultCallback<Boolean> callback;

    public ConfirmUpdateDialog(Context context, ResultCallback<Boolean> callback) {
        super(context, R.style.customDialog);
        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // With the line above, this blocks back and outside touches, so the user can leave only
        // through one of the two buttons.
        setCancelable(false);
        setContentView(R.layout.dialog_sim_nao);

        Button simButton = findViewById(R.id.dialog_sim_nao_btn_sim);
        Button naoButton = findViewById(R.id.dialog_sim_nao_btn_nao);
        TextView text = findViewById(R.id.dialog_sim_nao_txt_titulo);

        text.setText("Há uma nova versão do sistema disponível, deseja atualizar?");
        simButton.setOnClickListener(this);
        naoButton.setOnClickListener(this);
        // Android delivers the click only if onTouch returns false for the touch events that make
        // it up, so applyAlphaFeedback decides whether onClick ever runs.
        simButton.setOnTouchListener(this);
        naoButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_sim_nao_btn_sim:
                // The dialog is dismissed before any check, so a blocking toast or alert appears
                // after this dialog has closed.
                dismiss();
                if (prefs.getBoolean("84a1a71e407f34abc11b0523df9332ff", false)) {
                    ToastUtils.showMessage(getContext(), getContext().getString(R.string.mensagem_pedidos_geracao_envio_pendentes));
                    return;
                }

                if (AppHelper.hasNoPendingOrders()) {
                    // The cast throws unless the current fragment belongs to a HomeActivity.
                    HomeActivity homeActivity = (HomeActivity) NavigationActivity.getCurrentFragment().getActivity();
                    homeActivity.showAuthDialog(true);
                } else {
                    new MessageDialog(getContext(), "Alerta", getContext().getString(R.string.mensagem_pedidos_pendentes)).show();
                }
                break;
            case R.id.dialog_sim_nao_btn_nao:
                SharedPreferences prefs = AFVApplication.getPreferences();
                SharedPreferences.Editor prefs_ = prefs.edit();

                // After this refusal, refreshStatus shows the outdated state and labels the check
                // button so the next press starts a download.
                prefs_.putString("488cf70657a3db3fb409c7875c0ae2db", "desatualizado");
                prefs_.apply();
                dismiss();
                callback.onResult(false);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return UiUtils.applyAlphaFeedback(v, event);
    }
}
