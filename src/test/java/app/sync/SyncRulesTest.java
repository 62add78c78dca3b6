/*
 * Calls the sync classes directly, with no screen, to check the rules the jobs depend on: paging
 * until an empty page, the stored date sent on incremental syncs, a refused order kept pending
 * with the server's message, and document statuses following the server. Every test starts with
 * fresh servers and a logged-in user, and stops the servers afterwards.
 */
package app.sync;

import static app.sync.SyncJobsTest.count;
import static app.sync.SyncJobsTest.finishedOrder;
import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import br.newm.afvconsorcio.model.PedidoModel;
import server.CompanyServer;
import support.TestApp;

/** The rules the sync jobs rest on, against the company-server replacement. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncRulesTest {
    CompanyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServers();
        TestApp.login();
    }

    @After
    public void tearDown() {
        TestApp.stopServers();
    }

    /** Short pages do not end a sync, an empty one does: the one-by-one and the parallel pagers get every row. */
    @Test
    public void pagingGoesOnUntilAnEmptyPage() {
        // defaultLimit is static, so the finally block restores it and later tests do not inherit
        // a page size of 2. With 5 rows, pages of 2, 2 and 1 arrive, and only the following empty
        // page ends the loop.
        int limit = WebService.defaultLimit;
        WebService.defaultLimit = 2;
        try {
            assertTrue(ProdutoSync.sync().isSuccess());
            assertTrue(CidadeSync.sync().isSuccess());
        } finally {
            WebService.defaultLimit = limit;
        }
        // optBoolean here defaults to false, so a product without ativo is not expected locally;
        // cities are all expected.
        assertEquals(server.store().rows("produtos").stream().filter(p -> p.optBoolean("ativo")).count(), count("tb_produto"));
        assertEquals(server.store().rows("cidades").size(), count("tb_cidade"));
    }

    /** The second sync sends the date the first stored: a row changed before it is not sent again, a new one is. */
    @Test
    public void incrementalSyncSendsTheStoredDate() throws Exception {
        assertTrue(ProdutoSync.sync().isSuccess());
        // The first sync stores its date under the web method name, and the second sync sends that
        // date.
        assertNotNull(WebService.getSyncDate("getProdutos"));
        JSONObject old = server.store().find("produtos", "id_produto", 101);
        // An alterado_em far before the stored date keeps this change out of the next response.
        old.put("nome", "Gol 1.0 (changed before the stored date)").put("alterado_em", "2000-01-01 00:00:00");
        // Copied through toString so the new row does not share a JSON object with product 102;
        // only its id and name differ.
        server.store().add("produtos", new JSONObject(server.store().find("produtos", "id_produto", 102).toString())
                .put("id_produto", 103).put("nome", "Polo"));

        assertTrue(ProdutoSync.sync().isSuccess());

        assertEquals(1, count("tb_produto WHERE id_produto = 103 AND nome = 'Polo'"));
        assertEquals(0, count("tb_produto WHERE id_produto = 101 AND nome LIKE '%changed%'"));
    }

    /** An order whose plan the server no longer holds is refused: it stays "Pendente" with the server's message. */
    @Test
    public void refusedOrderStaysPendenteWithTheServersMessage() throws Exception {
        ReceivedData.syncAll();
        JSONObject venda = server.store().rows("vendas").get(0);
        PedidoModel order = finishedOrder(venda.getString("_hash_"));
        // The plan is deactivated after the order is built, so the local order points at a sale
        // the server now refuses.
        venda.put("ativo", false);

        List<Result> results = PedidoSender.sendPedidosSilently(false, 0);

        assertFalse(results.get(0).isSuccess());
        PedidoModel kept = new PedidoModel(order.getId_pedido());
        assertEquals("Pendente", kept.getStatus());
        // A result message is the order's code, ": ", then the server's message as stored on the
        // order.
        assertEquals(order.getCodigo() + ": " + kept.getMsg_erro(), results.get(0).getMessage());
        assertTrue(kept.getMsg_erro().startsWith("Plano"));
        assertTrue(server.store().rows("pedidos").isEmpty());
    }

    /** A document status refresh brings the server's document statuses and the order's summary of them. */
    @Test
    public void documentStatusRefreshFollowsTheServer() throws Exception {
        ReceivedData.syncAll();
        finishedOrder(server.store().rows("vendas").get(0).getString("_hash_"));
        // The order is sent first because the contract id the server assigns is needed to refresh
        // its documents.
        assertTrue(PedidoSender.sendPedidosSilently(false, 0).get(0).isSuccess());
        int contrato = server.store().rows("pedidos").get(0).getInt("id_contrato");
        for (JSONObject doc : server.store().rows("documentos_pedido")) server.store().stamp(doc.put("status", "aprovado"));

        // The callback is ignored and the assertions follow at once, so the test expects the local
        // writes to be done when the call returns.
        PedidoDocumentoSync.syncDocumentosPedido(contrato, ok -> { });

        assertEquals(1, count("tb_pedido WHERE id_contrato = ? AND status_inf_doc = 'aprovado'", contrato));
        assertEquals(0, count("tb_pedido_docs WHERE id_contrato = ? AND status <> 'aprovado'", contrato));
    }
}
