/*
 * Drives the plan and order screens end to end under Robolectric against local test servers. setUp
 * starts the servers, logs in and syncs, then each test walks the UI from the home menu. Results
 * are checked in the app's SQLite tables through one and in the server's store. openPlan and
 * makeAndSendOrder chain the plan query, plan detail, order steps and signatures, so later tests
 * can start from a sent order, and attach hands a file to the document screen as if the system
 * picker had returned it. The main looper is paused, so posted work only runs inside waitFor and
 * settle.
 */
package app.client;

import static support.TestApp.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.model.PlanModel;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.componentes.NewmSignatureView;
import br.newm.afvconsorcio.model.PedidoModel;
import app.sync.ReceivedData;
import db.AppDatabase;
import server.CompanyServer;
import support.TestApp;

/** The plan and order jobs, each from the home menu, on plans and clients received from the replacement. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderJobsTest {
    /**
     * Test server returned by startServers; tests read what the app sent from its store.
     */
    CompanyServer server;
    /**
     * Home screen every test navigates from; it is set after login and sync, so menus see the
     * synced plans and clients.
     */
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Servers must be up before login and sync, which both call them.
        server = TestApp.startServers();
        TestApp.login();
        ReceivedData.syncAll();
        home = home();
    }

    @After
    public void tearDown() {
        // Stops the servers after every test, including failed ones, so the next setUp can start
        // them again.
        TestApp.stopServers();
    }

    /**
     * Runs a raw query and returns the first column of the first row, or null when nothing
     * matches. Each argument is passed as String.valueOf(arg), so an int id 7 binds as "7" and a
     * null binds as "null". The cursor is closed by try-with-resources even when the row is read.
     */
    static String one(String sql, Object... args) {
        String[] a = new String[args.length];
        // rawQuery only takes string bindings, so every argument is converted first.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = AppDatabase.getDatabase().rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Planos: a product, Consultar, the plan list; a plan opens its detail. */
    ContractFragment openPlan() {
        // Opens the plan query from the home menu.
        ProductSelectFragment query = open(home, "Planos", ProductSelectFragment.class);
        select(query.getView().findViewById(R.id.spn_escolher_produto), "Motocicleta");
        click(query, R.id.btn_consultar);
        PlanListFragment list = current(PlanListFragment.class);
        // Plans arrive asynchronously, so the first row is clicked only once the adapter exists
        // and has a row.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        ListView lv = list.getListView();
        // The row view comes from the adapter because the list is never laid out here; item 0 is
        // the first plan listed.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return current(ContractFragment.class);
    }

    /**
     * Opens the signature screen, draws one stroke and saves it; the pad only holds a signature
     * once it has received touch input.
     */
    static void sign(View signButton) {
        click(signButton);
        AssinaturaFragment f = current(AssinaturaFragment.class);
        NewmSignatureView pad = f.getView().findViewById(R.id.sgv_assinatura);
        // All three events share the same down time t, so they form one gesture: down at (10,10),
        // move to (60,40) 10 ms later, and up at (90,20) 20 ms later.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        // Saving is what returns to the calling step.
        click(f, R.id.btn_assinatura_salvar);
    }

    /** Plan -> order -> client -> step 2 -> both signatures -> finish and send: the replacement holds the order. */
    PedidoModel makeAndSendOrder() {
        // Buying from the plan detail opens step 1 of the order.
        click(openPlan(), R.id.btn_comprar);
        OrderDetailFragment step1 = current(OrderDetailFragment.class);
        click(step1, R.id.ln_container_pedido_cliente);
        ClientesFragment clients = current(ClientesFragment.class);
        // Waits for the client list to be filled before clicking its first row.
        waitFor(() -> clients.getListAdapter() != null && clients.getListAdapter().getCount() > 0);
        ListView lv = clients.getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // Picking a client must return to the same step 1 instance, not a new one.
        assertSame(step1, current(OrderDetailFragment.class));
        click(step1, R.id.btn_continuar);

        OrderDetailFragment2 step2 = current(OrderDetailFragment2.class);
        View v = step2.getView();
        // Spinner choices are matched by their displayed text.
        select(v.findViewById(R.id.spn_forma_contato), "Telefone");
        select(v.findViewById(R.id.spn_comprovante_renda), "Holerite");
        ((EditText) v.findViewById(R.id.edt_informacoes_adicionais)).setText("Cliente prefere contato à tarde");
        // The reservation code row is only filled when it is shown, so the flow works whether or
        // not the plan asks for it.
        if (v.findViewById(R.id.ln_codigo_reserva).getVisibility() == View.VISIBLE)
            ((EditText) v.findViewById(R.id.edt_codigo_reserva)).setText("12");
        // Two signatures are taken, the client's and the attestation, and both must be saved onto
        // the order model checked just below.
        sign(v.findViewById(R.id.btn_assinar));
        sign(v.findViewById(R.id.btn_assinar_atestado));
        assertSame(step2, current(OrderDetailFragment2.class));
        // The order under edit travels in the fragment arguments under "pedido".
        PedidoModel order = step2.getArguments().getParcelable("pedido");
        assertNotNull(order.getAssinatura());
        assertNotNull(order.getAssinaturaParceiro());

        click(step2, R.id.btn_finalizar);
        // Finishing opens the e-mail dialog before sending.
        Dialog emails = dialog();
        // If no dialog appeared, the failure message shows the latest toast, which tells why
        // finishing was refused.
        assertNotNull(ShadowToast.getTextOfLatestToast(), emails);
        ((EditText) emails.findViewById(R.id.dialog_email_edt_emails)).setText("gerente@example.com");
        click(emails.findViewById(R.id.dialog_email_btn_ok));
        // Confirming the e-mails lands on the sales list.
        current(SalesFragment.class);
        // Sending is asynchronous, so this waits until the local row's status turns "Enviado".
        waitFor(() -> "Enviado".equals(one("SELECT status FROM tb_pedido WHERE id_pedido = ?", order.getId_pedido())));
        android.app.NotificationManager notifications = home.getSystemService(android.app.NotificationManager.class);
        // The send also posts a notification with id 1; waiting for it ensures the send flow has
        // run to its end.
        waitFor(() -> org.robolectric.Shadows.shadowOf(notifications).getNotification(1) != null);
        // Only the order id is taken from the step-2 model to build the returned order.
        return new PedidoModel(order.getId_pedido());
    }

    @Test
    public void planQueryListsTheProductsPlansAndItsPopupFiltersThemByInstallment() {
        // Runs the plan query with an asset-value range and checks the group list and the
        // resulting plan list.
        ProductSelectFragment query = open(home, "Planos", ProductSelectFragment.class);
        select(query.getView().findViewById(R.id.spn_escolher_produto), "Motocicleta");
        // An asset-value range around the moto's R$ 15.000 offers its plan's group.
        click(query.getView().findViewById(R.id.rdb_valor_bem));
        ((EditText) query.getView().findViewById(R.id.txt_valor_minimo)).setText("1000000");
        ((EditText) query.getView().findViewById(R.id.txt_valor_maximo)).setText("2000000");
        // Lets the value fields' watchers reload the group spinner.
        settle();
        android.widget.Spinner groups = query.getView().findViewById(R.id.spn_escolher_grupos);
        // Two entries: the spinner's first item plus the one group whose range matches.
        assertEquals(2, groups.getCount());
        // The matching group's label starts with its number 5501.
        assertTrue(String.valueOf(groups.getItemAtPosition(1)).startsWith("5501 "));
        click(query, R.id.btn_consultar);
        PlanListFragment list = current(PlanListFragment.class);
        // Only the plan of that group is listed.
        waitFor(() -> list.getListAdapter().getCount() == 1);

        // The floating button opens a filter popup.
        click(list, R.id.fab);
        View popup = org.robolectric.Shadows.shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        // Filters by installment value 10 to 100, which no plan's installment falls within.
        click(popup.findViewById(R.id.rdb_valor_parcela));
        ((EditText) popup.findViewById(R.id.txt_valor_minimo)).setText("10");
        ((EditText) popup.findViewById(R.id.txt_valor_maximo)).setText("100");
        click(popup.findViewById(R.id.btn_popup_filtrar));
        // The list's empty view shows the no-plan message once the filter has run.
        TextView empty = list.getView().findViewById(16711681);
        // The filter is asynchronous, so this waits for the text.
        waitFor(() -> "Nenhum plano encontrado".equals(empty.getText().toString()));
    }

    @Test
    public void planDetailShowsTablesAndEmailsTheProduct() throws Exception {
        // Checks the plan detail: product name, installment table, fee table and e-mailing the
        // product.
        ContractFragment detail = openPlan();
        assertTrue(((TextView) detail.getView().findViewById(R.id.txv_plano_produto_nome)).getText().toString().contains("CG 160"));
        LinearLayout options = detail.getView().findViewById(R.id.linear_plano_prazos);
        // Child 1 of the first term row opens the installment dialog.
        click(((android.view.ViewGroup) options.getChildAt(0)).getChildAt(1));
        // Four installment ranges: each range and value is drawn whole in its cell.
        android.view.ViewGroup installments = dialog().findViewById(R.id.detalhe_plano_grid);
        // 4 ranges times 2 cells (range and value) gives 8 grid children.
        assertEquals(8, installments.getChildCount());
        for (int i = 0; i < installments.getChildCount(); i++) {
            TextView cell = (TextView) installments.getChildAt(i);
            // A cell is wide enough when its width is at least the painted width of its text, so
            // the text is not clipped.
            assertTrue(cell.getText() + " fits", cell.getWidth() >= cell.getPaint().measureText(cell.getText().toString()));
        }
        // Opens the fund and fee table dialog.
        click(detail, R.id.btn_taxa_detalhes);
        // The fund/fee table holds the received ranges of the plan (60 months, 18 % fee).
        List<String> table = new ArrayList<>();
        android.view.ViewGroup grid = dialog().findViewById(R.id.detalhe_plano_grid);
        for (int i = 0; i < grid.getChildCount(); i++) table.add(((TextView) grid.getChildAt(i)).getText().toString());
        // containsAll ignores order and extra cells; the string form of the table is the failure
        // message.
        assertTrue(table.toString(), table.containsAll(Arrays.asList("1 a 12", "13 a 60", "1.6667", "0.3", "1 a 60")));
        click(detail, R.id.imv_plano_produto_email);
        Dialog mail = dialog();
        ((EditText) mail.findViewById(R.id.dialog_email_plano_edt_emails)).setText("cliente@example.com, socio@example.com");
        click(mail.findViewById(R.id.dialog_email_plano_btn_ok));
        // Done once the server store holds an e-mail row whose recipients match the typed field
        // exactly.
        waitFor(() -> server.store().find("emails", "para", "cliente@example.com, socio@example.com") != null);
    }

    @Test
    public void anOffersTermsAreThoseOfItsOwnProductAndSaleType() {
        // Plan 1 also sells another car and another sale type; the Gol's first offer has its own two terms.
        List<String> terms = new ArrayList<>();
        // Each term is rendered as "term x value" for comparison.
        for (PlanModel.Installment term : new PlanModel("e85de8c97a60ab2a716198252763c282").getPrazos())
            terms.add(term.getPrazo() + " x " + term.getValor());
        // sort(null) uses natural string order, so "60 x" comes before "80 x" whatever order the
        // model returned.
        terms.sort(null);
        assertEquals(Arrays.asList("60 x 1150.0", "80 x 890.5"), terms);
    }

    @Test
    public void orderIsMadeSignedSentDocumentedAndListed() throws Exception {
        // Makes and sends an order, then checks the sent signatures, the sales list, a document
        // upload and a status refresh.
        PedidoModel order = makeAndSendOrder();
        // The server's copy of the order is found by its contract id.
        JSONObject sent = server.store().find("pedidos", "id_contrato", order.getId_contrato());
        // optString yields an empty string for a missing key, so this fails on an absent signature
        // as well as an empty one.
        assertFalse(sent.optString("assinatura").isEmpty());
        assertFalse(sent.optString("assinatura_parceiro").isEmpty());

        // Sales list: the order shows with its status; its documents open from its detail.
        SalesFragment sales = open(home, "Vendas", SalesFragment.class);
        // The sales list groups orders, and each order is a child of a group.
        ExpandableListView list = sales.getView().findViewById(R.id.expandable_list);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        // Group 0, child 0 is the only order made in this test.
        assertEquals("Enviado", ((PedidoModel) list.getExpandableListAdapter().getChild(0, 0)).getStatus());

        // Flat position 1 is the row right after the first group header, which opens that order's
        // detail.
        list.performItemClick(null, 1, 0);
        OrderDetailFragment detail = current(OrderDetailFragment.class);
        // A sent order cannot be deleted, so the delete button is hidden.
        assertEquals(View.GONE, detail.getView().findViewById(R.id.btn_deletar).getVisibility());
        click(detail, R.id.btn_informa_documento);
        DocumentUploadFragment upload = current(DocumentUploadFragment.class);
        File pdf = new File(home.getFilesDir(), "RG.PDF"); // a scanner's upper-case name is a PDF too
        // The file starts with a PDF header, so it is accepted as a PDF despite the upper-case
        // extension.
        Files.write(pdf.toPath(), "%PDF-1.4 documento".getBytes());
        attach(upload, pdf);
        // The send button only enables after a file is accepted; otherwise the failure shows the
        // toast that refused it.
        assertTrue("attached, not: " + ShadowToast.getTextOfLatestToast(),
                upload.getView().findViewById(R.id.btn_fragment_envio_doc_enviar).isEnabled());
        click(upload, R.id.btn_fragment_envio_doc_enviar);
        waitFor(() -> server.store().find("arquivos_documento", "nome", "RG.PDF") != null);
        // With ORDER BY ordem, one reads the first document row of the contract.
        waitFor(() -> "enviado".equals(one("SELECT status FROM tb_pedido_docs WHERE id_contrato = ? ORDER BY ordem", order.getId_contrato())));

        // The replacement approves it; opening the order from the sales list refreshes the document status.
        server.store().stamp(server.store().find("documentos_pedido", "nome_arquivo", "RG.PDF").put("status", "aprovado"));
        ExpandableListView again = open(home, "Vendas", SalesFragment.class).getView().findViewById(R.id.expandable_list);
        waitFor(() -> again.getExpandableListAdapter() != null && again.getExpandableListAdapter().getGroupCount() > 0);
        again.performItemClick(null, 1, 0);
        current(OrderDetailFragment.class);
        // Reopening the order detail is what refreshes the local document status from the server.
        assertEquals("aprovado", one("SELECT status FROM tb_pedido_docs WHERE nome_arquivo = ?", "RG.PDF"));
    }

    @Test
    public void salesListFiltersByStatusAndPeriodAndLinksTheBoleto() throws Exception {
        // Sends one order, then filters the sales list by status and period and opens its boleto
        // link.
        PedidoModel order = makeAndSendOrder();
        SalesFragment sales = current(SalesFragment.class);
        ExpandableListView list = sales.getView().findViewById(R.id.expandable_list);
        // Exactly one group, since only this order exists.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);

        click(sales, R.id.fab);
        View popup = org.robolectric.Shadows.shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        // No order is pending, so the list empties; switching to "Enviado" brings the order back.
        select(popup.findViewById(R.id.spn_popup_status_venda), "Pendente");
        click(popup.findViewById(R.id.btn_popup_filtrar));
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        select(popup.findViewById(R.id.spn_popup_status_venda), "Enviado");
        click(popup.findViewById(R.id.btn_popup_filtrar));
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);

        // Tapping the search field opens the period picker.
        click(sales, R.id.edt_pesquisa); // "Período": today is in the range the picker offers
        for (int i = 0; i < 2; i++)
            click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);

        // Long-pressing the order row opens the boleto and proposal dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        click(dialog().findViewById(R.id.dialog_boleto_proposta_btn_boleto));
        // The boleto button starts a view intent whose data holds the document link.
        String url = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getData().toString();
        // indexOf("?url=") plus its 5 characters skips to the value after the marker, which is the
        // document's own address.
        String document = url.substring(url.indexOf("?url=") + 5);
        // The document name ends with the MD5 of "pedido-id-" followed by the contract id.
        assertTrue(document, document.endsWith("gerarDocumento-boleto-" + SalesFragment.md5("pedido-id-" + order.getId_contrato())));
        // normalize resolves dot segments in the path before the connection is opened.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) java.net.URI.create(document).normalize().toURL().openConnection();
        // The server must answer the link with a PDF.
        assertEquals("application/pdf", http.getContentType());
    }

    @Test
    public void anOrderNeedsAClientAndAPlanToContinue() {
        // Continuing checks for a client before a plan: with neither missing only the client
        // message shows, and after removing the plan the plan message shows.
        click(openPlan(), R.id.btn_comprar);
        OrderDetailFragment step1 = current(OrderDetailFragment.class);
        click(step1, R.id.btn_continuar);
        assertEquals("Selecione um cliente para continuar", ShadowToast.getTextOfLatestToast());
        click(step1, R.id.ln_container_pedido_cliente);
        ClientesFragment clients = current(ClientesFragment.class);
        waitFor(() -> clients.getListAdapter() != null && clients.getListAdapter().getCount() > 0);
        clients.getListView().performItemClick(clients.getListView().getAdapter().getView(0, null, clients.getListView()), 0, 0);
        current(OrderDetailFragment.class);
        // Removing the plan asks for confirmation through a yes/no dialog.
        click(step1, R.id.imv_cell_plano_excluir);
        click(dialog().findViewById(R.id.dialog_sim_nao_btn_sim));
        click(step1, R.id.btn_continuar);
        assertEquals("Selecione um plano para continuar", ShadowToast.getTextOfLatestToast());
        // Both refusals keep step 1 as the current fragment.
        assertSame(step1, NavigationActivity.getCurrentFragment());
    }

    @Test
    public void deletingAPendingOrderRemovesItAndReturnsToTheSalesList() {
        // Deleting asks for confirmation, then removes the row and returns to the sales list.
        click(openPlan(), R.id.btn_comprar);
        OrderDetailFragment step1 = current(OrderDetailFragment.class);
        // Buying creates the pending order row right away, so the table goes from 1 row to 0.
        assertEquals("1", one("SELECT COUNT(*) FROM tb_pedido"));
        click(step1, R.id.btn_deletar);
        click(dialog().findViewById(R.id.dialog_sim_nao_btn_sim));
        current(SalesFragment.class);
        assertEquals("0", one("SELECT COUNT(*) FROM tb_pedido"));
    }

    @Test
    public void aSentOrderIsReadOnlyAndTakesOnlySmallPdfOrImageDocuments() throws Exception {
        // Reopens a sent order to check it is read-only, that it can be re-sent by e-mail, and
        // that the document upload refuses a text file and a large file.
        PedidoModel order = makeAndSendOrder();
        // The order is reopened through its argument bundle, as the sales list would pass it.
        NavigationActivity.addFragmentWithArgs(new OrderDetailFragment(), bundle(order));
        OrderDetailFragment step1 = current(OrderDetailFragment.class);
        assertEquals(View.GONE, step1.getView().findViewById(R.id.btn_deletar).getVisibility());
        click(step1, R.id.btn_continuar);
        OrderDetailFragment2 step2 = current(OrderDetailFragment2.class);
        // Finish and save are hidden for a sent order; only resending remains.
        assertEquals(View.GONE, step2.getView().findViewById(R.id.btn_finalizar).getVisibility());
        assertEquals(View.GONE, step2.getView().findViewById(R.id.btn_salvar).getVisibility());
        click(step2, R.id.btn_reenvio);
        Dialog resend = dialog();
        ((EditText) resend.findViewById(R.id.dialog_email_edt_emails)).setText("diretoria@example.com");
        click(resend.findViewById(R.id.dialog_email_btn_ok));
        // The re-send updates the stored order's e-mail field on the server.
        waitFor(() -> server.store().find("pedidos", "id_contrato", order.getId_contrato()).optString("emails").contains("diretoria@example.com"));
        // Back to step 1, whose document button leads to the upload screen.
        NavigationActivity.popFragment();

        click(current(OrderDetailFragment.class), R.id.btn_informa_documento);
        DocumentUploadFragment upload = current(DocumentUploadFragment.class);
        // Both refusals show this same message.
        String refused = home.getString(R.string.documentos_nao_compativel);
        File text = new File(home.getFilesDir(), "rg.txt");
        Files.write(text.toPath(), "documento".getBytes());
        attach(upload, text);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        File big = new File(home.getFilesDir(), "rg.pdf");
        // 5 * 1024 * 1024 = 5,242,880 zero bytes, enough to be refused by size though named .pdf.
        Files.write(big.toPath(), new byte[5 * 1024 * 1024]);
        // Clears the first refusal so the next assertion sees a new toast.
        ShadowToast.reset();
        attach(upload, big);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Neither file was accepted, so sending stays disabled.
        assertFalse(upload.getView().findViewById(R.id.btn_fragment_envio_doc_enviar).isEnabled());
    }

    /**
     * Wraps the order under "pedido", the key the order steps read it from.
     */
    static android.os.Bundle bundle(PedidoModel order) {
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("pedido", order);
        return args;
    }

    /** What the picker returns for a file: the attach flow of the first document's row. */
    static void attach(DocumentUploadFragment upload, File file) throws Exception {
        // The document rows live in a RecyclerView.
        androidx.recyclerview.widget.RecyclerView rv = upload.getView().findViewById(R.id.rlist_envio_de_documento);
        rv.measure(0, 0);
        // Measuring and laying it out makes it bind its rows; findViewHolderForAdapterPosition
        // returns null until then.
        rv.layout(0, 0, 1000, 2000);
        click(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_documento_item_upload));
        // Picks "não" in the yes/no dialog that the upload button opens.
        dialog().findViewById(R.id.dialog_sim_nao_btn_nao).performClick();
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache"); // kept from an earlier test's data dir
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The authority must match the app's declared provider, or getUriForFile cannot map the
        // file.
        Uri uri = FileProvider.getUriForFile(upload.getActivity(), "br.newm.afvconsorcio.provider", file);
        // Delivers the URI to the fragment as a successful picker result.
        upload.onActivityResult(103, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the posted work that checks the file and updates the row and the send button.
        settle();
    }
}
