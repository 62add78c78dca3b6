/*
 * Runs the app's background data sync and reports it through a single notification with id 2.
 * startAutoSync starts an AutoSyncTask on a new thread unless sync is disabled or already running.
 * runFullSync and runSimpleSync each call per-entity sync steps in a fixed order and pass every
 * Result to requireSuccess, whose exception stops the remaining steps. The notification manager
 * and builder are shared static state: showNotification creates them and updateProgress reuses
 * them, so showNotification must have run before any progress update.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.service.AutoLogoffService;

import java.util.ArrayList;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.util.AppHelper;

public class SyncManager {

    @SuppressLint("StaticFieldLeak")
    static NotificationManagerCompat notificationManager;
    @SuppressLint("StaticFieldLeak")
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Set on every startAutoSync call, even a skipped one, and used for notifications and string
     * resources.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    /**
     * Set true by AutoSyncTask before syncing and cleared in its finally block and in requireSuccess;
     * while true, startAutoSync skips new runs.
     */
    public static boolean syncing = false;
    /**
     * When false, startAutoSync reports success without starting a run.
     */
    public static boolean autoSyncEnabled = true;

    /**
     * Stages 1 to 7 in the progress bar match the maximum of 7 set in updateProgress. The first
     * failing step throws, so later steps and the final notification are skipped.
     */
    static void runFullSync() throws Exception {

        Log.d("SincronizarAutomatica", "FullSync ");
        AutoLogoffService.resetIdleTimer();

        updateProgress(1, "Sincronizando Info. Cadastro", false);

        requireSuccess("Tipos de Endereço", TiposEnderecosSync.sync());
        requireSuccess("Tipos de Telefone", PhoneTypeSync.syncPhoneTypes());
        requireSuccess("Estados Civis", CivilStatusSync.syncCivilStatus());
        requireSuccess("Bancos", BancoSync.syncBancos());
        requireSuccess("Profissões", ProfissaoSync.sync());
        requireSuccess("Documentos PF/PJ", TiposDocumentosSync.sync());
        requireSuccess("Cidades", CidadeSync.sync());
        requireSuccess("Termos", TermosSync.sync());
        requireSuccess("Permissões", PermissaoSync.syncPermissoes());

        updateProgress(2, "Sincronizando Produtos", false);

        requireSuccess("Marcas", BrandSync.syncBrands());
        requireSuccess("Tipos de Produtos", ProductTypeSync.syncProductTypes());
        requireSuccess("Produtos", ProdutoSync.sync());

        updateProgress(3, "Sincronizando Cliente", false);

        requireSuccess("Clientes", ClienteSync.sync());

        updateProgress(4, "Sincronizando Planos", false);

        requireSuccess("Tipos de Planos", PlanoSync.sync());
        requireSuccess("Tipos de Venda", SaleTypeSync.syncSaleTypes());
        requireSuccess("Facilidades e Características", FacilitiesSync.syncFacilities());
        requireSuccess("Tipos de Venda", VendasLoader.fetchVendas(false));
        requireSuccess("Formas de Contato", FormasContatoSync.syncFormasContato());
        requireSuccess("Comprovantes de Renda", ComprovanteRendaSync.sync());
        requireSuccess("Detalhes Planos ", DetalhePlanoLoader.fetchDetalhePlano(false));

        updateProgress(5, "Sincronizando  Planos com Reserva", false);

        // The same loaders run again with true for the reservation plans, as the labels name them.
        requireSuccess("Planos com Reserva", VendasLoader.fetchVendas(true));
        requireSuccess("Detalhes Planos com Reserva", DetalhePlanoLoader.fetchDetalhePlano(true));

        updateProgress(6, "Sincronizando Vendas", false);

        requireSuccess("Detalhes Planos", PedidoSync.syncPedidos());
        requireSuccess("Documentos", DocumentoNotificacaoSync.fetchNotifications());
        requireSuccess("Documentos das vendas", PedidoDocumentoSync.getDocumentosPedidos());

        updateProgress(7, "Sincronizando Assembleias", false);

        requireSuccess("Assembleias", AssembleiaSync.syncAssembleias());
        requireSuccess("Prováveis Contemplados", ProvaveisContempladosSync.syncProvaveisContemplados());
        requireSuccess("Consulta Token Firebase", FirebaseTokenUpdater.updateToken());

        // Posted with id 2, so it replaces the progress notification in place.
        showNotification(appContext.getString(R.string.dados_atualizados), "Todos os dados foram atualizados", "");
    }

    /**
     * Refreshes only brands, products, sale types, facilities, plans, plan details and the
     * Firebase token, then reports how many products and plans were updated instead of a fixed
     * message. Its progress stages are a subset of the full sync's.
     */
    static void runSimpleSync() throws Exception {

        Log.d("SincronizarAutomatica", "SimplesSync ");

        updateProgress(0, "Sincronizando Marcas", false);
        requireSuccess("Marcas", BrandSync.syncBrands());

        updateProgress(2, "Sincronizando Produtos", false);
        requireSuccess("Tipos de Produtos", ProductTypeSync.syncProductTypes());
        Result r = ProdutoSync.sync();
        requireSuccess("Produtos", r);

        // Requires the product sync's Result to carry an Integer under "count"; the cast unboxes
        // it, and the same holds for plans below.
        int productCount = (int) r.extras.get("count");

        requireSuccess("Tipos de Venda", SaleTypeSync.syncSaleTypes());
        updateProgress(5, "Sincronizando Facilidades e Características", false);

        requireSuccess("Facilidades e Características", FacilitiesSync.syncFacilities());
        updateProgress(6, "Sincronizando Planos", false);
        requireSuccess("Tipos de Planos", PlanoSync.sync());

        r = VendasLoader.fetchVendas(false);
        requireSuccess("Planos", r);
        int planCount = (int) r.extras.get("count");

        updateProgress(7, "Sincronizando Detalhes Plano", false);
        requireSuccess("Detalhes Planos", DetalhePlanoLoader.fetchDetalhePlano(false));

        requireSuccess("Consulta Token Firebase", FirebaseTokenUpdater.updateToken());

        // Both counts are effectively final locals, which the anonymous list subclass's
        // initializer needs in order to capture them.
        showSummaryNotification(new ArrayList<Pair<Integer, String>>() {{
            add(new Pair<>(productCount, "produtos atualizados"));
            add(new Pair<>(planCount, "planos atualizados"));
        }});

    }

    /**
     * Returns at once. A skipped run calls back "Sucesso" synchronously on the caller's thread, so
     * a caller can't tell it from a finished sync.
     */
    public static void startAutoSync(final Context context, final boolean forceSync, final ResultCallback<String> callback) {
        appContext = context;

        if (!autoSyncEnabled || syncing) {
            callback.onResult("Sucesso");
            return;
        }

        // The handler brings the result back to the main thread, since AutoSyncTask runs on its own
        // worker thread.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        SharedPreferences prefs = AFVApplication.getPreferences();

        new Thread(new AutoSyncTask(prefs, forceSync, mainThreadHandler, callback)).start();
    }

    /**
     * Clears syncing before throwing so a later startAutoSync isn't blocked. The message pairs the
     * step description with a fixed request to check the connection.
     */
    static void requireSuccess(String description, Result result) throws Exception {
        if (!result.isSuccess()) {
            syncing = false;
            throw new Exception(description + ": Verifique sua conexão e tente novamente por favor, ou contate a administradora.");
        }
    }

    /**
     * Creates a fresh builder on every call and keeps it and the manager in the static fields. The
     * content title is always the app name; the title only sets the ticker, and an empty message
     * falls back to the title.
     */
    static void showNotification(String title, String message, String summary) {

        if (message.isEmpty()) {
            message = title;
        }

        notificationManager = NotificationManagerCompat.from(appContext);
        String appName = AppHelper.getStringRes(R.string.cliente_sincronizacao);

        notificationBuilder = new NotificationCompat.Builder(appContext, "default2");
        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();

        inboxStyle.setBigContentTitle(appName);
        inboxStyle.bigText(message);
        inboxStyle.setSummaryText(summary);

        notificationBuilder
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon_afv_notification)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon_afv))
                .setTicker(title)
                .setContentTitle(appName)
                .setStyle(inboxStyle);

        notificationManager.notify(2, notificationBuilder.build());
    }

    /**
     * Example: counts 3 and 0 give the message "3 produtos atualizados" plus a newline and the
     * summary "Total: 3 itens atualizados". With both at 0 the message is empty, so
     * showNotification shows the title, and the summary is empty.
     */
    private static void showSummaryNotification(ArrayList<Pair<Integer, String>> values) {

        StringBuilder message = new StringBuilder();
        int total = 0;
        for (Pair<Integer, String> each : values) {

            int n = each.first;
            String unit = each.second;

            if (n > 0)
                message.append(n).append(" ").append(unit).append("\n");

            total = total + n;
        }

        SyncManager.showNotification(appContext.getString(R.string.dados_atualizados), message.toString(), total > 0 ? ("Total: " + total + " itens atualizados") : "");

    }

    /**
     * Swaps only the style and progress on the builder left by showNotification and reposts id 2.
     * The maximum is fixed at 7, so progress 0 shows an empty bar and 7 a full one.
     */
    static void updateProgress(int progress, String text, boolean indeterminate) {

        String appName = AppHelper.getStringRes(R.string.cliente_sincronizacao);
        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();
        inboxStyle.setBigContentTitle(appName);
        inboxStyle.bigText(text);
        notificationBuilder.setStyle(inboxStyle);
        notificationBuilder.setProgress(7, progress, indeterminate);

        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        notificationManager.notify(2, notificationBuilder.build());
    }
}
