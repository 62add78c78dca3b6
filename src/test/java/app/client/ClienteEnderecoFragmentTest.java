/*
 * Tests the address tab. Setup registers a valid CPF that the servers do not know, waits for the
 * not-found toast so the form is idle, then opens the address tab. addresses() reads the adapter's
 * own Endereco list, so the checks see the values the save would use rather than only the widget
 * text. The tests check the CEP lookup, the copy of the first address into the second, and the
 * rules that keep the user on the tab.
 */
package app.client;

import static app.client.ClientScreens.*;
import static support.TestApp.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Endereco;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import adapter.AddressAdapter;
import app.sync.ReceivedData;
import support.TestApp;

/** Addresses: the CEP lookup against the replacement, copying the first address, the address rules. */
@RunWith(RobolectricTestRunner.class)
public class ClienteEnderecoFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServers();
        TestApp.login();
        ReceivedData.syncAll();
        // An unknown CPF keeps the person fields empty, so nothing from a lookup is prefilled
        // here.
        newClient("32165498791");
        waitFor(() -> "Cliente não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        // The header button jumps straight to the address tab, without the data-tab checks that
        // Continue would make.
        click(R.id.btn_header_cliente_enderecos);
    }

    @After
    public void tearDown() {
        TestApp.stopServers();
    }

    static List<Endereco> addresses() {
        ExpandableListView list = view(R.id.expandable_list);
        // Returns the adapter's list itself, so later edits in the form show up in later calls.
        return ((AddressAdapter) list.getExpandableListAdapter()).getEnderecos();
    }

    @Test
    public void cepLookupFillsTheAddressWhichIsCopiedToTheSecond() throws Exception {
        // A natural person starts with a residential and a commercial address.
        assertEquals(2, addresses().size());
        // A CEP the replacement knows only from a client's address (seeded in clients.json) is found too.
        View form = fillFirstAddress("89202-000", "10");
        // The street and city text come from the CEP lookup, written into the fields of the first
        // form.
        assertEquals("Getúlio Vargas", ((EditText) form.findViewById(R.id.txt_cadastroClienteEndereco_endereco)).getText().toString());
        assertEquals("JOINVILLE - SC", ((EditText) form.findViewById(R.id.auto_cadastroClienteEndereco_cidades)).getText().toString());
        Endereco first = addresses().get(0);
        assertEquals(4209102, first.getId_cidade());
        // The model keeps only the CEP's digits: 89202-000 is stored as 89202000.
        assertEquals("89202000", first.getCep());
        assertEquals("AVENIDA", first.getTipo_logradouro());

        // The first address is complete now, so the copy is allowed.
        copyFirstAddress();
        assertEquals("Endereço copiado!", ShadowToast.getTextOfLatestToast());
        Endereco copy = addresses().get(1);
        // The copy keeps the second address's own type, 2, while street and number are repeated
        // from the first.
        assertEquals(2, copy.getId_tipo_endereco());
        assertEquals("Getúlio Vargas", copy.getLogradouro());
        assertEquals("10", copy.getNumero());
        click(R.id.btn_continuar);
        // Two complete addresses of different types let Continue open the
        // complementary-information tab.
        current(ClienteInfComplFragment.class);
    }

    @Test
    public void addressRules() throws Exception {
        // Copying needs a complete first address.
        copyFirstAddress();
        // The copy is refused while the first address is incomplete.
        assertEquals("Endereço 1 está incompleto. Termine de preenchê-lo.", ShadowToast.getTextOfLatestToast());

        // An unknown CEP is reported and leaves the fields open.
        ExpandableListView list = view(R.id.expandable_list);
        View form = list.getChildAt(1);
        ((EditText) form.findViewById(R.id.txt_cadastroClienteEndereco_cep)).setText("12345678");
        form.findViewById(R.id.btn_cadastroClienteEndereco_preencher_cep).performClick();
        waitFor(() -> "CEP não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed lookup leaves the street enabled for typing by hand.
        assertTrue(form.findViewById(R.id.txt_cadastroClienteEndereco_endereco).isEnabled());

        // Two addresses of one type: no tab opens.
        ((Spinner) form.findViewById(R.id.adapter_cliente_endereco_spinner_tipo_endereco)).setSelection(2);
        assertEquals(2, addresses().get(0).getId_tipo_endereco());
        click(R.id.btn_continuar);
        assertEquals("Este tipo de endereço já foi selecionado", ShadowToast.getTextOfLatestToast());
        // The duplicate type keeps the user on the address tab.
        current(ClienteEnderecoFragment.class);
    }
}
