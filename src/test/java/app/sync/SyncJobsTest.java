package app.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.SyncMessageAdapter;
import adapter.SyncOptionsAdapter;
import app.dialog2.SyncDialog;
import app.util.AppHelper;
import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.PedidoModel;
import db.AppDatabase;
import server.CompanyServer;
import support.TestApp;

/**
 * The sync jobs, each from where the program starts it, against the company-server replacement. The
 * licence stand-in refuses; the manual and auto syncs check the licence first, so these tests stop it and the
 * check falls back, as the code does for an unreachable licence server, to the stored licence's validity.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncJobsTest {
    static final String FIRST_SYNC = "d06f137dade37b7991eebb6f5f59fa11";
    static final String STALE_DATA = "866230210021225ee9a0ad70849a37db";
    static final String AUTO_SYNC = "578d856bdebc4b40dd7557b2309cc518";
    static final String LAST_SYNC = "31ec5ec06273db4ccbf4b44db3a1b428";
    static final String PLANS_SYNCED = "b27cf3521090345aaa5b44711018b969";

    CompanyServer server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServers();
        prefs = AFVApplication.getPreferences();
    }

    @After
    public void tearDown() {
        TestApp.stopServers();
    }

    public static int count(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = AppDatabase.getDatabase().rawQuery("SELECT COUNT(*) FROM " + sql, a)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The rows of a replacement table that the seeded user receives as active ones. */
    int served(String table) {
        int n = 0;
        for (JSONObject row : server.store().rows(table))
            if (row.optBoolean("ativo", true) && row.optInt("id_usuario", 1) == 1) n++;
        return n;
    }

    /** Runs the dialog's button and waits until its progress view is gone again; fails with the dialog's messages. */
    static void press(Dialog dialog, int button) {
        View progress = dialog.findViewById(R.id.dialog_sincronizacao_linear_progresso);
        dialog.findViewById(button).performClick();
        TestApp.waitFor(() -> progress.getVisibility() == View.VISIBLE);
        TestApp.waitFor(() -> progress.getVisibility() == View.GONE);
        ListView list = dialog.findViewById(R.id.dialog_sincronizacao_list_mensagens);
        StringBuilder errors = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            SyncMessageAdapter.SyncMessage m = (SyncMessageAdapter.SyncMessage) list.getAdapter().getItem(i);
            if ("erro".equals(m.getType())) errors.append(m.getTitle()).append(": ").append(m.getMessage()).append('\n');
        }
        assertEquals("", errors.toString());
    }

    /** A finished order as the order screen leaves it: a received sale and client, status "Finalizado". */
    public static PedidoModel finishedOrder(String hash) {
        PedidoModel order = new PedidoModel();
        order.loadHash(hash);
        try (Cursor c = AppDatabase.getDatabase().rawQuery("SELECT id_cliente FROM tb_cliente ORDER BY id_cliente", null)) {
            c.moveToFirst();
            order.setCliente(Cliente.getCliente(c.getInt(0)));
        }
        assertTrue(order.inserir());
        order.mudarStatus("Finalizado", "");
        return order;
    }

    /** Receber: the news screen opens the sync dialog on stale data with auto sync off; every group is received. */
    @Test
    public void receberWritesEveryCheckedGroupIntoTheLocalTables() throws Exception {
        TestApp.login();
        TestApp.license().stop();
        prefs.edit().putBoolean(FIRST_SYNC, false).putBoolean(STALE_DATA, true).putBoolean(AUTO_SYNC, false).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SyncDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = dialog.findViewById(R.id.dialog_sincronizacao_list_options);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            CheckBox box = options.getAdapter().getView(i, null, options).findViewById(R.id.adapter_sincronizacao_opcoes_chk_opcao);
            if (!box.isChecked()) box.performClick();
        }

        press(dialog, R.id.dialog_sincronizacao_btn_receber);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_sincronizacao_btn_enviar).getVisibility());
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            assertEquals("Atualizado", ((SyncOptionsAdapter.SyncOption) options.getAdapter().getItem(i)).getStatus());
        assertFalse(prefs.getBoolean(STALE_DATA, true));
        assertEquals(served("cidades"), count("tb_cidade"));
        assertEquals(served("produtos"), count("tb_produto"));
        assertEquals(served("vendas"), count("tb_venda"));
        assertEquals(served("detalhe_plano"), count("tb_venda_valor_parcela"));
        assertEquals(served("fundo_taxa"), count("tb_venda_fundo_taxa"));
        assertEquals(served("clientes"), count("tb_cliente"));
        // The client list holds every received client, the company too.
        assertEquals(served("clientes"), Cliente.getClientes(null, null, null, null).size());
        // Products and both plan groups came: the date the stale-data reminder counts from.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                prefs.getString(PLANS_SYNCED, ""));
        assertEquals(served("assembleias"), count("tb_assembleia"));
        assertEquals(served("provaveis_contemplados"), count("tb_provaveis_contemplados"));

        // A natural person's income changes on the server: Receber with Clientes updates her row, adds none.
        for (JSONObject client : server.store().rows("clientes"))
            if (!client.has("cnpj")) server.store().stamp(client.put("renda", "7200.00"));
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if ("Clientes".equals(((SyncOptionsAdapter.SyncOption) options.getAdapter().getItem(i)).getName()))
                options.getAdapter().getView(i, null, options).findViewById(R.id.adapter_sincronizacao_opcoes_chk_opcao).performClick();
        press(dialog, R.id.dialog_sincronizacao_btn_receber);
        assertEquals(served("clientes"), count("tb_cliente"));
    }

    /** First login with auto sync off: the home screen opens the sync dialog to receive only, and Receber ends the first sync. */
    @Test
    public void firstLoginReceivesThroughTheReceiveOnlySyncDialog() throws Exception {
        TestApp.login();
        TestApp.license().stop();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SyncDialog);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_sincronizacao_btn_enviar).getVisibility());

        // Offline, Receber is refused and leaves the stored signature files alone.
        File signature = new File(AppHelper.getDirectory("assinaturas"), "7_2.png");
        signature.getParentFile().mkdirs();
        assertTrue(signature.createNewFile());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.dialog_sincronizacao_btn_receber).performClick();
        assertEquals("Conexão indisponível", ShadowToast.getTextOfLatestToast());
        assertTrue(signature.exists());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        press(dialog, R.id.dialog_sincronizacao_btn_receber);

        assertFalse(prefs.getBoolean(FIRST_SYNC, true));
        assertEquals(served("produtos"), count("tb_produto"));
    }

    /** Enviar, from the home screen's action-bar item: the order reaches the replacement and comes back "Enviado". */
    @Test
    public void enviarStoresTheOrderOnTheServerAndMarksItSent() {
        TestApp.login();
        ReceivedData.syncAll();
        PedidoModel order = finishedOrder(server.store().rows("vendas").get(0).optString("_hash_"));
        TestApp.license().stop();
        prefs.edit().putBoolean(FIRST_SYNC, false).putBoolean(STALE_DATA, false).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.settle();
        // The action bar shows the item; a tap on it opens the dialog.
        home.getWindow().getDecorView().findViewById(R.id.action_sincronizar).performClick();
        TestApp.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SyncDialog);

        press(dialog, R.id.dialog_sincronizacao_btn_enviar);

        PedidoModel sent = new PedidoModel(order.getId_pedido());
        assertEquals("Enviado", sent.getStatus());
        JSONObject stored = server.store().find("pedidos", "id_contrato", sent.getId_contrato());
        assertEquals(order.getHash(), stored.optJSONObject("pedido").optString("_hash_"));
        assertTrue(count("tb_pedido_docs WHERE id_contrato = ?", sent.getId_contrato()) > 0);
    }

    /** Auto sync: enabled by the server's configuration, the home screen runs it, then again after the interval. */
    @Test
    public void autoSyncRunsFromTheHomeScreenAndRepeatsByTheConfiguredMinutes() throws Exception {
        server.store().rows("configuracoes").get(0).put("ativar_sync_auto", new JSONObject().put("Canopus", true));
        TestApp.login();
        TestApp.license().stop();
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestApp.waitFor(() -> prefs.getLong(LAST_SYNC, 0) > 0);

        assertFalse(prefs.getBoolean(FIRST_SYNC, true));
        assertEquals(served("produtos"), count("tb_produto"));
        assertEquals(served("clientes"), count("tb_cliente"));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dados_atualizados),
                String.valueOf(shadowOf(nm).getNotification(2).tickerText));

        // The configured minutes have passed since that run: the home screen's timer starts the next one.
        int minutes = server.store().rows("configuracoes").get(0).getInt("qtd_minutos_sincronizacao");
        long due = prefs.getLong(LAST_SYNC, 0) - minutes * 60000L;
        prefs.edit().putLong(LAST_SYNC, due).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        TestApp.waitFor(() -> prefs.getLong(LAST_SYNC, 0) > due);
    }

    /** Auto sync offline: the failure reaches the home screen as a message; a routine run then waits the interval. */
    @Test
    public void autoSyncOfflineShowsTheFailureAndWaitsTheInterval() throws Exception {
        server.store().rows("configuracoes").get(0).put("ativar_sync_auto", new JSONObject().put("Canopus", true));
        TestApp.login();
        prefs.edit().putBoolean(FIRST_SYNC, false).commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha de conexão"));
        assertTrue(prefs.getLong(LAST_SYNC, 0) > 0);
    }
}
