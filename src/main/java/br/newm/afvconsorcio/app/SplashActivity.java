/*
 * Launch screen. Three seconds after start it renames short preference keys to hashed names, then
 * routes through a small state machine. The states are "verificaLicenca" (validate the stored
 * license), "verificaServidorCliente" (check the client server) and "LiberarLicenca" (release the
 * license). `doWork` runs each step through `executeTask` and leaves its outcome in `message`,
 * with an empty string meaning success. `onSuccess` reads `state` and that message to choose the
 * next step, open an activity, or toast and finish. With no stored license, setup opens when the
 * server is reachable; otherwise the app toasts and finishes.
 */
package br.newm.afvconsorcio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.model.ReleaseInfo;

import app.ui.ToastUtils;
import app.util.AppHelper;
import app.util.TaskCallback;
import app.util.UiUtils;

import app.store.AppDataStore;

import app.license.LicenseApiClient;
import app.license.LicenseServerClient;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements TaskCallback {
    /**
     * Overwritten in `migratePreferencesAndRoute`, according to whether a license is stored,
     * before any step runs.
     */
    private String state = "instalacao";
    /**
     * Set when the server reports a license in use on several devices. `onSuccess` shows the
     * server text once, then moves to release.
     */
    private boolean showError;
    private LicenseModel license;
    private String message = "";
    /**
     * Set once the server confirms the license, which lets the client server step skip
     * `checkClientServer`.
     */
    private boolean licenseValidated = false;
    /**
     * Marks an update finished in `doWork`. It adds a success toast and the "atualizacao" extra
     * when Home opens.
     */
    private boolean isUpdate = false;

    /**
     * Runs once, from the splash timer. It migrates keys, then starts either setup or the first
     * `executeTask`.
     */
    private void migratePreferencesAndRoute() {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        try {
            // Moves short plain-named preference keys to hashed key names
            java.security.MessageDigest digest =
                    java.security.MessageDigest.getInstance(new String(
                            android.util.Base64.decode("", android.util.Base64.DEFAULT)));
            java.util.Map<String,?> map = prefs.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                // Only keys shorter than 32 characters that do not start with "data_hora_sync" are
                // moved.
                if(key.length() < 32 && !key.startsWith("data_hora_sync"))
                {
                    digest.reset();
                    // Each key is digested with a leading underscore. The `BigInteger` signum of 1
                    // treats the digest bytes as a positive number.
                    digest.update(("_" + key).getBytes());
                    String hashKey = String.format("",
                            new java.math.BigInteger(1, digest.digest()));

                    // Only String, Integer and Boolean values are copied. Values of other types
                    // are not copied, but the remove below still runs for them.
                    if (value instanceof String)
                        editor.putString(hashKey, (String) value);
                    else if (value instanceof Integer)
                        editor.putInt(hashKey, (Integer) value);
                    else if (value instanceof Boolean)
                        editor.putBoolean(hashKey, (Boolean) value);
                    // The removes and puts share one editor and take effect together at `apply`.
                    editor.remove(key);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        editor.putString("", "");
        editor.putBoolean("", false);
        editor.putBoolean("", false);
        editor.apply();

        // A stored connection sends the flow to license checking; without one it goes to
        // installation.
        if((license = AppDataStore.getConexao()) != null)
            state = "verificaLicenca";
        else
            state = "instalacao";
        AppHelper.prepareStorageDir();
        AppHelper.createNotificationChannels();

        if(state.equals("instalacao")) {
            // Installation needs the server to be reachable. Otherwise the app toasts the
            // unavailable connection message and closes.
            if(UiUtils.isAfvServerReachable(prefs.getString("", ""))) {
                openActivityClearTop(ConfiguracaoActivity1.class);
            } else {
                message = getResources().getString(R.string.instalacao_conexao_indisponivel);
                ToastUtils.show(activity, message);
                ((Activity) activity).finish();
            }
        } else {
            executeTask(this);
        }
    }

    @Override
    public void onSuccess() {
        // Taken before the next step starts: that step's doWork, on another thread, writes the next one.
        String message = this.message;
        this.message = "";
        try {
            switch (state) {
                case "verificaLicenca":
                    // Shows the server's multi-device text, then releases the license.
                    if(showError){
                        ToastUtils.show(activity, message);
                        showError = false;
                        state = "LiberarLicenca";
                        executeTask(this);
                    } else if(!message.isEmpty()){
                        // An expired or missing license moves on to release. Any other text, such
                        // as no connection or an exception's text from `doWork`, is shown and the
                        // splash closes.
                        if(message.equals(getResources().getString(R.string.licenca_expirada))
                                || message.equals(getResources().getString(R.string.instalacao_licenca_nao_encontrada))) {
                            state = "LiberarLicenca";
                            executeTask(this);
                            ToastUtils.show(activity, message);
                        }
                        else {
                            ToastUtils.show(activity, message);
                            ((Activity)activity).finish();
                        }
                    }
                    else {
                        state = "verificaServidorCliente";
                        executeTask(this);
                    }
                    break;

                case "verificaServidorCliente":
                    // A nonzero stored int sends the user straight to Home. `CLEAR_TOP` and the
                    // "atualizacao" extra tell Home whether an update just finished.
                    if(prefs.getInt("", 0) != 0) {
                        if(isUpdate)
                            ToastUtils.show(activity, getResources().getString(R.string.atualizacao_sucesso));
                        Intent i = new Intent(this, HomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("atualizacao", this.isUpdate);
                        startActivity(i);
                        finish();
                    }
                    else if(!message.isEmpty()) {
                        ToastUtils.show(activity, message);
                        state = "LiberarLicenca";
                        executeTask(this);
                    }
                    else if(prefs.getString("", "").isEmpty()) {
                        openActivityClearTop(ConfiguracaoActivity2.class);
                    }
                    else if(AppHelper.isEnabled()) {
                        openActivityClearTop(LoginActivity.class);
                    }
                    else if(AppHelper.isDebugMode()) {
                        openActivityClearTop(ConfiguracaoActivity1.class);
                    }
                    break;

                case "LiberarLicenca":
                    // Routing here depends only on server reachability.
                    if(!UiUtils.isAfvServerReachable(prefs.getString("", ""))) {
                        message = "Conexão indisponível, a instalação não pode continuar";
                        ToastUtils.show(activity, message);
                        ((Activity) activity).finish();
                    }
                    else
                        openActivityClearTop(ConfiguracaoActivity1.class);
                    break;
            }
        } catch (Exception e) {
            Log.e("AFV-Splash", "AtualizarView: " + e.toString());
        }
    }

    @Override
    public void doWork() {
        try {
            android.content.SharedPreferences.Editor edit;

            boolean sucesso_atualizacao = prefs.getBoolean("", true);
            String session = prefs.getString("", "");
            String estado_atualizacao = prefs.getString("", "");
            if(!sucesso_atualizacao && !"".equals(session)) {
                isUpdate = true;
                JSONObject jsonVersao;
                // The version JSON comes from a stored string when there is one; otherwise it is
                // fetched from the server.
                if(!prefs.getString("", "").isEmpty())
                    jsonVersao = new JSONObject(prefs.getString("", ""));
                else
                    jsonVersao = new LicenseServerClient()
                            .fetchApkVersion(prefs.getInt("", 0), activity);
                if(jsonVersao == null) {
                    this.message = getString(R.string.instalacao_conexao_indisponivel);
                    // Returns before the state switch, so `onSuccess` sees only the no-connection
                    // message.
                    return;
                }
                else {
                    // `parse` throws `ParseException` on a malformed date, and the outer catch
                    // turns that into `message`.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    ReleaseInfo varsao = new ReleaseInfo();
                    varsao.setData(jsonVersao.has("data_versao")
                            ? simpleDateFormat.parse(jsonVersao.getString("data_versao")) : null);
                    varsao.setVersao(jsonVersao.has("nome_versao")
                            ? jsonVersao.getString("nome_versao") : "");
                    varsao.addAtualizacao(jsonVersao.has("descricao")
                            ? jsonVersao.getString("descricao") : "");
                    // Double-brace initialisation: an anonymous `ArrayList` subclass holding the
                    // single release entry.
                    AppDataStore.saveVersoes(new ArrayList<ReleaseInfo>() {{ add(varsao); }});
                    // Deletes the downloaded APK directory quietly, ignoring failures.
                    FileUtils.deleteQuietly(new File(AppHelper.getDirectory("APK")));
                    edit = prefs.edit();
                    edit.putString("", "atualizado");
                    edit.apply();
                }
            } else if(estado_atualizacao.equals("andamento")) {
                edit = prefs.edit();
                edit.putString("", "desatualizado");
                edit.apply();
            }

            switch (state) {
                case "verificaLicenca":
                    SimpleDateFormat sdfTrab = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date dataValidade = sdfTrab.parse(license.getData_validade());
                    // `hoje` is today at midnight, found by formatting the current time and
                    // parsing it back. `compareTo` < 0 then means the validity ended before today,
                    // so a license valid through today has not expired.
                    Date hoje = sdfTrab.parse(sdfTrab.format(new Date()));

                    LicenseApiClient licenseAPI = new LicenseApiClient("", "");
                    // Online, the server's answer decides the outcome. Offline, only the stored
                    // validity date is checked.
                    if (UiUtils.isAfvServerReachable(prefs.getString("", ""))) {
                        JSONObject jsonLicenca = licenseAPI.checkValidity(license.getId_licenca(), true, activity);

                        if (jsonLicenca != null && jsonLicenca.getBoolean("")) {
                            // When the response has "expirado", a value of 1 copies the server
                            // fields into the license, checks its server and saves it. Any other
                            // value yields the expired message.
                            if(jsonLicenca.has("expirado")) {
                                if(jsonLicenca.getInt("expirado") == 1) {
                                    license.setId_licenca(jsonLicenca.getInt("id_licenca"));
                                    license.setUrl_internet(jsonLicenca.getString("url_internet"));
                                    license.setUrl_local(jsonLicenca.getString("url_local"));
                                    license.setData_validade(jsonLicenca.getString("data_validade"));
                                    license.setCnpj_cpf_cliente(jsonLicenca.getString(""));
                                    // A "mac" holding the literal text "null" is stored as an
                                    // empty string.
                                    license.setMac_address(jsonLicenca.has("mac") && !jsonLicenca.getString("mac").equals("null")
                                            ? jsonLicenca.getString("mac") : "");
                                    license.setRazao_social(jsonLicenca.getString(""));
                                    license.setSolicita_nome_dispositivo(jsonLicenca.getInt("solicita_nome_dispositivo") != 0);
                                    AppHelper.checkServerAvailable(license);
                                    AppDataStore.saveConexao(license);
                                    licenseValidated = true;
                                } else
                                    message = getResources().getString(R.string.licenca_expirada);
                            } else {
                                // Without "expirado", the server's validity date is compared with
                                // today, and the license is saved when it has not expired.
                                if (sdfTrab.parse(jsonLicenca.getString("data_validade")).compareTo(hoje) < 0)
                                    message = getResources().getString(R.string.licenca_expirada);
                                else {
                                    license.setId_licenca(jsonLicenca.getInt("id_licenca"));
                                    license.setUrl_internet(jsonLicenca.getString("url_internet"));
                                    license.setUrl_local(jsonLicenca.getString("url_local"));
                                    license.setData_validade(jsonLicenca.getString("data_validade"));
                                    license.setCnpj_cpf_cliente(jsonLicenca.getString(""));
                                    license.setMac_address(jsonLicenca.has("mac") && !jsonLicenca.getString("mac").equals("null")
                                            ? jsonLicenca.getString("mac") : "");
                                    license.setRazao_social(jsonLicenca.getString(""));
                                    license.setSolicita_nome_dispositivo(jsonLicenca.getInt("solicita_nome_dispositivo") != 0);
                                    AppDataStore.saveConexao(license);
                                    licenseValidated = true;
                                }
                            }
                        } else {
                            message = getResources().getString(R.string.instalacao_licenca_nao_encontrada);
                            // For the multi-device error, two stored keys are removed, the
                            // server's "msg" replaces the not-found text, and `showError` is set.
                            if(jsonLicenca != null && jsonLicenca.optBoolean("erro_varios_dispositivos")) {
                                prefs.edit().remove("").remove("")
                                        .apply();
                                message = jsonLicenca.getString("msg");
                                showError = true;
                            }
                        }
                    } else if(dataValidade != null) {
                        // Offline, a stored validity that has not expired leaves `message` empty,
                        // so the flow continues.
                        if (dataValidade.compareTo(hoje) < 0) {
                            message = getResources().getString(R.string.licenca_expirada);
                        }
                    } else
                        message = "Servidor do cliente não foi encontrado";
                    // Every outcome that reaches this point writes the license id synchronously
                    // with `commit`, even when the license was rejected.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("", license.getId_licenca());
                    editor.commit();
                    break;

                case "verificaServidorCliente":
                    // With no network, it returns while `message` is still empty, because
                    // `onSuccess` cleared it, so `onSuccess` carries on to its other routing
                    // checks.
                    if(!licenseValidated) {
                        if(!AppHelper.hasNetwork())
                            return;
                        message = checkClientServer(license);
                    } else
                        message = "";
                    break;

                case "LiberarLicenca":
                    String deviceCode = AppHelper.getDeviceId();
                    // Whatever the release returns becomes `message`.
                    message = releaseLicense(license, deviceCode);
                    break;
            }
        } catch (Exception e) {
            android.util.Log.e("AFV-Splash", "executar: " + e.toString());
            message = e.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the launch intent's data URI.
        this.getIntent().setData(null);
        if (!isTaskRoot()) { // Duplicated activity, don't react to it.

            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only a duplicate launched from the launcher with `ACTION_MAIN` is closed. Other
            // non-root launches continue.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {

                Log.e("AFV-Splash", "O aplicativo já está sendo executado!");
                finish();
                return;
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_splash);

        ImageView ivIcon = findViewById(R.id.splash_logo_cliente);
        Drawable drawable = DrawableCompat.wrap(activity.getResources().getDrawable(R.drawable.logo_sobre_splash));
        // The logo is tinted white when `AppHelper.isEnabled()` is true.
        if(AppHelper.isEnabled())
            DrawableCompat.setTint(drawable, activity.getResources().getColor(R.color.branco));
        ivIcon.setImageDrawable(drawable);

        // A 3000 ms timer with 1000 ms ticks. The ticks do nothing, and only `onFinish` starts the
        // migration and routing.
        new CountDownTimer(3000,1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                migratePreferencesAndRoute();
            }

        }.start();
    }
}
