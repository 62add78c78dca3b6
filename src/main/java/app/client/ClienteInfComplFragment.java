/*
 * Collects a client's complementary data (parents, nationality and birthplace, income and assets,
 * the public-office questions, complementary documents, how the bill is delivered, and the bank
 * account) for a "fisica" or "juridica" client, then saves it. onCreateView takes the Cliente and
 * an optional PedidoModel from the previous fragment, fills the matching container from the model,
 * and wires listeners that show or hide dependent fields and write some choices (bank id,
 * documents, no-account flags) straight into the client. onClick copies the visible form back into
 * that Cliente before it navigates, so moving between tabs keeps the edits. For the register
 * button it runs validateCliente over the whole record and then validateForm over this screen, and
 * only then inserts the client and any order and pops the back stack. When validateCliente names a
 * tab that still has gaps, onClick opens that tab instead of saving.
 */
package app.client;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.componentes.ClienteDocumentosMultiSpinner;
import br.newm.afvconsorcio.componentes.MoneyEditText;
import br.newm.afvconsorcio.componentes.NewmTextView;
import br.newm.afvconsorcio.model.Banco;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.Endereco;
import br.newm.afvconsorcio.model.OpcaoBase;
import br.newm.afvconsorcio.model.Pessoa;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.Telefone;
import br.newm.afvconsorcio.model.TipoEndereco;
import adapter.BancoAdapter;
import app.util.AppHelper;
import app.util.CpfCnpjUtils;
import app.util.EmailValidator;
import app.util.MaskUtils;
import app.ui.DatePeriodDialog;
import multiselect.MultiSpinner;
import app.ui.ToastUtils;
import androidx.core.content.ContextCompat;
import db.AppDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View references are looked up once in onCreateView and read by every handler afterwards, so no
 * handler may run before the view exists. The fragment is itself the TextWatcher for the bank and
 * CPF fields and the item-selected listener for three spinners, and onClick is shared by all three
 * header and footer buttons. The lint suppression covers the inflate with a null parent in
 * onCreateView.
 */
