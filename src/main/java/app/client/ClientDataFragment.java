/*
 * Shows and edits a client's registration data in one form with two modes, an individual section
 * and a company section, plus shared e-mail and phone fields. onCreateView takes the Cliente and
 * order from the previous fragment, then loadFormFields copies the model into the widgets.
 * collectFormData copies the widgets back before navigation, and validateForm checks them. Remote
 * lookups by CPF, CNPJ, partner CPF or spouse CPF fill the model and can lock fields through three
 * blocked flags and setFieldValue. The fragment registers itself as the text watcher for eight
 * fields, so every programmatic setText happens between removeAllWatchers and addTextWatchers.
 */
package app.client;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.componentes.NewmAutoCompleteTextView;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.OpcaoBase;
import br.newm.afvconsorcio.model.Pessoa;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.Profissao;
import br.newm.afvconsorcio.model.Telefone;

import adapter.ProfissaoAdapter;
import app.dialog2.CpfCnpjDialog;
import app.dialog2.MessageDialog;
import app.dialog2.YesNoDialog;
import androidx.core.content.ContextCompat;
import app.sync.CompanyLookup;
import app.sync.ConjugeLookup;
import app.sync.PartnerLookup;
import app.sync.PersonLookup;
import app.ui.DatePeriodDialog;
import app.ui.ToastUtils;
import app.util.AppHelper;
import app.util.CpfCnpjUtils;
import app.util.EmailValidator;
import app.util.ErrorCallback;
import app.util.MaskUtils;
import db.AppDatabase;

import java.util.ArrayList;
import java.util.List;

import static app.util.AppHelper.convertDateFormat;
import static app.util.AppHelper.formatCnpj;
import static app.util.AppHelper.formatCpf;
import static app.util.AppHelper.formatDecimal;
import static app.util.AppHelper.hasNetwork;
import static app.util.AppHelper.indexOfId;
import static app.util.AppHelper.isBlank;
import static app.util.AppHelper.isEnabled;
import static app.util.AppHelper.isValidNumberOrExempt;
import static app.util.AppHelper.nullToEmpty;
import static app.util.AppHelper.parseDoubleOrZero;
import static app.util.AppHelper.removeFormatting;

/**
 * The fragment is its own click listener, back handler, text watcher and spinner listener, so one
 * instance of each callback serves many widgets and each method dispatches on the view or Editable
 * it receives.
 */
