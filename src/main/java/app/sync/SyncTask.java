/*
 * Runs one synchronization pass against the server in the background, either sending pending sales
 * or receiving the checked groups of reference data, and shows its progress and outcome in the
 * three layouts it is given. onPreExecute runs on the UI thread: it creates the Handler and the
 * result lists, disables the options, marks the checked ones as waiting and sizes the progress
 * step. doInBackground checks the license and server, logs in, then calls sendSales or runs
 * receiveItem over each checked option, collecting error messages and failed options; its UI
 * changes go through handler posts. onPostExecute then shows the messages, keeps only the failed
 * options listed and reacts to the failure flags, or on success checks for an app version.
 * setAction must be called before execute, because both background and result code compare the
 * action with equals.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.ConfiguracaoActivity1;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.service.AutoLogoffService;

import com.daasuu.ahp.AnimateHorizontalProgressBar;

import adapter.SyncMessageAdapter;
import adapter.SyncOptionsAdapter;
import app.client.SalesFragment;
import app.dialog2.ConfirmUpdateDialog;
import app.dialog2.MessageDialog;
import app.license.LicenseServerClient;
import app.store.AppDataStore;
import app.ui.ToastUtils;
import app.util.AppHelper;
import app.util.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holding a Context and views in fields of an AsyncTask triggers a lint warning that this
 * annotation silences.
 */
