/*
 * Holds the shared steps of the client screen tests, brought in by static import. The only state
 * is `home`: openClientes sets it and menu reads it, so a test must open the client list, or set
 * `home` itself, before calling menu. view looks ids up in the fragment that NavigationActivity
 * reports as current, so it follows each navigation. Every step that triggers UI work ends with
 * settle, so queued work finishes before the next assertion. count and text read AppDatabase
 * directly, to check what a save wrote.
 */
package app.client;

import static org.robolectric.Shadows.shadowOf;
import static support.TestApp.*;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;


import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.componentes.NewmAutoCompleteTextView;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;

import adapter.AddressAdapter;
import db.AppDatabase;

import org.robolectric.shadows.ShadowDialog;

/** The client screens' own steps (the home screen, menu and waits are TestApp's). */
final class ClientScreens {
    /**
     * Set by openClientes or directly by a test, and read by menu and by other tests' helpers; it
     * keeps the activity of the latest opened home screen.
     */
    static HomeActivity home;

    /**
     * Only static steps, so no instances.
     */
    private ClientScreens() { }

    /** The home screen, then its drawer item "Clientes". */
    static ClientesFragment openClientes() {
        home = home();
        return open(home, "Clientes", ClientesFragment.class);
    }

    static <T extends View> T view(int id) {
        // The generic return lets callers assign straight to the widget type; a wrong type fails
        // with ClassCastException at the call site, and a fragment without a view fails with
        // NullPointerException.
        return NavigationActivity.getCurrentFragment().getView().findViewById(id);
    }

    static void click(int id) {
        view(id).performClick();
        // The click's effects are queued, so settle runs them before the caller checks anything.
        settle();
    }

    static void menu(int id) {
        // The item must belong to the options menu of `home`, so this needs `home` to be set
        // first.
        shadowOf(home).clickMenuItem(id);
        settle();
    }

    /** Presses the positive button of the latest YesNoDialog. */
    static void confirm() {
        // Relies on the yes/no dialog being the most recent one; if another dialog opened after
        // it, the button lookup returns null and the click throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_sim_nao_btn_sim).performClick();
        settle();
    }

    static int count(String sql, String... args) {
        // try-with-resources closes the cursor even when the query's caller then fails an
        // assertion.
        try (Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, args)) {
            // Reads the first column of the first row, with 0 for no rows, so it also serves to
            // read an integer id, where 0 then means "not found".
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    static String text(String sql, String... args) {
        try (Cursor cursor = AppDatabase.getDatabase().rawQuery(sql, args)) {
            // Returns null when the query finds no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** "+" on the client list, then the document typed in the prompt and confirmed. */
    static ClientDataFragment newClient(String document) {
        openClientes();
        // addClient alone is for a list that is already on screen, such as one reached from an
        // order.
        return addClient(document);
    }

    /** "+" on the client list on screen, then the document typed in the prompt and confirmed. */
    static ClientDataFragment addClient(String document) {
        menu(R.id.action_adicionar);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_cpf_cnpj_edt)).setText(document);
        prompt.findViewById(R.id.dialog_cpf_cnpj_btn_ok).performClick();
        settle();
        // The form must be the current fragment once the prompt is confirmed, or current fails.
        return current(ClientDataFragment.class);
    }

    static String text(int id) {
        // Overloads the SQL text helper: an int argument is a view id, a String is a query.
        return ((EditText) view(id)).getText().toString();
    }

    /**
     * Robolectric's Spinner.setSelection calls its listener at once (a device does so at the next layout), so the
     * lookup's form refresh runs the profession watcher, which drops the chosen profession; it is picked again here,
     * from the field's list, as a user does.
     */
    static void pickProfession(String typed) {
        NewmAutoCompleteTextView profession = view(R.id.auto_fisica_profissao);
        profession.setText(typed);
        // The suggestions load asynchronously, so the adapter is polled until it has at least one
        // entry.
        waitFor(() -> profession.getAdapter().getCount() > 0);
        // Calls the listener directly with position 0 and null views, so the first suggestion is
        // always the one chosen.
        profession.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** The address tab's first address: its CEP, the "PREENCHER" lookup, then the number. */
    static View fillFirstAddress(String cep, String number) {
        ExpandableListView list = view(R.id.expandable_list);
        // Child 1 of the list is taken as the first address's form.
        View form = list.getChildAt(1);
        EditText cepField = form.findViewById(R.id.txt_cadastroClienteEndereco_cep);
        EditText street = form.findViewById(R.id.txt_cadastroClienteEndereco_endereco);
        // Focus moves to each field before it is typed into, as a user's tap would do.
        cepField.requestFocus();
        cepField.setText(cep);
        form.findViewById(R.id.btn_cadastroClienteEndereco_preencher_cep).performClick();
        // The lookup is done only when the street is both enabled again and non-empty; waiting on
        // one of these alone could pass too early.
        waitFor(() -> street.isEnabled() && street.getText().length() > 0);
        EditText numberField = form.findViewById(R.id.txt_cadastroClienteEndereco_numero);
        numberField.requestFocus();
        numberField.setText(number);
        return form;
    }

    /** The address tab's second address made a copy of the first (its "repeat" button). */
    static void copyFirstAddress() {
        ExpandableListView list = view(R.id.expandable_list);
        AddressAdapter adapter = (AddressAdapter) list.getExpandableListAdapter();
        // Builds a fresh view for group 1 (the second address) with no convert view and clicks its
        // repeat button, so the adapter's own listener does the copy.
        adapter.getGroupView(1, true, null, list).findViewById(R.id.cliente_editar_obj_entidade_repetir_end).performClick();
        settle();
    }

}
