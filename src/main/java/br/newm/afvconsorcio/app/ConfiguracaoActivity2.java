package br.newm.afvconsorcio.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.LicenseModel;

import app.store.AppDataStore;

import app.util.AppHelper;
import app.util.TaskCallback;
import app.util.UiUtils;

import app.license.LicenseApiClient;

import app.ui.ToastUtils;

import org.json.JSONObject;

/**
 * <p>Second configuration step: registers the device name, then checks the license
 * against the server.</p>
 */
public class ConfiguracaoActivity2 extends BaseActivity implements TaskCallback, View.OnClickListener
{
    private EditText nomeEdit;
    /**
     * Current operation being performed:
     * <ul>
     *   <li>{@code "instalacao"} — default state; user has not yet saved the name</li>
     *   <li>{@code "atualizaDispostivoNome"} — saving the device name on the server</li>
     *   <li>{@code "verificaServidorCliente"} — verifying the license against the server</li>
     *   <li>{@code "LiberarLicenca"} — releasing the license for this device</li>
     * </ul>
     */
    private String acao = "instalacao";
    /**
     * Holds the last error message from a background operation for display in
     * {@link #onSuccess()}. Empty string means success.
     */
    private String mensagem = "";
    /**
     * License data loaded when the activity is created.
     */
    private LicenseModel configuracao;


    @Override
    /**
     * Handles the outcome of the background operation.
     */
    public void onSuccess()
    {
        // Each step sets acao and runs the task again, so this method runs once per step: name,
        // then license check, then either navigation or license release.
        switch (acao)
        {
            case "atualizaDispostivoNome":
                // doWork fills mensagem only on failure, so an empty string means the step
                // succeeded.
                if (mensagem.isEmpty())
                {
                    // Name saved successfully — now validate the license
                    acao = "verificaServidorCliente";
                    this.executeTask(this);
                }
                else
                {
                    // Saving the name failed — show the error and release the license
                    ToastUtils.showToast(activity, mensagem);
                    // After a failure the license is released before the screen closes. The
                    // release step finishes the activity whatever liberarLicenca returned.
                    acao = "LiberarLicenca";
                    this.executeTask(this);
                }
                break;
            case "verificaServidorCliente":
                if (mensagem.isEmpty())
                {
                    // A non-zero stored session value opens Home. Zero, or a missing key, opens
                    // Login.
                    boolean logado = prefs.getInt("29275abebd0118445cac2dac62cf4ff3", 0) != 0;
                    openActivityClearTop(logado ? HomeActivity.class : LoginActivity.class);
                }
                else
                {
                    ToastUtils.showToast(activity, mensagem);
                    acao = "LiberarLicenca";
                    this.executeTask(this);
                }
                break;
            case "LiberarLicenca":
                ((Activity) activity).finish();
                break;
        }
        // Cleared after every step because the name step writes mensagem only on failure. A
        // leftover error would otherwise be read as a new failure.
        mensagem = "";
    }


    @Override
    /**
     * Invoked on a background thread. Dispatches to the appropriate operation based on
     * {@link #acao}.
     */
    public void doWork()
    {
        try
        {
            switch (acao)
            {
                case "atualizaDispostivoNome":  // Save the device name on the server
                    // Guard: require connectivity before calling the API.
                    if (!UiUtils.isAfvServerReachable(prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86", "")))
                    {
                        // Breaking here skips both the API call and the local save of the name.
                        mensagem = "Sem conexão com a internet, impossível atualizar o nome do dispositivo";
                        break;
                    }

                    LicenseApiClient api = new LicenseApiClient("", AppHelper.getDeviceId());
                    JSONObject result = api.updateDeviceName(String.valueOf(nomeEdit.getText()));

                    // Always persists the typed name locally.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("785c24c35f3e9eead426bbb04b9e4604", nomeEdit.getText().toString());
                    editor.commit();

                    // If "ok" or "msg" is missing, getBoolean or getString throws JSONException.
                    // The outer catch turns that into the step's error message.
                    if (!result.getBoolean("ok"))
                    {
                        mensagem = result.getString("msg");
                    }
                    break;
                case "verificaServidorCliente":  // Validate the license
                    try
                    {
                        mensagem = checkClientServer(configuracao);
                        if (mensagem.isEmpty())
                        {
                            // The connection is persisted only when the check returned no message.
                            AppDataStore.saveConexao(configuracao);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("AFV-ConfAct2", "verificaServidorCliente: " + e.toString());
                        // This catch gives the log entry a step-specific tag. The message still
                        // marks the step as failed.
                        mensagem = e.toString();
                    }
                    break;
                case "LiberarLicenca":  // Release the license
                    String deviceId = AppHelper.getDeviceId();
                    mensagem = releaseLicense(configuracao, deviceId);
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e("AFV-ConfAct2", "executar: " + e.toString());
            // Any exception becomes the message, so onSuccess treats it as a failure of the
            // current step.
            mensagem = e.toString();
        }
    }


    @Override
    /**
     * Handles the button actions.
     */
    public void onClick(View v)
    {
        // Guard: name field must not be blank.
        if (String.valueOf(nomeEdit.getText()).trim().isEmpty())
        {
            ToastUtils.showToast(activity, "Insira o nome do dispositivo e telefone");
        }
        else
        {
            // Every tap restarts the chain from the name step.
            acao = "atualizaDispostivoNome";
            this.executeTask(this);
        }
    }


    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState if the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracao_activity2);
        nomeEdit = (EditText) findViewById(R.id.configuracao2_txt_nome);

        FrameLayout btnProximo = (FrameLayout) findViewById(R.id.configuracao2_btn_proximo);
        TextView step1 = (TextView) findViewById(R.id.configuracao2_txt_step1);
        TextView step2 = (TextView) findViewById(R.id.configuracao2_txt_step2);

        btnProximo.setOnClickListener(this);

        AppHelper.setViewBackgroundColorRes(step1, R.color.azul_passo);
        AppHelper.setViewBackgroundColorRes(step2, R.color.font_white_color);

        // Load the stored license data.
        configuracao = AppDataStore.getConexao();
    }
}