@SuppressLint("StaticFieldLeak")
public class SyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = SyncTask.class.getSimpleName();
    /**
     * Shared preferences read once when the class is initialized; every method here reads and
     * writes flags and stored values through this one instance.
     */
    public static SharedPreferences prefs = AFVApplication.getPreferences();

    private Context context;
    /**
     * Formats the date saved after a full plan sync with a year-month-day pattern; Locale.US keeps
     * the digits and separators fixed regardless of device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * This flag and the two below are reset at the start of doInBackground and read in
     * onPostExecute to choose how a failed run is reported.
     */
    private boolean connectionFailed = false;
    private boolean sessionExpired = false;
    private boolean receiveAuthFailed = false;

    /**
     * "receber" receives the checked groups; any other value sends sales, and onPostExecute
     * compares it with "enviar" before offering an update.
     */
    private String action;
    /**
     * Non-null when the license check refuses the sync; onPostExecute shows it in a dialog whose
     * confirmation exits the process.
     */
    private String alertMessage;

    private LinearLayout progressLayout;
    private LinearLayout messagesLayout;
    private LinearLayout contentLayout;

    private TextView progressText;
    private AnimateHorizontalProgressBar progressBar;
    /**
     * The "Produtos" option, captured in onPreExecute so that a failure in "Planos" can keep it
     * listed too; it stays null if the adapter has no option with that name.
     */
    private SyncOptionsAdapter.SyncOption productItem = null;

    /**
     * Last value in the 0 to 100 range passed to updateProgress; receiveItem adds progressStep to
     * it for each sub-option.
     */
    private int progress;
    private double progressStep;
    /**
     * Created in onPreExecute on the UI thread, so runnables posted from the worker thread touch
     * views on the UI thread.
     */
    private Handler handler;

    /**
     * Names of the groups received successfully in this run, used to decide whether to save the
     * plan date and whether to reload the sales list.
     */
    private HashSet<String> syncedNames = new HashSet<>();
    /**
     * Replaces the adapter's items in onPostExecute, so only the groups that failed stay on screen
     * for another attempt.
     */
    private List<SyncOptionsAdapter.SyncOption> failedItems;
    private List<SyncMessageAdapter.SyncMessage> messages;
    private SyncOptionsAdapter adapter;
    private boolean hasErrors = false;

    /**
     * Looks up the progress text and bar inside progressLayout, so that layout must contain both
     * ids; the bar is set to a maximum of 100 with a 300 ms animation.
     */
    public SyncTask(Context context, LinearLayout progressLayout,
                    LinearLayout messagesLayout, LinearLayout contentLayout,
                    SyncOptionsAdapter adapter) {
        this.progressLayout = progressLayout;
        this.messagesLayout = messagesLayout;
        this.contentLayout = contentLayout;
        this.adapter = adapter;

        progressText = progressLayout.findViewById(R.id.dialog_sincronizacao_txt_progresso);
        progressBar = progressLayout.findViewById(R.id.dialog_sincronizacao_progresso);

        this.context = context;
        progressBar.setMaxWithAnim(100);
        progressBar.setAnimDuration(300);
    }

    /**
     * Sends pending sales through PedidoSender inside WebService.runIfFree and turns each failed
     * Result into an "erro" message. Returns false if any result failed. When every result
     * succeeded, one "envio" success message is added instead. When runIfFree reports it did not
     * execute, a toast asks the user to wait and true is returned, so the run counts as
     * successful.
     */
    private boolean sendSales() {
        ArrayList<Result> results = new ArrayList<>();
        // results is filled inside the runnable and read only after runIfFree returns, when
        // executed is true.
        boolean executed = WebService.runIfFree(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText("Enviando vendas...");
                    }
                });
                results.addAll(PedidoSender.sendPedidos(new ProgressListener() {
                    @Override
                    public void onProgress(int current, int max) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText("Enviando " + (current + 1) + " de " + max);
                                // Each callback adds 100/max to the current progress and rounds
                                // it: with max 4 the bar goes 25, 50, 75, 100, while with max 3 it
                                // goes 33, 66, 99 and reaches 100 only in doInBackground's finally
                                // block.
                                updateProgress((int) Math.round(progress + 100.0 / max));
                            }
                        });
                    }
                }, false, 0));
            }
        });
        boolean successful = true;
        if (executed) {
            for (Result result: results) {
                if (!result.isSuccess()) {
                    SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
                    message.setType("erro");
                    message.setMessage(result.getMessage());
                    messages.add(message);
                    successful = false;
                }
            }
            if (successful) {
                SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
                message.setType("envio");
                message.setMessage("Vendas enviadas com sucesso!");
                messages.add(message);
            }
        } else {
            ToastUtils.show(context, "Aguarde, existem vendas em processo de envio");
        }
        return successful;
    }

    /**
     * Builds the seven sync groups shown to the user, in a fixed order that is also the order
     * doInBackground receives them. Each group's options are the labels that receiveItem's switch
     * maps to a loader, so renaming one here requires the same change there. Several groups reuse
     * their own name as an option label, such as "Clientes" and "Planos".
     */
    public static ArrayList<SyncOptionsAdapter.SyncOption> createSyncItems() {
        String[] names = new String[] {
                "Info. Cadastro",
                "Clientes",
                "Produtos",
                "Planos",
                "Planos com Reserva",
                "Vendas",
                "Assembleias",
        };
        ArrayList<SyncOptionsAdapter.SyncOption> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            SyncOptionsAdapter.SyncOption item = new SyncOptionsAdapter.SyncOption();
            item.setName(name);
            // Every name in the array above has a case, so each item gets an options array.
            switch (name) {
                case "Info. Cadastro":
                    item.setOptions(new String[] {
                            "Tipos de Endereço",
                            "Tipos de Telefone",
                            "Estados Civis",
                            "Bancos",
                            "Profissões",
                            "Documentos PF/PJ",
                            "Cidades",
                            "Termos",
                            "Permissões",
                            "Notificações",
                    });
                    break;
                case "Clientes":
                    item.setOptions(new String[] {
                            "Clientes",
                    });
                    break;
                case "Produtos":
                    item.setOptions(new String[] {
                            "Marcas",
                            "Tipos de Produtos",
                            "Produtos",
                    });
                    break;
                case "Planos":
                    item.setOptions(new String[] {
                            "Tipos de Planos",
                            "Tipos de Venda",
                            "Facilidades e Características",
                            "Planos",
                            "Formas de Contato",
                            "Comprovantes de Renda",
                            "Detalhes Planos",
                    });
                    break;
                case "Planos com Reserva":
                    item.setOptions(new String[] {
                            "Planos com Reserva",
                            "Detalhes Planos com Reserva",
                    });
                    break;
                case "Vendas":
                    item.setOptions(new String[] {
                            "Vendas",
                            "Documentos",
                            "Documentos das vendas",
                    });
                    break;
                case "Assembleias":
                    item.setOptions(new String[] {
                            "Assembleias",
                            "Prováveis Contemplados",
                    });
                    break;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Receives one group by walking its option labels in order and stopping at the first failure.
     * Each step posts the label to the progress text, calls the matching loader, records an "erro"
     * message titled with the label on failure and advances the bar by progressStep. After the
     * loop it posts the final status and unchecks the item. It returns true for "Assembleias" even
     * on failure, so that group never stops the caller's loop.
     */
    private boolean receiveItem(SyncOptionsAdapter.SyncOption item) {
        String[] names = item.getOptions();

        // Starts a token refresh on its own thread without waiting for it; its result does not
        // affect this method's outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = TokenRefresher.refreshToken(false);
                if (result == null || result.isSuccess()) {}
            }
        }).start();

        boolean successful = true;
        int index = 0;
        while (index < names.length && successful) {
            SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
            // Copies the index into a variable the anonymous Runnable can capture, since index
            // changes every iteration.
            int i = index;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressText.setText("Recebendo " + names[i]);
                }
            });
            Result result = null;
            // A label without a case leaves result null, which the check below counts as a failure
            // with an empty message.
            switch (names[index]) {
                case "Tipos de Produtos":
                    result = ProductTypeSync.syncProductTypes();
                    break;
                case "Marcas":
                    result = BrandSync.syncBrands();
                    break;
                case "Produtos":
                    result = ProdutoSync.sync();
                    break;
                case "Tipos de Planos":
                    result = PlanoSync.sync();
                    break;
                case "Planos":
                    result = VendasLoader.fetchVendas(false);
                    break;
                case "Detalhes Planos":
                    result = DetalhePlanoLoader.fetchDetalhePlano(false);
                    break;
                case "Planos com Reserva":
                    result = VendasLoader.fetchVendas(true);
                    break;
                case "Detalhes Planos com Reserva":
                    result = DetalhePlanoLoader.fetchDetalhePlano(true);
                    break;
                case "Assembleias":
                    result = AssembleiaSync.syncAssembleias();
                    break;
                case "Vendas":
                    result = PedidoSync.syncPedidos();
                    break;
                case "Documentos das vendas":
                    result = PedidoDocumentoSync.getDocumentosPedidos();
                    break;
                case "Tipos de Endereço":
                    result = TiposEnderecosSync.sync();
                    break;
                case "Tipos de Telefone":
                    result = PhoneTypeSync.syncPhoneTypes();
                    break;
                case "Estados Civis":
                    result = CivilStatusSync.syncCivilStatus();
                    break;
                case "Bancos":
                    result = BancoSync.syncBancos();
                    break;
                case "Profissões":
                    result = ProfissaoSync.sync();
                    break;
                case "Cidades":
                    result = CidadeSync.sync();
                    break;
                case "Tipos de Venda":
                    result = SaleTypeSync.syncSaleTypes();
                    break;
                case "Comprovantes de Renda":
                    result = ComprovanteRendaSync.sync();
                    break;
                case "Facilidades e Características":
                    result = FacilitiesSync.syncFacilities();
                    break;
                case "Formas de Contato":
                    result = FormasContatoSync.syncFormasContato();
                    break;
                case "Documentos":
                    result = DocumentoNotificacaoSync.fetchNotifications();
                    break;
                case "Clientes":
                    result = ClienteSync.sync();
                    break;
                case "Prováveis Contemplados":
                    result = ProvaveisContempladosSync.syncProvaveisContemplados();
                    break;
                case "Documentos PF/PJ":
                    result = TiposDocumentosSync.sync();
                    break;
                case "Termos":
                    result = TermosSync.sync();
                    break;
                case "Permissões":
                    result = PermissaoSync.syncPermissoes();
                    break;
                case "Notificações":
                    result = FirebaseTokenUpdater.updateToken();
                    break;
            }
            successful = result != null && result.isSuccess();
            if (!successful) {
                message.setType("erro");
                message.setTitle(names[index]);
                message.setMessage(result != null ? result.getMessage() : "");
                messages.add(message);
            }
            index += 1;
            // Floor drops fractions, so with progressStep 33.33 the bar goes 33, 66, 99; the
            // finally block in doInBackground sets it to 100 at the end.
            updateProgress((int) Math.floor(progress + progressStep));
        }

        // Final copy for the posted Runnable; the status is set on the UI thread after all loaders
        // of this group have run.
        final boolean allSuccessful = successful;
        handler.post(new Runnable() {
            @Override
            public void run() {
                item.setStatus(allSuccessful ? "Atualizado" : "Erro");
                item.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        });

        // falha em Assembleias não interrompe a sincronização
        return successful || item.getName().equals("Assembleias");
    }

    /**
     * Removes seven stored preference entries, clears the stored connection through AppDataStore
     * and opens ConfiguracaoActivity1 with FLAG_ACTIVITY_CLEAR_TOP and an "error" extra.
     */
    private void logout() {
        prefs.edit()
                .remove("29275abebd0118445cac2dac62cf4ff3")
                .remove("3e1a20cd03ef6b2d642003b8e8b10996")
                .remove("d6323046eda898ffdd93545167c8ad6b")
                .remove("18ae9c3acb3f14b9881961099173967d")
                .remove("609c3e493bcfe352e9eff197c603d21f")
                .remove("e3928a3bc4be46516aa33a79bbdfdb08")
                .remove("ca54c22d20f7668526ed070fc12550b4").apply();
        AppDataStore.clearConexao();
        Intent intent = new Intent(context, ConfiguracaoActivity1.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("error", "error");
        context.startActivity(intent);
    }

    /**
     * Updates the progress field on the calling thread and animates the bar on the UI thread;
     * cancelling the running animation first lets rapid updates jump straight to the newest value.
     */
    private void updateProgress(final int progressValue) {
        progress = progressValue;
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.cancelAnimation();
                progressBar.setProgressWithAnim(progressValue);
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Resets the state left by a previous run; failedItems and messages must already exist,
        // and onPreExecute creates them, so this must run through execute.
        sessionExpired = false;
        connectionFailed = false;
        receiveAuthFailed = false;
        hasErrors = false;
        alertMessage = null;
        syncedNames.clear();
        failedItems.clear();
        messages.clear();
        boolean failed = hasErrors;
        if (!failed) {
            try {
                // A boolean preference held true for the length of the run; the finally block sets
                // it back to false on every exit path.
                prefs.edit().putBoolean("84a1a71e407f34abc11b0523df9332ff", true).apply();

                LicenseModel license = AppDataStore.getConexao();
                // A non-null message ends the run here; the finally block still restarts auto
                // logoff and fills the bar.
                alertMessage = AppHelper.checkLicense(context, license);
                if (alertMessage != null) {
                    return false;
                }
                // When the server is not available the run ends with connectionFailed, which
                // onPostExecute turns into the connection-unavailable toast.
                if (AppHelper.checkServerAvailable(license)) {
                    Result loginResult = AuthService.loginWithPrefs(true);

                    boolean successful = loginResult.isSuccess();
                    if (!successful) {
                        SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
                        message.setType("erro");
                        message.setTitle("Autenticação");
                        message.setMessage(loginResult.getMessage());
                        messages.add(message);
                        // sessionExpired makes onPostExecute show the change-password dialog or
                        // log out instead of a toast.
                        sessionExpired = true;
                    } else if (action.equals("receber")) {
                        // Configuration is received before any group; if it fails, no group is
                        // received in this run.
                        Result configDataResult = ConfigSync.sync();
                        successful = configDataResult.isSuccess();
                        if (!successful) {
                            SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
                            message.setType("erro");
                            message.setTitle("Configurações");
                            message.setMessage(configDataResult.getMessage());
                            messages.add(message);
                        } else {
                            // In debug mode a blocking token refresh must succeed before the
                            // groups are received; its failure sets receiveAuthFailed, which makes
                            // onPostExecute log out.
                            if (AppHelper.isDebugMode()) {
                                Result authResult = TokenRefresher.refreshToken(false);
                                successful = authResult.isSuccess();
                                if (!successful) {
                                    SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
                                    message.setType("erro");
                                    message.setTitle("Autenticação");
                                    message.setMessage(authResult.getMessage());
                                    messages.add(message);
                                    receiveAuthFailed = true;
                                } else {
                                    int index = 0;
                                    // Visits the options in adapter order, skipping unchecked ones
                                    // and stopping after the first checked group whose receiveItem
                                    // returns false. Since receiveItem returns true for
                                    // "Assembleias" even on failure, that group is then added to
                                    // syncedNames rather than failedItems.
                                    while (index < adapter.getCount() && successful) {
                                        SyncOptionsAdapter.SyncOption item = adapter.getItem(index);
                                        if (item.isChecked()) {
                                            successful = receiveItem(item);
                                            if (successful) {
                                                syncedNames.add(item.getName());
                                            } else {
                                                syncedNames.remove(item.getName());
                                                failedItems.add(item);
                                                // If the adapter had no "Produtos" option,
                                                // productItem is null and null is what gets added
                                                // here.
                                                if (item.getName().equals("Planos")) {
                                                    // falha em Planos também mantém Produtos na lista
                                                    failedItems.add(productItem);
                                                }
                                            }
                                        }
                                        index += 1;
                                    }
                                }
                            } else {
                                // Same loop as the debug branch, run without the extra token
                                // refresh.
                                int index = 0;
                                while (index < adapter.getCount() && successful) {
                                    SyncOptionsAdapter.SyncOption item = adapter.getItem(index);
                                    if (item.isChecked()) {
                                        successful = receiveItem(item);
                                        if (successful) {
                                            syncedNames.add(item.getName());
                                        } else {
                                            syncedNames.remove(item.getName());
                                            failedItems.add(item);
                                            if (item.getName().equals("Planos")) {
                                                // falha em Planos também mantém Produtos na lista
                                                failedItems.add(productItem);
                                            }
                                        }
                                    }
                                    index += 1;
                                }
                            }
                        }
                    } else {
                        successful = sendSales();
                    }
                    // failed only reflects the step that ran; the final result also checks the
                    // other flags.
                    failed = !successful;

                    if (successful) {
                        // The three group names whose combined success in this run triggers saving
                        // today's date.
                        List<String> syncedPlanItems = Arrays.asList(
                                "Produtos",
                                "Planos",
                                "Planos com Reserva"
                        );
                        // The date is saved only when all three plan-related groups were received
                        // in this run.
                        if (syncedNames.containsAll(syncedPlanItems)) {
                            // Saves today's date formatted as year-month-day.
                            prefs.edit().putString("b27cf3521090345aaa5b44711018b969",
                                    dateFormat.format(Calendar.getInstance().getTime())).apply();
                        }
                        // When sales were received and the sales screen is in front, its loader is
                        // forced to reload; any exception is only logged so the sync result is
                        // unaffected.
                        if (syncedNames.contains("Vendas")) {
                            try {
                                Fragment currentFragment = NavigationActivity.getCurrentFragment();
                                if (currentFragment instanceof SalesFragment) {
                                    ((SalesFragment) currentFragment).getLoader().forceLoad();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Reload lista pedidos", e);
                            }
                        }
                    }
                } else {
                    connectionFailed = true;
                    return false;
                }
            } catch (Exception e) {
                AppHelper.buildErrorResponse("Sincronizar-doInBackground", e);
                failed = true;
                SyncMessageAdapter.SyncMessage message = new SyncMessageAdapter.SyncMessage();
                message.setType("erro");
                message.setTitle("Conexão");
                message.setMessage("Erro ao conectar com o servidor");
                messages.add(message);
                return false;
            } finally {
                AutoLogoffService.restart();
                updateProgress(100);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                prefs.edit().putBoolean("84a1a71e407f34abc11b0523df9332ff", false).apply();
            }
        } else {
            return false;
        }
        // True only when the chosen step succeeded and none of the session, connection, license or
        // debug-auth checks failed.
        return !failed && !sessionExpired && !connectionFailed && alertMessage == null && !receiveAuthFailed;
    }

    public String getAction() {
        return action;
    }

    /**
     * Runs on the UI thread after doInBackground. It shows the content again, keeps only failed
     * options in the list, fills the messages list, re-enables options and clears leftover
     * "Aguarde..." labels. Then it either reports a failure or, on success, checks for a newer app
     * version.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The first preference defaults to true and the second to false; when either is set and
        // the run succeeded, both are cleared and the send and close buttons become visible.
        if ((prefs.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true) ||
                prefs.getBoolean("866230210021225ee9a0ad70849a37db", false)) && result) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("d06f137dade37b7991eebb6f5f59fa11", false);
            editor.putBoolean("866230210021225ee9a0ad70849a37db", false);
            editor.apply();
            contentLayout.findViewById(R.id.dialog_sincronizacao_btn_enviar).setVisibility(View.VISIBLE);
            contentLayout.findViewById(R.id.dialog_sincronizacao_btn_fechar).setVisibility(View.VISIBLE);
        }

        contentLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        // After a fully successful run failedItems is empty, so the option list empties out.
        adapter.setItems(failedItems);

        if (messages.size() > 0) {
            messagesLayout.setVisibility(View.VISIBLE);
            // This local adapter exists only inside the if block; the loops below use the field
            // adapter of sync options.
            SyncMessageAdapter adapter = new SyncMessageAdapter(context);
            adapter.setMessages(messages);
            ListView list = messagesLayout.findViewById(R.id.dialog_sincronizacao_list_mensagens);
            list.setAdapter(adapter);
        }

        for (int index = 0; index < adapter.getCount(); index++) {
            SyncOptionsAdapter.SyncOption item = adapter.getItem(index);
            // Options are enabled when both preferences are false, which is always the case after
            // a successful run because of the block above, and "Assembleias" is enabled in every
            // case.
            if (!(prefs.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true) ||
                    prefs.getBoolean("866230210021225ee9a0ad70849a37db", false)) ||
                    item.getName().equals("Assembleias")) {
                item.setEnabled(true);
            }
            if (result) {
                item.setChecked(false);
            }
        }
        for (int index = 0; index < adapter.getCount(); index++) {
            SyncOptionsAdapter.SyncOption item = adapter.getItem(index);
            // Options still labelled "Aguarde..." were never reached, so their label is cleared;
            // reached options already got "Atualizado" or "Erro" from receiveItem.
            if (item.getStatus().equals("Aguarde...")) {
                item.setStatus("");
            }
        }

        // Failure cases are checked in a fixed order: connection gives a toast; an expired session
        // opens the change-password dialog or logs out; a license alert opens a dialog that exits
        // the app; a debug-mode auth failure logs out. Any other failure relies on the messages
        // list alone.
        if (!result) {
            String message;
            if (connectionFailed) {
                message = context.getResources().getString(R.string.conexao_indisponivel);
            } else if (sessionExpired) {
                if (AppHelper.isEnabled()) {
                    AppHelper.showChangePasswordDialog(context);
                } else {
                    logout();
                }
                return;
            } else if (hasErrors) {
                message = "Já existe uma sincronização em andamento.";
            } else if (alertMessage != null) {
                new MessageDialog(context, "Alerta", alertMessage) {
                    @Override
                    protected void onConfirm() {
                        System.exit(0);
                    }
                }.show();
                return;
            } else if (receiveAuthFailed && AppHelper.isDebugMode()) {
                logout();
                return;
            } else {
                return;
            }
            ToastUtils.show(context, message);
        } else {
            try {
                // Asks the license server about the installed versionName, passing a stored
                // integer preference (0 when absent); a non-null response after a send opens
                // ConfirmUpdateDialog.
                JSONObject response = new LicenseServerClient().fetchApkVersionByVersion(
                        prefs.getInt("ca54c22d20f7668526ed070fc12550b4", 0),
                        context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionName);
                if (action.equals("enviar") && response != null) {
                    new ConfirmUpdateDialog(context, new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (!result && !getAction().equals("enviar")) {
                                SyncTask.this.execute();
                            }
                        }
                    }).show();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called before execute; doInBackground reads the action to choose between receiving
     * and sending.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Prepares the dialog on the UI thread before the background work starts. It swaps to the
     * progress layout, creates the Handler and the result lists, disables every option, marks the
     * checked ones "Aguarde..." and counts their sub-options. It also remembers the "Produtos"
     * option. progressStep is 100 divided by that count: checking "Clientes" (1) and "Produtos"
     * (3) gives 4, so each sub-option moves the bar 25 points.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        contentLayout.setVisibility(View.GONE);
        messagesLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // A Handler created here binds to the UI thread's looper, which is why posts from
        // doInBackground can update views.
        handler = new Handler();
        updateProgress(0);
        progressStep = 0;
        progressText.setText("Aguarde...");

        failedItems = new ArrayList<>();
        messages = new ArrayList<>();

        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            SyncOptionsAdapter.SyncOption item = adapter.getItem(i);
            item.setEnabled(false);
            if (item.isChecked()) {
                item.setStatus("Aguarde...");
                total += item.getOptions().length;
            } else {
                item.setStatus("");
            }
            if (item.getName().equals("Produtos")) {
                productItem = item;
            }
        }
        adapter.notifyDataSetChanged();
        // With nothing checked, total is 0 and the double division gives positive infinity;
        // receiveItem is not called in that case.
        progressStep = 100.0 / total;
    }
}
