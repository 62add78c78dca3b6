/*
 * Offers to install an update package that is already on the device, with the same non-cancellable
 * yes/no setup as ConfirmUpdateDialog. No reports false to the callback and then closes. Yes
 * closes first, then shows a toast when the stored boolean flag is set and an alert when orders
 * are pending. Otherwise it starts the package install through AppHelper. The callback is called
 * only on the no path.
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
import app.util.AppHelper;
import app.util.ResultCallback;
import app.util.UiUtils;
import app.ui.ToastUtils;

public class DownloadReadyDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    public SharedPreferences prefs = AFVApplication.getPreferences();
    /**
     * Set once in the constructor and used only when the no button is pressed.
     */
    private ResultCallback<Boolean> callback;

    public DownloadReadyDialog(Context context, ResultCallback<Boolean> callback) {
        super(context, R.style.customDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_sim_nao);
        this.callback = callback;

        Button simButton = findViewById(R.id.dialog_sim_nao_btn_sim);
        Button naoButton = findViewById(R.id.dialog_sim_nao_btn_nao);
        TextView texto = findViewById(R.id.dialog_sim_nao_txt_titulo);

        texto.setText("Uma versão atualizada do AFV já foi baixada para seu dispositivo mobile. Deseja atualizar o aplicativo AFV agora?");
        simButton.setOnClickListener(this);
        naoButton.setOnClickListener(this);
        simButton.setOnTouchListener(this);
        naoButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_sim_nao_btn_nao:
                // The result is reported while the dialog is still showing, and the dialog is
                // dismissed right after.
                callback.onResult(false);
                dismiss();
                break;
            case R.id.dialog_sim_nao_btn_sim:
                dismiss();
                // The flag is checked before the pending-order query, so when it is set the user
                // sees only the toast.
                if (prefs.getBoolean("84a1a71e407f34abc11b0523df9332ff", false)) {
                    ToastUtils.showMessage(getContext(), getContext().getString(R.string.mensagem_pedidos_geracao_envio_pendentes));
                    return;
                }

                if (AppHelper.hasNoPendingOrders()) {
                    // This runs on the UI thread. UpdateDialog makes the same call from a worker
                    // thread.
                    AppHelper.startApkInstall(getContext());
                } else {
                    new MessageDialog(getContext(), "Alerta", getContext().getString(R.string.mensagem_pedidos_pendentes)).show();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return UiUtils.applyAlphaFeedback(v, event);
    }
}
