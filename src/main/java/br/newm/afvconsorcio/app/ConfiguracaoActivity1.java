/*
 * Runs the first setup screen, where an access key is exchanged for a license record before the
 * app moves on to device naming, login or the home screen. doWork and onSuccess form the
 * TaskCallback pair handed to executeTask. doWork fills the shared license and statusMessage
 * fields for the step named by pendingAction, and onSuccess reads them, may change pendingAction
 * and call executeTask again, chaining getLicenca into verificaServidorCliente, or into
 * LiberarLicenca when the license is reported expired. When AppHelper.isDebugMode() is true the
 * key field is locked, sign-in goes through CustomTabLauncher, and the returned callback URI is
 * stored by handleLoginCallback before validateDevice checks the device on a worker thread.
 */
package br.newm.afvconsorcio.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.model.ReleaseInfo;

import app.dialog2.CustomTabLauncher;
import app.dialog2.MessageDialog;
import app.store.AppDataStore;
import app.sync.AuthService;
import app.sync.Result;
import app.util.AppHelper;
import app.util.AuthUtils;
import app.util.TaskCallback;
import app.util.UiUtils;

import app.license.LicenseApiClient;
import app.license.LicenseServerClient;

import app.ui.ToastUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ConfiguracaoActivity1 extends BaseActivity implements TaskCallback, View.OnClickListener {

    /**
     * Null whenever no dialog is held. showProgress only creates one while this is null, so
     * repeated calls do not stack dialogs, and hideProgress sets it back to null.
     */
    private ProgressDialog progressDialog;

    private EditText keyField;
    private LicenseModel license;
    private Handler handler;
    /**
     * Used as the key only in debug mode: onCreate and onResume write it to preferences and the
     * key field, and onClick replaces it with the field's text.
     */
    private String accessKey = "apporbita";
    /**
     * Set only by validateDevice when the validity check reports the multiple-device error;
     * proceed then shows a dialog that ends the process.
     */
    private String errorMessage;
    /**
     * Written on validateDevice's worker thread; proceed reads its message when neither a device
     * limit nor an error message is set.
     */
    private Result loginResult;
    /**
     * Starts true and becomes false only when doWork leaves its switch through break, which in the
     * code here happens only in debug mode after an error status. proceed opens HomeActivity only
     * while it is still true.
     */
    private boolean awaitingLicense = true;

    /**
     * Chooses the branch that doWork and onSuccess take. The initial value matches no case, so
     * doWork returns through default and onSuccess only clears statusMessage.
     */
    private String pendingAction = "instalacao";
    /**
     * Empty means the last step succeeded; any other text is shown by onSuccess as a toast, and
     * onSuccess clears it at the end.
     */
    private String statusMessage = "";
    /**
     * Copied from a stored integer preference after a successful login; any value above zero sends
     * proceed to the home screen, and the multiple-device error resets it to 0.
     */
    private int deviceLimit = 0;
    FrameLayout nextButton;

    public void showProgress() {
        try {
            // Skips creating a dialog while the current activity is finishing, and logs any
            // failure instead of throwing.
            if (progressDialog == null && !currentActivity().isFinishing()) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.aguarde));
            }
        } catch (Throwable th) {
            Log.e(getClass().getSimpleName(), th.getMessage(), th);
        }
    }

    public void proceed() {
        // The branches are tested in order. For example, a successful login that reads 3 from the
        // stored preference and no device error leaves deviceLimit at 3, so HomeActivity opens. A
        // failed login leaves deviceLimit unchanged (0 on first use) and errorMessage null, so the
        // login message is shown as a toast.
        try {
            if (deviceLimit > 0) {
                if (awaitingLicense)
                    openActivityClearTop(HomeActivity.class);
            } else if (errorMessage != null) {
                new MessageDialog(activity, "Alerta", errorMessage) {
                    @Override
                    protected void onConfirm() {
                        // Confirming the alert ends the whole process rather than returning to
                        // this screen.
                        System.exit(0);
                    }
                }.show();
            } else {
                // proceed is called from validateDevice's worker thread, so the toast is posted to
                // the handler created in onCreate on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(activity, loginResult.getMessage());
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                // Dismiss before clearing the field so the next showProgress call can create a
                // fresh dialog.
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable th) {
            Log.e(getClass().getSimpleName(), th.getMessage(), th);
        }
    }

    public void validateDevice(final String login) {
        // The login and validity check run on a new thread while the progress dialog is shown.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loginResult = AuthService.doLogin(login, "pass");
                    if (loginResult.isSuccess()) {
                        // The device limit is read before the validity check so that an error
                        // reported by that check can overwrite it.
                        deviceLimit = prefs.getInt("29275abebd0118445cac2dac62cf4ff3", 0);
                        // Passes the license id stored by doWork's getLicenca step, or 0 if none
                        // has been stored yet.
                        JSONObject jo = new LicenseApiClient("", "")
                                .checkValidity(prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0), true, activity);
                        if (jo != null && jo.optBoolean("erro_varios_dispositivos")) {
                            errorMessage = jo.getString("msg");
                            deviceLimit = 0;
                            // Removing the stored limit keeps a later run from reading the old
                            // value back as a valid limit.
                            prefs.edit().remove("29275abebd0118445cac2dac62cf4ff3").apply();
                        }
                    }
                    hideProgress();
                    // proceed runs on this worker thread. When an exception is thrown, only the
                    // dialog is hidden and proceed is not called.
                    proceed();
                } catch (Exception ex) {
                    Log.e("ConfiguracaoActivity1", "executar: " + ex.toString());
                    hideProgress();
                }
            }
        }).start();
    }

    public boolean handleLoginCallback() {
        // Outside debug mode this always returns false. Inside it, it returns true only for a
        // callback URI that is not an error callback, after saving that URI's query parameters.
        if (AppHelper.isDebugMode()) {
            Uri uri = getIntent().getData();
            if (uri == null || !uri.toString().startsWith("afvconsorcio://callback")) {
                return false;
            } else if (!uri.toString().startsWith("afvconsorcio://callback?error")) {
                String username = uri.getQueryParameter("login");
                String token = uri.getQueryParameter("token");
                String refreshToken = uri.getQueryParameter("refreshtoken");
                String cdCom = uri.getQueryParameter("cd_com");
                String expiredIn = uri.getQueryParameter("expired");

                // Each query parameter is saved under its own preference key so that
                // validateDevice and the later steps can read it back.
                prefs.edit().putString("18ae9c3acb3f14b9881961099173967d", username).apply();
                prefs.edit().putString("d6323046eda898ffdd93545167c8ad6b", cdCom).apply();
                // Writing this non-empty constant makes the emptiness check in onSuccess's
                // verificaServidorCliente branch fail after any successful callback.
                prefs.edit().putString("785c24c35f3e9eead426bbb04b9e4604", "Orbita").apply();
                prefs.edit().putString("609c3e493bcfe352e9eff197c603d21f", token).apply();
                prefs.edit().putString("e3928a3bc4be46516aa33a79bbdfdb08", refreshToken).apply();
                prefs.edit().putString("085976add603a58cf98b74518a6cfd95", expiredIn).apply();

                return true;
            } else {
                // Clearing the intent data stops later calls, such as the one in onResume, from
                // handling the same error URI again.
                getIntent().setData(null);
                new CustomTabLauncher(activity, "https://transaction.orbita.example/AutenticacaoApiRocket/Sair", true);
                // Waits for the sign-out without blocking the main thread
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(activity, "Falha ao realizar login, tente novamente mais tarde");
                        openActivityClearTop(ConfiguracaoActivity1.class);
                    }
                }, 3800);
            }
        }
        return false;
    }

    @Override
    public void doWork() {

        try {

            // Each case either returns, leaving awaitingLicense unchanged, or in debug mode breaks
            // after setting an error status, which falls through to the line that clears
            // awaitingLicense.
            switch (pendingAction) {
                case "verificaServidorCliente":

                    try {
                        // checkClientServer's result is used as the status, where an empty string
                        // means success. Only then is the connection saved.
                        statusMessage = checkClientServer(license);

                        if (statusMessage.isEmpty()) {
                            AppDataStore.saveConexao(license);

                            if (license.getMac_address() != null && !license.getMac_address().isEmpty()) {
                                // A license that already carries a non-empty MAC gets this marker,
                                // which onSuccess treats as a warning rather than a failure.
                                statusMessage = "Já possui cadastro";
                            }
                        }

                    } catch (Exception ex) {
                        Log.e(getClass().getSimpleName(), "verificaServidorCliente: " + ex.toString());
                        // The exception text becomes the status, so onSuccess shows it as a toast
                        // and stops the chain.
                        statusMessage = ex.toString();

                    }

                    return;

                case "getLicenca":

                    String chaveAcesso = String.valueOf(this.keyField.getText());

                    // Checks the stored server address. With an empty stored value the
                    // reachability result is left to UiUtils.
                    boolean online = UiUtils.isAfvServerReachable(prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86", ""));

                    if (!online) {
                        statusMessage = getResources().getString(R.string.conexao_indisponivel);
                        if(AppHelper.isDebugMode())break;
                        return;
                    }
                    // The device id is sent to the license server together with the entered key.
                    String macAddress = AppHelper.getDeviceId();

                    LicenseApiClient client = new LicenseApiClient(chaveAcesso, macAddress);
                    JSONObject jsonObject = client.getLicense();

                    if (jsonObject != null) {
                        if (jsonObject.getBoolean("ok")) {

                            boolean expirado = false;
                            try {
                                this.license.setId_licenca(jsonObject.getInt("id_licenca"));
                                this.license.setUrl_internet(jsonObject.getString("url_internet"));
                                this.license.setUrl_local(jsonObject.getString("url_local"));
                                this.license.setData_validade(jsonObject.getString("data_validade"));
                                // A missing mac entry, or the literal text "null", becomes an
                                // empty string so that the check in the verificaServidorCliente
                                // branch sees no registered MAC.
                                this.license.setMac_address((jsonObject.has("mac") && !jsonObject.getString("mac").equals("null")) ? jsonObject.getString("mac") : "");

                                this.license.setRazao_social(jsonObject.getString("razao_social"));
                                this.license.setCnpj_cpf_cliente(jsonObject.getString("cpf_cnpj"));

                                // A flag of 0 maps to false and any other integer maps to true.
                                this.license.setSolicita_nome_dispositivo(jsonObject.getInt("solicita_nome_dispositivo") == 0 ? false:true);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("ca54c22d20f7668526ed070fc12550b4", this.license.getId_licenca());
                                // commit writes synchronously, so the license id can be read back
                                // right away by fetchVersions below and later by validateDevice.
                                editor.commit();

                                LicenseServerClient serverClient = new LicenseServerClient();
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                String revisao = pInfo.versionName;

                                // Looks up the server's record for the installed versionName under
                                // this license.
                                JSONObject ver = serverClient.fetchApkVersionByVersion(license.getId_licenca(), revisao);

                                if(ver != null) {

                                    final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    Date data = null;

                                    if(ver.has("data_versao"))
                                        data = sdf.parse(ver.getString("data_versao"));

                                    final ReleaseInfo ativa = new ReleaseInfo();
                                    ativa.setData(data);
                                    ativa.setVersao(ver.has("nome_versao") ? ver.getString("nome_versao"): "");
                                    ativa.addAtualizacao(ver.has("descricao") ? ver.getString("descricao"): "");

                                    // The current version is saved first as a one-element list.
                                    // When it carries a date, the releases the server lists for
                                    // that date are then fetched and saved as well.
                                    List<ReleaseInfo> versions = new ArrayList<ReleaseInfo>() {{
                                        add(ativa);
                                    }};

                                    AppDataStore.saveVersoes(versions);

                                    if(data != null) {
                                        List<ReleaseInfo> releases = serverClient.fetchVersions(prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0), sdf.format(data));
                                        if(releases != null)
                                            AppDataStore.saveVersoes(releases);
                                    }
                                }

                            } catch (Exception ex) {
                                Log.e(getClass().getSimpleName(), "SalvarVersaoBanco: " + ex.toString());
                            }

                            if (jsonObject.has("expirado")) {

                                if (jsonObject.getInt("expirado") == 1) {
                                    expirado = false;
                                } else {
                                    expirado = true;
                                }

                            } else {
                                // Today is formatted and parsed again to drop the time of day. A
                                // validity date equal to today gives compareTo 0 and counts as
                                // valid, while yesterday gives a negative result and counts as
                                // expired.
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date hoje = dateFormat.parse(dateFormat.format(new Date()));
                                Date dataValidade = dateFormat.parse(jsonObject.getString("data_validade"));
                                if (dataValidade.compareTo(hoje) < 0) {
                                    expirado = true;
                                } else {
                                    expirado = false;
                                }
                            }

                            if (!expirado) {
                                // Returns with an empty status, so onSuccess moves on to the
                                // server check.
                                return;
                            } else {
                                statusMessage = getResources().getString(R.string.licenca_expirada);
                                if(AppHelper.isDebugMode())break;
                                return;
                            }

                        } else {
                            // A response without ok set to true supplies its own msg as the
                            // status.
                            statusMessage = jsonObject.getString("msg");
                            if(AppHelper.isDebugMode())break;
                            return;
                        }

                    } else {
                        // A null response is reported the same way as an expired license, so
                        // onSuccess follows it with LiberarLicenca.
                        statusMessage = getResources().getString(R.string.licenca_expirada);
                        if(AppHelper.isDebugMode())break;
                        return;
                    }

                case "LiberarLicenca":
                    // onSuccess ignores this status for LiberarLicenca and only finishes the
                    // activity.
                    statusMessage = releaseLicense(license, AppHelper.getDeviceId());
                    return;

                default:
                    return;
            }
            // Reached only through a break in the switch above.
            awaitingLicense = false;
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "executar: " + ex.toString());
            // Any uncaught failure becomes the status text that onSuccess shows.
            statusMessage = ex.toString();
        }
    }

    @Override
    public void onSuccess() {

        switch (pendingAction) {

            case "verificaServidorCliente":

                Class<?> nextActivity = null;

                // A real error shows a toast and stops here. The existing-registration marker
                // shows a toast only outside debug mode and then continues to the routing below.
                if(!statusMessage.isEmpty() && !statusMessage.equals("Já possui cadastro")) {
                    ToastUtils.showToast(activity, statusMessage);
                    break;
                }else if(statusMessage.equals("Já possui cadastro") && !AppHelper.isDebugMode()) {
                      ToastUtils.showToast(activity, "Licença encontrada para este MAC, por favor atualize o nome do dispositivo");
                }

                // Routing order: the device-name screen when the license asks for a name, the
                // stored value checked here is empty and AppHelper.isEnabled() is true; otherwise,
                // in debug mode, device validation with no navigation from here; otherwise the
                // login screen.
                if (license.isSolicita_nome_dispositivo() && prefs.getString("785c24c35f3e9eead426bbb04b9e4604", "").isEmpty() &&
                        AppHelper.isEnabled()) {
                    nextActivity = ConfiguracaoActivity2.class;
                } else if (AppHelper.isDebugMode()) {
                    if (handleLoginCallback())
                        validateDevice(prefs.getString("18ae9c3acb3f14b9881961099173967d", ""));
                    break;
                }else{
                    nextActivity = LoginActivity.class;
                }

                openActivityClearTop(nextActivity);
                break;

            case "getLicenca":
                // An empty status is not enough on its own. A validity date that is missing, empty
                // or the literal "null" shows a toast and closes the activity.
                if(statusMessage.isEmpty()) {

                    if(this.license.getData_validade() == null ||
                            this.license.getData_validade().isEmpty()  ||
                            this.license.getData_validade().equals("null")) {

                        ToastUtils.showToast(this.activity,"A licença não possui uma data de validade");
                        ((Activity) activity).finish();
                        break;
                    }

                    // Chains the next step. The executeTask call below runs whichever
                    // pendingAction was set.
                    pendingAction = "verificaServidorCliente";

                }else if(statusMessage.equals(getResources().getString(R.string.licenca_expirada))){
                    ToastUtils.showToast(activity, statusMessage);
                    // The expired status is compared by its resource text, so it must match the
                    // string doWork assigns.
                    pendingAction = "LiberarLicenca";
                }else {
                    ToastUtils.showToast(activity, statusMessage);
                    break;
                }
                executeTask(this);
                break;

            case "LiberarLicenca":
                ((Activity) activity).finish();
                break;
        }
        // Clears the status after every outcome so the next step starts from an empty value.
        statusMessage = "";
    }

    @Override
    public void onBackPressed() {
        // In debug mode the process is ended, so super.onBackPressed is not reached.
        if (AppHelper.isDebugMode()) {
            finishAndRemoveTask();
            System.exit(0);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (AppHelper.isDebugMode()) {
            // Debug mode: the typed key is stored and becomes accessKey before the server address
            // is refreshed on a worker thread.
            String chave = String.valueOf(keyField.getText());
            prefs.edit().putString("daaf6ff1f83f8452023b7e7c6c93ba6d", keyField.getText().toString()).apply();
            accessKey = keyField.getText().toString();

            if (AppHelper.hasNetwork()) {
                if (AppHelper.isDebugMode()) {
                    showProgress();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The network call runs off the main thread, and its result is posted
                            // back through the handler to launch the authorization URL or show a
                            // toast.
                            final boolean reachable = AuthUtils.refreshServerUrl(accessKey);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (reachable) {
                                        new CustomTabLauncher(activity, AuthUtils.getAuthorizationUrl(), true);
                                    } else {
                                        ToastUtils.showToast(activity, R.string.conexao_indisponivel);
                                    }
                                }
                            });
                            hideProgress();
                        }
                    }).start();
                } else {
                    ToastUtils.showToast(activity, R.string.conexao_indisponivel);
                }
            }
        } else {
            // Outside debug mode a non-empty key starts the chain at getLicenca, and an empty key
            // only shows a toast.
            String chave = String.valueOf(keyField.getText());

            if (!chave.isEmpty()) {
                pendingAction = "getLicenca";
                executeTask(this);
            } else {
                ToastUtils.showToast(activity, "Digite uma chave de acesso");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread, so Runnables posted from worker threads run here.
        handler = new Handler();

        setContentView(R.layout.activity_configuracao_activity1);
        this.keyField = (EditText) findViewById(R.id.configuracao1_txt_chave_acesso);
        nextButton = (FrameLayout) findViewById(R.id.configuracao1_btn_proximo);
        TextView step1 = (TextView) findViewById(R.id.configuracao1_txt_step1);
        TextView step2 = (TextView) findViewById(R.id.configuracao1_txt_step2);

        this.nextButton.setOnClickListener(this);

        // A fresh, empty license for each creation. The validity-date checks in onResume and
        // onSuccess rely on it staying empty until getLicenca fills it.
        this.license = new LicenseModel();
        AppHelper.setViewBackgroundColorRes(step1, R.color.font_white_color);
        AppHelper.setViewBackgroundColorRes(step2, R.color.azul_passo);

        // A fixed version string is written into preferences on every creation.
        prefs.edit().putString("ba5cd009da5d61e517571c475bee0cfc", "v1.39.006").apply();

        if (AppHelper.isDebugMode()) {
            ((Button) findViewById(R.id.configuracao1_btn_botao_proximo)).setText("Login Orbita");
            prefs.edit().putString("daaf6ff1f83f8452023b7e7c6c93ba6d", accessKey).apply();
            this.keyField.setEnabled(false);
            this.keyField.setText(prefs.getString("daaf6ff1f83f8452023b7e7c6c93ba6d", accessKey));
            // When no callback URI is handled, performClick calls onClick directly, so debug-mode
            // sign-in starts without the user tapping the button.
            if (!handleLoginCallback()) {
                this.nextButton.performClick();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the dialog so it does not outlive the window.
        hideProgress();
    }

    @Override
    protected void onPause() {
        Dialog dialog = progressDialog;
        // Dismisses a visible dialog before the activity pauses.
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppHelper.isDebugMode()) {

            // Rewrites the stored debug key from accessKey and locks the field, unlocking it only
            // when the stored key is blank.
            prefs.edit().putString("daaf6ff1f83f8452023b7e7c6c93ba6d", accessKey).apply();
            this.keyField.setEnabled(false);
            this.keyField.setText(prefs.getString("daaf6ff1f83f8452023b7e7c6c93ba6d", ""));
            if(AppHelper.isBlank(this.keyField.getText().toString())){
                this.keyField.setEnabled(true);
            }

            // After a handled callback the step depends on the in-memory license: with no validity
            // date yet the chain starts at getLicenca, otherwise it goes straight to
            // verificaServidorCliente.
            if (handleLoginCallback()) {

                pendingAction = license.getData_validade() == null ||
                        license.getData_validade().isEmpty() ||
                        license.getData_validade().equals("null") ?
                        "getLicenca" : "verificaServidorCliente";
                executeTask(this);
            }
        }
    }
}
