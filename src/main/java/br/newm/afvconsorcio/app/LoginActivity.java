/*
 * Signs the user in on a background task, then routes to HomeActivity, to a device-block dialog,
 * or back to a retry. onClick checks the two fields and starts the task. doWork calls
 * AuthService.doLogin and, on success, reads the stored session int and asks the license server
 * about validity, clearing the session when the reply reports several devices. onSuccess then uses
 * sessao, mensagemBloqueio and tentativas to decide what to show. onCreate removes three stored
 * preferences, so opening this screen drops any prior session.
 */
package br.newm.afvconsorcio.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.newm.afvconsorcio.R;

import app.util.NotificationPermission;
import app.util.TaskCallback;

import app.sync.AuthService;
import app.sync.Result;

import app.license.LicenseApiClient;

import app.ui.ToastUtils;

import app.dialog2.AboutDialog;
import app.dialog2.MessageDialog;

import org.json.JSONObject;

/**
 * Login page for users to access the app.
 *
 */
public class LoginActivity extends BaseActivity implements TaskCallback, View.OnClickListener
{
    private EditText campoLogin, campoSenha;
    private LinearLayout layoutSobre;
    private Button botaoAcessar;
    /**
     * Copied from preferences after a successful login; only a value above 0 lets onSuccess open
     * HomeActivity.
     */
    private int sessao = 0;
    private Result resultadoLogin;
    /**
     * Starts at 1 and grows after each failure shown. Because onSuccess checks it before
     * incrementing, the first two failures show the server message (1→2, 2→3) and the third closes
     * the screen (3 ≥ 3).
     */
    private int tentativas = 1;
    /**
     * Server text for the blocking dialog. A non-null value takes precedence over the ordinary
     * failure toast and does not count as an attempt.
     */
    private String mensagemBloqueio;


    /**
     * Finishing after starting the target keeps the login screen out of the back stack.
     */
    @Override
    public void openActivityClearTop(Class<?> cls)
    {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        this.finish();
    }

    @Override
    public void onSuccess()
    {
        try
        {
            if (this.sessao > 0)
            {
                openActivityClearTop(HomeActivity.class);
            }
            else
            {
                if (this.tentativas >= 3)
                {
                    ToastUtils.showToast(activity, "Número de tentativas esgotadas");
                    finish();
                }
                else if (mensagemBloqueio != null)
                {
                    // The server refused the login because of multiple devices; confirming closes the app.
                    new MessageDialog(activity, "Alerta", mensagemBloqueio)
                    {
                        @Override
                        protected void onConfirm()
                        {
                            System.exit(0);
                        }
                    }.show();
                }
                else
                {
                    ToastUtils.showToast(activity, this.resultadoLogin.getMessage());
                    this.tentativas++;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("AFV-LoginActivity", e.toString());
        }
    }


    @Override
    public void doWork()
    {
        try
        {
            // Runs off the UI thread. Any exception, including one from the license call, is only
            // logged, and onSuccess then acts on whatever sessao and resultadoLogin hold.
            this.resultadoLogin = AuthService.doLogin(this.campoLogin.getText().toString(), this.campoSenha.getText().toString());
            if (this.resultadoLogin.isSuccess())
            {
                this.sessao = prefs.getInt("29275abebd0118445cac2dac62cf4ff3", 0);

                LicenseApiClient api = new LicenseApiClient("", "");
                // A null reply is treated as no block; only a true "erro_varios_dispositivos" flag
                // sets the blocking message.
                JSONObject json = api.checkValidity(prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0), true, activity);

                if (json != null && json.optBoolean("erro_varios_dispositivos"))
                {
                    mensagemBloqueio = json.getString("msg");
                    // Zeroing sessao and removing the stored session key makes onSuccess show the
                    // dialog instead of opening HomeActivity.
                    sessao = 0;
                    prefs.edit().remove("29275abebd0118445cac2dac62cf4ff3").apply();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("AFV-LoginActivity", "executar: " + e.toString());
        }
    }


    @Override
    /**
     * Handles the button actions.
     */
    public void onClick(View v)
    {
        hideKeyboard();

        if (v == botaoAcessar)
        {
            // Only emptiness is checked, so a field of spaces passes on to the login call.
            if (campoLogin.getText().length() <= 0 || campoSenha.getText().length() <= 0)
            {
                ToastUtils.showToast(activity, "Insira o Login e a Senha");
            }
            else
            {
                this.executeTask(this);
            }
        }
        else if (v == layoutSobre)
        {
            new AboutDialog(activity).show();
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
        setContentView(R.layout.activity_login);

        campoLogin = findViewById(R.id.login_edt_login);
        campoSenha = findViewById(R.id.login_edt_senha);
        layoutSobre = findViewById(R.id.login_linear_sobre);
        botaoAcessar = findViewById(R.id.login_btn_acessar);

        layoutSobre.setOnClickListener(this);
        botaoAcessar.setOnClickListener(this);
        botaoAcessar.setOnTouchListener(this);

        SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();
        editor.remove("29275abebd0118445cac2dac62cf4ff3");
        editor.remove("3e1a20cd03ef6b2d642003b8e8b10996");
        editor.remove("a7ccdd5192493935292d1c39d41c629e");
        editor.apply();

        // The permission result comes back through onRequestPermissionsResult, which hands it to
        // NotificationPermission.
        NotificationPermission.requestPermission(this);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotificationPermission.onPermissionResult(requestCode, grantResults, this);

    }

    /**
     * Called when the Activity is no longer visible to the user; the login screen is finished.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        finish();
    }
}
