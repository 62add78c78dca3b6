/*
 * Drives the client-data form under Robolectric against the servers that TestApp starts. Each test
 * logs in, syncs received data, then types a CPF or CNPJ into the prompt that the client list's
 * "+" item opens. Lookup answers arrive asynchronously, so every check of a filled field first
 * waits with waitFor and then asserts the copied values and the locked state. The setup order is
 * fixed: servers first, then login, then syncAll. tearDown stops the servers so that the next test
 * starts them fresh.
 */
package app.client;

import static app.client.ClientScreens.*;
import static support.TestApp.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;


import br.newm.afvconsorcio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.sync.ReceivedData;
import support.TestApp;

/** Personal data: the CPF/CNPJ prompt, then the lookups against the replacement fill and lock fields. */
@RunWith(RobolectricTestRunner.class)
public class ClientDataFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServers();
        TestApp.login();
        // The sync runs after login and before any screen opens, so every test starts from the
        // same received data.
        ReceivedData.syncAll();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the servers never outlive the test that started
        // them.
        TestApp.stopServers();
    }

    @Test
    public void personAndSpouseLookupsFillAndLockTheirFields() throws Exception {
        // An 11-digit document takes the natural-person branch of the form; newClient opens the
        // list, fills the prompt, confirms and settles.
        newClient("98765432100");
        // The lookup answers off the main thread, so a check right after settle could still see an
        // empty field; waitFor polls until the name arrives.
        waitFor(() -> text(R.id.txt_fisica_nome).equals("ROBERTO ALVES"));
        // A disabled field is how the form locks values that came from the lookup, so the user
        // cannot edit them.
        assertFalse(view(R.id.txt_fisica_nome).isEnabled());
        assertFalse(view(R.id.txt_fisica_rg).isEnabled());
        // The birth date comes back in dd/MM/yyyy form.
        assertEquals("15/07/1978", text(R.id.txt_fisica_data_nascimento));
        assertTrue(((RadioButton) view(R.id.rdb_fisica_masculino)).isChecked());
        // The mobile number is shown formatted, with the area code in parentheses and a hyphen
        // before the last four digits.
        assertEquals("(47) 99111-2222", text(R.id.txt_cliente_celular));
        // Married (CASADO): the spouse part shows; its lookup fills it and locks it.
        assertEquals(View.VISIBLE, view(R.id.container_fisica_conjuge).getVisibility());
        ((EditText) view(R.id.txt_conjuge_cpf)).setText("13579246828");
        // The spouse has its own lookup button, separate from the opening prompt, and it reads the
        // CPF typed just above.
        view(R.id.btn_conjuge_busca_cpf).performClick();
        waitFor(() -> text(R.id.txt_conjuge_nome).equals("SANDRA ALVES"));
        assertFalse(view(R.id.txt_conjuge_nome).isEnabled());
        assertEquals("20/02/1984", text(R.id.txt_conjuge_data_nascimento));
        assertTrue(((RadioButton) view(R.id.rdb_conjuge_feminino)).isChecked());
    }

    @Test
    public void companyAndPartnerLookupsFillAndLockTheirFields() throws Exception {
        // A 14-digit document takes the company branch instead.
        newClient("44555666000181");
        waitFor(() -> text(R.id.txt_juridica_nome_fantasia).equals("ALVES MATERIAIS"));
        assertFalse(view(R.id.txt_juridica_nome_fantasia).isEnabled());
        // The CNPJ field shows the typed digits formatted: 44555666000181 becomes
        // 44.555.666/0001-81.
        assertEquals("44.555.666/0001-81", text(R.id.txt_juridica_cnpj));
        assertEquals("01/03/2010", text(R.id.txt_juridica_data_fundacao));
        ((EditText) view(R.id.txt_juridica_cpf)).setText("24681357928");
        view(R.id.btn_juridica_busca_cpf).performClick();
        waitFor(() -> text(R.id.txt_juridica_socio_majoritario).equals("PAULO SOUZA"));
        assertFalse(view(R.id.txt_juridica_socio_majoritario).isEnabled());
        assertEquals("30/11/1970", text(R.id.txt_juridica_data_nascimento));
    }

    /** A mistyped CPF is refused by the prompt, which stays open; an unknown valid one leaves the form open to type. */
    @Test
    public void invalidCpfIsRefusedAndUnknownOneIsTypedByHand() throws Exception {
        // The list is opened by hand rather than through newClient, because the test must keep
        // hold of the prompt to see that it stays open.
        openClientes();
        menu(R.id.action_adicionar);
        // The latest dialog is the prompt that the "+" item has just shown.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_cpf_cnpj_edt)).setText("12345678900");
        prompt.findViewById(R.id.dialog_cpf_cnpj_btn_ok).performClick();
        // settle runs the queued main-looper work, so the validation toast exists before it is
        // read.
        settle();
        assertEquals("CPF Inválido", ShadowToast.getTextOfLatestToast());
        // A refused CPF leaves the prompt showing, so the user can correct it.
        assertTrue(prompt.isShowing());

        ((EditText) prompt.findViewById(R.id.dialog_cpf_cnpj_edt)).setText("32165498791");
        prompt.findViewById(R.id.dialog_cpf_cnpj_btn_ok).performClick();
        settle();
        // A valid CPF that the servers do not know is answered asynchronously, so the test waits
        // for the not-found toast.
        waitFor(() -> "Cliente não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prompt.isShowing());
        // The typed digits land in the form formatted: 32165498791 becomes 321.654.987-91.
        assertEquals("321.654.987-91", text(R.id.txt_fisica_cpf));
        // With no data found, the name stays enabled for typing by hand.
        assertTrue(view(R.id.txt_fisica_nome).isEnabled());
    }

    /** A digit erased from the prompt while it waits to confirm: neither CPF nor CNPJ is searched and the progress closes. */
    @Test
    public void promptEditedWhileWaitingClosesTheProgress() throws Exception {
        openClientes();
        menu(R.id.action_adicionar);
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText document = prompt.findViewById(R.id.dialog_cpf_cnpj_edt);
        document.setText("32165498791");
        // OK is pressed, but the queued confirm work has not yet run when the next line edits the
        // text.
        prompt.findViewById(R.id.dialog_cpf_cnpj_btn_ok).performClick();
        // Dropping the last digit leaves 10 digits, which is neither an 11-digit CPF nor a
        // 14-digit CNPJ.
        document.setText("3216549879");
        settle();
        assertFalse(prompt.isShowing());
        // The latest dialog is the progress dialog shown when OK was pressed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // The message is printed if the progress dialog is still showing after the confirm has
        // run.
        assertFalse("the progress dialog is left open", ShadowDialog.getLatestDialog().isShowing());
    }
}
