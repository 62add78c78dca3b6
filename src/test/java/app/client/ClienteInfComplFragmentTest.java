/*
 * Tests the complementary-information tab and the save, walking a registration through all three
 * tabs and then reading the saved rows with count and text. Clients are registered from the menu,
 * where the save returns to the list, and from an order's client choice, where the save returns to
 * that same order fragment with the client set. Small helpers pick from the document list, find a
 * client in the list by CPF, and type into fields or choose spinner entries by label. The last
 * test saves with faults on different tabs in turn and checks that each save reopens the failing
 * tab and writes nothing.
 */
package app.client;

import static app.client.ClientScreens.*;
import static support.TestApp.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Cliente;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.sync.ReceivedData;
import support.TestApp;

/** Complementary information and save: clients registered from the menu and from an order; the save's checks. */
@RunWith(RobolectricTestRunner.class)
public class ClienteInfComplFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServers();
        TestApp.login();
        ReceivedData.syncAll();
    }

    @After
    public void tearDown() {
        TestApp.stopServers();
    }

    /** Picks the first document of the complementary-information tab's document list, then closes it. */
    static void pickFirstDocument(int spinnerId) {
        // Clicking the spinner opens an AlertDialog with the document list, which settle lets
        // show.
        view(spinnerId).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Clicks position 0 with its child view; the child exists only after the list has been
        // laid out, which settle has done.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // The positive button closes the list and keeps the choice.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * A linear scan of the adapter that returns the first position whose client has this CPF, or
     * -1 when none does.
     */
    static int position(ListView list, String cpf) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (cpf.equals(((Cliente) list.getItemAtPosition(i)).getCpf())) return i;
        return -1;
    }

    static int clientId(String cpf) {
        // count returns the first column, here the id, or 0 when no client has this CPF.
        return count("SELECT id_cliente FROM tb_cliente WHERE cpf = ?", cpf);
    }

    @Test
    public void registersFromTheMenuSavesEveryPartAndEdits() throws Exception {
        newClient("12345678909");
        waitFor(() -> text(R.id.txt_fisica_nome).equals("LUCIA FERREIRA"));
        // Typing only part of the profession is enough to bring up suggestions, and the first one
        // is picked.
        pickProfession("Comerc");
        click(R.id.btn_continuar);

        current(ClienteEnderecoFragment.class);
        // An eight-digit CEP, typed without a hyphen, is accepted as well.
        fillFirstAddress("80020310", "500");
        copyFirstAddress();
        click(R.id.btn_continuar);

        current(ClienteInfComplFragment.class);
        // The mother's name, filled on the data tab, carries over to this tab.
        assertEquals("ROSA FERREIRA", ((EditText) view(R.id.txt_fisica_nome_mae_dados_compl)).getText().toString());
        ((RadioButton) view(R.id.rdb_fisica_ocupou_cargo_nao_dados_compl)).setChecked(true);
        ((RadioButton) view(R.id.rdb_fisica_parente_ocupou_cargo_nao_dados_compl)).setChecked(true);
        pickFirstDocument(R.id.spn_fisica_documentos_dados_compl);
        // The save runs every tab's checks before writing anything.
        click(R.id.btn_cadastrar);

        ClientesFragment list = current(ClientesFragment.class);
        assertEquals("Cliente cadastrado com sucesso.", ShadowToast.getTextOfLatestToast());
        // The id is turned into a String because the query helpers take String arguments.
        String id = String.valueOf(clientId("12345678909"));
        assertEquals("LUCIA FERREIRA", text("SELECT nome FROM tb_cliente WHERE id_cliente = ?", id));
        assertEquals("lucia.ferreira@exemplo.com.br", text("SELECT email FROM tb_cliente_email WHERE id_cliente = ?", id));
        // Two phone rows are saved for this client.
        assertEquals(2, count("SELECT COUNT(*) FROM tb_cliente_telefone WHERE id_cliente = ?", id));
        // Both addresses hold the same CEP, as copied, one of type 1 and one of type 2.
        assertEquals(1, count("SELECT COUNT(*) FROM tb_cliente_endereco WHERE id_cliente = ? AND id_tipo_endereco = 1 AND cep = '80020310'", id));
        assertEquals(1, count("SELECT COUNT(*) FROM tb_cliente_endereco WHERE id_cliente = ? AND id_tipo_endereco = 2 AND cep = '80020310'", id));
        assertEquals("98765", text("SELECT numero_conta FROM tb_conta_bancaria WHERE id_cliente = ? AND id_banco = 1", id));
        // The first document of the list is saved as document type id 1; text returns the column
        // as a String.
        assertEquals("1", text("SELECT id_tipo_documento_complementar FROM tb_cliente WHERE id_cliente = ?", id));

        // Found in the list, opened, its e-mail changed, and saved again from the complementary-information tab.
        ListView listView = list.getListView();
        // The list reloads after the save asynchronously, so the test waits until the new client
        // appears in it.
        waitFor(() -> position(listView, "12345678909") >= 0);
        listView.performItemClick(null, position(listView, "12345678909"), 0);
        settle();
        // Opening a client refreshes the form, which drops the profession, so it is picked again
        // before saving.
        pickProfession("Comerc");
        ((EditText) view(R.id.txt_cliente_email)).setText("lucia@exemplo.com.br");
        click(R.id.btn_header_cliente_informacoes);
        // Saving from the third tab again, after the header jump, still checks every tab.
        click(R.id.btn_cadastrar);
        current(ClientesFragment.class);
        assertEquals("Cliente atualizado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("lucia@exemplo.com.br", text("SELECT email FROM tb_cliente_email WHERE id_cliente = ?", id));
        // The edit updates the existing row rather than adding a second client with the same CPF.
        assertEquals(1, count("SELECT COUNT(*) FROM tb_cliente WHERE cpf = '12345678909'"));
    }

    /** A married client registered from an order's client choice, without bank account, is set on the order the save returns to. */
    @Test
    public void inAnOrderTheSaveReturnsToIt() throws Exception {
        // `home` is set directly, since this path starts from "Planos" and not from the client
        // list.
        home = home();
        ProductSelectFragment query = open(home, "Planos", ProductSelectFragment.class);
        Spinner product = view(R.id.spn_escolher_produto);
        for (int i = 0; i < product.getCount(); i++)
            if ("Motocicleta".equals(String.valueOf(product.getItemAtPosition(i)))) product.setSelection(i);
        click(R.id.btn_consultar);
        PlanListFragment plans = current(PlanListFragment.class);
        // The plans arrive asynchronously, so the test waits for a non-empty adapter.
        waitFor(() -> plans.getListAdapter() != null && plans.getListAdapter().getCount() > 0);
        ListView planList = plans.getListView();
        // The adapter builds the row view for position 0, which is passed to the click as its
        // view.
        planList.performItemClick(planList.getAdapter().getView(0, null, planList), 0, 0);
        settle();
        click(R.id.btn_comprar);
        OrderDetailFragment order = current(OrderDetailFragment.class);
        // The order's client area opens the client list for choosing a client.
        click(R.id.ln_container_pedido_cliente);
        current(ClientesFragment.class);

        // The list is already on screen from the order, so addClient is used rather than
        // newClient.
        addClient("98765432100");
        waitFor(() -> text(R.id.txt_fisica_nome).equals("ROBERTO ALVES"));
        pickProfession("Empres");
        ((EditText) view(R.id.txt_conjuge_cpf)).setText("13579246828");
        click(R.id.btn_conjuge_busca_cpf);
        waitFor(() -> text(R.id.txt_conjuge_nome).equals("SANDRA ALVES"));
        // No landline: the mobile number is repeated there, as the form asks.
        ((EditText) view(R.id.txt_cliente_telefone)).setText("47991112222");
        click(R.id.btn_continuar);
        fillFirstAddress("89202000", "1200");
        copyFirstAddress();
        click(R.id.btn_continuar);
        ((RadioButton) view(R.id.rdb_fisica_ocupou_cargo_nao_dados_compl)).setChecked(true);
        ((RadioButton) view(R.id.rdb_fisica_parente_ocupou_cargo_nao_dados_compl)).setChecked(true);
        pickFirstDocument(R.id.spn_fisica_documentos_dados_compl);
        ((android.widget.CheckBox) view(R.id.chk_nao_informar_dados_bancarios)).setChecked(true);
        click(R.id.btn_cadastrar);

        // The save returns to the very fragment the order was built in, not to a new one.
        assertSame(order, current(OrderDetailFragment.class));
        assertEquals("ROBERTO ALVES", ((android.widget.TextView) view(R.id.txt_cliente_nome)).getText().toString());
        int id = clientId("98765432100");
        assertEquals(id, order.getOrder().getCliente().getId_cliente());
        // Both the order in memory and its saved row point to the new client.
        assertEquals(id, count("SELECT id_cliente FROM tb_pedido WHERE id_pedido = ?", String.valueOf(order.getOrder().getId_pedido())));
        // The spouse is linked through tb_cliente's id_conjuge column.
        assertEquals("SANDRA ALVES", text("SELECT c.nome FROM tb_conjuge c JOIN tb_cliente USING (id_conjuge) WHERE id_cliente = ?", String.valueOf(id)));
        assertEquals(0, count("SELECT COUNT(*) FROM tb_conta_bancaria WHERE id_cliente = ?", String.valueOf(id)));
        // The flag column is read through count, which returns its value here, not a row count.
        assertEquals(1, count("SELECT nao_desejo_informar_conta_bancaria FROM tb_cliente WHERE id_cliente = ?", String.valueOf(id)));
    }

    static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    static void select(int spinnerId, String label) {
        Spinner spinner = view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
    }

    /** A company from its CNPJ and partner lookups, completed by hand, saved with its commercial address. */
    @Test
    public void registersACompany() throws Exception {
        newClient("44555666000181");
        waitFor(() -> text(R.id.txt_juridica_nome_fantasia).equals("ALVES MATERIAIS"));
        type(R.id.txt_juridica_cpf, "24681357928");
        click(R.id.btn_juridica_busca_cpf);
        waitFor(() -> text(R.id.txt_juridica_socio_majoritario).equals("PAULO SOUZA"));
        type(R.id.txt_juridica_razao_social, "COMERCIAL ALVES LTDA");
        type(R.id.txt_juridica_ie, "254123456");
        type(R.id.txt_juridica_ramo_atividade, "Materiais de construção");
        type(R.id.txt_juridica_orgao_emissor, "SSP/SC");
        type(R.id.txt_cliente_celular, "47988776655");
        click(R.id.btn_continuar);
        // Continue reaches the address tab with the first address already holding a street, so it
        // came from the CNPJ lookup.
        assertEquals("Sete de Setembro", ClienteEnderecoFragmentTest.addresses().get(0).getLogradouro());
        // Continue is pressed again without typing any address.
        click(R.id.btn_continuar);

        ((RadioButton) view(R.id.rdb_juridica_ocupou_cargo_nao_dados_compl)).setChecked(true);
        ((RadioButton) view(R.id.rdb_juridica_parente_ocupou_cargo_nao_dados_compl)).setChecked(true);
        type(R.id.txt_juridica_orgao_expedidor_dados_compl, "JUCESC");
        type(R.id.txt_juridica_valor_patrimonial_dados_compl, "250000");
        type(R.id.txt_juridica_data_emissao_dados_compl, "05/03/2010");
        type(R.id.txt_juridica_numero_documento_dados_compl, "3322110");
        type(R.id.txt_juridica_nome_mae_dados_compl, "LUIZA SOUZA");
        select(R.id.spn_juridica_nacionalidade_dados_compl, "BRASILEIRO");
        select(R.id.spn_juridica_uf_nascimento_dados_compl, "SC");
        type(R.id.txt_juridica_local_nascimento_dados_compl, "Blumenau");
        type(R.id.txt_juridica_data_constituicao_dados_compl, "01/03/2010");
        type(R.id.txt_juridica_forma_constituicao_dados_compl, "Sociedade limitada");
        type(R.id.txt_juridica_atividade_principal_dados_compl, "Comércio varejista");
        pickFirstDocument(R.id.spn_juridica_documentos_dados_compl);
        ((android.widget.CheckBox) view(R.id.chk_nao_possuo_conta_bancaria)).setChecked(true);
        click(R.id.btn_cadastrar);

        current(ClientesFragment.class);
        // The id is read as a String, ready for the queries below.
        String id = text("SELECT id_cliente FROM tb_cliente WHERE cnpj = '44555666000181'");
        assertEquals("COMERCIAL ALVES LTDA", text("SELECT razao_social FROM tb_cliente WHERE id_cliente = ?", id));
        // For a company, the nome column holds the majority partner's name.
        assertEquals("PAULO SOUZA", text("SELECT nome FROM tb_cliente WHERE id_cliente = ?", id));
        // The cpf column holds the partner's CPF, the one typed for the partner lookup.
        assertEquals("24681357928", text("SELECT cpf FROM tb_cliente WHERE id_cliente = ?", id));
        // The company's address is saved as type 2.
        assertEquals("89010200", text("SELECT cep FROM tb_cliente_endereco WHERE id_cliente = ? AND id_tipo_endereco = 2", id));
        assertEquals("contato@alvesmateriais.com.br", text("SELECT email FROM tb_cliente_email WHERE id_cliente = ?", id));
    }

    /** Saving re-checks every tab and reopens the first one that fails, showing what is missing there. */
    @Test
    public void saveReopensTheFailingTab() throws Exception {
        // An unknown CPF leaves the form empty, so the first check to fail is the name.
        newClient("32165498791");
        waitFor(() -> "Cliente não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.btn_header_cliente_informacoes);
        // Saving straight from the third tab still runs the data tab's checks and reopens that
        // tab.
        click(R.id.btn_cadastrar);
        current(ClientDataFragment.class);
        assertEquals("Preencha o Nome", ((EditText) view(R.id.txt_fisica_nome)).getError().toString());

        ((EditText) view(R.id.txt_fisica_nome)).setText("CARLOS MENDES");
        ((EditText) view(R.id.txt_fisica_rg)).setText("1122334");
        ((EditText) view(R.id.txt_fisica_data_nascimento)).setText("01/02/2990");
        ((RadioButton) view(R.id.rdb_fisica_masculino)).setChecked(true);
        Spinner estadoCivil = view(R.id.spn_fisica_estado_civil);
        for (int i = 0; i < estadoCivil.getCount(); i++)
            if (estadoCivil.getItemAtPosition(i).toString().startsWith("Solteiro")) estadoCivil.setSelection(i);
        pickProfession("Comerc");
        ((EditText) view(R.id.txt_fisica_orgao_emissor)).setText("SSP/RS");
        ((EditText) view(R.id.txt_cliente_email)).setText("carlos@exemplo.com.br");
        ((EditText) view(R.id.txt_cliente_telefone)).setText("5133334444");
        ((EditText) view(R.id.txt_cliente_celular)).setText("51333344445");
        click(R.id.btn_header_cliente_informacoes);
        click(R.id.btn_cadastrar);
        // A date after today is refused by the field's DatePeriodDialog.
        current(ClientDataFragment.class);
        // The future birth date puts the error on the date field and keeps the data tab open.
        assertEquals("Data inválida", ((EditText) view(R.id.txt_fisica_data_nascimento)).getError().toString());

        // The save's return to the data tab refreshed the form, so the profession is picked again.
        pickProfession("Comerc");
        ((EditText) view(R.id.txt_fisica_data_nascimento)).setText("01/02/1990");
        click(R.id.btn_header_cliente_informacoes);
        click(R.id.btn_cadastrar);
        current(ClienteEnderecoFragment.class);
        // With the data tab passing, the empty addresses are the next failure and reopen the
        // address tab.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Digite corretamente os seguintes campos do Endereço: 1 - "));

        fillFirstAddress("90010000", "77");
        copyFirstAddress();
        click(R.id.btn_continuar);
        // With the addresses complete, the save goes back to the data tab for the phone check.
        click(R.id.btn_cadastrar);
        // Phones are checked once the addresses pass: a mobile number needs the 9 after the area code.
        current(ClientDataFragment.class);
        assertEquals("Preencha corretamente o celular", ((EditText) view(R.id.txt_cliente_celular)).getError().toString());
        // Nothing is written while any check fails.
        assertEquals(0, count("SELECT COUNT(*) FROM tb_cliente WHERE cpf = '32165498791'"));

        // A landline of only an area code is refused, as a short one is, and nothing is saved.
        pickProfession("Comerc");
        ((EditText) view(R.id.txt_cliente_celular)).setText("51933334444");
        ((EditText) view(R.id.txt_cliente_telefone)).setText("51");
        click(R.id.btn_header_cliente_informacoes);
        click(R.id.btn_cadastrar);
        current(ClientDataFragment.class);
        // This time the failure is reported in a toast rather than as a field error.
        assertEquals("Preencha corretamente o telefone fixo ou use o mesmo número de celular", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM tb_cliente WHERE cpf = '32165498791'"));
    }
}