public class ClientDataFragment extends BaseFragment implements View.OnClickListener, NavigationActivity.BackHandler, TextWatcher, AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = "AFV-CadDadosCliFrag";
    /**
     * These keys are only written in onSaveInstanceState; nothing in this class reads them back.
     */
    private static final String CLIENTE_KEY = "cliente";
    private static final String PEDIDO_KEY = "pedido";
    private RadioButton radioPessoaFisica, radioJuridica;
    private LinearLayout containerFisica, containerJuridica;
    private EditText nameFisica, cpfFisica, rgFisica, birthFisica, orgaoEmissorFisica, email,
            telefone, celular;
    private EditText razaoSocial, nomeFantasia, cnpj, inscricaoEstadual, ramoAtividade, capitalSocial,
            faturamentoMedio, dataFundacao, socioMajoritario, rgSocio, cpfSocio, birthSocio,
            participacaoEmpresa, orgaoEmissorJuridica;
    /**
     * Spouse widgets live inside conjugeContainer, which onItemSelected shows only while the
     * marital status is "CASADO".
     */
    public EditText conjugeNome, conjugeCpf, conjugeRg, conjugeBirth, conjugeOrgaoEmissor;
    private NewmAutoCompleteTextView professionFisica;
    public NewmAutoCompleteTextView conjugeProfession;
    private FrameLayout continueButtonFrame, conjugeContainer;
    private Button enderecosButton;
    private RadioGroup groupSexoFisica, groupSexoJuridica, groupSexoConjuge;
    private RadioButton radioFemininoFisica, radioMasculinoFisica,
            radioMasculinoJuridica, radioFemininoJuridica;
    public RadioButton radioConjugeMasculino, radioConjugeFeminino;
    private Spinner spinnerCivilFisica, spinnerCivilJuridica;
    /**
     * Each spinner gets its own list from Cliente.getEstadosCivis, and indexOfId turns a model id
     * into a position in that list; an item with id 0 counts as "nothing selected" in
     * validateForm.
     */
    private ArrayList<OpcaoBase> estadosCivisJuridica, estadosCivisFisica;
    /**
     * Stays null while no dialog is on screen; showProgress creates it only when null and
     * dismissProgress resets it, so nested calls share one dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The model being edited, taken from the previous fragment in onCreateView; every load,
     * collect, clear and lookup method reads or writes it.
     */
    private Cliente cliente;
    private PedidoModel pedido;
    private ImageButton buscaCpfFisicaButton, buscaCnpjButton, buscaCpfJuridicaButton, buscaCpfConjugeButton;
    private CheckBox checkPoliticamenteExpostoFisica, checkPoliticamenteExpostoJuridica;
    /**
     * Boxed flags that are unboxed in plain if tests, so a null would throw; onCreateView replaces
     * null model flags with false before copying them here. true together with non-blank text
     * makes setFieldValue lock a field.
     */
    private Boolean socioBloqueado, clienteBloqueado, conjugeBloqueado;

    /**
     * Registers this fragment on the eight fields afterTextChanged handles. A TextView can hold
     * the same watcher twice, so every caller runs removeAllWatchers first to keep one
     * registration per field.
     */
    private void addTextWatchers() {
        professionFisica.addTextChangedListener(this);
        cpfFisica.addTextChangedListener(this);
        conjugeProfession.addTextChangedListener(this);
        cpfSocio.addTextChangedListener(this);
        conjugeCpf.addTextChangedListener(this);
        cnpj.addTextChangedListener(this);
        celular.addTextChangedListener(this);
        telefone.addTextChangedListener(this);
    }

    /**
     * Stores the id of the Profissao the user picked from the dropdown into the client or the
     * spouse. afterTextChanged resets that id to 0 on every edit, so a non-zero id means a list
     * item was chosen after the last typed change. For the spouse, the pick is ignored while
     * cliente has no Pessoa spouse.
     */
    private void onProfessionItemSelected(NewmAutoCompleteTextView targetProfessionView, int position) {

        if (targetProfessionView.equals(professionFisica)) {
            Profissao profession = (Profissao) professionFisica.getAdapter().getItem(position);
            cliente.setId_profissao(profession.getId());
        }
        else if (targetProfessionView.equals(conjugeProfession)) {
            if (cliente.getConjuge() != null) {
                Profissao profession = (Profissao) conjugeProfession.getAdapter().getItem(position);
                cliente.getConjuge().setId_profissao(profession.getId());
            }
        }
    }

    /**
     * Leaving the form is only allowed through this dialog: canPop always returns false and calls
     * it, and only the positive button pops the fragment, so cancelling keeps the user on the
     * screen.
     */
    public static void showExitConfirm()
    {

        final YesNoDialog yesNo = new YesNoDialog(ClientDataFragment.appContext, "Alerta",
                "ATENÇÃO: Os dados atuais serão perdidos! Deseja mesmo sair da tela de cadastro?")
        {
            @Override
            protected void onPositive() {
                NavigationActivity.popFragment();
            }
        };

        yesNo.show();
    }

    /**
     * Asks for a document before a new client can be edited, and only while the model has neither
     * CPF nor CNPJ. Cancelling or pressing back replaces the form with the client list, so the
     * form is never left open without a document attempt.
     */
    private void showDocumentSearch() {
        if (isBlank(cliente.getCpf()) && isBlank(cliente.getCnpj())) {

            CpfCnpjDialog cpfCnpjDialog = new CpfCnpjDialog(ClientDataFragment.appContext) {

                private void openClientList() {
                    dismiss();
                    NavigationActivity.replaceFragment(new ClientesFragment());
                }

                @Override
                protected void onValueConfirmed(String value) {
                    // The progress dialog opens before dispatch; checkCpfAndSearch calls
                    // showProgress again, which does nothing while this dialog exists, and each
                    // search branch closes it later.
                    showProgress();

                    // The dialog value is dispatched by its masked length: 14 characters means a
                    // formatted CPF (11 digits plus separators) and 18 a formatted CNPJ (14 digits
                    // plus separators). Any other length searches nothing and closes the progress
                    // dialog shown above.
                    switch (value.length()) {
                        case 14:
                            // The text is set before the radio on purpose. For new clients the
                            // radio fires the type listener, which runs collectFormData and so
                            // copies this document into the model before loadFormFields redraws;
                            // the search that follows then reads the formatted field.
                            cpfFisica.setText(value);
                            radioPessoaFisica.setChecked(true);
                            radioJuridica.setChecked(false);
                            checkCpfAndSearch();
                            break;
                        case 18:
                            cnpj.setText(value);
                            radioPessoaFisica.setChecked(false);
                            radioJuridica.setChecked(true);
                            checkCnpjAndSearch();
                            break;
                        default:
                            dismissProgress();
                            break;
                    }

                    // The CPF/CNPJ dialog itself always closes here, whatever branch ran, while
                    // the progress dialog is left to the search.
                    dismiss();
                }

                @Override
                protected void onCancel() {
                    openClientList();
                }

                @Override
                public void onBackPressed() {
                    openClientList();
                }
            };

            cpfCnpjDialog.show();
        }
    }

    /**
     * Creates a DatePeriodDialog bound to the given date field.
     *
     * @param dateEditText destination control
     * @return The new DatePeriodDialog
     */
    public static DatePeriodDialog createValidator(EditText dateEditText)
    {
        // One dialog per date field. attachValidatorTag stores it as the field's tag, and
        // validateForm casts getTag back to DatePeriodDialog to call isValidDate, so a date field
        // without a tag would throw there.
        DatePeriodDialog periodDialog = new DatePeriodDialog(ClientDataFragment.appContext, dateEditText, 30);
        return periodDialog;
    }

    /**
     * Copies the widgets of the visible mode into cliente. A tipo_pessoa other than "fisica" or
     * "juridica" skips both branches and only the blocked flag, e-mail and phones are written. Sex
     * is written only when a radio is checked, so an unchecked group keeps the previous model
     * value.
     */
    private void collectFormData() {

        if (cliente.getTipo_pessoa().equals("fisica")) {
            cliente.setNome(nameFisica.getText().toString());
            cliente.setCpf(cpfFisica.getText().toString());
            cliente.setRg(rgFisica.getText().toString());
            cliente.setData_nascimento(birthFisica.getText().toString());

            if (radioMasculinoFisica.isChecked()) {
                cliente.setSexo("M");
            }
            else if (radioFemininoFisica.isChecked()) {
                cliente.setSexo("F");
            }

            // The selected OpcaoBase id goes to the model directly; id 0 means no status was
            // chosen, and validateForm rejects it.
            cliente.setId_estado_civil(((OpcaoBase) spinnerCivilFisica.getSelectedItem()).getId());
            cliente.setPoliticamente_exposto_fisica(checkPoliticamenteExpostoFisica.isChecked());
            cliente.setOrgao_emissor(orgaoEmissorFisica.getText().toString());

            // Spouse data is copied only while a spouse object exists; onItemSelected creates one
            // for "CASADO" and sets it to null otherwise.
            Pessoa conjuge = cliente.getConjuge();

            if (conjuge != null) {
                conjuge.setBloqueado(conjugeBloqueado);
                conjuge.setNome(conjugeNome.getText().toString());
                conjuge.setCpf(conjugeCpf.getText().toString());
                conjuge.setRg(conjugeRg.getText().toString());
                conjuge.setData_nascimento(conjugeBirth.getText().toString());
                if (radioConjugeMasculino.isChecked()) {
                    conjuge.setSexo("M");
                }
                else if (radioConjugeFeminino.isChecked()) {
                    conjuge.setSexo("F");
                }
                conjuge.setOrgao_emissor(conjugeOrgaoEmissor.getText().toString());

                cliente.setBloqueado_conjuge(conjugeBloqueado);
            }
        }
        else if (cliente.getTipo_pessoa().equals("juridica")) {
            // In company mode the partner's RG, CPF and birth date share the same cpf, rg and
            // data_nascimento fields the individual mode uses; the company identifier goes to
            // cnpj.
            cliente.setRazao_social(razaoSocial.getText().toString());
            cliente.setNome(nomeFantasia.getText().toString());
            cliente.setCnpj(cnpj.getText().toString());
            cliente.setIe(inscricaoEstadual.getText().toString());
            cliente.setRamo_atividade(ramoAtividade.getText().toString());
            // Money and percentage fields go through parseDoubleOrZero, so blank or unparsable
            // text is stored as 0, which validateForm then rejects for capital and revenue.
            cliente.setCapital_social(parseDoubleOrZero(capitalSocial.getText().toString()));
            cliente.setFaturamento_medio(parseDoubleOrZero(faturamentoMedio.getText().toString()));
            cliente.setPoliticamente_exposto_juridica(checkPoliticamenteExpostoJuridica.isChecked());
            cliente.setData_fundacao(dataFundacao.getText().toString());
            cliente.setParticipacao_empresa(parseDoubleOrZero(participacaoEmpresa.getText().toString()));
            cliente.setSocio_majoritario(socioMajoritario.getText().toString());
            cliente.setRg(rgSocio.getText().toString());
            cliente.setCpf(cpfSocio.getText().toString());
            cliente.setData_nascimento(birthSocio.getText().toString());
            cliente.setPoliticamente_exposto_fisica(checkPoliticamenteExpostoFisica.isChecked());

            if (radioMasculinoJuridica.isChecked()) {
                cliente.setSexo("M");
            }
            else if (radioFemininoJuridica.isChecked()) {
                cliente.setSexo("F");
            }

            cliente.setId_estado_civil(((OpcaoBase) spinnerCivilJuridica.getSelectedItem()).getId());
            cliente.setOrgao_emissor(orgaoEmissorJuridica.getText().toString());

            cliente.setBloqueado_socio(socioBloqueado);
            // The partner's name and CPF are also copied into the complementary-data fields, so
            // both places carry the same values.
            cliente.setAdmProcMand(socioMajoritario.getText().toString());
            cliente.setCpf_dados_complementares(cpfSocio.getText().toString());
        }

        cliente.setBloqueado_cliente(clienteBloqueado);

        // The e-mail list is replaced with a single entry holding the field text, even when that
        // text is empty; validateForm then reports the EmailValidator message for it.
        ArrayList<EmailPedido> emails = new ArrayList<>();
        EmailPedido email1 = new EmailPedido();
        email1.setEmail(email.getText().toString());
        emails.add(email1);
        cliente.setEmails(emails);

        // Phones are rebuilt from scratch. Type 1 is what loadFormFields puts back into the
        // telefone field and type 6 into celular; an empty field adds no entry, so the list can
        // end up empty.
        ArrayList<Telefone> telefones = new ArrayList<>();
        Telefone telefoneFixo = new Telefone();

        if (!telefone.getText().toString().isEmpty()) {
            telefoneFixo.setId_tipo_telefone(1);
            // Numbers are stored without mask characters, and formatPhone re-applies the mask when
            // they are shown again.
            telefoneFixo.setTelefone(removeFormatting(telefone.getText().toString()));
            telefones.add(telefoneFixo);
        }

        if (!celular.getText().toString().isEmpty()) {
            Telefone telefoneCelular = new Telefone();
            telefoneCelular.setId_tipo_telefone(6);
            telefoneCelular.setTelefone(removeFormatting(celular.getText().toString()));
            telefones.add(telefoneCelular);
        }

        cliente.setTelefones(telefones);

    }

    /**
     * Re-masks a CNPJ field in place. With 14 or more stripped characters the text is formatted
     * and the cursor moves to the end; below that the field shows the stripped text and the cursor
     * is clamped, e.g. stripped length 5 with cursor at 7 leaves the cursor at 5. setText would
     * re-enter afterTextChanged, so callers detach the watchers first.
     */
    private void formatCnpjField(EditText targetEditText) {
        String cnpjText = removeFormatting(targetEditText.getText().toString());
        int cursorPosition = targetEditText.getSelectionStart();

        if (cnpjText.length() >= 14) {
            cnpjText = formatCnpj(cnpjText);
            targetEditText.setText(cnpjText);
            cursorPosition = cnpjText.length();
        }
        else {
            targetEditText.setText(cnpjText);
            cursorPosition = Math.min(cursorPosition, cnpjText.length());
        }

        targetEditText.setSelection(cursorPosition);
    }

    /**
     * Same as formatCnpjField with a threshold of 11 characters. Example: typing the 11th digit
     * turns the field into the formatCpf result with the cursor at its end; with 9 digits the
     * field just shows the 9 digits.
     */
    private void formatCpfField(EditText targetEditText) {

        String cpfText = removeFormatting(targetEditText.getText().toString());
        int cursor = targetEditText.getSelectionStart();

        if (cpfText.length() >= 11) {
            cpfText = formatCpf(cpfText);
            targetEditText.setText(cpfText);
            cursor = cpfText.length();
        }
        else {
            targetEditText.setText(cpfText);
            cursor = Math.min(cursor, cpfText.length());
        }

        targetEditText.setSelection(cursor);
    }

    /**
     * Detaches the watcher from the CNPJ field alone; loadFormFields calls it before writing that
     * field.
     */
    private void removeCnpjWatcher() {
        cnpj.removeTextChangedListener(this);
    }

    /**
     * Detaches the watcher from the individual CPF field alone, paired with the CPF write in
     * loadFormFields.
     */
    private void removeCpfWatcher() {
        cpfFisica.removeTextChangedListener(this);
    }

    /**
     * Undoes addTextWatchers for the same eight fields, so writes that follow do not trigger
     * afterTextChanged; each call removes one registration per field.
     */
    private void removeAllWatchers() {
        professionFisica.removeTextChangedListener(this);

        cpfFisica.removeTextChangedListener(this);
        conjugeProfession.removeTextChangedListener(this);
        cpfSocio.removeTextChangedListener(this);
        conjugeCpf.removeTextChangedListener(this);
        cnpj.removeTextChangedListener(this);
        celular.removeTextChangedListener(this);
        telefone.removeTextChangedListener(this);
    }

    /**
     * Fills the spouse widgets from the model's spouse, or from an empty Pessoa when there is
     * none, so text fields fall back to empty strings. It ends with addTextWatchers. When
     * loadFormFields calls it, that outer method's finally removes and re-adds the watchers again,
     * so no field keeps a second registration.
     */
    private void loadConjuge() {

        removeAllWatchers();
        Pessoa conjuge = (cliente.getConjuge() != null) ? cliente.getConjuge() : new Pessoa();

        conjugeNome.setText(nullToEmpty(conjuge.getNome()));
        conjugeCpf.setText(nullToEmpty(conjuge.getCpf()));
        formatCpfField(conjugeCpf);
        conjugeRg.setText(nullToEmpty(conjuge.getRg()));

        String data_nascimento = nullToEmpty(conjuge.getData_nascimento());
        // The date is stored in isoDateFormat and shown in brDateFormat; an empty date leaves the
        // field's current text untouched.
        if (!data_nascimento.isEmpty()) {
            data_nascimento = convertDateFormat(
                    conjuge.getData_nascimento(), isoDateFormat, brDateFormat);
            conjugeBirth.setText(data_nascimento);
        }

        // The profession field shows the name Profissao.getProfissao gives for the stored id;
        // writing it runs no watcher, so the id is not reset to 0 here.
        conjugeProfession.setText(Profissao.getProfissao(conjuge.getId_profissao()));

        // Sex radios are only checked for "M" or "F"; any other value leaves the group as it was.
        if (nullToEmpty(conjuge.getSexo()).equals("M")) {
            radioConjugeMasculino.setChecked(true);
        }
        else if (nullToEmpty(conjuge.getSexo()).equals("F")) {
            radioConjugeFeminino.setChecked(true);
        }

        conjugeOrgaoEmissor.setText(nullToEmpty(conjuge.getOrgao_emissor()));

        addTextWatchers();
    }

    private void attachValidatorTag(EditText controlView) {
        controlView.setTag(createValidator(controlView));
    }

    /**
     * Redraws only the partner part of the company form after a partner lookup. If getSexo returns
     * null, equals throws, the catch logs it, and the two blocked-flag assignments below are
     * skipped. The finally always restores exactly one watcher per field.
     */
    private void loadJuridicaFields() {

        removeAllWatchers();

        try {
            radioJuridica.setChecked(true);

            socioMajoritario.setText(nullToEmpty(cliente.getSocio_majoritario()));
            cpfSocio.setText(nullToEmpty(cliente.getCpf()));
            formatCpfField(cpfSocio);
            rgSocio.setText((cliente.getRg()));

            String data_nascimento = nullToEmpty(cliente.getData_nascimento());

            if (!data_nascimento.isEmpty()) {
                data_nascimento = convertDateFormat(
                        cliente.getData_nascimento(), isoDateFormat, brDateFormat);
                birthSocio.setText(data_nascimento);
            }

            checkPoliticamenteExpostoJuridica.setChecked(cliente.isPoliticamente_exposto_juridica());

            spinnerCivilJuridica.setSelection(indexOfId(
                    estadosCivisJuridica, cliente.getId_estado_civil()));

            if (cliente.getSexo().equals("M")) {
                radioMasculinoJuridica.setChecked(true);
            }
            else if (cliente.getSexo().equals("F")) {
                radioFemininoJuridica.setChecked(true);
            }

            // Both flags are re-read from the model, so they reflect what searchSocio stored, not
            // what it assigned to the fields just before.
            socioBloqueado = cliente.getBloqueado_socio();
            clienteBloqueado = cliente.getBloqueado_cliente();
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        } finally {
            removeAllWatchers();
            addTextWatchers();
        }
    }

    /**
     * Copies the whole model into the widgets for the current tipo_pessoa, then the shared e-mail
     * and phones. Dates and phones are written only when present, so clearing methods must blank
     * those fields themselves. Any exception is logged and stops the remaining writes, and the
     * finally reattaches the watchers once.
     */
    private void loadFormFields() {

        removeAllWatchers();

        try {
            if (cliente.getTipo_pessoa().equals("fisica")) {
                radioPessoaFisica.setChecked(true);
                nameFisica.setText(nullToEmpty(cliente.getNome()));
                removeCpfWatcher();
                cpfFisica.setText(nullToEmpty(cliente.getCpf()));
                formatCpfField(cpfFisica);
                rgFisica.setText(nullToEmpty(cliente.getRg()));

                String nascimento = nullToEmpty(cliente.getData_nascimento());

                if (!nascimento.isEmpty()) {
                    nascimento = convertDateFormat(
                            cliente.getData_nascimento(), isoDateFormat, brDateFormat);
                    birthFisica.setText(nascimento);
                }

                spinnerCivilFisica.setSelection(indexOfId(
                        estadosCivisFisica, cliente.getId_estado_civil()));

                professionFisica.setText(Profissao.getProfissao(cliente.getId_profissao()));

                checkPoliticamenteExpostoFisica.setChecked(cliente.isPoliticamente_exposto_fisica());

                if (cliente.getSexo().equals("M")) {
                    radioMasculinoFisica.setChecked(true);
                }
                else if (cliente.getSexo().equals("F")) {
                    radioFemininoFisica.setChecked(true);
                }

                orgaoEmissorFisica.setText(nullToEmpty(cliente.getOrgao_emissor()));

                // The spouse flag must be set before loadConjuge, and applyBlockedState later
                // reads it to lock the spouse fields.
                conjugeBloqueado = cliente.getBloqueado_conjuge();

                loadConjuge();
            }
            else if (cliente.getTipo_pessoa().equals("juridica")) {
                radioJuridica.setChecked(true);

                razaoSocial.setText(nullToEmpty(cliente.getRazao_social()));
                nomeFantasia.setText(nullToEmpty(cliente.getNome()));
                removeCnpjWatcher();
                cnpj.setText(nullToEmpty(cliente.getCnpj()));
                formatCnpjField(cnpj);
                inscricaoEstadual.setText(nullToEmpty(cliente.getIe()));
                ramoAtividade.setText(nullToEmpty(cliente.getRamo_atividade()));
                // Numbers are shown through formatDecimal, and collectFormData reads them back
                // with parseDoubleOrZero.
                capitalSocial.setText(formatDecimal(cliente.getCapital_social()));
                faturamentoMedio.setText(formatDecimal(cliente.getFaturamento_medio()));
                checkPoliticamenteExpostoJuridica.setChecked(cliente.isPoliticamente_exposto_juridica());

                String data_fundacao = nullToEmpty(cliente.getData_fundacao());

                if (!data_fundacao.isEmpty()) {
                    data_fundacao = convertDateFormat(
                            cliente.getData_fundacao(), isoDateFormat, brDateFormat);
                    dataFundacao.setText(data_fundacao);
                }

                participacaoEmpresa.setText(formatDecimal(cliente.getParticipacao_empresa()));
                socioMajoritario.setText(nullToEmpty(cliente.getSocio_majoritario()));
                cpfSocio.setText(nullToEmpty(cliente.getCpf()));
                formatCpfField(cpfSocio);
                // The RG is written without nullToEmpty, unlike most fields here.
                rgSocio.setText((cliente.getRg()));

                String dataNascimento = nullToEmpty(cliente.getData_nascimento());

                if (!dataNascimento.isEmpty()) {
                    dataNascimento = convertDateFormat(
                            cliente.getData_nascimento(), isoDateFormat, brDateFormat);
                    birthSocio.setText(dataNascimento);
                }

                checkPoliticamenteExpostoJuridica.setChecked(cliente.isPoliticamente_exposto_juridica());

                spinnerCivilJuridica.setSelection(indexOfId(
                        estadosCivisJuridica, cliente.getId_estado_civil()));

                if (cliente.getSexo().equals("M")) {
                    radioMasculinoJuridica.setChecked(true);
                }
                else if (cliente.getSexo().equals("F")) {
                    radioFemininoJuridica.setChecked(true);
                }

                orgaoEmissorJuridica.setText(nullToEmpty(cliente.getOrgao_emissor()));

                socioBloqueado = cliente.getBloqueado_socio();
            }

            // The client flag is read for both modes. The e-mail field shows only the first
            // address in the list, or nothing when the list is empty.
            clienteBloqueado = cliente.getBloqueado_cliente();
            email.setText((cliente.getEmails().size() > 0) ? cliente.getEmails().get(0).getEmail(): "");

            if (cliente.getTelefones().size() > 0) {

                // Each phone of type 6 overwrites celular and each of type 1 overwrites telefone,
                // so with two mobile entries the second one is shown; other types are ignored.
                for (int i = 0; i < cliente.getTelefones().size(); i++) {
                    if (cliente.getTelefones().get(i).getId_tipo_telefone() == 6) {
                        String phone = cliente.getTelefones().get(i).getTelefone();
                        celular.setText(AppHelper.formatPhone(nullToEmpty(phone)));
                    }
                    else if (cliente.getTelefones().get(i).getId_tipo_telefone() == 1) {
                        String phone = cliente.getTelefones().get(i).getTelefone();
                        telefone.setText(AppHelper.formatPhone(nullToEmpty(phone)));
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        } finally {
            removeAllWatchers();
            addTextWatchers();
        }
    }

    /**
     * Reports whether no other local client uses this CNPJ. Fewer than 14 stripped characters
     * returns false, which validateForm turns into a "fill in" message rather than "already
     * registered". When idCliente is non-zero that row is excluded, so editing client 42 with its
     * own CNPJ finds no match and returns true. A query failure is logged and also returns false.
     */
    public static boolean isCnpjAvailable(String cnpj, int idCliente) {

        cnpj = removeFormatting(cnpj);

        if (cnpj.length() < 14) {
            return false;
        }

        String whereClause = (idCliente != 0) ? "AND id_cliente != " + idCliente : "";
        boolean cnpjDisponivel = false;

        SQLiteDatabase database = AppDatabase.getDatabase();
        Cursor cursorCliente = null;

        try {
            cursorCliente = database.query(
                    "tb_cliente",
                    new String[] { "id_cliente" },
                    "cnpj = ? " + whereClause,
                    new String[] { cnpj },
                    null,
                    null,
                    null);

            // Availability is the absence of any row: moveToFirst returns false on an empty
            // result.
            cnpjDisponivel = !cursorCliente.moveToFirst();
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "failed validate", ex);
        } finally {
            if (cursorCliente != null) {
                cursorCliente.close();
            }
        }

        return cnpjDisponivel;
    }

    /**
     * Same check as isCnpjAvailable for CPFs, with a threshold of 11 stripped characters. Only
     * rows with a null or empty cnpj count, because company rows store the partner's CPF in the
     * same column. It is also limited to the user id read from the app preferences (default 0).
     */
    public static boolean isCpfAvailable(String cpf, int id_cliente) {

        cpf = removeFormatting(cpf);

        if (cpf.length() < 11) {
            return false;
        }

        String whereClause = (id_cliente != 0) ? "AND id_cliente != " + id_cliente : "";
        boolean cpfDisponivel = false;

        SQLiteDatabase database = AppDatabase.getDatabase();
        Cursor cursorCliente = null;

        try {
            int userId = AFVApplication.getPreferences().getInt(
                    "29275abebd0118445cac2dac62cf4ff3", 0);

            cursorCliente = database.query(
                    "tb_cliente",
                    new String[] { "id_cliente" },
                    "cpf = ? AND (cnpj IS NULL OR cnpj = '') AND id_usuario = ? " + whereClause,
                    new String[] { cpf, String.valueOf(userId) },
                    null,
                    null,
                    null);

            cpfDisponivel = !cursorCliente.moveToFirst();
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "failed validate", ex);
        } finally {
            if (cursorCliente != null) {
                cursorCliente.close();
            }
        }

        return cpfDisponivel;
    }

    /**
     * Checks the visible mode field by field and stops at the first failure, which gets an error
     * text and is remembered for focus. The phone and e-mail checks always run afterwards. Phones
     * and e-mails are read from the model, so the result reflects the last collectFormData or
     * load, not unsaved typing in those two fields.
     */
    private boolean validateForm() {

        boolean continuar = true, telefoneValido = true, emailValido = true;
        View controlToFocus = null;
        boolean hasMobilePhone = false;
        boolean hasLocalPhone = false;

        if (radioPessoaFisica.isChecked()) {
            if (nameFisica.getText().toString().trim().isEmpty()) {
                nameFisica.setError("Preencha o Nome");
                controlToFocus = nameFisica;
                continuar = false;
            }
            else if (!isCpfAvailable(cpfFisica.getText().toString(), cliente.getId_cliente())) {
                // The message depends on why availability failed: an empty field asks for the CPF,
                // 11 or more stripped characters means a duplicate, and anything shorter asks for
                // a correct CPF.
                String cpfErrorMessage = (cpfFisica.getText().length() == 0) ?
                        "Preencha o CPF" :
                        (removeFormatting(cpfFisica.getText().toString()).length() >= 11) ?
                                "Este CPF já foi cadastrado" :
                                "Preencha corretamente o CPF";
                cpfFisica.setError(cpfErrorMessage);
                controlToFocus = cpfFisica;
                continuar = false;
            }
            else if (!CpfCnpjUtils.isValidCpf(removeFormatting(cpfFisica.getText().toString()))) {
                cpfFisica.setError("Preencha um CPF válido");
                controlToFocus = cpfFisica;
                continuar = false;
            }
            else if (rgFisica.getText().toString().trim().isEmpty()) {
                rgFisica.setError("Preencha o RG");
                controlToFocus = rgFisica;
                continuar = false;
            }
            else if (birthFisica.getText().toString().trim().isEmpty()) {
                ToastUtils.showToast(appContext, "Informe a Data de nascimento");
                birthFisica.setError("Informe a Data de nascimento");
                controlToFocus = birthFisica;
                continuar = false;
            }
            else {

                // The birth field's tag is the DatePeriodDialog set in onCreateView; it is given
                // the model's stored birth date, not the field text as in the spouse branch.
                DatePeriodDialog datePeriodDialog = (DatePeriodDialog) birthFisica.getTag();

                if (!datePeriodDialog.isValidDate(cliente.getData_nascimento())) {

                    continuar = false;
                }
                else if (!radioMasculinoFisica.isChecked() && !radioFemininoFisica.isChecked()) {
                    ToastUtils.showToast(appContext, "Selecione um Sexo");
                    continuar = false;
                }
                else if (((OpcaoBase) spinnerCivilFisica.getSelectedItem()).getId() == 0) {
                    ToastUtils.showToast(appContext, "Selecione um estado civil");
                    continuar = false;
                }
                else if (cliente.getId_profissao() == 0) {
                    professionFisica.setText("");
                    professionFisica.setError("Selecione uma profissão");
                    controlToFocus = professionFisica;
                    continuar = false;
                }
                else if (orgaoEmissorFisica.getText().toString().trim().isEmpty()) {
                    orgaoEmissorFisica.setError("Preencha o Órgão Emissor");
                    controlToFocus = orgaoEmissorFisica;
                    continuar = false;
                }
                else if (cliente.getConjuge() != null) {
                    if (conjugeNome.getText().toString().trim().isEmpty()) {
                        conjugeNome.setError("Preencha o Nome");
                        controlToFocus = conjugeNome;
                        continuar = false;
                    }
                    else if (conjugeCpf.getText().length() == 0) {
                        conjugeCpf.setError("Preencha o CPF");
                        controlToFocus = conjugeCpf;
                        continuar = false;
                    }
                    else if (removeFormatting(conjugeCpf.getText().toString()).length() < 11) {
                        conjugeCpf.setError("Preencha corretamente o CPF");
                        controlToFocus = conjugeCpf;
                        continuar = false;
                    }
                    else if (!CpfCnpjUtils.isValidCpf(removeFormatting(conjugeCpf.getText().toString()))) {
                        conjugeCpf.setError("Preencha um CPF válido");
                        controlToFocus = conjugeCpf;
                        continuar = false;
                    }
                    else if (conjugeRg.getText().toString().trim().isEmpty()) {
                        conjugeRg.setError("Preencha o RG");
                        controlToFocus = conjugeRg;
                        continuar = false;
                    }
                    else if (conjugeOrgaoEmissor.getText().toString().trim().isEmpty()) {
                        conjugeOrgaoEmissor.setError("Preencha o Órgão Emissor");
                        controlToFocus = conjugeOrgaoEmissor;
                        continuar = false;
                    }
                    else if (conjugeBirth.getText().toString().trim().isEmpty()) {
                        ToastUtils.showToast(appContext, "Informe a Data de nascimento");
                        conjugeBirth.setError("Informe a Data de nascimento");
                        controlToFocus = conjugeBirth;
                        continuar = false;
                    }
                    else if (!((DatePeriodDialog) conjugeBirth.getTag()).isValidDate(conjugeBirth.getText().toString())) {
                        continuar = false;
                    }
                    else if (!radioConjugeMasculino.isChecked() && !radioConjugeFeminino.isChecked()) {
                        ToastUtils.showToast(appContext, "Selecione um Sexo");
                        continuar = false;
                    }
                    else if (cliente.getConjuge().getId_profissao() == 0) {
                        conjugeProfession.setText("");
                        conjugeProfession.setError("Selecione uma profissão");
                        controlToFocus = conjugeProfession;
                        continuar = false;
                    }
                }
            }
        }
        else {
            // Company checks run in screen order, from company data through the partner's
            // identity; the numeric checks come last inside the date branch.
            if (razaoSocial.getText().toString().trim().isEmpty()) {
                razaoSocial.setError("Preencha a Razão social");
                controlToFocus = razaoSocial;
                continuar = false;
            } else if (nomeFantasia.getText().toString().trim().isEmpty()) {
                nomeFantasia.setError("Preencha o Nome fantasia");
                controlToFocus = nomeFantasia;
                continuar = false;
            }
            else if (!isCnpjAvailable(cnpj.getText().toString(), cliente.getId_cliente())) {
                String cnpjErrorMessage = (cnpj.getText().length() == 0) ?
                        "Preencha o CNPJ" :
                        (removeFormatting(cnpj.getText().toString()).length() >= 14) ?
                                "Este CNPJ já foi cadastrado" :
                                "Preencha corretamente o CNPJ";
                cnpj.setError(cnpjErrorMessage);
                controlToFocus = cnpj;
                continuar = false;
            }
            else if (!CpfCnpjUtils.isValidCnpj(removeFormatting(cnpj.getText().toString()))) {
                cnpj.setError("Preencha corretamente o CNPJ");
                controlToFocus = cnpj;
                continuar = false;
            }
            else if (!isValidNumberOrExempt(inscricaoEstadual.getText().toString())) {
                inscricaoEstadual.setError("Preencha corretamente a Inscrição estadual");
                controlToFocus = inscricaoEstadual;
                continuar = false;
            } else if (ramoAtividade.getText().toString().trim().isEmpty()) {
                ramoAtividade.setError("Preencha corretamente o ramo de atividade");
                controlToFocus = ramoAtividade;
                continuar = false;
            }
            else if (dataFundacao.getText().toString().trim().isEmpty()) {
                ToastUtils.showToast(appContext, "Informe a Data de fundação");
                dataFundacao.setError("Informe a Data de fundação");
                controlToFocus = dataFundacao;
                continuar = false;
            }
            else if (socioMajoritario.getText().toString().trim().isEmpty()) {

                socioMajoritario.setError("Preencha o Sócio majoritário");
                controlToFocus = socioMajoritario;
                continuar = false;
            }
            else if (cpfSocio.getText().length() < 14) {
                String socioCpfErro = (cpfSocio.getText().length() == 0) ?
                        "Preencha o CPF" : "Preencha corretamente o CPF";
                cpfSocio.setError(socioCpfErro);
                controlToFocus = cpfSocio;
                continuar = false;
            }
            else if (!CpfCnpjUtils.isValidCpf(removeFormatting(cpfSocio.getText().toString()))) {
                cpfSocio.setError("Preencha um CPF válido");
                controlToFocus = cpfSocio;
                continuar = false;
            }
            else if (rgSocio.getText().toString().trim().isEmpty()) {
                rgSocio.setError("Preencha o RG");
                controlToFocus = rgSocio;
                continuar = false;
            }
            else if (birthSocio.getText().toString().isEmpty()) {
                ToastUtils.showToast(appContext, "Informe a Data de nascimento");
                birthSocio.setError("Informe a Data de nascimento");
                controlToFocus = birthSocio;
                continuar = false;
            }
            else {
                DatePeriodDialog datePeriodDialog = (DatePeriodDialog) birthSocio.getTag();

                if (!datePeriodDialog.isValidDate(cliente.getData_nascimento())) {
                    continuar = false;
                }
                else if (!radioMasculinoJuridica.isChecked() && !radioFemininoJuridica.isChecked()) {
                    ToastUtils.showToast(appContext, "Selecione um Sexo");
                    continuar = false;
                }
                else if (parseDoubleOrZero(capitalSocial.getText().toString()) == 0) {
                    capitalSocial.setError("Preencha o Capital social");
                    controlToFocus = capitalSocial;
                    continuar = false;
                }
                else if (parseDoubleOrZero(faturamentoMedio.getText().toString()) == 0) {
                    faturamentoMedio.setError("Preencha o Faturamento médio");
                    controlToFocus = faturamentoMedio;
                    continuar = false;
                }
                else if (parseDoubleOrZero(participacaoEmpresa.getText().toString()) > 100 ||
                        parseDoubleOrZero(participacaoEmpresa.getText().toString()) <= 0) {
                    participacaoEmpresa.setError("Preencha corretamente a porcentagem de participação na empresa");
                    controlToFocus = participacaoEmpresa;
                    continuar = false;
                }
                else if (((OpcaoBase) spinnerCivilJuridica.getSelectedItem()).getId() == 0) {
                    ToastUtils.showToast(appContext, "Selecione um estado civil");
                    continuar = false;
                } else if (orgaoEmissorJuridica.getText().toString().trim().isEmpty()) {
                    orgaoEmissorJuridica.setError("Preencha o Órgão Emissor");
                    controlToFocus = orgaoEmissorJuridica;
                    continuar = false;
                }
            }
        }

        // Field-level focus is requested first; the phone checks below may request focus again,
        // and the last request wins.
        if (controlToFocus != null) {
            controlToFocus.requestFocus();
        }

        if (cliente.getTelefones().size() > 0)
        {
            for (Telefone telefone : cliente.getTelefones())
            {
                // Digits only, so a masked "(11) 3333-4444" counts as 10 digits.
                String fullPhone = MaskUtils.digitsOnly(nullToEmpty(telefone.getTelefone()).trim());

                // A landline with 1 to 9 digits is rejected; an empty one is skipped here.
                if (telefone.getId_tipo_telefone() == 1 && !fullPhone.isEmpty() &&
                        fullPhone.length() < 10)
                {
                    telefoneValido = false;
                }

                // A landline whose third digit (the first one after the two-digit area code) is 9
                // and whose length is at most 10 looks like a mobile number missing a digit. This
                // reads the landline field text and is skipped when it has fewer than 3 digits.
                if (telefone.getId_tipo_telefone() == 1
                        && MaskUtils.digitsOnly(this.telefone.getText().toString()).length() > 2
                        && MaskUtils.digitsOnly(this.telefone.getText().toString()).charAt(2) == '9'
                        && fullPhone.length() <= 10) {
                    telefoneValido = false;
                }

                // Any type-1 entry counts as a landline, even one just marked invalid; a missing
                // landline gets its own error below.
                if (telefone.getId_tipo_telefone() == 1) {
                    hasLocalPhone = true;
                }

                // A mobile needs more than 10 digits and a 9 as the third digit of the celular
                // field; only then is hasMobilePhone set. A shorter mobile leaves the flag false
                // and gets the generic error below.
                if (telefone.getId_tipo_telefone() == 6 && fullPhone.length() > 10) {

                    if (MaskUtils.digitsOnly(celular.getText().toString()).charAt(2) != '9') {
                        celular.setError("Digite o Celular com o dígito 9.");
                        celular.requestFocus();
                    } else {
                        hasMobilePhone = true;
                    }

                }
            }
        }

        // These requests come after the field checks, so a missing landline takes focus over a
        // missing mobile, which takes focus over the first failing field.
        if (!hasMobilePhone) {
            celular.setError("Preencha corretamente o celular");
            celular.requestFocus();
        }

        if (!hasLocalPhone) {
            telefone.setError("Caso não possua telefone fixo, repita o número do celular");
            telefone.requestFocus();
        }

        if (!telefoneValido) {
            ToastUtils.showToast(appContext, "Preencha corretamente o telefone fixo ou use o mesmo número de celular");
        }

        List<EmailPedido> emails = cliente.getEmails();

        // Only the first failing address is reported; an empty errorMessage from EmailValidator
        // means that address passed.
        if (emails.size() > 0) {

            for (EmailPedido emailPedido : emails) {

                String errorMessage = EmailValidator.emailErrorMessage(emailPedido.getEmail());

                if (!errorMessage.equals("")) {
                    emailValido = false;
                    ToastUtils.showToast(appContext, errorMessage);

                    // sair do foreach após o primeiro erro
                    break;
                }
            }
        }
        else {
            emailValido = false;
            ToastUtils.showToast(appContext, "Preencha o e-mail");
        }

        if (!telefoneValido || !hasMobilePhone || !emailValido || !hasLocalPhone) {
            return continuar;
        }

        return true;
    }

    /**
     * Locks the fields of every party whose flag is true, using setFieldValue with the current
     * text, so only non-blank fields are disabled and greyed. Sex radios are disabled only when
     * one of them is checked. A locked client also disables the type radios, so a looked-up person
     * cannot be switched to the other mode. The method reads field text, so it runs after a load.
     */
    public void applyBlockedState() {

        if (conjugeBloqueado) {
            setFieldValue(conjugeNome, conjugeNome.getText().toString(), conjugeBloqueado);
            setFieldValue(conjugeRg, conjugeRg.getText().toString(), conjugeBloqueado);
            setFieldValue(conjugeBirth, conjugeBirth.getText().toString(), conjugeBloqueado);

            if (radioConjugeMasculino.isChecked() || radioConjugeFeminino.isChecked()) {
                radioConjugeMasculino.setEnabled(false);
                radioConjugeFeminino.setEnabled(false);
            }
        }

        if (socioBloqueado) {
            setFieldValue(birthSocio, birthSocio.getText().toString(), socioBloqueado);
            setFieldValue(socioMajoritario, socioMajoritario.getText().toString(), socioBloqueado);
            setFieldValue(rgSocio, rgSocio.getText().toString(), socioBloqueado);

            if (radioMasculinoJuridica.isChecked() || radioFemininoJuridica.isChecked()) {
                radioMasculinoJuridica.setEnabled(false);
                radioFemininoJuridica.setEnabled(false);
            }
        }

        if (clienteBloqueado) {
            if (cliente.getTipo_pessoa().equals("fisica")) {
                setFieldValue(birthFisica, birthFisica.getText().toString(), clienteBloqueado);
                setFieldValue(nameFisica, nameFisica.getText().toString(), clienteBloqueado);
                setFieldValue(rgFisica, rgFisica.getText().toString(), clienteBloqueado);

                if (radioFemininoFisica.isChecked() || radioMasculinoFisica.isChecked()) {
                    radioFemininoFisica.setEnabled(false);
                    radioMasculinoFisica.setEnabled(false);
                }
            }
            else if (cliente.getTipo_pessoa().equals("juridica")) {
                // For companies the locked values come from the model, so these fields are
                // rewritten as well as locked.
                setFieldValue(nomeFantasia, cliente.getNome(), cliente.getBloqueado_cliente());
                setFieldValue(razaoSocial, cliente.getRazao_social(), cliente.getBloqueado_cliente());
            }

            radioPessoaFisica.setEnabled(false);
            radioJuridica.setEnabled(false);
        }
    }

    /**
     * Looks up the spouse by the spouse CPF together with the client's CPF, when the network is up
     * and the spouse CPF passes check digits. A thrown exception only closes the progress dialog;
     * errors reported through the callback also show a toast.
     */
    public void searchConjuge() {

        if (hasNetwork()) {

            String conjugeCpf = removeFormatting(this.conjugeCpf.getText().toString());
            String cpf = removeFormatting(cpfFisica.getText().toString());

            if (CpfCnpjUtils.isValidCpf(conjugeCpf)) {

                showProgress();

                try {
                    ConjugeLookup.fetchConjuge(cpf, conjugeCpf, new ErrorCallback<Pessoa>() {

                        @Override
                        public void onResult(final Pessoa conjuge) {

                            // The result replaces the model's spouse before loadConjuge, because
                            // loadConjuge reads cliente.getConjuge.
                            cliente.setConjuge(conjuge);
                            loadConjuge();

                            setFieldValue(conjugeNome, conjugeNome.getText().toString(), conjuge.isBloqueado());
                            setFieldValue(conjugeRg, conjugeRg.getText().toString(), conjuge.isBloqueado());
                            setFieldValue(conjugeBirth, conjugeBirth.getText().toString(), conjuge.isBloqueado());

                            if (conjuge.getSexo().equals("M") || conjuge.getSexo().equals("F")) {
                                radioConjugeMasculino.setEnabled(false);
                                radioConjugeFeminino.setEnabled(false);
                            }

                            // The spouse flag takes whatever isEnabled returns, and
                            // applyBlockedState then locks the spouse fields when it is true.
                            conjugeBloqueado = isEnabled();
                            applyBlockedState();

                            dismissProgress();
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                            // Fields filled by an earlier lookup are cleared on failure so they do
                            // not stay locked next to a different CPF.
                            if (conjugeBloqueado) {
                                clearConjuge();
                            }

                            dismissProgress();
                        }
                    });
                }
                catch (Exception ex) {
                    dismissProgress();
                }
            }
            else {
                Toast.makeText(getActivity(), "Preencha corretamente o CPF",
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.conexao_indisponivel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the individual part of the model from the lookup result, then redraws and locks it.
     * Issue date and bank data are copied only when present, and both parents' names only when the
     * mother's name is present, so older values survive a partial result. On error the model is
     * cleared but the typed CPF is kept, and the toast depends on isEnabled.
     */
    public void searchPessoaFisica(String cpf) {

        showProgress();
        PersonLookup.lookupPerson(appContext, cpf, new ErrorCallback<Cliente>() {

            @Override
            public void onResult(Cliente pessoaFisica) {

                radioPessoaFisica.setEnabled(false);
                radioJuridica.setEnabled(false);

                cliente.setTipo_pessoa("fisica");
                cliente.setPoliticamente_exposto_fisica(pessoaFisica.isPoliticamente_exposto_fisica());
                cliente.setNome(pessoaFisica.getNome());
                cliente.setCpf(pessoaFisica.getCpf());
                cliente.setRg(pessoaFisica.getRg());
                cliente.setId_tipo_documento(pessoaFisica.getId_tipo_documento());
                cliente.setOrgao_emissor(pessoaFisica.getOrgao_emissor());
                cliente.setData_nascimento(pessoaFisica.getData_nascimento());

                if (pessoaFisica.getData_emissao() != null && !pessoaFisica.getData_emissao().isEmpty()) {
                    cliente.setData_emissao(pessoaFisica.getData_emissao());
                }

                cliente.setSexo(pessoaFisica.getSexo());
                cliente.setId_estado_civil(pessoaFisica.getId_estado_civil());
                cliente.setNacionalidade(pessoaFisica.getNacionalidade());
                cliente.setLocal_nascimento(pessoaFisica.getLocal_nascimento());
                cliente.setId_profissao(pessoaFisica.getId_profissao());
                cliente.setRenda(pessoaFisica.getRenda());
                cliente.setUf_nascimento(pessoaFisica.getUf_nascimento());

                if (pessoaFisica.getNome_mae() != null && !pessoaFisica.getNome_mae().isEmpty()) {
                    cliente.setNome_pai(pessoaFisica.getNome_pai());
                    cliente.setNome_mae(pessoaFisica.getNome_mae());
                }

                cliente.setTelefones(pessoaFisica.getTelefones());
                cliente.setEmails(pessoaFisica.getEmails());
                if (pessoaFisica.getNumero_conta() != null && !pessoaFisica.getNumero_conta().isEmpty()) {
                    cliente.setDigito_agencia(pessoaFisica.getDigito_agencia());
                    cliente.setNumero_conta(pessoaFisica.getNumero_conta());
                    cliente.setDigito_conta(pessoaFisica.getDigito_conta());
                    cliente.setNome_banco(pessoaFisica.getNome_banco());
                    cliente.setTipo_conta(pessoaFisica.getTipo_conta());
                    cliente.setNumero_agencia(pessoaFisica.getNumero_agencia());
                    cliente.setId_banco(pessoaFisica.getId_banco());
                }

                // The flag goes to the field and the model, so collectFormData writes the same
                // value back later.
                clienteBloqueado = isEnabled();
                cliente.setBloqueado_cliente(clienteBloqueado);

                // Redraw comes before locking, since applyBlockedState locks only fields that
                // already hold text.
                loadFormFields();
                applyBlockedState();

                dismissProgress();
            }

            @Override
            public void onError(String message) {

                clearPessoaFisica();
                dismissProgress();

                if (isEnabled())
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Company counterpart of searchPessoaFisica. The setFieldValue calls lock four company fields
     * from the model before loadFormFields rewrites their text; loadFormFields leaves their
     * enabled state alone. That matters for dataFundacao and inscricaoEstadual, which
     * applyBlockedState does not lock.
     */
    public void searchPessoaJuridica(String cnpj) {

        showProgress();
        CompanyLookup.lookupCompany(cnpj, new ErrorCallback<Cliente>() {

            @Override
            public void onResult(Cliente pessoaJuridica) {

                radioPessoaFisica.setEnabled(false);
                radioJuridica.setEnabled(false);

                cliente.setTipo_pessoa("juridica");
                cliente.setPoliticamente_exposto_juridica(pessoaJuridica.isPoliticamente_exposto_juridica());
                cliente.setCnpj(pessoaJuridica.getCnpj());
                cliente.setNome(pessoaJuridica.getNome());
                cliente.setData_fundacao(pessoaJuridica.getData_fundacao());
                cliente.setCapital_social(pessoaJuridica.getCapital_social());
                cliente.setFaturamento_medio(pessoaJuridica.getFaturamento_medio());
                cliente.setNumero_documento(pessoaJuridica.getNumero_documento());
                cliente.setId_tipo_documento(pessoaJuridica.getId_tipo_documento());
                cliente.setParticipacao_empresa(pessoaJuridica.getParticipacao_empresa());
                cliente.setEnderecos(pessoaJuridica.getEnderecos());
                cliente.setTelefones(pessoaJuridica.getTelefones());
                cliente.setEmails(pessoaJuridica.getEmails());
                cliente.setDigito_agencia(pessoaJuridica.getDigito_agencia());
                cliente.setNumero_conta(pessoaJuridica.getNumero_conta());
                cliente.setDigito_conta(pessoaJuridica.getDigito_conta());
                cliente.setNome_banco(pessoaJuridica.getNome_banco());
                cliente.setTipo_conta(pessoaJuridica.getTipo_conta());
                cliente.setNumero_agencia(pessoaJuridica.getNumero_agencia());
                cliente.setId_banco(pessoaJuridica.getId_banco());

                clienteBloqueado = isEnabled();
                cliente.setBloqueado_cliente(isEnabled());


                setFieldValue(dataFundacao, convertDateFormat(cliente.getData_fundacao(), isoDateFormat, brDateFormat), cliente.getBloqueado_cliente());
                setFieldValue(nomeFantasia, cliente.getNome(), cliente.getBloqueado_cliente());
                setFieldValue(razaoSocial, cliente.getRazao_social(), cliente.getBloqueado_cliente());
                setFieldValue(inscricaoEstadual, cliente.getIe(), cliente.getBloqueado_cliente());

                loadFormFields();
                applyBlockedState();

                dismissProgress();
            }

            @Override
            public void onError(String message) {
                // Failure clears the company data, keeping only the typed CNPJ, and reattaches
                // watchers through loadFormFields.
                dismissProgress();
                clearPessoaJuridica();
                if (isEnabled())
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Validates the CNPJ field and decides whether to search. For a saved client the search runs
     * when clienteExiste is true or cnpjExiste is false; if cnpjExiste is also true, a
     * confirmation dialog comes first. For a new client it runs only when existeCnpjParaCliente is
     * false. Every other case shows "CNPJ já cadastrado". Example: saved client, clienteExiste
     * false, cnpjExiste true ends in that toast. This method shows no progress dialog itself and
     * only dismisses one.
     */
    public void checkCnpjAndSearch() {

        if (hasNetwork()) {
            String cnpj = removeFormatting(this.cnpj.getText().toString());

            if (CpfCnpjUtils.isValidCnpj(cnpj)) {

                if (cliente.getId_cliente() > 0) {
                    boolean clienteExiste = cliente.existeCnpjParaCliente(cnpj, cliente.getId_cliente());
                    boolean cnpjExiste = cliente.existeCnpjParaCliente(cnpj);

                    if (clienteExiste == true || cnpjExiste == false) {
                        if (cnpjExiste) {
                            // The progress dialog is closed before asking, because
                            // searchPessoaJuridica opens its own once the user confirms.
                            dismissProgress();
                            final String cnpjPesquisa = cnpj;
                            YesNoDialog yesNoDialog = new YesNoDialog(getActivity(),
                                    "Buscando Pessoa",
                                    "O sistema buscará os dados referentes à esse Cliente. Mesmo que esse cliente já exista em sua base de clientes, alguns dados retornados virão bloqueados. Confirma?")
                            {

                                @Override
                                protected void onPositive() {
                                    searchPessoaJuridica(cnpjPesquisa);
                                }
                            };
                            yesNoDialog.show();
                            return;
                        }
                        else {
                            searchPessoaJuridica(cnpj);
                            return;
                        }
                    }
                } else {
                    if (!cliente.existeCnpjParaCliente(cnpj)) {
                        searchPessoaJuridica(cnpj); return;
                    }
                }

                String error = "CNPJ já cadastrado";
                dismissProgress();
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
            else {
                dismissProgress();
                Toast.makeText(getActivity(), "Preencha corretamente o CNPJ",
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            dismissProgress();
            if (isEnabled()) Toast.makeText(getActivity(), R.string.conexao_indisponivel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the company partner by the partner CPF and the text of the CNPJ field, when the
     * network is up and the CPF passes check digits. The result fills the partner fields of the
     * model, marks the partner as blocked and locks the fields that got text.
     */
    public void searchSocio() {

        if (hasNetwork()) {

            String cliCpf = removeFormatting(cpfSocio.getText().toString());
            String cpf = removeFormatting(cnpj.getText().toString());

            if (CpfCnpjUtils.isValidCpf(cliCpf)) {
                showProgress();

                try {
                    PartnerLookup.lookupPartner(cliCpf, cpf, new ErrorCallback<Cliente>() {

                        @Override
                        public void onResult(Cliente socio) {

                            cliente.setSocio_majoritario(socio.getSocio_nome());
                            cliente.setRg(socio.getRg());
                            cliente.setData_nascimento(socio.getData_nascimento());
                            cliente.setOrgao_emissor(socio.getOrgao_emissor());
                            cliente.setSexo(socio.getSexo());
                            cliente.setPoliticamente_exposto_juridica(socio.isPoliticamente_exposto_juridica());
                            cliente.setId_estado_civil(socio.getId_estado_civil());
                            // The model flag is set to TRUE, and loadJuridicaFields re-reads
                            // socioBloqueado from it, so the isEnabled value assigned below is
                            // replaced there unless that load throws first.
                            cliente.setBloqueado_socio(Boolean.TRUE);
                            // The model keeps the stripped CPF as typed, not the one in the
                            // result.
                            cliente.setCpf(cliCpf);

                            setFieldValue(socioMajoritario, socioMajoritario.getText().toString(), cliente.getBloqueado_socio());
                            setFieldValue(rgSocio, rgSocio.getText().toString(), cliente.getBloqueado_socio());
                            setFieldValue(birthSocio, convertDateFormat(socio.getData_nascimento(), isoDateFormat, brDateFormat), cliente.getBloqueado_socio());

                            if (socio.getSexo().equals("M") || socio.getSexo().equals("F")) {
                                radioMasculinoJuridica.setEnabled(false);
                                radioFemininoJuridica.setEnabled(false);
                            }

                            socioBloqueado = isEnabled();

                            loadJuridicaFields();
                            applyBlockedState();
                            dismissProgress();
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                            if (socioBloqueado) {
                                clearSocio();
                            }

                            dismissProgress();
                        }
                    });
                }
                catch (Exception ex) {
                    dismissProgress();
                }
            }
            else {
                Toast.makeText(getActivity(), "Preencha corretamente o CPF",
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.conexao_indisponivel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * CPF counterpart of checkCnpjAndSearch with the same decision table. It opens the progress
     * dialog first. Every branch either closes it or hands it to searchPessoaFisica, whose
     * showProgress finds the dialog already open.
     */
    public void checkCpfAndSearch() {

        showProgress();

        if (hasNetwork()) {
            String cpf = removeFormatting(cpfFisica.getText().toString());

            if (CpfCnpjUtils.isValidCpf(cpf)) {

                if (cliente.getId_cliente()> 0)  {
                    boolean clienteExiste = cliente.existeCpfParaCliente(cpf, cliente.getId_cliente());
                    boolean cpfExiste = cliente.existeCpfParaCliente(cpf);

                    if (clienteExiste == true || cpfExiste == false) {

                        if (cpfExiste) {
                            dismissProgress();
                            final String cpfPesquisa = cpf;
                            YesNoDialog yesNoDialog = new YesNoDialog(getActivity(),
                                    "Buscando Pessoa",
                                    "O sistema buscará os dados referentes à esse Cliente. Mesmo que esse cliente já exista em sua base de clientes, alguns dados retornados virão bloqueados. Confirma?")
                            {

                                @Override
                                protected void onPositive() {
                                    searchPessoaFisica(cpfPesquisa);
                                }
                            };
                            yesNoDialog.show();
                            return;
                        }
                        else {
                            searchPessoaFisica(cpf); return;
                        }
                    }
                } else {
                    if (!cliente.existeCpfParaCliente(cpf)) {
                        searchPessoaFisica(cpf); return;
                    }
                }

                String error = "CPF já cadastrado";
                dismissProgress();

                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
            else {
                dismissProgress();
                Toast.makeText(getActivity(), "Preencha corretamente o CPF",
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            dismissProgress();
            if (isEnabled()) Toast.makeText(getActivity(), R.string.conexao_indisponivel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting the field to null lets the next showProgress create a fresh dialog. Throwable is
     * caught so a dismiss after the window is gone only logs.
     */
    public void dismissProgress() {

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Throwable ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Resets the spouse widgets and unlocks them through setFieldValue with a false flag. The
     * model's spouse and the spouse CPF field are left as they are, so the CPF being typed
     * survives.
     */
    public void clearConjuge() {

        groupSexoConjuge.clearCheck();
        conjugeBirth.setText("");
        conjugeOrgaoEmissor.setText("");
        radioConjugeMasculino.setEnabled(true);
        radioConjugeFeminino.setEnabled(true);
        conjugeProfession.setText("");
        conjugeBloqueado = false;

        setFieldValue(conjugeNome, "", conjugeBloqueado);
        setFieldValue(conjugeRg, "", conjugeBloqueado);
        setFieldValue(conjugeBirth, "", conjugeBloqueado);
    }

    /**
     * Resets the partner widgets and unlocks them; the partner CPF field is kept because clearing
     * is triggered by editing it. Resetting socioBloqueado before the setFieldValue calls is what
     * makes them unlock.
     */
    public void clearSocio() {

        birthSocio.setText("");
        orgaoEmissorJuridica.setText("");
        groupSexoJuridica.clearCheck();
        checkPoliticamenteExpostoFisica.setChecked(false);
        spinnerCivilJuridica.setSelection(indexOfId(estadosCivisFisica, 0));
        socioBloqueado = false;

        setFieldValue(socioMajoritario, "", socioBloqueado);
        setFieldValue(rgSocio, "", socioBloqueado);
        setFieldValue(birthSocio, " ", socioBloqueado);
    }

    /**
     * Wipes the individual data from the model but keeps the CPF currently in the field, then
     * unlocks and redraws. loadFormFields skips an empty birth date and an empty phone list, so
     * the birth and landline fields are blanked explicitly afterwards.
     */
    public void clearPessoaFisica() {

        cliente.setPoliticamente_exposto_fisica(false);
        cliente.setNome("");
        cliente.setRg("");
        cliente.setCpf(cpfFisica.getText().toString());
        cliente.setId_tipo_documento(0);
        cliente.setOrgao_emissor("");
        cliente.setData_nascimento("");
        cliente.setId_estado_civil(0);
        cliente.setNacionalidade("");
        cliente.setLocal_nascimento("");
        cliente.setId_profissao(0);
        cliente.setRenda(0.0);
        cliente.setUf_nascimento("");
        cliente.getEnderecos().clear();
        cliente.getTelefones().clear();
        cliente.getEmails().clear();
        cliente.setDigito_agencia("");
        cliente.setNumero_conta("");
        cliente.setDigito_conta("");
        cliente.setNome_banco("");
        cliente.setTipo_conta("");
        cliente.setNumero_agencia("");
        cliente.setId_banco(0);

        radioPessoaFisica.setEnabled(true);
        radioJuridica.setEnabled(true);

        birthFisica.setEnabled(true);
        nameFisica.setEnabled(true);
        rgFisica.setEnabled(true);
        radioFemininoFisica.setEnabled(true);
        radioMasculinoFisica.setEnabled(true);

        // All three model flags are reset before loadFormFields, which copies the client and
        // spouse flags back into the fragment fields.
        cliente.setBloqueado_cliente(false);
        cliente.setBloqueado_socio(false);
        cliente.setBloqueado_conjuge(false);

        loadFormFields();
        setFieldValue(nameFisica, "", cliente.getBloqueado_cliente());
        setFieldValue(rgFisica, "", cliente.getBloqueado_cliente());
        setFieldValue(birthFisica, "", cliente.getBloqueado_cliente());

        conjugeBloqueado = false;
        groupSexoFisica.clearCheck();
        telefone.setText("");
    }

    /**
     * Always refuses the pop and shows the confirmation instead; popping happens only from the
     * dialog's positive button.
     */
    @Override
    public boolean canPop()
    {
        showExitConfirm();
        return false;
    }

    /**
     * Clears Pessoa Juridica data
     */
    public void clearPessoaJuridica() {

        cliente.setCnpj(cnpj.getText().toString());
        cliente.setRazao_social("");
        cliente.setNome("");
        cliente.setIe("");
        cliente.setRamo_atividade("");
        cliente.setCapital_social(0.0);
        cliente.setFaturamento_medio(0.0);
        cliente.setPoliticamente_exposto_juridica(false);
        cliente.setData_nascimento("");
        cliente.setData_fundacao("");
        cliente.setParticipacao_empresa(0.0);
        cliente.setSocio_majoritario("");
        cliente.setCpf("");
        cliente.setRg("");
        cliente.setId_estado_civil(0);
        groupSexoJuridica.clearCheck();
        cliente.setOrgao_emissor("");
        cliente.setNacionalidade("");
        cliente.setLocal_nascimento("");
        cliente.setId_profissao(0);
        cliente.setRenda(0.0);
        cliente.setUf_nascimento("");

        if (cliente.getEnderecos().size() > 0) {
            cliente.getEnderecos().clear();
        }

        if (cliente.getTelefones().size() > 0) {
            cliente.getTelefones().clear();
        }

        if (cliente.getEmails().size() > 0) {
            cliente.getEmails().clear();
        }

        cliente.setAtividade_principal("");
        cliente.setForma_constituicao("");
        cliente.setData_constituicao("");
        cliente.setAdmProcMand("");
        cliente.setNome_pai("");
        cliente.setNome_mae("");
        cliente.setCpf_dados_complementares("");
        cliente.setId_tipo_documento(0);
        cliente.setData_emissao("");
        cliente.setOrgao_expedidor("");
        cliente.setTipo_documento("");
        cliente.setNumero_documento("");
        cliente.setDigito_agencia("");
        cliente.setNumero_conta("");
        cliente.setDigito_conta("");
        cliente.setNome_banco("");
        cliente.setTipo_conta("");
        cliente.setNumero_agencia("");
        cliente.setId_banco(0);

        clienteBloqueado = false;

        radioPessoaFisica.setEnabled(true);
        radioJuridica.setEnabled(true);

        loadFormFields();
        setFieldValue(nomeFantasia, "", clienteBloqueado);
        setFieldValue(razaoSocial, "", clienteBloqueado);
        setFieldValue(birthSocio, "", clienteBloqueado);
        setFieldValue(dataFundacao, "", clienteBloqueado);

        telefone.setText("");
        celular.setText("");
    }

    /**
     * Dispatches on the identity of the changed Editable. Watchers are detached first because
     * formatting and clearing call setText, which would otherwise re-enter this method; the
     * finally restores one registration per field even if a branch throws.
     */
    @Override
    public void afterTextChanged(Editable s) {

        removeAllWatchers();

        try {
            // Any edit of a profession field drops the stored id; choosing a dropdown item sets it
            // again through onProfessionItemSelected.
            if (s == professionFisica.getEditableText()) {
                cliente.setId_profissao(0);
            }
            else if (s == conjugeProfession.getEditableText()) {
                if (cliente.getConjuge() != null) {
                    cliente.getConjuge().setId_profissao(0);
                }
            }
            else if (s == conjugeCpf.getEditableText()) {
                formatCpfField(conjugeCpf);

                if (conjugeBloqueado) {
                    clearConjuge();
                }
            }
            else if (s == cpfFisica.getEditableText()) {
                // Editing the CPF of a looked-up, locked client clears that client's data, so
                // locked fields never stay next to a different document; the same rule holds for
                // the spouse, partner and CNPJ branches.
                formatCpfField(cpfFisica);

                if (clienteBloqueado) {
                    clearPessoaFisica();
                }
            }
            else if (s == cpfSocio.getEditableText()) {
                formatCpfField(cpfSocio);

                if (socioBloqueado) {
                    clearSocio();
                }
            }
            else if (s == cnpj.getEditableText()) {
                formatCnpjField(cnpj);

                if (clienteBloqueado) {
                    clearPessoaJuridica();
                }
            }
            else if (s == celular.getEditableText()) {
                formatPhone(celular);
            }
            else if (s == telefone.getEditableText()) {
                formatPhone(telefone);
            }
        }
        finally {
            removeAllWatchers();
            addTextWatchers();
        }
    }

    /**
     * Required by TextWatcher; only afterTextChanged does work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Required by the back-handler interface; nothing is done when another fragment is popped.
     */
    @Override
    public void onFragmentPopped(Fragment fragment) {
    }

    /**
     * Creates the dialog only when none is showing, so repeated calls during one search keep a
     * single dialog. Failures such as a detached activity are only logged.
     */
    public void showProgress() {

        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.aguarde));

            }
        }
        catch (Throwable ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Re-masks a phone field in place: with 10 or more stripped characters AppHelper.formatPhone
     * is applied and the cursor goes to the end; below 10 the stripped text is shown and the
     * cursor clamped. The fields are limited to 15 characters in onCreateView.
     */
    public void formatPhone(EditText targetEditText) {
        int cursorPosition = targetEditText.getSelectionStart();
        String strText = removeFormatting(targetEditText.getText().toString());
        int phoneLength = strText.length();

        if (phoneLength >= 10) {
            strText = AppHelper.formatPhone(strText);
            targetEditText.setText(strText);
            cursorPosition = strText.length();
        }
        else {
            targetEditText.setText(strText);
            cursorPosition = Math.min(cursorPosition, strText.length());
        }

        targetEditText.setSelection(cursorPosition);
    }

    /**
     * Writes a value and sets the lock state. A field is disabled and grey only when the value is
     * not blank and the flag is true. Examples: ("Ana", true) locks, ("", true) and ("Ana", false)
     * leave it editable with the normal background. The text is written last, so it replaces
     * whatever loadFormFields put there.
     */
    public void setFieldValue(EditText controlView, String value, boolean unlockState) {
        boolean lockState = !(isBlank(value) || !unlockState);
        controlView.setEnabled(!lockState);

        if (lockState) {
            controlView.setBackgroundColor(Color.LTGRAY);
        } else {
            Drawable setBackground = appContext.getResources().getDrawable(R.drawable.shape_edt_text);
            controlView.setBackground(setBackground);
        }

        controlView.setText(value);
    }

    /**
     * Saves the form into the model, then opens the address screen for the continue frame or the
     * addresses header button, and the complementary-info screen for any other view. The search
     * buttons also get this listener early in onCreateView, but later get their own listeners,
     * which replace it, so only the info header button reaches the second branch. No validation
     * runs here.
     */
    @Override
    public void onClick(View view) {
        collectFormData();

        Fragment fragment = (view == continueButtonFrame || view == enderecosButton) ?
                new ClienteEnderecoFragment() : new ClienteInfComplFragment();

        NavigationActivity.swapFragment(fragment, false);
    }

    /**
     * The delete menu appears only for a saved client (id above 0) that has no row in tb_pedido.
     * The LIMIT 1 query only tests whether one exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (cliente != null && cliente.getId_cliente() > 0) {
            SQLiteDatabase db = AppDatabase.getDatabase();
            boolean temPedido = false;

            Cursor cursor = db.rawQuery(
                "SELECT 1 FROM tb_pedido WHERE id_cliente = ? LIMIT 1",
                new String[]{ String.valueOf(cliente.getId_cliente()) });

            if (cursor != null && cursor.moveToFirst()) {
                temPedido = true;
            }

            if (!temPedido) {
                inflater.inflate(R.menu.menu_deletar_cliente, menu);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the form and wires it up. The model must come first: it is taken from the previous
     * fragment, which is cast to ClientesFragment whenever it is not an OrderDetailFragment. The
     * order after that matters: widgets are found, listeners and adapters are attached, null flags
     * are defaulted, loadFormFields fills the fields, the search buttons get their handlers,
     * applyBlockedState locks filled fields, and a new client is asked for a document.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.fragment_cadastro_cliente, null);

        Button btnDados;
        btnDados = view.findViewById(R.id.btn_header_cliente_dados);
        btnDados.setBackgroundResource(R.drawable.shape_btn_selecionado);
        btnDados.setTextColor(ContextCompat.getColor(appContext, R.color.font_default_color));

        if (NavigationActivity.getPreviousFragment() instanceof OrderDetailFragment) {
            OrderDetailFragment previousFragment = (OrderDetailFragment) NavigationActivity.getPreviousFragment();
            pedido = previousFragment.getOrder();
            cliente = previousFragment.getOrder().getCliente();
        }
        else {
            ClientesFragment previousFragment = (ClientesFragment) NavigationActivity.getPreviousFragment();
            pedido = previousFragment.getPedido();
            cliente = previousFragment.getCliente();
        }

        // The options menu is requested only for saved clients, and onCreateOptionsMenu then
        // decides whether delete appears.
        if (cliente.getId_cliente() != 0) {
            this.setHasOptionsMenu(true);
        }
        else {
            this.setHasOptionsMenu(false);
        }

        RadioGroup radioGroup = view.findViewById(R.id.rdg_tipo_pessoa);
        radioPessoaFisica = view.findViewById(R.id.rdb_pessoa_fisica);
        radioJuridica = view.findViewById(R.id.rdb_pessoa_juridica);
        containerFisica = view.findViewById(R.id.container_pessoa_fisica);
        nameFisica = view.findViewById(R.id.txt_fisica_nome);
        cpfFisica = view.findViewById(R.id.txt_fisica_cpf);
        rgFisica = view.findViewById(R.id.txt_fisica_rg);
        birthFisica = view.findViewById(R.id.txt_fisica_data_nascimento);
        radioMasculinoFisica = view.findViewById(R.id.rdb_fisica_masculino);
        radioFemininoFisica = view.findViewById(R.id.rdb_fisica_feminino);
        spinnerCivilFisica = view.findViewById(R.id.spn_fisica_estado_civil);
        professionFisica = view.findViewById(R.id.auto_fisica_profissao);
        checkPoliticamenteExpostoFisica = view.findViewById(R.id.chk_fisica_politicamente_exposto);
        conjugeContainer = view.findViewById(R.id.container_fisica_conjuge);
        orgaoEmissorFisica = view.findViewById(R.id.txt_fisica_orgao_emissor);

        conjugeNome = conjugeContainer.findViewById(R.id.txt_conjuge_nome);
        conjugeCpf = conjugeContainer.findViewById(R.id.txt_conjuge_cpf);
        conjugeRg = conjugeContainer.findViewById(R.id.txt_conjuge_rg);
        conjugeBirth = conjugeContainer.findViewById(R.id.txt_conjuge_data_nascimento);
        radioConjugeMasculino = conjugeContainer.findViewById(R.id.rdb_conjuge_masculino);
        radioConjugeFeminino = conjugeContainer.findViewById(R.id.rdb_conjuge_feminino);
        conjugeProfession = conjugeContainer.findViewById(R.id.auto_conjuge_profissao);
        conjugeOrgaoEmissor = conjugeContainer.findViewById(R.id.txt_conjuge_orgao_emissor);

        containerJuridica = view.findViewById(R.id.container_pessoa_juridica);
        razaoSocial = view.findViewById(R.id.txt_juridica_razao_social);
        nomeFantasia = view.findViewById(R.id.txt_juridica_nome_fantasia);
        cnpj = view.findViewById(R.id.txt_juridica_cnpj);
        inscricaoEstadual = view.findViewById(R.id.txt_juridica_ie);
        capitalSocial = view.findViewById(R.id.txt_juridica_capital_social);
        faturamentoMedio = view.findViewById(R.id.txt_juridica_faturamento_medio);
        dataFundacao = view.findViewById(R.id.txt_juridica_data_fundacao);
        socioMajoritario = view.findViewById(R.id.txt_juridica_socio_majoritario);
        rgSocio = view.findViewById(R.id.txt_juridica_rg);
        cpfSocio = view.findViewById(R.id.txt_juridica_cpf);
        birthSocio = view.findViewById(R.id.txt_juridica_data_nascimento);
        radioMasculinoJuridica = view.findViewById(R.id.rdb_juridica_masculino);
        radioFemininoJuridica = view.findViewById(R.id.rdb_juridica_feminino);
        checkPoliticamenteExpostoJuridica = view.findViewById(R.id.chk_juridica_politicamente_exposto);
        spinnerCivilJuridica = view.findViewById(R.id.spn_juridica_estado_civil);
        participacaoEmpresa = view.findViewById(R.id.txt_juridica_participacao_empresa);
        ramoAtividade = view.findViewById(R.id.txt_juridica_ramo_atividade);
        orgaoEmissorJuridica = view.findViewById(R.id.txt_juridica_orgao_emissor);

        email = view.findViewById(R.id.txt_cliente_email);
        telefone = view.findViewById(R.id.txt_cliente_telefone);
        celular = view.findViewById(R.id.txt_cliente_celular);

        continueButtonFrame = view.findViewById(R.id.btn_continuar);
        enderecosButton = view.findViewById(R.id.btn_header_cliente_enderecos);
        Button informacoesButton = view.findViewById(R.id.btn_header_cliente_informacoes);

        buscaCpfFisicaButton = view.findViewById(R.id.btn_fisica_busca_cpf);
        buscaCnpjButton = view.findViewById(R.id.btn_juridica_busca_cnpj);
        buscaCpfJuridicaButton = view.findViewById(R.id.btn_juridica_busca_cpf);
        buscaCpfConjugeButton = view.findViewById(R.id.btn_conjuge_busca_cpf);

        groupSexoConjuge = view.findViewById(R.id.rdg_conjuge_sexo);
        groupSexoJuridica = view.findViewById(R.id.rdg_juridica_sexo);
        groupSexoFisica = view.findViewById(R.id.rdg_fisica_sexo);

        // 15 characters leaves room for an 11-digit number plus mask characters; formatPhone works
        // within this limit.
        telefone.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15)});
        celular.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15)});

        continueButtonFrame.setOnTouchListener(this);
        continueButtonFrame.setOnClickListener(this);
        enderecosButton.setOnClickListener(this);
        informacoesButton.setOnClickListener(this);
        buscaCpfFisicaButton.setOnClickListener(this);
        buscaCpfJuridicaButton.setOnClickListener(this);
        buscaCpfConjugeButton.setOnClickListener(this);
        buscaCnpjButton.setOnClickListener(this);

        conjugeProfession.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                onProfessionItemSelected((conjugeProfession), position);
            }
        });
        // This registration is undone by removeAllWatchers in loadFormFields and replaced by its
        // addTextWatchers, so each profession field ends with one watcher.
        conjugeProfession.addTextChangedListener(this);
        conjugeProfession.setAdapter(new ProfissaoAdapter(ClientDataFragment.appContext));

        professionFisica.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                onProfessionItemSelected(professionFisica, position);
            }
        });
        professionFisica.addTextChangedListener(this);
        professionFisica.setAdapter(new ProfissaoAdapter(ClientDataFragment.appContext));

        // Two separate lists so each spinner has its own adapter data; indexOfId looks positions
        // up in the list of the matching spinner.
        estadosCivisFisica = Cliente.getEstadosCivis();
        estadosCivisJuridica = Cliente.getEstadosCivis();
        AppHelper.createSpinnerAdapter(estadosCivisFisica, spinnerCivilFisica);
        AppHelper.createSpinnerAdapter(estadosCivisJuridica, spinnerCivilJuridica);
        spinnerCivilFisica.setOnItemSelectedListener(this);
        spinnerCivilJuridica.setOnItemSelectedListener(this);

        if (cliente.getTipo_pessoa().equals("fisica")) {
            containerJuridica.setVisibility(View.GONE);
            containerFisica.setVisibility(View.VISIBLE);
            radioPessoaFisica.setChecked(true);
        } else {
            containerFisica.setVisibility(View.GONE);
            containerJuridica.setVisibility(View.VISIBLE);
            radioJuridica.setChecked(true);
        }

        // A saved client cannot change type: the radios are disabled and their left compound
        // drawable gets alpha 230 out of 255, and no change listener is registered.
        if (cliente.getId_cliente() > 0) {
            radioPessoaFisica.setEnabled(false);
            radioJuridica.setEnabled(false);

            radioPessoaFisica.getCompoundDrawables()[0].setAlpha(230);
            radioJuridica.getCompoundDrawables()[0].setAlpha(230);
        }
        else {
            // Only new clients can switch type. Before switching, collectFormData saves the old
            // mode into the model under the old tipo_pessoa, and loadFormFields redraws under the
            // new one.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    collectFormData();
                    if (radioPessoaFisica.isChecked()) {
                        cliente.setTipo_pessoa("fisica");
                        containerJuridica.setVisibility(View.GONE);
                        containerFisica.setVisibility(View.VISIBLE);
                    } else {
                        cliente.setTipo_pessoa("juridica");
                        containerFisica.setVisibility(View.GONE);
                        containerJuridica.setVisibility(View.VISIBLE);
                    }

                    loadFormFields();

                    // foco inicial para a Razão social
                    if (radioJuridica.isChecked()) razaoSocial.requestFocus();
                }
            });
        }

        // Every date field gets its DatePeriodDialog tag here, before validateForm can run below.
        attachValidatorTag(conjugeBirth);
        attachValidatorTag(birthFisica);
        attachValidatorTag(birthSocio);
        attachValidatorTag(dataFundacao);

        // Null flags are defaulted before being unboxed into the fragment fields; the spouse flag
        // falls back to the spouse's own isBloqueado, or false when there is no spouse.
        if (cliente.getBloqueado_conjuge() == null) {
            cliente.setBloqueado_conjuge((cliente.getConjuge() != null) ? cliente.getConjuge().isBloqueado()
                    : Boolean.FALSE);
        }

        if (cliente.getBloqueado_socio() == null) {
            cliente.setBloqueado_socio(false);
        }

        if (cliente.getBloqueado_cliente() == null) {
            cliente.setBloqueado_cliente(false);
        }

        conjugeBloqueado = cliente.getBloqueado_conjuge();
        socioBloqueado = cliente.getBloqueado_socio();
        clienteBloqueado = cliente.getBloqueado_cliente();

        loadFormFields();

        // The verification flag is one-shot: it is cleared and validateForm runs once so the
        // errors show when the form opens; the return value is ignored.
        if (cliente != null && cliente.isVerifica_cliente()) {
            cliente.setVerifica_cliente(false);
            validateForm();
        }

        // setOnClickListener keeps a single listener per view, so these handlers replace the
        // fragment's onClick registered above for the four search buttons.
        buscaCpfFisicaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkCpfAndSearch();
            }
        });

        buscaCpfConjugeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchConjuge();
            }
        });

        buscaCpfJuridicaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchSocio();
            }
        });

        buscaCnpjButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkCnpjAndSearch();
            }
        });

        // Locking runs after loadFormFields because it depends on the text in the fields.
        applyBlockedState();

        // Only new clients get the document dialog, and it appears only while both CPF and CNPJ
        // are blank.
        if (cliente == null || cliente.getId_cliente() == 0) {
            showDocumentSearch();
        }

        return view;
    }

    /**
     * Closes a progress dialog left open by a pending lookup so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    /**
     * Only the individual marital-status spinner matters. Selecting an item named "CASADO" (any
     * case) shows the spouse block and creates an empty spouse if none exists; any other choice
     * hides it and sets the spouse to null, dropping its data. loadConjuge then redraws the spouse
     * fields from the result.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

        if (parent == spinnerCivilFisica) {
            String estadoCivil = ((OpcaoBase) parent.getSelectedItem()).getNome();
            boolean casado = estadoCivil.equalsIgnoreCase("CASADO");

            conjugeContainer.setVisibility((casado) ? View.VISIBLE : View.GONE);
            if (casado) {
                if (cliente.getConjuge() == null) {
                    cliente.setConjuge(new Pessoa());
                }
            }
            else {
                cliente.setConjuge(null);
            }

            loadConjuge();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Delete is offered only for clients not yet sent: a sent client gets a message dialog
     * instead, and confirming the other dialog deletes the model and pops the screen. The method
     * returns false in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case R.id.btn_deletar_cliente:

                if (!cliente.isEnviado()) {
                    YesNoDialog yesNoDialog = new YesNoDialog(appContext,
                            "Alerta", "Tem certeza que deseja excluir este cliente?")
                    {

                        @Override
                        protected void onPositive() {

                            cliente.deletar();
                            NavigationActivity.popFragment();
                        }
                    };

                    yesNoDialog.show();

                } else {
                    MessageDialog messageDialog = new MessageDialog(appContext,
                            "Atenção", "Não é possível excluir clientes sincronizados e/ou enviados");
                    messageDialog.show();
                }

                break;
        }

        return false;
    }

    /**
     * Writes the client and order with putParcelable under the two keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CLIENTE_KEY, cliente);
        outState.putParcelable(PEDIDO_KEY, pedido);
    }

    /**
     * Required by TextWatcher and left empty; formatting happens in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
