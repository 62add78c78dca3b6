/*
 * Tests the client list: filling, filtering by document, opening, adding and deleting. Setup only
 * resets the app state, with no servers or login, and store inserts clients straight through
 * Cliente.inserir, each with one e-mail and made a company when a CNPJ is given. The delete action
 * is read from the home options menu after invalidating it, so what is checked is the menu as the
 * opened client now builds it. Deletion goes through menu and then confirm, and it is checked in
 * both the client and e-mail tables.
 */
package app.client;

import static app.client.ClientScreens.*;
import static support.TestApp.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.TestApp;

/** The client list: from the menu, search, open, add, delete. */
@RunWith(RobolectricTestRunner.class)
public class ClientesFragmentTest {

    @Before
    public void setUp() throws Exception {
        // No sync runs here, so the list holds only the clients that each test stores.
        TestApp.resetAppState();
    }

    private static Cliente store(String nome, String cpf, String cnpj) {
        Cliente cliente = new Cliente();
        cliente.setNome(nome);
        cliente.setCpf(cpf);
        // A CNPJ makes the client a company and fills the company fields; the CPF is set in both
        // cases.
        if (cnpj != null) {
            cliente.setTipo_pessoa("juridica");
            cliente.setCnpj(cnpj);
            cliente.setRazao_social(nome + " LTDA");
            cliente.setSocio_majoritario("SOCIO");
            cliente.setData_fundacao("01/03/2010");
            cliente.setData_constituicao("01/03/2010");
        }
        EmailPedido email = new EmailPedido();
        email.setEmail("cliente@exemplo.com.br");
        cliente.getEmails().add(email);
        // The tests read getId_cliente from the returned object afterwards to query its rows.
        cliente.inserir();
        return cliente;
    }

    /** The list from the menu shows the stored clients; the document filter finds one; it opens and is deleted. */
    @Test
    public void listsSearchesOpensAddsAndDeletesClients() throws Exception {
        Cliente ana = store("ANA LIMA", "12345678909", null);
        store("EXEMPLO", "24681357928", "11222333000181");

        ClientesFragment list = openClientes();
        ListView listView = list.getListView();
        // The list fills asynchronously, so the test waits until both stored clients are shown.
        waitFor(() -> listView.getAdapter().getCount() == 2);

        // Position 2 of filtros_clientes is the document filter: formatting is stripped before searching.
        ((Spinner) view(R.id.spinner_pesquisa)).setSelection(2);
        settle();
        EditText pesquisa = view(R.id.edt_pesquisa);
        // Only part of the CPF is typed, with its dots, and it still finds the client.
        pesquisa.setText("123.456.789");
        // The search runs on the Enter key's key-up event.
        pesquisa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> listView.getAdapter().getCount() == 1);
        // The one remaining row is the stored client, compared by id.
        assertEquals(ana.getId_cliente(), ((Cliente) listView.getItemAtPosition(0)).getId_cliente());

        // Opening it shows its data, with the delete action (it has no orders).
        listView.performItemClick(null, 0, 0);
        settle();
        ClientDataFragment data = current(ClientDataFragment.class);
        assertEquals("ANA LIMA", ((EditText) view(R.id.txt_fisica_nome)).getText().toString());
        assertNotNull(deleteAction());
        menu(R.id.btn_deletar_cliente);
        confirm();
        // The delete returns to the same list fragment instance.
        assertSame(list, current(ClientesFragment.class));
        assertEquals(0, count("SELECT COUNT(*) FROM tb_cliente WHERE id_cliente = ?", String.valueOf(ana.getId_cliente())));
        // The client's e-mail rows are removed with it.
        assertEquals(0, count("SELECT COUNT(*) FROM tb_cliente_email WHERE id_cliente = ?", String.valueOf(ana.getId_cliente())));
        // Only the company client is left.
        assertEquals(1, count("SELECT COUNT(*) FROM tb_cliente"));

        // "+" opens an empty form, which first asks for the CPF or CNPJ.
        menu(R.id.action_adicionar);
        // The "+" item builds a new form fragment instead of reusing the one opened before.
        assertNotSame(data, current(ClientDataFragment.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cpf_cnpj_edt));
    }

    static android.view.MenuItem deleteAction() {
        // Invalidating makes the menu rebuild for the client now open, before it is read.
        home.invalidateOptionsMenu();
        settle();
        // Returns null when the options menu has no delete item.
        return org.robolectric.Shadows.shadowOf(home).getOptionsMenu().findItem(R.id.btn_deletar_cliente);
    }

    /** Delete is offered only for a client without orders, and refused for one already sent. */
    @Test
    public void deleteOnlyForAClientWithoutOrdersNotYetSent() throws Exception {
        Cliente comPedido = store("COM PEDIDO", "12345678909", null);
        Cliente enviado = store("ENVIADO", "98765432100", null);
        // A pending order ties this client to an order.
        db.AppDatabase.getDatabase().execSQL("INSERT INTO tb_pedido (id_cliente, status) VALUES (?, 'Pendente')",
                new Object[]{comPedido.getId_cliente()});
        // The enviado flag marks the second client as already sent.
        db.AppDatabase.getDatabase().execSQL("UPDATE tb_cliente SET enviado = 1 WHERE id_cliente = ?",
                new Object[]{enviado.getId_cliente()});
        ClientesFragment list = openClientes();
        ListView listView = list.getListView();
        waitFor(() -> listView.getAdapter().getCount() == 2);

        // Position 0 is the client with the order, as the name check below confirms.
        listView.performItemClick(null, 0, 0);
        settle();
        assertEquals("COM PEDIDO", ((EditText) view(R.id.txt_fisica_nome)).getText().toString());
        // A client with an order gets no delete action.
        assertNull(deleteAction());
        home.onBackPressed();
        // Back on the form asks for a yes/no confirmation, and confirming it leaves the form.
        confirm();

        listView.performItemClick(null, 1, 1);
        settle();
        // A sent client is offered the delete action, but pressing it is refused.
        assertNotNull(deleteAction());
        menu(R.id.btn_deletar_cliente);
        android.app.Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // The refusal appears in the yes/no dialog's message field.
        assertEquals("Não é possível excluir clientes sincronizados e/ou enviados",
                ((android.widget.TextView) message.findViewById(R.id.dialog_sim_nao_txt_mensagem)).getText().toString());
        // Both clients are still stored.
        assertEquals(2, count("SELECT COUNT(*) FROM tb_cliente"));
    }
}
