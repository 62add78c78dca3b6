/*
 * Shows the app's update status and a release history, with buttons to check for, download or
 * install a newer version. A status string in preferences is the shared state: empty,
 * "atualizado", "atualizar", "desatualizado" or "andamento". checkForUpdates and startDownload
 * write it from server results, and refreshStatus turns it into status text, icon and the check
 * button's label. onClick then picks the next action by comparing that label with string
 * resources. Network work runs on plain threads, and every view change is posted back through the
 * Handler made in the constructor.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import adapter.VersionsAdapter;
import app.util.ResultCallback;
import app.util.UiUtils;
import app.util.AppHelper;
import app.store.AppDataStore;
import db.AppDatabase;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.model.ReleaseInfo;
import app.license.LicenseServerClient;
import br.newm.afvconsorcio.service.DownloadService;
import androidx.core.content.ContextCompat;
import app.ui.ToastUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    /**
     * Assigned in the constructor before the first refreshStatus call, which reads it.
     */
    public SharedPreferences prefs;
    private final ImageView afvLogo;
    private Button checkButton;
    private TextView statusText;
    private ImageView statusIcon;
    private ProgressBar progressBar;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the dialog;
     * the worker threads post all their view changes through it.
     */
    private Handler handler;
    /**
     * The same Intent starts DownloadService in startDownload and stops it in checkForUpdates.
     */
    private Intent downloadIntent;
    private VersionsAdapter versionAdapter;
    private final ResultCallback<Boolean> callback;
    /**
     * Parses timestamps in year-month-day hour:minute:second form, both from the server record and
     * from tb_versao; any other form throws ParseException.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Written by whichever worker thread fetched last. Each method reads it only right after its
     * own fetch.
     */
    private JSONObject latestVersion;

    public UpdateDialog(Context context, ResultCallback<Boolean> callback) {
        super(context, R.style.customDialog);
        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_atualizacoes);

        statusText = findViewById(R.id.dialog_atualizacoes_txt_status);
        afvLogo = findViewById(R.id.dialog_atualizacoes_img_afv);
        statusIcon = findViewById(R.id.dialog_atualizacoes_img_status);
        Button okButton = findViewById(R.id.dialog_atualizacoes_btn_ok);
        checkButton = findViewById(R.id.dialog_atualizacoes_btn_verificar);
        ExpandableListView historyList = findViewById(R.id.dialog_atualizacoes_list_versoes);
        progressBar = findViewById(R.id.dialog_atualizacoes_progresso);

        downloadIntent = new Intent(getContext(), DownloadService.class);

        okButton.setOnClickListener(this);
        afvLogo.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        okButton.setOnTouchListener(this);
        afvLogo.setOnTouchListener(this);
        checkButton.setOnTouchListener(this);

        // prefs and handler must exist before refreshStatus, because refreshStatus reads the
        // stored status and sets the views from it.
        prefs = AFVApplication.getPreferences();
        handler = new Handler();
        refreshStatus();

        versionAdapter = new VersionsAdapter(context);

        List<ReleaseInfo> groups = AppDataStore.getVersoes();
        // Null releases are removed before the adapter sees the list, matching what
        // loadVersionHistory does with server lists.
        groups.removeAll(Collections.singleton(null));

        versionAdapter.setGroups(groups);
        historyList.setAdapter(versionAdapter);

        // Only the first two releases start expanded; an empty list expands none.
        if (groups.size() > 0) {
            historyList.expandGroup(0);
            if (groups.size() > 1) {
                historyList.expandGroup(1);
            }
        }

        // Stores the release of the installed version and then reloads the history
        new Thread() {
            public void run() {
                try {
                    // When the server is unreachable nothing is fetched, and the history stays as
                    // loaded from AppDataStore.
                    if (UiUtils.isAfvServerReachable(prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86", ""))) {
                        LicenseServerClient licenseServerClient = new LicenseServerClient();
                        String currentVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                        LicenseModel conexao = AppDataStore.getConexao();

                        // Asks for the server record of the installed version name, not for the
                        // newest release.
                        latestVersion = licenseServerClient.fetchApkVersionByVersion(conexao.getId_licenca(), currentVersion);

                        if (latestVersion != null) {
                            Date versionDate = null;

                            // A missing field gives a null date or an empty string, so even a
                            // partial record still produces an entry.
                            if (latestVersion.has("data_versao")) {
                                versionDate = dateFormat.parse(latestVersion.getString("data_versao"));
                            }

                            ReleaseInfo remoteSummary = new ReleaseInfo();
                            remoteSummary.setData(versionDate);
                            remoteSummary.setVersao(latestVersion.has("nome_versao") ? latestVersion.getString("nome_versao") : "");
                            remoteSummary.addAtualizacao(latestVersion.has("descricao") ? latestVersion.getString("descricao") : "");

                            // Saves a one-element list holding only this entry; loadVersionHistory
                            // then saves its own merged list.
                            AppDataStore.saveVersoes(new ArrayList<ReleaseInfo>() {
                                {
                                    add(remoteSummary);
                                }
                            });

                            // Called on this worker thread, so its database query and server call
                            // stay off the UI thread.
                            loadVersionHistory();
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including a bad date text, leaves the initially loaded history
                    // on screen.
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Merges the newest local row of tb_versao into the server's release list, then saves the
     * result and refreshes the adapter. It is called only from the constructor's worker thread,
     * and only the final notifyDataSetChanged is posted to the UI thread.
     */
    private void loadVersionHistory() {
        LicenseServerClient licenseServerClient = new LicenseServerClient();
        // Descending date order with limit "1" returns only the latest local row: column 0 is the
        // date text, 1 the version name and 2 the description.
        Cursor historyCursor = AppDatabase.getDatabase().query("tb_versao", new String[]{"data_versao", "versao", "descricao"}, null, null, null, null, "data_versao desc", "1");

        if (historyCursor != null) {
            if (historyCursor.moveToFirst()) {
                // The server list is requested with a stored integer preference and the local
                // row's date text.
                List<ReleaseInfo> groups = licenseServerClient.fetchVersions(prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0), historyCursor.getString(0));
                groups.removeAll(Collections.singleton(null));
                boolean isNewVersion = true;

                // The local version counts as new only if no fetched entry has the same name. For
                // example, local 2.3 against fetched 2.3, 2.2 adds nothing.
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).getVersao().equals(historyCursor.getString(1))) {
                        isNewVersion = false;
                        break;
                    }
                }

                // The local version is put first and the oldest entry is dropped
                if (isNewVersion) {
                    ReleaseInfo latestGroup = new ReleaseInfo();
                    latestGroup.addAtualizacao(historyCursor.getString(2));
                    latestGroup.setVersao(historyCursor.getString(1));

                    try {
                        latestGroup.setData(dateFormat.parse(historyCursor.getString(0)));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }

                    // Adding at the front and then dropping the last entry keeps the length
                    // unchanged. Fetched 2.2, 2.1, 2.0 with local 2.3 becomes 2.3, 2.2, 2.1. If
                    // the fetched list is empty, the inserted entry is removed again and the list
                    // stays empty.
                    groups.add(0, latestGroup);
                    groups.remove(groups.size() - 1);
                }

                AppDataStore.saveVersoes(groups);
                // The adapter's data is swapped on this worker thread, and only the change
                // notification is posted.
                versionAdapter.setGroups(groups);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        versionAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Closed whether or not a row was found; a null cursor skips the whole merge.
            historyCursor.close();
        }
    }

    /**
     * Disables the check button and shows progress, then fetches the newest server version on a
     * worker thread. It compares that version with the installed one and writes the outcome to the
     * stored status. The status, icon and label are then set through posted runnables. The finally
     * block re-enables the button and hides progress on every path, including exceptions.
     */
    private void checkForUpdates() {
        final Context context = getContext();

        checkButton.setEnabled(false);
        checkButton.setTextColor(ContextCompat.getColor(context, R.color.font_inative_color));
        checkButton.setText(context.getResources().getString(R.string.verificacao_atualizado));
        progressBar.setVisibility(View.VISIBLE);

        // While the check runs, any non-empty status other than the up-to-date text is shown as
        // outdated; empty or up-to-date text is left as it is.
        if (!statusText.getText().toString().equals(context.getString(R.string.status_atualizado)) && !statusText.getText().toString().isEmpty()) {
            statusText.setText(R.string.status_desatualizado);
            statusText.setTextColor(ContextCompat.getColor(context, R.color.vermelho_circle));
        }

        checkButton.setText(R.string.verificacao_atualizado);
        checkButton.setVisibility(View.VISIBLE);
        // Any running download is stopped before checking, so the status the check writes is not
        // later changed by that service.
        context.stopService(downloadIntent);

        new Thread() {
            public void run() {
                try {
                    // This reachability check uses isUrlReachable, while the constructor and
                    // startDownload use isAfvServerReachable on the same stored base URL.
                    if (UiUtils.isUrlReachable(prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86", ""))) {
                        LicenseServerClient licenseServerClient = new LicenseServerClient();
                        String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                        latestVersion = licenseServerClient.fetchApkVersion(prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0), context);

                        // No record from the server is treated as up to date and clears the stored
                        // status.
                        if (latestVersion == null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(R.string.status_atualizado);
                                    statusText.setTextColor(ContextCompat.getColor(context, R.color.verde_circle));
                                    statusIcon.setImageResource(R.drawable.icon_ok);
                                    statusIcon.setVisibility(View.VISIBLE);
                                    checkButton.setText(R.string.verificacao_atualizado);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("488cf70657a3db3fb409c7875c0ae2db", "");
                                    editor.apply();
                                    ToastUtils.showToast(context, R.string.mensagem_apk_sem_novas_versoes);
                                }
                            });
                        } else if (AppDatabase.parseVersion(latestVersion.getString("nome_versao")) <= AppDatabase.parseVersion(currentVersion)) {
                            // Parsed versions are compared numerically, so only a strictly greater
                            // server version counts as an update. Server 2.3 with 2.3 installed
                            // lands here; server 2.4 goes to the else branch.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(R.string.status_atualizado);
                                    statusText.setTextColor(ContextCompat.getColor(context, R.color.verde_circle));
                                    statusIcon.setImageResource(R.drawable.icon_ok);
                                    statusIcon.setVisibility(View.VISIBLE);
                                    checkButton.setText(R.string.verificacao_atualizado);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("488cf70657a3db3fb409c7875c0ae2db", "");
                                    editor.apply();
                                    ToastUtils.showToast(context, R.string.mensagem_apk_sem_novas_versoes);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Storing "desatualizado" keeps the outdated state across
                                        // dialogs; refreshStatus will label the button for
                                        // download.
                                        editor.putString("488cf70657a3db3fb409c7875c0ae2db", "desatualizado");
                                        editor.apply();
                                        statusText.setText(R.string.status_desatualizado);
                                        statusText.setTextColor(ContextCompat.getColor(context, R.color.vermelho_circle));
                                        statusIcon.setImageResource(R.drawable.icon_x);
                                        statusIcon.setVisibility(View.VISIBLE);
                                        // This label is what makes the next press of the check
                                        // button call startDownload.
                                        checkButton.setText(R.string.verificacao_desatualizado);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showMessage(context, "Não foi possível verificar se há novas atualizações. " + context.getResources().getString(R.string.conexao_indisponivel));
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A failure is passed to AppHelper and leaves the stored status unchanged.
                    AppHelper.buildErrorResponse("DialogAtualizar", ex);
                } finally {
                    // Posted on every path, so the button never stays disabled after a check.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkButton.setEnabled(true);
                            checkButton.setTextColor(ContextCompat.getColor(context, R.color.font_white_color));
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Fetches the newest server version again and starts a download only if its name differs from
     * the installed one. Before starting DownloadService, it stores the download URL and the
     * "andamento" status. It then refreshes the dialog, which hides the check button while the
     * download runs.
     */
    private void startDownload() {
        checkButton.setEnabled(false);
        checkButton.setTextColor(ContextCompat.getColor(getContext(), R.color.font_inative_color));
        progressBar.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                if (UiUtils.isAfvServerReachable(prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86", ""))) {
                    try {
                        String currentVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                        final LicenseServerClient licenseServerClient = new LicenseServerClient();

                        latestVersion = licenseServerClient.fetchApkVersion(prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0), getContext());

                        // Any difference in name starts a download here. checkForUpdates instead
                        // needs a strictly higher parsed version.
                        if (latestVersion != null && !latestVersion.getString("nome_versao").equals(currentVersion)) {
                            String path = "";

                            // Without a caminho field the path is empty, and the URL ends at the
                            // APK/ folder.
                            if (latestVersion != null && latestVersion.has("caminho")) {
                                path = latestVersion.getString("caminho");
                            }

                            SharedPreferences.Editor prefs_ = prefs.edit();
                            prefs_.putString("488cf70657a3db3fb409c7875c0ae2db", "andamento");
                            // The stored base URL, "APK/" and the server path are joined with
                            // nothing in between: base "srv/" and path "app.apk" give
                            // "srv/APK/app.apk".
                            prefs_.putString("2f6b4fe0a0753a015a50616121c2b971", prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86", "") + "APK/" + path);
                            prefs_.apply();

                            getContext().startService(downloadIntent);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showMessage(getContext(), "Download da nova versão do sistema foi iniciado");
                                    // refreshStatus now sees "andamento": it disables the logo and
                                    // hides the check button, so no second check or download can
                                    // start from this dialog.
                                    refreshStatus();
                                }
                            });
                        } else {
                            // A null record or an unchanged name is shown as up to date, and the
                            // stored status is cleared.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(R.string.status_atualizado);
                                    statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.verde_circle));
                                    statusIcon.setImageResource(R.drawable.icon_ok);
                                    checkButton.setText(R.string.verificacao_atualizado);
                                    SharedPreferences.Editor prefs_ = prefs.edit();
                                    prefs_.putString("488cf70657a3db3fb409c7875c0ae2db", "");
                                    prefs_.apply();
                                    ToastUtils.showToast(getContext(), R.string.mensagem_apk_sem_novas_versoes);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // Errors leave the stored status untouched; only the finally block's UI
                        // reset follows.
                        ex.printStackTrace();
                    } finally {
                        handler.post(new Runnable() {
                            public void run() {
                                checkButton.setEnabled(true);
                                checkButton.setTextColor(ContextCompat.getColor(getContext(), R.color.font_white_color));
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } else {
                    // The unreachable branch is outside the try/finally, so the button and
                    // progress bar are restored here.
                    handler.post(new Runnable() {
                        public void run() {
                            checkButton.setEnabled(true);
                            checkButton.setTextColor(ContextCompat.getColor(getContext(), R.color.font_white_color));
                            progressBar.setVisibility(View.INVISIBLE);
                            ToastUtils.showMessage(getContext(), "Não foi possível baixar as atualizações. " + getContext().getResources().getString(R.string.conexao_indisponivel));
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Maps the stored status string to the status text, colour, icon and check-button label. The
     * label also serves as state for onClick. "atualizado" is shown once and cleared, so the next
     * call shows the empty state. An "atualizar" status whose APK file has gone missing is
     * downgraded to "desatualizado".
     */
    public void refreshStatus() {
        String status = prefs.getString("488cf70657a3db3fb409c7875c0ae2db", "");
        SharedPreferences.Editor editor = prefs.edit();

        afvLogo.setEnabled(true);

        switch (status) {
            case "atualizado":
                statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.verde_circle));
                statusText.setText(R.string.status_atualizado);
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.icon_ok);
                editor.putString("488cf70657a3db3fb409c7875c0ae2db", "");
                editor.apply();
                return;
            case "atualizar":
                // An APK folder without the downloaded file means the download has to be redone
                if (new File(prefs.getString("58d3665f407399b4e759fbe286644b92", "") + "/APK").exists()) {
                    if (!new File(prefs.getString("58d3665f407399b4e759fbe286644b92", "") + "/APK/APPAFV.apk").exists()) {
                        SharedPreferences.Editor prefs_ = prefs.edit();
                        prefs_.putString("488cf70657a3db3fb409c7875c0ae2db", "desatualizado");
                        prefs_.apply();
                        checkButton.setText(R.string.verificacao_desatualizado);
                    } else {
                        checkButton.setText(R.string.verificacao_atualizar);
                    }
                } else {
                    // With no APK folder under the stored base path, the button still offers
                    // installation.
                    checkButton.setText(R.string.verificacao_atualizar);
                }

                statusText.setText(R.string.status_desatualizado);
                statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.vermelho_circle));
                statusIcon.setImageResource(R.drawable.icon_x);
                statusIcon.setVisibility(View.VISIBLE);
                // A break falls through to the line after the switch, which makes the check button
                // visible again; the cases that return skip that step.
                break;
            case "desatualizado":
                statusText.setText(R.string.status_desatualizado);
                statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.vermelho_circle));
                statusIcon.setImageResource(R.drawable.icon_x);
                statusIcon.setVisibility(View.VISIBLE);
                checkButton.setText(R.string.verificacao_desatualizado);
                break;
            case "andamento":
                // While a download runs, the logo cannot start a check and the button is hidden,
                // though its label is set for installation.
                afvLogo.setEnabled(false);
                statusText.setText(R.string.status_andamento);
                statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.font_laranja));
                statusIcon.setVisibility(View.INVISIBLE);
                checkButton.setVisibility(View.INVISIBLE);
                checkButton.setText(R.string.verificacao_atualizar);
                return;
            default:
                // An empty or unknown status shows blank text and the check label, so the button
                // runs checkForUpdates.
                statusText.setText("");
                statusIcon.setVisibility(View.INVISIBLE);
                checkButton.setText(R.string.verificacao_atualizado);
                return;
        }

        checkButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_atualizacoes_btn_ok:
                prefs.edit().apply();
                // OK is the only path that reports a result, always true.
                callback.onResult(true);
                dismiss();
                break;
            // Tapping the logo always runs a check, whatever the button's label says;
            // refreshStatus disables the logo only during a download.
            case R.id.dialog_atualizacoes_img_afv:
                checkForUpdates();
                break;
            case R.id.dialog_atualizacoes_btn_verificar:
                // The current label picks the action. The check label runs checkForUpdates, and
                // the outdated label runs startDownload. Any other label, which is the install
                // label set by refreshStatus, tries to install.
                if (getContext().getResources().getString(R.string.verificacao_atualizado).equals(((Button) v).getText().toString())) {
                    checkForUpdates();
                } else if (getContext().getResources().getString(R.string.verificacao_desatualizado).equals(((Button) v).getText().toString())) {
                    startDownload();
                } else {
                    // Installation is guarded as in the other dialogs: the boolean flag blocks it
                    // first, then pending orders.
                    if (prefs.getBoolean("84a1a71e407f34abc11b0523df9332ff", false)) {
                        ToastUtils.showMessage(getContext(), getContext().getString(R.string.mensagem_pedidos_geracao_envio_pendentes));
                        return;
                    }

                    if (AppHelper.hasNoPendingOrders()) {
                        // Install starts on a worker thread here, and a failure is only logged.
                        new Thread() {
                            public void run() {
                                try {
                                    AppHelper.startApkInstall(getContext());
                                } catch (Exception ex) {
                                    Log.e("AFV-DownloadTask", "SalvarVersaoBanco: " + ex.toString());
                                }
                            }
                        }.start();
                    } else {
                        new MessageDialog(getContext(), "Alerta", getContext().getString(R.string.mensagem_pedidos_pendentes)).show();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return UiUtils.applyAlphaFeedback(v, event);
    }
}