@SuppressLint("InflateParams")
public class ClienteInfComplFragment extends BaseFragment implements View.OnClickListener, TextWatcher,
        NavigationActivity.BackHandler, AdapterView.OnItemSelectedListener {

    /**
     * A FrameLayout whose first child is a Button. onCreateView relabels that child to the update
     * string when the client already has an id.
     */
    private FrameLayout btnCadastrar;
    private Button btnDados;
    private Button btnEnderecos;
    /**
     * Obtained from the previous fragment in onCreateView. The listeners, onClick and
     * validateCliente all read or write this one object, and onSaveInstanceState puts it in the
     * bundle.
     */
    private Cliente cliente;
    /**
     * May be null. When it is set, a successful save also attaches the client to it, calls its
     * inserir, and pops one more fragment when the previous screen is not OrderDetailFragment.
     */
    private PedidoModel pedido;
    /**
     * Any edit to its text resets the client's id_banco to 0 in afterTextChanged. The only user
     * action here that sets a nonzero id is picking a dropdown item, and validateForm rejects a
     * bank whose id is 0.
     */
    private AutoCompleteTextView bancoAutoComplete;
    /**
     * The two boxes exclude each other through their listeners. Either one hides the bank section,
     * stops onClick from copying the bank fields and skips bank validation.
     */
    private CheckBox naoInformarContaCheck, naoPossuoContaCheck;
    private EditText agencia, digitoAgencia, conta, digitoConta, variacao;
    private Spinner tipoConta;
    private Spinner juridicaTipoDocumento, fisicaNacionalidade, juridicaNacionalidade;
    private Spinner fisicaUfNascimento, juridicaUfNascimento;
    /**
     * localNascimentoLabel is looked up from the fisica layout, and both nationality branches of
     * onItemSelected change its text.
     */
    private NewmTextView juridicaUfLabel, fisicaUfLabel, localNascimentoLabel;
    private EditText juridicaCpf, juridicaNomeMae, juridicaNomePai, juridicaLocalNascimento, juridicaAdministrador, juridicaDataConstituicao, juridicaFormaConstituicao, juridicaAtividadePrincipal;
    private EditText juridicaQual, juridicaParenteQual, juridicaParenteNome, juridicaOrgaoExpedidor, juridicaDataEmissao, juridicaNumeroDocumento, juridicaOutros;
    private EditText fisicaNomePai, fisicaNomeMae, fisicaLocalNascimento;
    private EditText fisicaQual, fisicaParenteQual, fisicaDataEmissao, fisicaParenteNome;
    private EditText juridicaSocioNome;
    private CheckBox fisicaBoletoCorreios, fisicaBoletoEmail, juridicaBoletoEmail, juridicaBoletoCorreios;
    /**
     * Each of these is given setLimit(1E09) in onCreateView.
     */
    private MoneyEditText juridicaValorPatrimonialEdit, fisicaValorPatrimonial, fisicaRenda;
    /**
     * Each Sim/Não pair stands for a nullable Boolean in the model: Sim gives true, Não gives
     * false, and neither checked gives null.
     */
    private RadioButton fisicaOcupouSim, fisicaOcupouNao, juridicaOcupouSim, juridicaOcupouNao;
    private RadioButton fisicaParenteOcupouSim, fisicaParenteOcupouNao, juridicaParenteOcupouSim, juridicaParenteOcupouNao;


    /**
     * Always returns false, so back navigation never pops this screen directly. Leaving is handed
     * to ClientDataFragment.showExitConfirm.
     */
    @Override
    public boolean canPop() {
        ClientDataFragment.showExitConfirm();
        return false;
    }

    /**
     * Nothing on this screen needs refreshing when a fragment above it is popped.
     */
    @Override
    public void onFragmentPopped(Fragment poppedFragment) {

    }

    /**
     * One watcher instance is registered on both bancoAutoComplete and juridicaCpf, so the method
     * tells them apart by comparing the Editable objects by identity. Watchers are removed first
     * because formatDocument calls setText, which would call this method again. The finally block
     * registers them again even if formatting throws.
     */
    @Override
    public void afterTextChanged(Editable s) {
        removeTextWatchers();
        if (s == bancoAutoComplete.getEditableText()) {
            // Typing in the bank field invalidates any earlier choice. Only the dropdown's
            // onItemClick or stored data can make the id nonzero again.
            this.cliente.setId_banco(0);
        }
        try {
            if (s == juridicaCpf.getEditableText()) {
                formatDocument(juridicaCpf);
            }
        } finally {
            addTextWatchers();
        }
    }

    /**
     * Must be paired with addTextWatchers. afterTextChanged brackets its own text edits between
     * the two calls.
     */
    private void removeTextWatchers() {
        bancoAutoComplete.removeTextChangedListener(this);
        juridicaCpf.removeTextChangedListener(this);
    }

    /**
     * Registers the fragment on both watched fields. Used at the end of afterTextChanged and once
     * at the end of onCreateView.
     */
    private void addTextWatchers() {
        bancoAutoComplete.addTextChangedListener(this);
        juridicaCpf.addTextChangedListener(this);
    }

    /**
     * Rewrites the field from the digits that AppHelper.removeFormatting leaves. With 11 or more
     * characters the text is replaced by AppHelper.formatCpf's output and the cursor goes to its
     * end. Otherwise the bare text is kept and the cursor is clamped. For example, deleting one
     * separator from a formatted value so that 10 digits remain makes the field fall back to bare
     * digits, and a cursor that was at 12 moves to 10.
     */
    private void formatDocument(EditText control) {
        String doc = AppHelper.removeFormatting(control.getText().toString());
        // The cursor position is read before setText because replacing the text resets the
        // selection.
        int position = control.getSelectionStart();
        int selection;
        if (doc.length() >= 11) {
            String formatted = AppHelper.formatCpf(doc);
            control.setText(formatted);
            selection = formatted.length();
        } else {
            control.setText(doc);
            // Clamping is needed because removing formatting can make the text shorter than the
            // old cursor offset, and EditText.setSelection throws IndexOutOfBoundsException past
            // the end.
            selection = Math.min(position, doc.length());
        }
        control.setSelection(selection);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Builds the choice lists and inflates the layout, resolves the client and order from the
     * previous fragment, and looks up every view. It then fills the fields from the model and only
     * after that attaches the radio and checkbox listeners. Because of that order, the setChecked
     * calls made while filling do not fire the visibility listeners, so the initial visibility is
     * set by hand further down.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Index 0 "SELECIONE" is the no-choice placeholder. The tipo_conta switch below maps to
        // indices 1 and 2, and validateForm rejects the placeholder.
        String[] tipoDeConta = {"SELECIONE", "CONTA CORRENTE", "POUPANÇA"};
        // Stored uf_nascimento values are turned into positions with ufList.indexOf, which gives
        // -1 for any value not in this array.
        String[] ufNascimento = {"SELECIONE", "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS",
                "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"};

        String[] nacionalidade = {"SELECIONE", "BRASILEIRO", "ESTRANGEIRO"};

        // The lists are kept as locals because the nationality and UF selections below look
        // positions up in the same lists the adapters show.
        List<String> tipoDeContaList = new ArrayList<>(Arrays.asList(tipoDeConta));
        List<String> ufList = new ArrayList<>(Arrays.asList(ufNascimento));

        List<String> estrangeiroList = new ArrayList<>(Arrays.asList(nacionalidade));

        ArrayAdapter<String> adapterConta = new ArrayAdapter<>(getActivity(), R.layout.spinner_text, tipoDeContaList);
        // adapterUf is shared by both UF spinners and adapterNacionalidade by both nationality
        // spinners. Only one of each pair is visible, depending on tipo_pessoa.
        final ArrayAdapter<String> adapterUf = new ArrayAdapter<>(getActivity(), R.layout.spinner_text, ufList);
        final ArrayAdapter<String> adapterNacionalidade = new ArrayAdapter<>(getActivity(), R.layout.spinner_text, estrangeiroList);
        adapterConta.setDropDownViewResource(R.layout.spinner_dropdown_text);
        adapterUf.setDropDownViewResource(R.layout.spinner_dropdown_text);
        adapterNacionalidade.setDropDownViewResource(R.layout.spinner_dropdown_text);

        // Inflated without a parent view, which is the lint warning suppressed on the class.
        View view = inflater.inflate(R.layout.fragment_cadastro_cliente_inf_compl, null);

        // Marks the header tab of this screen as the selected one.
        Button btnInformacoes = view.findViewById(R.id.btn_header_cliente_informacoes);
        btnInformacoes.setBackgroundResource(R.drawable.shape_btn_selecionado);
        btnInformacoes.setTextColor(ContextCompat.getColor(appContext, R.color.font_default_color));

        //noinspection ConstantConditions
        Fragment fragment = NavigationActivity.getPreviousFragment();
        // The client and order come from whichever screen opened this one. Any previous fragment
        // other than OrderDetailFragment is cast to ClientesFragment, so this screen must only be
        // pushed from those two.
        if (fragment instanceof OrderDetailFragment) {
            // For an order opened from OrderDetailFragment, the client is the one held by that
            // order.
            this.pedido = ((OrderDetailFragment) fragment).getOrder();
            this.cliente = ((OrderDetailFragment) fragment).getOrder().getCliente();
        } else {
            this.pedido = ((ClientesFragment) fragment).getPedido();
            this.cliente = ((ClientesFragment) fragment).getCliente();
        }

        btnCadastrar = view.findViewById(R.id.btn_cadastrar);
        btnDados = view.findViewById(R.id.btn_header_cliente_dados);
        btnEnderecos = view.findViewById(R.id.btn_header_cliente_enderecos);


        // All three buttons go through onClick. onClick first copies the form into the client,
        // then chooses between tab navigation and saving.
        btnCadastrar.setOnClickListener(this);
        btnDados.setOnClickListener(this);
        btnEnderecos.setOnClickListener(this);

        fisicaNomePai = view.findViewById(R.id.txt_fisica_nome_pai_dados_compl);
        fisicaNomeMae = view.findViewById(R.id.txt_fisica_nome_mae_dados_compl);
        fisicaNacionalidade = view.findViewById(R.id.spn_fisica_nacionalidade_dados_compl);
        fisicaUfNascimento = view.findViewById(R.id.spn_fisica_uf_nascimento_dados_compl);
        fisicaUfLabel = view.findViewById(R.id.lbl_fisica_uf_nascimento_dados_compl);
        localNascimentoLabel = view.findViewById(R.id.lbl_fisica_local_nascimento_dados_compl);
        fisicaLocalNascimento = view.findViewById(R.id.txt_fisica_local_nascimento_dados_compl);
        fisicaRenda = view.findViewById(R.id.txt_fisica_renda_dados_compl);
        // Income and both asset fields get the limit 1E09 (one billion). validateForm's upper
        // income bound also defaults to 1E09 when no preference is stored.
        fisicaRenda.setLimit(1E09);
        fisicaOcupouSim = view.findViewById(R.id.rdb_fisica_ocupou_cargo_sim_dados_compl);
        fisicaOcupouNao = view.findViewById(R.id.rdb_fisica_ocupou_cargo_nao_dados_compl);
        fisicaParenteOcupouSim = view.findViewById(R.id.rdb_fisica_parente_ocupou_cargo_sim_dados_compl);
        fisicaParenteOcupouNao = view.findViewById(R.id.rdb_fisica_parente_ocupou_cargo_nao_dados_compl);
        fisicaParenteNome = view.findViewById(R.id.txt_fisica_parente_nome);
        fisicaQual = view.findViewById(R.id.txt_fisica_qual_dados_compl);
        fisicaParenteQual = view.findViewById(R.id.txt_fisica_parente_qual_dados_compl);
        // The document spinners are locals. Their selection lives only in the client, written by
        // dismissListener below.
        ClienteDocumentosMultiSpinner fisicaDocumentosSpinner = view.findViewById(R.id.spn_fisica_documentos_dados_compl);
        fisicaDataEmissao = view.findViewById(R.id.txt_fisica_data_emissao_dados_compl);
        fisicaValorPatrimonial = view.findViewById(R.id.txt_fisica_valor_patrimonial_dados_compl);

        fisicaBoletoEmail = view.findViewById(R.id.chx_fisica_receber_boleto_dados_compl_email);
        fisicaBoletoCorreios = view.findViewById(R.id.chx_fisica_receber_boleto_dados_compl_correios);
        juridicaBoletoEmail = view.findViewById(R.id.chx_juridica_receber_boleto_dados_compl_email);
        juridicaBoletoCorreios = view.findViewById(R.id.chx_juridica_receber_boleto_dados_compl_correios);

        // Only one of containerFisica and containerJuridica is shown, chosen by tipo_pessoa
        // further down.
        final ViewGroup containerFisica = (LinearLayout) view.findViewById(R.id.container_pessoa_fisica);
        juridicaSocioNome = view.findViewById(R.id.txt_juridica_socio_nome);
        juridicaQual = view.findViewById(R.id.txt_juridica_qual_dados_compl);
        juridicaParenteNome = view.findViewById(R.id.txt_juridica_parente_nome);
        juridicaParenteQual = view.findViewById(R.id.txt_juridica_parente_qual_dados_compl);
        juridicaOcupouSim = view.findViewById(R.id.rdb_juridica_ocupou_cargo_sim_dados_compl);
        juridicaOcupouNao = view.findViewById(R.id.rdb_juridica_ocupou_cargo_nao_dados_compl);
        juridicaParenteOcupouSim = view.findViewById(R.id.rdb_juridica_parente_ocupou_cargo_sim_dados_compl);
        juridicaParenteOcupouNao = view.findViewById(R.id.rdb_juridica_parente_ocupou_cargo_nao_dados_compl);
        juridicaOrgaoExpedidor = view.findViewById(R.id.txt_juridica_orgao_expedidor_dados_compl);
        juridicaDataEmissao = view.findViewById(R.id.txt_juridica_data_emissao_dados_compl);
        juridicaNumeroDocumento = view.findViewById(R.id.txt_juridica_numero_documento_dados_compl);
        juridicaOutros = view.findViewById(R.id.txt_juridica_outros_dados_compl);
        juridicaTipoDocumento = view.findViewById(R.id.spn_juridica_tipo_documento_dados_compl);
        juridicaCpf = view.findViewById(R.id.txt_juridica_cpf_dados_compl);
        juridicaNomeMae = view.findViewById(R.id.txt_juridica_nome_mae_dados_compl);
        juridicaNomePai = view.findViewById(R.id.txt_juridica_nome_pai_dados_compl);
        juridicaUfNascimento = view.findViewById(R.id.spn_juridica_uf_nascimento_dados_compl);
        juridicaUfLabel = view.findViewById(R.id.lbl_juridica_uf_nascimento_dados_compl);
        juridicaLocalNascimento = view.findViewById(R.id.txt_juridica_local_nascimento_dados_compl);
        juridicaNacionalidade = view.findViewById(R.id.spn_juridica_nacionalidade_dados_compl);
        juridicaAdministrador = view.findViewById(R.id.txt_juridica_administrador_mandatorio_proc_dados_compl);
        juridicaDataConstituicao = view.findViewById(R.id.txt_juridica_data_constituicao_dados_compl);
        juridicaFormaConstituicao = view.findViewById(R.id.txt_juridica_forma_constituicao_dados_compl);
        juridicaAtividadePrincipal = view.findViewById(R.id.txt_juridica_atividade_principal_dados_compl);
        ClienteDocumentosMultiSpinner juridicaDocumentosSpinner = view.findViewById(R.id.spn_juridica_documentos_dados_compl);
        final ViewGroup containerJuridica = (LinearLayout) view.findViewById(R.id.container_pessoa_juridica);
        juridicaValorPatrimonialEdit = view.findViewById(R.id.txt_juridica_valor_patrimonial_dados_compl);
        juridicaValorPatrimonialEdit.setLimit(1E09);
        fisicaValorPatrimonial.setLimit(1E09);
        // Declared final because both no-account checkbox listeners capture it to hide or show the
        // bank section.
        final LinearLayout dadosBancarios = view.findViewById(R.id.dados_bancarios);
        naoInformarContaCheck = view.findViewById(R.id.chk_nao_informar_dados_bancarios);
        naoPossuoContaCheck = view.findViewById(R.id.chk_nao_possuo_conta_bancaria);

        agencia = view.findViewById(R.id.txt_agencia);
        digitoAgencia = view.findViewById(R.id.txt_digito_agencia);
        conta = view.findViewById(R.id.txt_conta);
        digitoConta = view.findViewById(R.id.txt_digito_conta);
        variacao = view.findViewById(R.id.txt_variacao);
        bancoAutoComplete = view.findViewById(R.id.auto_cadastroClienteInfCompl_bancos);

        tipoConta = view.findViewById(R.id.spn_tipo_conta);

        final BancoAdapter bancoAdapter = new BancoAdapter(appContext);

        bancoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_text);


        bancoAutoComplete.addTextChangedListener(this);
        bancoAutoComplete.setAdapter(bancoAdapter);
        // Reads the Banco at the clicked position from the adapter and stores its id and name on
        // the client. This is how a typed bank becomes acceptable to validateForm.
        bancoAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Banco banco = bancoAdapter.getItem(position);
                cliente.setId_banco(banco.getIdBanco());
                cliente.setNome_banco(banco.getNomeBanco());
            }
        });


        tipoConta.setAdapter(adapterConta);

        fisicaUfNascimento.setAdapter(adapterUf);
        juridicaUfNascimento.setAdapter(adapterUf);

        fisicaNacionalidade.setAdapter(adapterNacionalidade);
        juridicaNacionalidade.setAdapter(adapterNacionalidade);


        if (cliente.getId_cliente() > 0) {
            //0 se for insercao, > 0 se for atualizar
            ViewGroup group = (ViewGroup) btnCadastrar;
            ((Button) group.getChildAt(0)).setText(R.string.atualizar);
        }

        btnCadastrar.setOnTouchListener(this);

        // The same list fills the document-type spinner and is later searched by
        // AppHelper.indexOfId to turn the stored id_tipo_documento back into a position.
        ArrayList<OpcaoBase> documentos = Cliente.getTiposDocumentos();

        AppHelper.createSpinnerAdapter(documentos, juridicaTipoDocumento);
        // onItemSelected dispatches on which spinner fired. Spinner also reports the selection
        // made when it first lays out, so the nationality rules apply to the values loaded below.
        juridicaTipoDocumento.setOnItemSelectedListener(this);
        fisicaNacionalidade.setOnItemSelectedListener(this);
        juridicaNacionalidade.setOnItemSelectedListener(this);

        // tipo_pessoa must be non-null here. Any value other than "fisica" shows the juridica
        // container, while the fill and onClick branches act only on exactly "fisica" or
        // "juridica".
        if (cliente.getTipo_pessoa().equals("fisica")) {
            containerJuridica.setVisibility(View.GONE);
            containerFisica.setVisibility(View.VISIBLE);
        } else {
            containerFisica.setVisibility(View.GONE);
            containerJuridica.setVisibility(View.VISIBLE);
        }


        // Stores a DatePeriodDialog in each date field's tag. validateForm casts getTag() back to
        // call isValidDate, so these three fields must be attached before validation runs.
        attachLengthWatcher(juridicaDataConstituicao);
        attachLengthWatcher(juridicaDataEmissao);
        attachLengthWatcher(fisicaDataEmissao);


        ArrayList<OpcaoBase> fisicaDocsCompl = new ArrayList<>();
        ArrayList<OpcaoBase> juridicaDocsCompl = new ArrayList<>();

        // Rows come back in id order and are split by tipo_pessoa. "PF" goes to the fisica list
        // and any other value to the juridica list.
        String sqlDoc = "SELECT id_tipo_documento, descricao, tipo_pessoa FROM tb_cliente_tipo_documento_complementar ORDER BY id_tipo_documento";

        Cursor cursor = AppDatabase.getDatabase().rawQuery(sqlDoc, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                OpcaoBase item = new OpcaoBase();
                item.setId(cursor.getInt(cursor.getColumnIndex("id_tipo_documento")));
                item.setNome(cursor.getString(cursor.getColumnIndex("descricao")));

                String tipoPessoa = cursor.getString(cursor.getColumnIndex("tipo_pessoa"));

                // A null tipo_pessoa in a row would throw here, so every row needs a value.
                if (tipoPessoa.equals("PF")) {
                    fisicaDocsCompl.add(item);
                } else {
                    juridicaDocsCompl.add(item);
                }
            }

            // Closed only after every row has been read into the two lists.
            cursor.close();
        }


        // Shared by both document spinners. On dismiss it replaces the client's whole
        // documentosComplementares list with the ids selected in that spinner. For example,
        // selecting the items with ids 2 and 4 stores [2, 4], and dismissing with nothing selected
        // stores an empty list, which validateForm rejects.
        MultiSpinner.OnDismissListener dismissListener = new MultiSpinner.OnDismissListener<OpcaoBase>() {
            @Override
            public void onDismiss(MultiSpinner<OpcaoBase> self) {
                List<OpcaoBase> selection = self.getSelectedItems();

                ArrayList<Integer> docs = new ArrayList<>();

                for (OpcaoBase opcao : selection) {
                    docs.add(opcao.getId());
                }

                cliente.setDocumentosComplementares(docs);
            }
        };

        // Preselects each item whose id is already in the client's list. With a stored list of [3]
        // and fisica items with ids 1, 2 and 3, the states are [false, false, true].
        // getDocumentosComplementares must be non-null.
        boolean[] fisicaSelectedStates = new boolean[fisicaDocsCompl.size()];

        for (int i = 0; i < fisicaDocsCompl.size(); i++) {
            fisicaSelectedStates[i] = cliente.getDocumentosComplementares().contains(fisicaDocsCompl.get(i).getId());
        }

        fisicaDocumentosSpinner.setItems(fisicaDocsCompl, fisicaSelectedStates);
        fisicaDocumentosSpinner.setOnDismissListener(dismissListener);

        boolean[] juridicaSelectedStates = new boolean[juridicaDocsCompl.size()];

        for (int i = 0; i < juridicaDocsCompl.size(); i++) {
            juridicaSelectedStates[i] = cliente.getDocumentosComplementares().contains(juridicaDocsCompl.get(i).getId());
        }

        juridicaDocumentosSpinner.setItems(juridicaDocsCompl, juridicaSelectedStates);
        juridicaDocumentosSpinner.setOnDismissListener(dismissListener);

        // Filling runs only for the exact strings "fisica" and "juridica". The radios checked here
        // have no listeners yet.
        if (cliente.getTipo_pessoa().equals("fisica")) {

            fisicaNomePai.setText(cliente.getNome_pai());
            fisicaNomeMae.setText(cliente.getNome_mae());

            // A null or unrecognised nationality selects the "SELECIONE" placeholder at index 0.
            if (cliente.getNacionalidade() != null && cliente.getNacionalidade().equals("BRASILEIRO")) {
                fisicaNacionalidade.setSelection(estrangeiroList.indexOf("BRASILEIRO"));
            } else if (cliente.getNacionalidade() != null && cliente.getNacionalidade().equals("ESTRANGEIRO")) {
                fisicaNacionalidade.setSelection(estrangeiroList.indexOf("ESTRANGEIRO"));
            } else {
                fisicaNacionalidade.setSelection(estrangeiroList.indexOf("SELECIONE"));
            }

            fisicaUfNascimento.setSelection(ufList.indexOf(cliente.getUf_nascimento()));
            fisicaLocalNascimento.setText(cliente.getLocal_nascimento());

            fisicaRenda.setText(AppHelper.formatDecimal(cliente.getRenda()));
            fisicaValorPatrimonial.setText(AppHelper.formatDecimal(cliente.getValor_patrimonial()));
            // Dates are converted from isoDateFormat to brDateFormat for display. A null or empty
            // stored date leaves the field blank.
            if (!AppHelper.nullToEmpty(cliente.getData_emissao()).isEmpty()) {
                fisicaDataEmissao.setText(AppHelper.convertDateFormat(cliente.getData_emissao(), isoDateFormat, brDateFormat));
            }

            // The billing boxes are always reset to email on and mail off when the screen loads,
            // and the stored values are not read.
            fisicaBoletoEmail.setChecked(true);
            fisicaBoletoCorreios.setChecked(false);

            // A null ocupou_cargo leaves both radios unchecked. validateForm then stops with
            // "Selecione uma opção" until one is picked.
            if (cliente.isOcupou_cargo() != null) {
                if (cliente.isOcupou_cargo()) {
                    fisicaOcupouSim.setChecked(true);
                } else {
                    fisicaOcupouNao.setChecked(true);
                }
            }

            if (cliente.isParente_ocupou_cargo() != null) {
                if (cliente.isParente_ocupou_cargo()) {
                    fisicaParenteOcupouSim.setChecked(true);
                } else {
                    fisicaParenteOcupouNao.setChecked(true);
                }
            }


            fisicaParenteNome.setText(cliente.getParente_nome());
            fisicaQual.setText(cliente.getQual());
            fisicaParenteQual.setText(cliente.getParente_qual());

        } else if (cliente.getTipo_pessoa().equals("juridica")) {
            juridicaSocioNome.setText(cliente.getSocio_nome());
            juridicaQual.setText(cliente.getQual());
            juridicaParenteNome.setText(cliente.getParente_nome());
            juridicaParenteQual.setText(cliente.getParente_qual());

            if (cliente.isOcupou_cargo() != null) {
                if (cliente.isOcupou_cargo()) {
                    juridicaOcupouSim.setChecked(true);
                } else {
                    juridicaOcupouNao.setChecked(true);
                }
            }

            if (cliente.isParente_ocupou_cargo() != null) {
                if (cliente.isParente_ocupou_cargo()) {
                    juridicaParenteOcupouSim.setChecked(true);
                } else {
                    juridicaParenteOcupouNao.setChecked(true);
                }
            }

            juridicaOrgaoExpedidor.setText(cliente.getOrgao_expedidor());
            juridicaValorPatrimonialEdit.setText(AppHelper.formatDecimal(cliente.getValor_patrimonial()));
            juridicaBoletoEmail.setChecked(true);
            juridicaBoletoCorreios.setChecked(false);

            if (!AppHelper.nullToEmpty(cliente.getData_emissao()).isEmpty()) {
                juridicaDataEmissao.setText(AppHelper.convertDateFormat(cliente.getData_emissao(), isoDateFormat, brDateFormat));
            }

            juridicaNumeroDocumento.setText(cliente.getNumero_documento());
            juridicaOutros.setText(cliente.getOutros());
            // AppHelper.indexOfId maps the stored document-type id to its position in documentos.
            juridicaTipoDocumento.setSelection(AppHelper.indexOfId(documentos, cliente.getId_tipo_documento()));
            // The CPF is shown through formatCpf. Later edits are reformatted by afterTextChanged
            // once the watchers are attached at the end of this method.
            juridicaCpf.setText(AppHelper.formatCpf(cliente.getCpf()));
            juridicaNomeMae.setText(cliente.getNome_mae());
            juridicaNomePai.setText(cliente.getNome_pai());
            if (cliente.getNacionalidade() != null && cliente.getNacionalidade().equals("BRASILEIRO")) {
                juridicaNacionalidade.setSelection(estrangeiroList.indexOf("BRASILEIRO"));
            } else if (cliente.getNacionalidade() != null && cliente.getNacionalidade().equals("ESTRANGEIRO")) {
                juridicaNacionalidade.setSelection(estrangeiroList.indexOf("ESTRANGEIRO"));
            } else {
                juridicaNacionalidade.setSelection(estrangeiroList.indexOf("SELECIONE"));
            }

            juridicaUfNascimento.setSelection(ufList.indexOf(cliente.getUf_nascimento()));
            juridicaLocalNascimento.setText(cliente.getLocal_nascimento());
            // The administrator field shows socio_majoritario, the same value validateCliente
            // requires for a juridica client.
            juridicaAdministrador.setText(cliente.getSocio_majoritario());
            if (!AppHelper.nullToEmpty(cliente.getData_constituicao()).isEmpty()) {
                juridicaDataConstituicao.setText(AppHelper.convertDateFormat(cliente.getData_constituicao(), isoDateFormat, brDateFormat));
            }
            juridicaFormaConstituicao.setText(cliente.getForma_constituicao());
            juridicaAtividadePrincipal.setText(cliente.getAtividade_principal());
        }


        // The watcher is detached before setText because otherwise afterTextChanged would reset to
        // 0 the very bank id being displayed. addTextWatchers re-registers it below.
        if (cliente.getId_banco() > 0) {
            bancoAutoComplete.removeTextChangedListener(this);
            String bancoText = cliente.getId_banco() + " - " + cliente.getNome_banco();
            bancoAutoComplete.setText(bancoText);
            agencia.setText(cliente.getNumero_agencia());
            digitoAgencia.setText(cliente.getDigito_agencia());
            conta.setText(cliente.getNumero_conta());
            digitoConta.setText(cliente.getDigito_conta());
            variacao.setText(cliente.getOperacao());
            // The cases mirror the positions in tipoDeConta, and any other value selects the
            // placeholder. tipo_conta must be non-null because a switch on a null String throws.
            switch (cliente.getTipo_conta()) {
                case "CONTA CORRENTE":
                    tipoConta.setSelection(1);
                    break;
                case "POUPANÇA":
                    tipoConta.setSelection(2);
                    break;
                default:
                    tipoConta.setSelection(0);
                    break;
            }
        } else {
            // The boxes are set before their listeners exist, so the bank section is hidden here
            // by hand. Only one flag is applied, with "não desejo informar" taking precedence.
            if (cliente.getNao_desejo_informar_conta_bancaria()) {
                naoInformarContaCheck.setChecked(true);
                dadosBancarios.setVisibility(View.GONE);
            } else if (cliente.getNao_possuo_conta_bancaria()) {
                naoPossuoContaCheck.setChecked(true);
                dadosBancarios.setVisibility(View.GONE);
            }
        }

        // Registers both watched fields, so edits from this point on reach afterTextChanged.
        addTextWatchers();

        final TextView lblFisicaQual = view.findViewById(R.id.lbl_fisica_qual_dados_compl);
        final TextView lblFisicaParenteNome = view.findViewById(R.id.lbl_fisica_parente_nome);
        final TextView lblFisicaParenteQual = view.findViewById(R.id.lbl_fisica_parente_qual_dados_compl);
        final TextView lblJuridicaQual = view.findViewById(R.id.lbl_juridica_qual_dados_compl);
        final TextView lblJuridicaSocioNome = view.findViewById(R.id.lbl_juridica_socio_nome);
        final TextView lblJuridicaParenteNome = view.findViewById(R.id.lbl_juridica_parente_nome);
        final TextView lblJuridicaParenteQual = view.findViewById(R.id.lbl_juridica_parente_qual_dados_compl);

        // Mirrors what the "Não" listeners would have done for the values loaded above. Only an
        // explicit false hides the follow-up fields, and null leaves them visible.
        if (cliente.isOcupou_cargo() != null && !cliente.isOcupou_cargo()) {
            lblFisicaQual.setVisibility(View.GONE);
            fisicaQual.setVisibility(View.GONE);
            juridicaSocioNome.setVisibility(View.GONE);
            lblJuridicaSocioNome.setVisibility(View.GONE);
            juridicaQual.setVisibility(View.GONE);
            lblJuridicaQual.setVisibility(View.GONE);
        }

        if (cliente.isParente_ocupou_cargo() != null && !cliente.isParente_ocupou_cargo()) {
            juridicaParenteNome.setVisibility(View.GONE);
            lblJuridicaParenteNome.setVisibility(View.GONE);
            juridicaParenteQual.setVisibility(View.GONE);
            lblJuridicaParenteQual.setVisibility(View.GONE);
            fisicaParenteNome.setVisibility(View.GONE);
            lblFisicaParenteNome.setVisibility(View.GONE);
            lblFisicaParenteQual.setVisibility(View.GONE);
            fisicaParenteQual.setVisibility(View.GONE);
        }


        // From here on, each Sim shows its follow-up fields and each Não hides them and clears
        // their text, so a stale answer is not saved by onClick. Unchecking does nothing, because
        // checking the other radio fires that radio's own listener.
        fisicaOcupouSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fisicaQual.setVisibility(View.VISIBLE);
                    lblFisicaQual.setVisibility(View.VISIBLE);
                }
            }
        });

        fisicaOcupouNao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lblFisicaQual.setVisibility(View.GONE);
                    fisicaQual.setVisibility(View.GONE);
                    fisicaQual.setText("");
                }
            }
        });

        // Relative-in-office pair for fisica: the name and "qual" fields are shown together or
        // hidden and cleared together.
        fisicaParenteOcupouSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    fisicaParenteQual.setVisibility(View.VISIBLE);
                    lblFisicaParenteQual.setVisibility(View.VISIBLE);
                    fisicaParenteNome.setVisibility(View.VISIBLE);
                    lblFisicaParenteNome.setVisibility(View.VISIBLE);
                }
            }
        });

        fisicaParenteOcupouNao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lblFisicaParenteQual.setVisibility(View.GONE);
                    fisicaParenteQual.setVisibility(View.GONE);
                    lblFisicaParenteNome.setVisibility(View.GONE);
                    fisicaParenteNome.setVisibility(View.GONE);
                    fisicaParenteQual.setText("");
                    fisicaParenteNome.setText("");
                }
            }
        });

        // Juridica office pair: Sim shows the partner name and "qual", and Não hides both and
        // clears them.
        juridicaOcupouSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    juridicaSocioNome.setVisibility(View.VISIBLE);
                    lblJuridicaSocioNome.setVisibility(View.VISIBLE);
                    juridicaQual.setVisibility(View.VISIBLE);
                    lblJuridicaQual.setVisibility(View.VISIBLE);
                }
            }
        });

        juridicaOcupouNao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    juridicaSocioNome.setVisibility(View.GONE);
                    lblJuridicaSocioNome.setVisibility(View.GONE);
                    juridicaQual.setVisibility(View.GONE);
                    lblJuridicaQual.setVisibility(View.GONE);
                    juridicaSocioNome.setText("");
                    juridicaQual.setText("");
                }
            }
        });

        // Juridica relative pair, which works the same way as the fisica one above.
        juridicaParenteOcupouSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    juridicaParenteNome.setVisibility(View.VISIBLE);
                    lblJuridicaParenteNome.setVisibility(View.VISIBLE);
                    juridicaParenteQual.setVisibility(View.VISIBLE);
                    lblJuridicaParenteQual.setVisibility(View.VISIBLE);
                }
            }
        });

        juridicaParenteOcupouNao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    juridicaParenteNome.setVisibility(View.GONE);
                    lblJuridicaParenteNome.setVisibility(View.GONE);
                    juridicaParenteQual.setVisibility(View.GONE);
                    lblJuridicaParenteQual.setVisibility(View.GONE);
                    juridicaParenteNome.setText("");
                    juridicaParenteQual.setText("");
                }
            }
        });

        // Checking the box hides the bank section, sets the flag and unchecks the other box. That
        // uncheck runs the other listener's else branch, which sees this box checked and keeps the
        // section hidden. Unchecking shows the section only when the other box is also unchecked.
        naoInformarContaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dadosBancarios.setVisibility(View.GONE);
                    cliente.setNao_desejo_informar_conta_bancaria(true);
                    naoPossuoContaCheck.setChecked(false);
                } else {
                    cliente.setNao_desejo_informar_conta_bancaria(false);
                    if (!naoPossuoContaCheck.isChecked()) {
                        dadosBancarios.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Mirror of the listener above with the two flags swapped, which keeps at most one of the
        // boxes checked.
        naoPossuoContaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dadosBancarios.setVisibility(View.GONE);
                    cliente.setNao_possuo_conta_bancaria(true);
                    naoInformarContaCheck.setChecked(false);
                } else {
                    cliente.setNao_possuo_conta_bancaria(false);
                    if (!naoInformarContaCheck.isChecked()) {
                        dadosBancarios.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        return view;
    }

    /**
     * First copies every field of the current person type into the client, then the bank fields
     * when neither no-account box is checked, and only then acts on which view was clicked.
     * Copying also happens for the tab buttons, so switching tabs keeps the edits.
     */
    @Override
    public void onClick(View view) {

        if (this.cliente.getTipo_pessoa().equals("fisica")) {
            this.cliente.setNome_pai(fisicaNomePai.getText().toString());
            this.cliente.setNome_mae(fisicaNomeMae.getText().toString());
            // Only a real choice is written. With "SELECIONE" selected, the nationality already in
            // the model is kept.
            if (fisicaNacionalidade.getSelectedItem().toString().equals("BRASILEIRO") || fisicaNacionalidade.getSelectedItem().toString().equals("ESTRANGEIRO")) {
                this.cliente.setNacionalidade(fisicaNacionalidade.getSelectedItem().toString());
            }
            // isShown is false while the spinner is hidden for ESTRANGEIRO. In that case
            // onItemSelected has already written "ESTRANGEIRO" as the UF.
            if (fisicaUfNascimento.isShown()) {
                this.cliente.setUf_nascimento(fisicaUfNascimento.getSelectedItem().toString());
            }
            this.cliente.setLocal_nascimento(fisicaLocalNascimento.getText().toString());
            // The parsed value is stored as is. validateForm treats a parsed income of 0 as not
            // filled.
            this.cliente.setRenda(AppHelper.parseDoubleOrZero(fisicaRenda.getText().toString()));


            this.cliente.setValor_patrimonial(AppHelper.parseDoubleOrZero(fisicaValorPatrimonial.getText().toString()));
            // The date is stored as typed in the display format; this method does not convert it
            // back to isoDateFormat.
            this.cliente.setData_emissao(fisicaDataEmissao.getText().toString());
            this.cliente.setPor_email(fisicaBoletoEmail.isChecked());
            this.cliente.setPor_correios(fisicaBoletoCorreios.isChecked());

            // Tri-state write-back: Sim gives true, Não gives false, and neither gives null.
            if (fisicaOcupouSim.isChecked() || fisicaOcupouNao.isChecked()) {
                this.cliente.setOcupou_cargo(fisicaOcupouSim.isChecked());
            } else {
                this.cliente.setOcupou_cargo(null);
            }

            if (fisicaParenteOcupouSim.isChecked() || fisicaParenteOcupouNao.isChecked()) {
                this.cliente.setParente_ocupou_cargo(fisicaParenteOcupouSim.isChecked());
            } else {
                this.cliente.setParente_ocupou_cargo(null);
            }
            this.cliente.setParente_nome(fisicaParenteNome.getText().toString());
            this.cliente.setQual(fisicaQual.getText().toString());
            this.cliente.setParente_qual(fisicaParenteQual.getText().toString());
        } else if (this.cliente.getTipo_pessoa().equals("juridica")) {
            this.cliente.setSocio_nome(juridicaSocioNome.getText().toString());
            this.cliente.setQual(juridicaQual.getText().toString());
            this.cliente.setParente_nome(juridicaParenteNome.getText().toString());
            this.cliente.setParente_qual(juridicaParenteQual.getText().toString());

            if (juridicaOcupouSim.isChecked() || juridicaOcupouNao.isChecked()) {
                this.cliente.setOcupou_cargo(juridicaOcupouSim.isChecked());
            } else {
                this.cliente.setOcupou_cargo(null);
            }

            if (juridicaParenteOcupouSim.isChecked() || juridicaParenteOcupouNao.isChecked()) {
                this.cliente.setParente_ocupou_cargo(juridicaParenteOcupouSim.isChecked());
            } else {
                this.cliente.setParente_ocupou_cargo(null);
            }

            this.cliente.setValor_patrimonial(AppHelper.parseDoubleOrZero(juridicaValorPatrimonialEdit.getText().toString()));
            this.cliente.setPor_email(juridicaBoletoEmail.isChecked());
            this.cliente.setPor_correios(juridicaBoletoCorreios.isChecked());
            this.cliente.setOrgao_expedidor(juridicaOrgaoExpedidor.getText().toString());
            this.cliente.setData_emissao(juridicaDataEmissao.getText().toString());
            this.cliente.setNumero_documento(juridicaNumeroDocumento.getText().toString());
            this.cliente.setOutros(juridicaOutros.getText().toString());
            // Both the name and the id of the selected document type are stored. validateForm uses
            // the id to require the "outros" text for 5 and to reject 0.
            this.cliente.setTipo_documento(((OpcaoBase) juridicaTipoDocumento.getSelectedItem()).getNome());
            this.cliente.setId_tipo_documento(((OpcaoBase) juridicaTipoDocumento.getSelectedItem()).getId());
            this.cliente.setNome_mae(juridicaNomeMae.getText().toString());
            this.cliente.setNome_pai(juridicaNomePai.getText().toString());

            if (juridicaNacionalidade.getSelectedItem().toString().equals("BRASILEIRO") || juridicaNacionalidade.getSelectedItem().toString().equals("ESTRANGEIRO")) {
                this.cliente.setNacionalidade(juridicaNacionalidade.getSelectedItem().toString());
            }
            if (juridicaUfNascimento.isShown()) {
                this.cliente.setUf_nascimento(juridicaUfNascimento.getSelectedItem().toString());
            }
            this.cliente.setLocal_nascimento(juridicaLocalNascimento.getText().toString());

            this.cliente.setData_constituicao(juridicaDataConstituicao.getText().toString());
            this.cliente.setForma_constituicao(juridicaFormaConstituicao.getText().toString());
            this.cliente.setAtividade_principal(juridicaAtividadePrincipal.getText().toString());
        }


        // With either no-account box checked, the bank fields in the model keep whatever values
        // they already had.
        if (!naoInformarContaCheck.isChecked() && !naoPossuoContaCheck.isChecked()) {
            this.cliente.setNumero_agencia(agencia.getText().toString());
            this.cliente.setDigito_agencia(digitoAgencia.getText().toString());
            this.cliente.setNumero_conta(conta.getText().toString());
            this.cliente.setDigito_conta(digitoConta.getText().toString());
            this.cliente.setTipo_conta(tipoConta.getSelectedItem().toString());
            this.cliente.setOperacao(variacao.getText().toString());
        }


        if (view == btnDados || view == btnEnderecos) {
            // Tab buttons swap to the data or address screen without saving.
            BaseFragment fragment = view == btnDados ? new ClientDataFragment() : new ClienteEnderecoFragment();

            NavigationActivity.swapFragment(fragment, false);

        } else if (btnCadastrar == view) {

            // Focus is cleared before validation. validateForm moves focus to the first failing
            // field itself.
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }

            int stringResource;
            BaseFragment nextFragment;
            // validateCliente checks the data entered on the other tabs. This screen is validated
            // by validateForm only when validateCliente returns a blank status.
            String status = validateCliente(cliente);
            if (status.trim().isEmpty()) {
                if (validateForm()) {
                    if (cliente.getId_cliente() > 0) {
                        stringResource = R.string.cliente_atualizar;
                    } else {
                        stringResource = R.string.cliente_inserir;
                    }

                    // The client is inserted before the order so that the order receives the saved
                    // client. With an order, the pop count is 1 when OrderDetailFragment opened
                    // this screen and 2 otherwise, and no toast is shown.
                    this.cliente.inserir();
                    if (this.pedido != null) {
                        this.pedido.setCliente(this.cliente);
                        this.pedido.inserir();
                        Fragment previousFragment = NavigationActivity.getPreviousFragment();
                        if (previousFragment instanceof OrderDetailFragment) {
                            NavigationActivity.popFragments(1);
                        } else {
                            NavigationActivity.popFragments(2);
                        }
                    } else {
                        ToastUtils.show(appContext, getResources().getString(stringResource));
                        NavigationActivity.popFragments(1);
                    }
                }
            } else {
                // The status names the tab with pending data, and that tab is opened instead of
                // saving.
                if (status.equals("dados")) {
                    nextFragment = new ClientDataFragment();
                } else if (status.equals("enderecos")) {
                    nextFragment = new ClienteEnderecoFragment();
                } else {
                    nextFragment = new ClienteInfComplFragment();
                }
                // The client is flagged before the tab with pending data is opened.
                this.cliente.setVerifica_cliente(true);
                NavigationActivity.swapFragment(nextFragment, true);
            }
        }
    }

    /**
     * Dispatches on which of the three spinners fired, compared by identity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == juridicaTipoDocumento) {
            OpcaoBase selected = (OpcaoBase) parent.getSelectedItem();

            if (selected.getId() == 5 /* Outros */) {
                // Any type other than id 5 also clears juridicaOutros, so onClick saves an empty
                // "outros" value.
                juridicaOutros.setVisibility(View.VISIBLE);
            } else {
                juridicaOutros.setText("");
                juridicaOutros.setVisibility(View.GONE);
            }

        } else if (parent == fisicaNacionalidade) {
            // For ESTRANGEIRO the UF spinner is hidden and "ESTRANGEIRO" is written to the model
            // directly, because onClick skips a hidden UF. The label drops its asterisk, and
            // validateForm does not require the birthplace for this nationality.
            if (fisicaNacionalidade.getSelectedItem().toString().equals("ESTRANGEIRO")) {
                fisicaUfNascimento.setVisibility(View.GONE);
                fisicaUfLabel.setVisibility(View.GONE);
                localNascimentoLabel.setText("Local de nascimento");
                cliente.setUf_nascimento("ESTRANGEIRO");
            } else {
                localNascimentoLabel.setText("Local de nascimento *");
                fisicaUfNascimento.setVisibility(View.VISIBLE);
                fisicaUfLabel.setVisibility(View.VISIBLE);
            }
        } else if (parent == juridicaNacionalidade) {
            // Same rules for juridica. The label changed here is localNascimentoLabel, the one
            // looked up from the fisica layout.
            if (juridicaNacionalidade.getSelectedItem().toString().equals("ESTRANGEIRO")) {
                juridicaUfNascimento.setVisibility(View.GONE);
                juridicaUfLabel.setVisibility(View.GONE);
                localNascimentoLabel.setText("Local de nascimento");
                cliente.setUf_nascimento("ESTRANGEIRO");
            } else {
                localNascimentoLabel.setText("Local de nascimento *");
                juridicaUfNascimento.setVisibility(View.VISIBLE);
                juridicaUfLabel.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both objects must be Parcelable. pedido may be null, which Bundle.putParcelable accepts.
        super.onSaveInstanceState(outState);

        outState.putParcelable("cliente", this.cliente);
        outState.putParcelable("pedido", this.pedido);
    }

    public static DatePeriodDialog createLengthWatcher(EditText control) {
        // Builds a DatePeriodDialog bound to the control from the static appContext and the value
        // 30. validateForm calls isValidDate on the returned object.
        DatePeriodDialog watcher = new DatePeriodDialog(appContext, control, 30);
        return watcher;
    }

    private void attachLengthWatcher(EditText control) {
        // Uses the view tag as storage and replaces any tag the field already had.
        DatePeriodDialog watcher = createLengthWatcher(control);
        control.setTag(watcher);
    }

    // Retorna a aba com pendências ("dados" ou "enderecos") ou vazio se o cadastro estiver completo
    private String validateCliente(Cliente cliente) {
        // Checks run in a fixed order: the client's own data (plus the spouse, if present, for
        // fisica), then each address, the fisica address rules, and finally phones and emails.
        // Phone or email problems also return "dados". Checks such as isCpfAvailable pass the
        // client's own id.
        if (cliente.getTipo_pessoa().equals("fisica")) {
            if (AppHelper.nullToEmpty(cliente.getNome()).trim().isEmpty() || AppHelper.nullToEmpty(cliente.getSexo()).isEmpty()
                    || AppHelper.nullToEmpty(cliente.getCpf()).trim().isEmpty()
                    || !ClientDataFragment.isCpfAvailable(cliente.getCpf(), cliente.getId_cliente())
                    || !CpfCnpjUtils.isValidCpf(AppHelper.removeFormatting(cliente.getCpf()))
                    || AppHelper.nullToEmpty(cliente.getRg()).trim().isEmpty()
                    || AppHelper.nullToEmpty(cliente.getData_nascimento()).trim().isEmpty()
                    || !ClientDataFragment.createValidator(null).isValidDate(cliente.getData_nascimento())
                    || cliente.getId_profissao() == 0 || cliente.getId_estado_civil() == 0
                    || AppHelper.nullToEmpty(cliente.getOrgao_emissor()).trim().isEmpty()) {
                return "dados";
            }
            // The spouse is optional, but when one is present every field must be filled, the CPF
            // text must have at least 11 characters, and the CPF must be valid.
            Pessoa conjuge = cliente.getConjuge();
            if (conjuge != null && (AppHelper.nullToEmpty(conjuge.getNome()).trim().isEmpty()
                    || AppHelper.nullToEmpty(conjuge.getSexo()).isEmpty()
                    || AppHelper.nullToEmpty(conjuge.getCpf()).trim().length() < 11
                    || AppHelper.nullToEmpty(conjuge.getRg()).trim().isEmpty()
                    || AppHelper.nullToEmpty(conjuge.getData_nascimento()).trim().isEmpty()
                    || !ClientDataFragment.createValidator(null).isValidDate(conjuge.getData_nascimento())
                    || !CpfCnpjUtils.isValidCpf(AppHelper.removeFormatting(conjuge.getCpf()))
                    || conjuge.getId_profissao() == 0
                    || AppHelper.nullToEmpty(conjuge.getOrgao_emissor()).trim().isEmpty())) {
                return "dados";
            }
        } else if (AppHelper.nullToEmpty(cliente.getRazao_social()).trim().isEmpty()
                || AppHelper.nullToEmpty(cliente.getNome()).trim().isEmpty()
                || AppHelper.nullToEmpty(cliente.getSexo()).isEmpty()
                || AppHelper.nullToEmpty(cliente.getCnpj()).trim().isEmpty()
                || !ClientDataFragment.isCnpjAvailable(cliente.getCnpj(), cliente.getId_cliente())
                || !CpfCnpjUtils.isValidCnpj(AppHelper.removeFormatting(cliente.getCnpj()))
                || AppHelper.nullToEmpty(cliente.getIe()).trim().isEmpty()
                || !AppHelper.isValidNumberOrExempt(cliente.getIe().trim())
                || AppHelper.nullToEmpty(cliente.getData_fundacao()).trim().isEmpty()
                || !ClientDataFragment.createValidator(null).isValidDate(cliente.getData_fundacao())
                || AppHelper.nullToEmpty(cliente.getSocio_majoritario()).trim().isEmpty()
                || AppHelper.nullToEmpty(cliente.getData_nascimento()).trim().isEmpty()
                || !ClientDataFragment.createValidator(null).isValidDate(cliente.getData_nascimento())
                || AppHelper.nullToEmpty(cliente.getRg()).trim().isEmpty()
                || AppHelper.nullToEmpty(cliente.getCpf()).trim().isEmpty()
                || AppHelper.nullToEmpty(cliente.getCpf()).length() < 11
                || !CpfCnpjUtils.isValidCpf(AppHelper.removeFormatting(cliente.getCpf()))
                || cliente.getFaturamento_medio() == 0.0 || cliente.getCapital_social() == 0.0
                || cliente.getParticipacao_empresa() > 100.0 || cliente.getParticipacao_empresa() <= 0.0
                || cliente.getId_estado_civil() == 0 || cliente.getRamo_atividade().trim().isEmpty()
                || AppHelper.nullToEmpty(cliente.getOrgao_emissor()).trim().isEmpty()) {
            // Reached when any juridica check fails. participacao_empresa must lie in (0, 100]:
            // 100 passes, while 0 and 100.5 fail. getRamo_atividade is trimmed without
            // nullToEmpty, so it must be non-null.
            return "dados";
        }

        // A null or empty address list skips everything below and returns "enderecos" at the end.
        if (cliente.getEnderecos() != null && cliente.getEnderecos().size() >= 1) {
            for (int i = 0; i < cliente.getEnderecos().size(); i++) {
                Endereco endereco = cliente.getEnderecos().get(i);
                // Each address needs a type, street type, street, number, city, UF, neighbourhood
                // and a CEP text of at least 8 characters. The first incomplete address stops the
                // method.
                if (endereco.getId_tipo_endereco() == 0 || AppHelper.nullToEmpty(endereco.getTipo_logradouro()).trim().isEmpty()
                        || AppHelper.nullToEmpty(endereco.getLogradouro()).trim().isEmpty()
                        || AppHelper.nullToEmpty(endereco.getCep()).trim().isEmpty()
                        || AppHelper.nullToEmpty(endereco.getCep()).length() < 8
                        || AppHelper.nullToEmpty(endereco.getNumero()).trim().isEmpty()
                        || endereco.getId_cidade() == 0 || AppHelper.nullToEmpty(endereco.getUf()).trim().isEmpty()
                        || AppHelper.nullToEmpty(endereco.getBairro()).trim().isEmpty()) {
                    return "enderecos";
                }
            }

            // Pessoa física precisa de ao menos dois endereços, sendo um comercial
            if (cliente.getTipo_pessoa().equals("fisica")) {
                if (cliente.getEnderecos().size() < 2) {
                    return "enderecos";
                }
                // idTipoComercial ends as the id of the last commercial type in the list, or stays
                // 0 when there is none. Addresses of type 0 were already rejected above, so in
                // that case possuiComercial stays false.
                ArrayList<TipoEndereco> tiposEndereco = Endereco.getTiposEndereco();
                int idTipoComercial = 0;
                for (int i = 0; i < tiposEndereco.size(); i++) {
                    if (tiposEndereco.get(i).isTipo_comercial()) {
                        idTipoComercial = tiposEndereco.get(i).getId();
                    }
                }
                boolean possuiComercial = false;
                for (int i = 0; i < cliente.getEnderecos().size(); i++) {
                    if (cliente.getEnderecos().get(i).getId_tipo_endereco() == idTipoComercial) {
                        possuiComercial = true;
                    }
                }
                if (!possuiComercial) {
                    return "enderecos";
                }
            }

            // Digits are extracted from each phone. A type-1 entry is invalid when it has fewer
            // than 10 digits, or when it has at most 10 digits and the third is '9' or it has
            // fewer than 3 digits. "1133334444" passes, while "1193334444" and an empty entry
            // fail. A type-6 entry counts only with more than 10 digits and '9' as the third
            // digit, for example "11987654321". getTelefones must be non-null.
            boolean possuiCelular = false;
            boolean possuiTelefone = false;
            boolean telefonesValidos = true;
            for (Telefone telefone : cliente.getTelefones()) {
                String numero = MaskUtils.digitsOnly(AppHelper.nullToEmpty(telefone.getTelefone()).trim());
                if (telefone.getId_tipo_telefone() == 1 && !numero.isEmpty() && numero.length() < 10) {
                    telefonesValidos = false;
                }
                if (telefone.getId_tipo_telefone() == 1 && (numero.length() < 3 || numero.charAt(2) == '9') && numero.length() <= 10) {
                    telefonesValidos = false;
                }
                if (telefone.getId_tipo_telefone() == 1) {
                    possuiTelefone = true;
                }
                if (telefone.getId_tipo_telefone() == 6 && numero.length() > 10 && numero.charAt(2) == '9') {
                    possuiCelular = true;
                }
            }

            // Every email must produce an empty error message, and the loop stops at the first one
            // that does not. An empty list leaves emailsValidos false, so a client with no email
            // returns "dados".
            boolean emailsValidos = false;
            List<EmailPedido> emails = cliente.getEmails();
            if (emails.size() > 0) {
                boolean valido = true;
                for (EmailPedido email : emails) {
                    valido = EmailValidator.emailErrorMessage(email.getEmail()).equals("");
                    if (!valido) {
                        break;
                    }
                }
                emailsValidos = valido;
            }

            // Saving needs at least one type-1 phone, one qualifying type-6 phone, no invalid
            // type-1 phone, and valid emails.
            if (possuiCelular && telefonesValidos && emailsValidos && possuiTelefone) {
                return "";
            }
            return "dados";
        }
        // Reached only when the client has no addresses.
        return "enderecos";
    }

    /**
     * Validates the fields of this screen from the widgets, not from the model. It stops at the
     * first failure, which it reports through setError plus focus or through a toast. The bank
     * section is checked only after everything else passes and neither no-account box is checked.
     */
    public boolean validateForm() {

        // Set to true only in the final else of each person-type branch, once every earlier check
        // has passed.
        boolean dadosValidos = false;

        if (this.cliente.getTipo_pessoa().equals("fisica")) {
            // An empty or unparseable income yields 0, which the renda == 0 branch reports as not
            // filled.
            double renda = AppHelper.parseDoubleOrZero(this.fisicaRenda.getText().toString().trim());

            if (this.fisicaNomeMae.getText().toString().trim().isEmpty()) {
                this.fisicaNomeMae.setError("Preencha corretamente o nome da mãe");
                this.fisicaNomeMae.requestFocus();
            } else if (this.fisicaNacionalidade.getSelectedItem().toString().equals("SELECIONE")) {
                ToastUtils.show(appContext, "Selecione uma nacionalidade");
            } else if (this.fisicaUfNascimento.getSelectedItem().toString().equals("SELECIONE") && this.fisicaUfNascimento.isShown()) {
                ToastUtils.show(appContext, "Selecione um estado de nascimento");
            } else if (this.fisicaLocalNascimento.getText().toString().trim().isEmpty() && !fisicaNacionalidade.getSelectedItem().toString().trim().equals("ESTRANGEIRO")) {
                this.fisicaLocalNascimento.setError("Preencha corretamente o local de nascimento");
                this.fisicaLocalNascimento.requestFocus();
            } else if (this.fisicaDataEmissao.getText().toString().trim().isEmpty()) {
                ToastUtils.show(appContext, "Informe a data de emissão do documento");
            } else if (!((DatePeriodDialog) this.fisicaDataEmissao.getTag()).isValidDate(this.fisicaDataEmissao.getText().toString())) {

            } else if (renda == 0) {
                // Reached only when DatePeriodDialog.isValidDate accepted the emission date. An
                // invalid date ends the chain with dadosValidos false, and this method sets no
                // message for it.
                this.fisicaRenda.setError("Preencha corretamente a renda");
                this.fisicaRenda.requestFocus();
            } else if (renda < preferences.getFloat("e2780e2aaacf8a09e51291fbea71093e", 0.0F)) {
                this.fisicaRenda.setError("A Renda do Cliente é menor do que o valor permitido");
                this.fisicaRenda.requestFocus();
            } else if (renda > preferences.getFloat("57f9c24531c556ae9b4fa2e594451a59", 1E09F)) {
                this.fisicaRenda.setError("A Renda do Cliente é maior do que o valor permitido");
                this.fisicaRenda.requestFocus();
            } else if (fisicaOcupouSim.isChecked() || fisicaOcupouNao.isChecked() == true) {
                // && binds tighter than ||, so "qual" is required when Sim is checked or the field
                // is shown. After the listeners run, the field is shown exactly when Sim was
                // picked or the loaded value was not false.
                if (fisicaOcupouSim.isChecked() && this.fisicaQual.getText().toString().trim().isEmpty() || fisicaQual.isShown() && this.fisicaQual.getText().toString().trim().isEmpty()) {
                    this.fisicaQual.setError("Preencha corretamente o cargo ou função pública");
                    this.fisicaQual.requestFocus();
                } else if (fisicaParenteOcupouSim.isChecked() == true || fisicaParenteOcupouNao.isChecked() == true) {
                    if (fisicaParenteOcupouSim.isChecked() && this.fisicaParenteNome.getText().toString().trim().isEmpty() || fisicaParenteNome.isShown() && this.fisicaParenteNome.getText().toString().trim().isEmpty()) {
                        this.fisicaParenteNome.setError("Preencha corretamente o nome do funcionário público");
                        this.fisicaParenteNome.requestFocus();
                    } else if (fisicaParenteOcupouSim.isChecked() && this.fisicaParenteQual.getText().toString().trim().isEmpty() || fisicaParenteQual.isShown() && this.fisicaParenteQual.getText().toString().trim().isEmpty()) {
                        this.fisicaParenteQual.setError("Preencha corretamente o cargo ou função pública");
                        this.fisicaParenteQual.requestFocus();
                    } else {
                        // At least one complementary document must be in the model (written by
                        // dismissListener), and at least one billing channel must be checked.
                        if (this.cliente.getDocumentosComplementares().size() == 0) {
                            ToastUtils.show(appContext, "Selecione um ou mais documentos");
                        } else if ((this.fisicaBoletoCorreios.isChecked() || this.fisicaBoletoEmail.isChecked()) == true) {
                            dadosValidos = true;
                        } else {
                            ToastUtils.show(appContext, "Selecione como deseja receber o boleto");
                        }
                    }
                } else {
                    // Neither relative radio is checked.
                    this.fisicaParenteOcupouSim.requestFocusFromTouch();
                    ToastUtils.show(appContext, "Selecione uma opção");
                }
            } else {
                this.fisicaOcupouSim.requestFocusFromTouch();
                ToastUtils.show(appContext, "Selecione uma opção");
            }
        } else if (this.cliente.getTipo_pessoa().equals("juridica")) {
            // The juridica chain works like the fisica one but also checks the document and
            // company fields. It checks the birth UF before the nationality.
            if (this.juridicaOcupouSim.isChecked() == true || this.juridicaOcupouNao.isChecked() == true) {
                if (this.juridicaSocioNome.getText().toString().trim().isEmpty() && juridicaOcupouSim.isChecked() || juridicaSocioNome.isShown() && this.juridicaSocioNome.getText().toString().trim().isEmpty()) {
                    this.juridicaSocioNome.setError("Preencha corretamente o nome do sócio ou responsável");
                    this.juridicaSocioNome.requestFocus();
                } else if (this.juridicaQual.getText().toString().trim().isEmpty() && juridicaOcupouSim.isChecked() || juridicaQual.isShown() && this.juridicaQual.getText().toString().trim().isEmpty()) {
                    this.juridicaQual.setError("Preencha corretamente qual o cargo ou função pública");
                    this.juridicaQual.requestFocus();
                } else if (this.juridicaParenteOcupouSim.isChecked() || this.juridicaParenteOcupouNao.isChecked() == true) {
                    if (this.juridicaParenteNome.getText().toString().trim().isEmpty() && juridicaParenteOcupouSim.isChecked() || juridicaParenteNome.isShown() && this.juridicaParenteNome.getText().toString().trim().isEmpty()) {
                        this.juridicaParenteNome.setError("Preencha corretamente o nome do funcionário público");
                        this.juridicaParenteNome.requestFocus();
                    } else if (this.juridicaParenteQual.getText().toString().trim().isEmpty() && juridicaParenteOcupouSim.isChecked() || juridicaParenteQual.isShown() && this.juridicaParenteQual.getText().toString().trim().isEmpty()) {
                        this.juridicaParenteQual.setError("Preencha corretamente qual o cargo ou função pública");
                        this.juridicaParenteQual.requestFocus();
                    } else if (this.juridicaOrgaoExpedidor.getText().toString().trim().isEmpty()) {
                        this.juridicaOrgaoExpedidor.setError("Preencha corretamente o órgão expedidor");
                        this.juridicaOrgaoExpedidor.requestFocus();
                    } else if (this.juridicaValorPatrimonialEdit.getText().toString().trim().isEmpty()) {
                        this.juridicaValorPatrimonialEdit.setError("Preencha corretamente o valor patrimonial");
                        this.juridicaValorPatrimonialEdit.requestFocus();
                    } else if (this.juridicaDataEmissao.getText().toString().trim().isEmpty()) {
                        ToastUtils.show(appContext, "Informe a data de emissão");
                    } else if (!((DatePeriodDialog) this.juridicaDataEmissao.getTag()).isValidDate(this.juridicaDataEmissao.getText().toString())) {

                    } else if (this.juridicaNumeroDocumento.getText().toString().trim().isEmpty()) {
                        this.juridicaNumeroDocumento.setError("Preencha corretamente o número do documento");
                        this.juridicaNumeroDocumento.requestFocus();
                    } else if (((OpcaoBase) this.juridicaTipoDocumento.getSelectedItem()).getId() == 5 && this.juridicaOutros.getText().toString().trim().isEmpty()) {
                        this.juridicaOutros.setError("Preencha corretamente o tipo do documento");
                        this.juridicaOutros.requestFocus();
                    } else if (((OpcaoBase) this.juridicaTipoDocumento.getSelectedItem()).getId() == 0) {
                        ToastUtils.show(appContext, "Selecione um tipo de documento");
                    } else if (this.juridicaNomeMae.getText().toString().trim().isEmpty()) {
                        this.juridicaNomeMae.setError("Preencha corretamente o nome da mãe");
                        this.juridicaNomeMae.requestFocus();
                    } else if (juridicaUfNascimento.getSelectedItem().toString().equals("SELECIONE") && juridicaUfNascimento.isShown()) {
                        ToastUtils.show(appContext, "Selecione um estado de nascimento");
                    } else if (this.juridicaLocalNascimento.getText().toString().trim().isEmpty() && !juridicaNacionalidade.getSelectedItem().toString().trim().equals("ESTRANGEIRO")) {
                        this.juridicaLocalNascimento.setError("Preencha corretamente o local de nascimento");
                        this.juridicaLocalNascimento.requestFocus();
                    } else if (juridicaNacionalidade.getSelectedItem().toString().equals("SELECIONE")) {
                        ToastUtils.show(appContext, "Selecione uma nacionalidade");
                    } else if (this.juridicaDataConstituicao.getText().toString().trim().isEmpty()) {
                        this.juridicaDataConstituicao.setError("Informe a data de constituição");
                        this.juridicaDataConstituicao.requestFocus();
                    } else if (!((DatePeriodDialog) this.juridicaDataConstituicao.getTag()).isValidDate(this.juridicaDataConstituicao.getText().toString())) {

                    } else if (this.juridicaFormaConstituicao.getText().toString().trim().isEmpty()) {
                        this.juridicaFormaConstituicao.setError("Preencha corretamente a forma de constituição");
                        this.juridicaFormaConstituicao.requestFocus();
                    } else if (this.juridicaAtividadePrincipal.getText().toString().trim().isEmpty()) {
                        this.juridicaAtividadePrincipal.setError("Preencha corretamente a atividade principal");
                        this.juridicaAtividadePrincipal.requestFocus();
                    } else {
                        if (cliente.getDocumentosComplementares().size() == 0) {
                            ToastUtils.show(appContext, "Selecione um ou mais documentos");
                        } else if ((this.juridicaBoletoCorreios.isChecked() || this.juridicaBoletoEmail.isChecked()) == true) {
                            dadosValidos = true;
                        } else {
                            ToastUtils.show(appContext, "Selecione como deseja receber o boleto");
                        }
                    }

                } else {
                    this.juridicaParenteOcupouSim.requestFocusFromTouch();
                    ToastUtils.show(appContext, "Selecione uma opção");
                }
            } else {
                this.juridicaOcupouSim.requestFocusFromTouch();
                ToastUtils.show(appContext, "Selecione uma opção");
            }
        }

        // Os dados bancários só são validados quando o restante do formulário está correto
        if (naoInformarContaCheck.isChecked() || naoPossuoContaCheck.isChecked() || !dadosValidos) {
            return dadosValidos;
        } else {

            // The bank needs both text and a nonzero id, so a name typed without picking a
            // dropdown item fails, because afterTextChanged has reset the id. The agency digit and
            // variação are not checked.
            if (bancoAutoComplete.getText().toString().trim().isEmpty() || cliente.getId_banco() == 0) {
                this.bancoAutoComplete.setError("Preencha corretamente o nome do banco");
                this.bancoAutoComplete.requestFocus();

            } else if (this.agencia.getText().toString().trim().isEmpty()) {
                this.agencia.setError("Preencha corretamente o número da agência");
                this.agencia.requestFocus();

            } else if (this.conta.getText().toString().trim().isEmpty()) {
                this.conta.setError("Preencha corretamente o número da conta");
                this.conta.requestFocus();

            } else if (this.digitoConta.getText().toString().trim().isEmpty()) {
                this.digitoConta.setError("Preencha corretamente o dígito da conta");
                this.digitoConta.requestFocus();

            } else if (this.tipoConta.getSelectedItem().toString().equals("SELECIONE")) {
                ToastUtils.show(appContext, "Selecione um tipo de conta");
            } else {
                // Bank data complete. Together with the early return above, this is the only way
                // to get true.
                return true;
            }
        }
        // Reached when a bank-field check fails.
        return false;
    }

}
