/*
 * Maps client records between the app's SQLite tables and an object that holds personal data,
 * company data, spouse, addresses, phones, emails and one bank account. getClientes reads
 * tb_cliente rows for the user id kept in the app preferences, then runs per-client queries for
 * the related tables and assembles each Cliente. inserir writes the object back inside one
 * transaction: it updates or inserts the main row, then deletes and reinserts the phone, email,
 * address and bank rows. A non-empty cnpj marks a row as a company, and some columns such as nome
 * mean different things for the two kinds, so the read and write mappings must stay mirrored.
 * Setters normalize documents and dates before they are stored, and the existence checks and
 * deletion use the same tables.
 */
package br.newm.afvconsorcio.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;
import org.apache.commons.lang3.StringUtils;
import app.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Modelo do cliente.
 */
@SuppressLint("SimpleDateFormat")
public class Cliente implements Parcelable {
    /**
     * Log tag used by every Log call in this class except the socio_nome info line in inserir.
     */
    private static final String TAG = "AFV-ClienteModel";

    /**
     * Source and target patterns for the date setters: a value containing a slash is taken as
     * dd/MM/yyyy and rewritten as yyyy-MM-dd, the form kept in the fields and written to the
     * database.
     */
    private static final SimpleDateFormat date_format_us = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat date_format_br = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Zero marks a client not yet saved. inserir inserts a new row when the id is 0 or below and
     * updates when it is above 0, and getCliente returns a fresh object with this value when
     * nothing matches.
     */
    private int id_cliente = 0;
    private String nome;
    private String cpf;
    private String rg;
    /**
     * Defaults to an empty string; getClientes replaces it with the sexo column, which may be
     * null.
     */
    private String sexo = "";
    private String data_nascimento;
    private int id_estado_civil;
    private int id_profissao;
    private int id_tipo_documento;
    private String data_emissao;
    private boolean politicamente_exposto_fisica;
    private String nome_mae;
    private String nome_pai;
    private String nacionalidade;
    private String uf_nascimento;
    private String local_nascimento;
    private double renda;
    private double valor_patrimonial;
    /**
     * ocupou_cargo and parente_ocupou_cargo keep three states: null when the column is NULL,
     * otherwise true only for 1. inserir writes them back unchanged, so null stays NULL across a
     * save and reload.
     */
    private Boolean ocupou_cargo;
    private String qual;
    private Boolean parente_ocupou_cargo;
    private String parente_nome;
    private String parente_qual;
    /**
     * Both account flags may be null. Their getters report null as false, and the bank account
     * step in inserir depends on that.
     */
    private Boolean nao_possuo_conta_bancaria;
    private Boolean nao_desejo_informar_conta_bancaria;
    private String tipo_conta;
    private String numero_conta;
    private String digito_conta;
    private String operacao;
    private String orgao_emissor;
    private int id_banco;
    private String nome_banco;
    private String numero_agencia;
    private String digito_agencia;
    /**
     * Ids of complementary documents, stored as one comma-joined text column such as "1,3" and
     * parsed back into integers by getClientes.
     */
    private List<Integer> documentos_complementares = new ArrayList<>();
    /**
     * bloqueado_cliente is read from the bloqueado column as a non-zero test. getClientes does not
     * set bloqueado_conjuge; the spouse's own flag is held on the Pessoa object.
     */
    private Boolean bloqueado_cliente;
    private Boolean bloqueado_conjuge;
    private boolean politicamente_exposto_juridica;
    private boolean enviado;
    private boolean por_email;
    private boolean por_correios;

    // Dados de empresa
    private String tipo_pessoa = "fisica";
    /**
     * The company fields below are written only when tipo_pessoa is not "fisica". They are read
     * only for rows whose cnpj is non-empty, and in that case getClientes sets tipo_pessoa to
     * "juridica".
     */
    private String razao_social;
    private String ie;
    private String ramo_atividade;
    private String cnpj;
    private String data_fundacao;
    /**
     * For company rows the majority partner's name lives in the nome column while the trade name
     * goes to nome_fantasia; getClientes and inserir perform the matching swap.
     */
    private String socio_majoritario;
    private String socio_nome;
    private String atividade_principal;
    private String forma_constituicao;
    private String data_constituicao;
    /**
     * Persisted in the administrador_mand_proc column.
     */
    private String admProcMand;
    private String cpf_dados_complementares;
    private String tipo_documento;
    private String outros;
    private String numero_documento;
    private String orgao_expedidor;
    private double capital_social;
    private double faturamento_medio;
    private double participacao_empresa;
    /**
     * Read from and written to the bloqueado_socio column, only for company rows.
     */
    private Boolean bloqueado_socio;

    // Campos para verificar o cliente
    private boolean verifica_cliente = false;

    // Campos para classe
    private ArrayList<Endereco> enderecos = new ArrayList<Endereco>();
    /**
     * The child collections start empty, so inserir can loop over them without null checks.
     * getClientes replaces them with newly built lists.
     */
    private ArrayList<Telefone> telefones = new ArrayList<Telefone>();
    private ArrayList<EmailPedido> emails = new ArrayList<EmailPedido>();
    /**
     * Spouse data. It is loaded only for individual clients with an id_conjuge above 0, and
     * inserir saves it only when tipo_pessoa is "fisica".
     */
    private Pessoa conjuge;

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Retorna todos os clientes.
     * @param where where
     * @param args argumentos
     * @return lista de clientes
     */
    public static ArrayList<Cliente> getClientes(String where, String[] args, String orderBy, String buscaPor) {
        // Builds each Cliente from one tb_cliente row and then issues further queries per client:
        // a spouse query for individuals, plus addresses, phones, bank account and emails. A list
        // of n clients therefore costs roughly 1 + 5n queries. Failures are logged, not thrown.
        // The address, phone, bank and email lookups each have their own catch and leave that part
        // empty. An error in the main loop stops the loop, and the method returns the clients
        // built so far.
        SQLiteDatabase db = AppDatabase.getDatabase();
        ArrayList<Cliente> clientes = new ArrayList<Cliente>();

        try {
            AppHelper.isBlank(where);
            // Every search is limited to rows of the current user. That user is an integer read
            // from the app preferences under a fixed key, defaulting to 0 when unset. Because it
            // is an int, it is concatenated straight into the SQL.
            String sql = "SELECT * FROM tb_cliente WHERE id_usuario = " + AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);
            // Stays null when buscaPor matches none of the four filters; rawQuery then binds
            // nothing and only the user filter applies.
            String[] queryArgs = null;

            // buscaPor picks the filter applied to args[0], which must then be present. Example:
            // "nome_cliente" with {"ana"} binds "%ana%", matching any name that contains ana. The
            // company-name and document modes bind the same pattern twice, once per column. The id
            // mode binds the exact value.
            if(buscaPor == "nome_cliente"){
                sql = sql + " AND nome LIKE ?";
                queryArgs = new String[]{"%" + args[0] + "%"};
            }else if(buscaPor == "nome_empresa"){
                sql = sql + " AND (razao_social LIKE ? OR nome_fantasia LIKE ?)";
                queryArgs = new String[]{"%" + args[0] + "%", "%" + args[0] + "%"};
            }else if(buscaPor == "cpf/cnpj"){
                sql = sql + " AND (cpf LIKE ? OR cnpj LIKE ?)";
                queryArgs = new String[]{"%" + args[0] + "%", "%" + args[0] + "%"};
            }else if(buscaPor == "buscar_pelo_id"){
                sql = sql + " AND id_cliente = ?";
                queryArgs = new String[]{args[0]};
            }


            // orderBy is appended as raw SQL text, so it must be a column expression such as
            // "nome" or "nome DESC". Null leaves the order to SQLite.
            if(orderBy != null){
                sql += " ORDER BY " + orderBy;
            }

            Cursor cursor = db.rawQuery(sql, queryArgs);

            // A null cursor yields an empty list rather than an error.
            if (cursor == null)
                return clientes;

            if (cursor.moveToFirst()) {
                do {
                    Cliente cliente = new Cliente();

                    // Read before the other fields because, further down, it decides whether the
                    // row is a company and which columns hold its names.
                    String cnpj = cursor.getString(cursor.getColumnIndex("cnpj"));

                    cliente.setId_cliente(cursor.getInt(cursor.getColumnIndex("id_cliente")));
                    cliente.setNome(cursor.getString(cursor.getColumnIndex("nome")));
                    cliente.setCpf(cursor.getString(cursor.getColumnIndex("cpf")));
                    cliente.setRg(cursor.getString(cursor.getColumnIndex("rg")));
                    cliente.setData_nascimento(cursor.getString(cursor.getColumnIndex("data_nascimento")));
                    cliente.setSexo(cursor.getString(cursor.getColumnIndex("sexo")));
                    cliente.setId_estado_civil(cursor.getInt(cursor.getColumnIndex("id_estado_civil")));
                    cliente.setId_profissao(cursor.getInt(cursor.getColumnIndex("id_profissao")));
                    // Flag columns hold integers; here any non-zero value counts as true.
                    cliente.setPoliticamente_exposto_fisica(cursor.getInt(cursor.getColumnIndex("politicamente_exposto_fisica")) != 0);
                    // Kept in a local variable because the spouse is fetched only in the
                    // individual branch below, and only when this id is above 0.
                    int id_conjuge = cursor.getInt(cursor.getColumnIndex("id_conjuge"));
                    cliente.setNome_pai(cursor.getString(cursor.getColumnIndex("nome_pai")));
                    cliente.setNome_mae(cursor.getString(cursor.getColumnIndex("nome_mae")));
                    cliente.setNacionalidade(cursor.getString(cursor.getColumnIndex("nacionalidade")));
                    cliente.setUf_nascimento(cursor.getString(cursor.getColumnIndex("uf_nascimento")));
                    cliente.setLocal_nascimento(cursor.getString(cursor.getColumnIndex("local_nascimento")));
                    cliente.setRenda(cursor.getDouble(cursor.getColumnIndex("renda")));
                    cliente.setBloqueado_cliente(cursor.getInt(cursor.getColumnIndex("bloqueado")) != 0);

                    // getInt returns 0 for a NULL column, so getString is checked first. This
                    // keeps null (unanswered) apart from false.
                    if(cursor.getString(cursor.getColumnIndex("ocupou_cargo")) != null){
                        cliente.setOcupou_cargo(cursor.getInt(cursor.getColumnIndex("ocupou_cargo")) == 1);
                    }else{
                        cliente.setOcupou_cargo(null);
                    }

                    if(cursor.getString(cursor.getColumnIndex("parente_ocupou_cargo")) != null){
                        cliente.setParente_ocupou_cargo(cursor.getInt(cursor.getColumnIndex("parente_ocupou_cargo")) == 1);
                    }else{
                        cliente.setParente_ocupou_cargo(null);
                    }

                    cliente.setOrgao_emissor(cursor.getString(cursor.getColumnIndex("orgao_emissor")));
                    cliente.setSocio_nome(cursor.getString(cursor.getColumnIndex("socio_nome")));
                    cliente.setQual(cursor.getString(cursor.getColumnIndex("qual")));
                    cliente.setParente_qual(cursor.getString(cursor.getColumnIndex("parente_cargo")));
                    cliente.setParente_nome(cursor.getString(cursor.getColumnIndex("parente_nome")));
                    // These flags count as true only when the column is exactly 1.
                    cliente.setEnviado(cursor.getInt(cursor.getColumnIndex("enviado")) == 1);
                    cliente.setNao_possuo_conta_bancaria(cursor.getInt(cursor.getColumnIndex("nao_possuo_conta_bancaria")) == 1);
                    cliente.setNao_desejo_informar_conta_bancaria(cursor.getInt(cursor.getColumnIndex("nao_desejo_informar_conta_bancaria")) == 1);

                    // Raw comma-joined text, as written by inserir; it is parsed after the scalar
                    // fields are set.
                    String documentos = cursor.getString(cursor.getColumnIndex("id_tipo_documento_complementar"));

                    cliente.setValor_patrimonial(cursor.getDouble(cursor.getColumnIndex("valor_patrimonial")));
                    cliente.setPor_email(cursor.getInt(cursor.getColumnIndex("por_email")) == 1);
                    cliente.setPor_correios(cursor.getInt(cursor.getColumnIndex("por_correios")) == 1);
                    cliente.setData_emissao(cursor.getString(cursor.getColumnIndex("data_emissao")));

                    // The column is split on commas and square brackets are stripped from each
                    // piece, so both "1,3" and "[1,3]" yield [1, 3]. Empty pieces are skipped. A
                    // piece that is not a number throws into the outer catch, which ends the whole
                    // load. A NULL column leaves the default empty list.
                    if (documentos != null) {
                        ArrayList<Integer> documents = new ArrayList<Integer>();
                        for (String doc : documentos.split(",")){
                            if (!doc.isEmpty()){
                                if(doc.contains("[") || doc.contains("]")){
                                    documents.add(Integer.parseInt(doc.replace("[", "").replace("]", "")));
                                }else{
                                    documents.add(Integer.parseInt(doc));
                                }
                            }
                        }
                        cliente.setDocumentosComplementares(documents);
                    }

                    // A non-empty cnpj marks a company. The individual fields read above stay set,
                    // and the company columns are layered on top, some of them overwriting earlier
                    // values.
                    if (cnpj != null && !cnpj.isEmpty()) { // Se for pessoa juridica
                        cliente.setTipo_pessoa("juridica");
                        cliente.setRazao_social(cursor.getString(cursor.getColumnIndex("razao_social")));
                        // For companies the trade name comes from nome_fantasia and becomes nome,
                        // while the nome column holds the majority partner and goes to
                        // socio_majoritario. inserir writes them the same way.
                        cliente.setNome(cursor.getString(cursor.getColumnIndex("nome_fantasia")));
                        cliente.setCnpj(cursor.getString(cursor.getColumnIndex("cnpj")));
                        cliente.setIe(cursor.getString(cursor.getColumnIndex("ie")));
                        cliente.setRamo_atividade(cursor.getString(cursor.getColumnIndex("ramo_atividade")));
                        cliente.setCapital_social(cursor.getDouble(cursor.getColumnIndex("capital_social")));
                        cliente.setFaturamento_medio(cursor.getDouble(cursor.getColumnIndex("faturamento")));
                        cliente.setPoliticamente_exposto_juridica(cursor.getInt(cursor.getColumnIndex("politicamente_exposto_juridica")) != 0);
                        cliente.setData_fundacao(cursor.getString(cursor.getColumnIndex("data_fundacao")));

                        //Dados do sócio majoritário
                        cliente.setParticipacao_empresa(cursor.getDouble(cursor.getColumnIndex("participacao")));
                        cliente.setSocio_majoritario(cursor.getString(cursor.getColumnIndex("nome")));
                        // cpf, birth date and sex are read again from the same columns as above;
                        // for a company they describe the majority partner.
                        cliente.setCpf(cursor.getString(cursor.getColumnIndex("cpf")));
                        cliente.setData_nascimento(cursor.getString(cursor.getColumnIndex("data_nascimento")));
                        cliente.setSexo(cursor.getString(cursor.getColumnIndex("sexo")));

                        // Campos a mais, para a Jurídica
                        cliente.setAtividade_principal(cursor.getString(cursor.getColumnIndex("atividade_principal")));
                        cliente.setForma_constituicao(cursor.getString(cursor.getColumnIndex("forma_constituicao")));
                        cliente.setData_constituicao(cursor.getString(cursor.getColumnIndex("data_constituicao")));
                        cliente.setAdmProcMand(cursor.getString(cursor.getColumnIndex("administrador_mand_proc")));
                        cliente.setCpf_dados_complementares(cursor.getString(cursor.getColumnIndex("cpf_dados_compl")));
                        cliente.setTipo_documento(cursor.getString(cursor.getColumnIndex("tipo_documento")));
                        cliente.setId_tipo_documento(cursor.getInt(cursor.getColumnIndex("id_tipo_documento")));
                        cliente.setOutros(cursor.getString(cursor.getColumnIndex("outros")));
                        cliente.setNumero_documento(cursor.getString(cursor.getColumnIndex("numero_documento")));
                        cliente.setData_emissao(cursor.getString(cursor.getColumnIndex("data_emissao")));
                        cliente.setOrgao_expedidor(cursor.getString(cursor.getColumnIndex("orgao_expedidor")));
                        cliente.setOrgao_emissor(cursor.getString(cursor.getColumnIndex("orgao_emissor")));
                        cliente.setBloqueado_cliente(cursor.getInt(cursor.getColumnIndex("bloqueado")) != 0);
                        cliente.setBloqueado_socio(cursor.getInt(cursor.getColumnIndex("bloqueado_socio")) != 0);

                    } else if (id_conjuge > 0) {
                        // Only individuals load a spouse. Just the first matching tb_conjuge row
                        // is used, and the cursor is closed whether or not a row was found.
                        Cursor cursorConjuge = db.rawQuery("SELECT * FROM tb_conjuge WHERE id_conjuge = ?", new String[]{String.valueOf(id_conjuge)});
                        if (cursorConjuge != null) {

                            if (cursorConjuge.moveToFirst()) {
                                Pessoa pessoa = new Pessoa();

                                pessoa.setId_conjuge(cursorConjuge.getInt(cursorConjuge.getColumnIndex("id_conjuge")));
                                pessoa.setNome(cursorConjuge.getString(cursorConjuge.getColumnIndex("nome")));
                                pessoa.setCpf(cursorConjuge.getString(cursorConjuge.getColumnIndex("cpf")));
                                pessoa.setRg(cursorConjuge.getString(cursorConjuge.getColumnIndex("rg")));
                                pessoa.setData_nascimento(cursorConjuge.getString(cursorConjuge.getColumnIndex("data_nascimento")));
                                pessoa.setSexo(cursorConjuge.getString(cursorConjuge.getColumnIndex("sexo")));
                                pessoa.setId_profissao(cursorConjuge.getInt(cursorConjuge.getColumnIndex("id_profissao")));
                                pessoa.setOrgao_emissor(cursorConjuge.getString(cursorConjuge.getColumnIndex("orgao_emissor")));
                                pessoa.setBloqueado(cursorConjuge.getInt(cursorConjuge.getColumnIndex("bloqueado")) != 0);

                                cliente.setConjuge(pessoa);
                            }
                            cursorConjuge.close();
                        }
                    }


                    // Pegando endereços
                    ArrayList<Endereco> enderecos = new ArrayList<Endereco>();
                    try {
                        // The join returns the city name and the address type name under the
                        // aliases cidade and tipo_endereco, which keeps them apart from the other
                        // nome columns that * brings in. An address whose city or type has no
                        // matching row is dropped by the inner joins.
                        Cursor cursorEnderecos = db.rawQuery("SELECT tb_cidade.nome as cidade, te.nome as tipo_endereco, * FROM tb_cliente_endereco INNER JOIN tb_cidade using (id_cidade) "
                                + " inner join tb_tipo_endereco te using (id_tipo_endereco)"
                                + "WHERE id_cliente = ? ", new String[]{String.valueOf(cliente.getId_cliente())});
                        if (cursorEnderecos != null) {
                            if (cursorEnderecos.moveToFirst()) {
                                do {
                                    Endereco endereco = new Endereco();

                                    endereco.setId_endereco(cursorEnderecos.getInt(cursorEnderecos.getColumnIndex("id_endereco")));
                                    endereco.setLogradouro(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("logradouro")));
                                    endereco.setNumero(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("numero")));
                                    endereco.setComplemento(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("complemento")));
                                    endereco.setCep(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("cep")));
                                    endereco.setBairro(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("bairro")));
                                    endereco.setCidade(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("cidade")));
                                    endereco.setUf(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("uf")));
                                    endereco.setId_cidade(cursorEnderecos.getInt(cursorEnderecos.getColumnIndex("id_cidade")));
                                    endereco.setTipo_logradouro(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("tipo_logradouro")));
                                    endereco.setId_tipo_endereco(cursorEnderecos.getInt(cursorEnderecos.getColumnIndex("id_tipo_endereco")));
                                    endereco.setTipo_endereco(cursorEnderecos.getString(cursorEnderecos.getColumnIndex("tipo_endereco")));

                                    enderecos.add(endereco);
                                } while (cursorEnderecos.moveToNext());
                            }
                            cursorEnderecos.close();
                        }
                    } catch (Exception e) {
                        // A failure here leaves this client's address list empty; loading
                        // continues with the phones.
                        Log.e(TAG, "failed to get", e);
                    }

                    // Pegando telefones
                    ArrayList<Telefone> telefones = new ArrayList<Telefone>();
                    try {
                        // Each phone keeps its row id and type id. A failure leaves the phone list
                        // empty.
                        Cursor cursorTelefones = db.rawQuery("SELECT * FROM tb_cliente_telefone WHERE id_cliente = ?", new String[]{String.valueOf(cliente.getId_cliente())});
                        if (cursorTelefones != null) {
                            if (cursorTelefones.moveToFirst()) {
                                do {
                                    Telefone telefone = new Telefone();

                                    telefone.setId_telefone(cursorTelefones.getInt(cursorTelefones.getColumnIndex("id_telefone")));
                                    telefone.setId_tipo_telefone(cursorTelefones.getInt(cursorTelefones.getColumnIndex("id_tipo_telefone")));
                                    telefone.setTelefone(cursorTelefones.getString(cursorTelefones.getColumnIndex("telefone")));

                                    telefones.add(telefone);
                                } while (cursorTelefones.moveToNext());
                            }
                            cursorTelefones.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "failed to get", e);
                    }

                    // Pegando conta bancária
                    try {
                        Cursor cursorContaBancaria = db.rawQuery(
                                "SELECT tb_conta_bancaria.id_banco, numero_agencia, digito_agencia, tipo_conta, numero_conta, digito_conta, operacao, nome_banco FROM tb_conta_bancaria " +
                                        " JOIN tb_banco on tb_banco.id_banco = tb_conta_bancaria.id_banco " +
                                        "  WHERE id_cliente = ?",
                                new String[]{String.valueOf(cliente.getId_cliente())});
                        // Bank data sits directly on Cliente, not in a list. When several
                        // tb_conta_bancaria rows exist, each one overwrites the previous and the
                        // last row read wins. With no row, the bank fields keep their null or 0
                        // defaults.
                        if (cursorContaBancaria != null) {
                            if (cursorContaBancaria.moveToFirst()) {
                                do {
                                    cliente.setId_banco(cursorContaBancaria.getInt(cursorContaBancaria.getColumnIndex("id_banco")));
                                    cliente.setNumero_agencia(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("numero_agencia")));
                                    cliente.setDigito_agencia(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("digito_agencia")));
                                    cliente.setTipo_conta(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("tipo_conta")));
                                    cliente.setNumero_conta(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("numero_conta")));
                                    cliente.setDigito_conta(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("digito_conta")));
                                    cliente.setOperacao(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("operacao")));
                                    cliente.setNome_banco(cursorContaBancaria.getString(cursorContaBancaria.getColumnIndex("nome_banco")));
                                } while (cursorContaBancaria.moveToNext());
                            }
                            cursorContaBancaria.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "failed to get", e);
                    }

                    // Pegando emails
                    ArrayList<EmailPedido> emails = new ArrayList<EmailPedido>();

                    try {
                        // Emails are read into EmailPedido objects with only their id and address
                        // filled.
                        Cursor cursorEmail = db.rawQuery("SELECT * FROM tb_cliente_email WHERE id_cliente = ? ", new String[]{String.valueOf(cliente.getId_cliente())});
                        if (cursorEmail != null) {
                            if (cursorEmail.moveToFirst()) {
                                do {
                                    EmailPedido email = new EmailPedido();

                                    email.setId_email(cursorEmail.getInt(cursorEmail.getColumnIndex("id_email")));
                                    email.setEmail(cursorEmail.getString(cursorEmail.getColumnIndex("email")));

                                    emails.add(email);
                                } while (cursorEmail.moveToNext());
                            }
                            cursorEmail.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "failed to get", e);
                    }

                    // The three lists are set even when empty, so no loaded client carries null
                    // for these collections.
                    cliente.setEnderecos(enderecos);
                    cliente.setTelefones(telefones);
                    cliente.setEmails(emails);

                    clientes.add(cliente);
                } while (cursor.moveToNext());
            }
            // Closed only after every row has been turned into a Cliente, since the per-client
            // queries above run while this cursor is still open.
            cursor.close();

        } catch (Exception e) {
            // Any error that escapes the per-client catches ends up here, and the method returns
            // whatever the list holds at that point.
            Log.e(TAG, "failed to get", e);
        }

        return clientes;
    }

    /**
     * Retorna um cliente específico.
     * @param loginId id do cliente
     * @return cliente
     */
    public static Cliente getCliente(int loginId) {
        // Uses the id mode of getClientes, which is also filtered by the current user, so an id
        // owned by another user comes back as not found. When nothing matches, the result is a new
        // Cliente with id 0, never null, so callers test getId_cliente() instead of testing for
        // null.
        ArrayList<Cliente> clientes = Cliente.getClientes("id_cliente = ?", new String[]{String.valueOf(loginId)}, null, "buscar_pelo_id");
        return clientes.size() > 0 ? clientes.get(0) : new Cliente();
    }

    /**
     * Retorna todos os estados civis.
     * @return lista de estados civis
     */
    public static ArrayList<OpcaoBase> getEstadosCivis() {
        SQLiteDatabase db = AppDatabase.getDatabase();
        ArrayList<OpcaoBase> estados_civis = new ArrayList<OpcaoBase>();

        try {
            // Only rows with ativo = 1 are listed, sorted by nome.
            Cursor cursor = db.query("tb_estado_civil", new String[]{"id_estado_civil", "nome"}, "ativo = 1", null, null, null, "nome");

            if (cursor != null) {
                // Estado Civil default
                OpcaoBase opcao = new OpcaoBase.OpcaoSelecione();

                // The OpcaoSelecione entry is placed ahead of the database rows. It is added only
                // when the query returned a cursor; a query that throws leaves the list empty.
                estados_civis.add(opcao);

                if (cursor.moveToFirst()) {
                    do {
                        opcao = new OpcaoBase();

                        opcao.setNome(cursor.getString(cursor.getColumnIndex("nome")));
                        opcao.setId(cursor.getInt(cursor.getColumnIndex("id_estado_civil")));

                        estados_civis.add(opcao);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get", e);
        }

        return estados_civis;
    }

    /**
     * Retorna todos os tipos de documentos.
     * @return lista de tipos de documentos
     */
    public static ArrayList<OpcaoBase> getTiposDocumentos() {
        // Returns a fixed list built in code, with ids 1 to 5 in this order; no database is read.
        ArrayList<OpcaoBase> tipos_docs = new ArrayList<OpcaoBase>();

        try {
            OpcaoBase opcao = new OpcaoBase();
            opcao.setNome("RG");
            opcao.setId(1);
            tipos_docs.add(opcao);

            opcao = new OpcaoBase();
            opcao.setNome("CNH");
            opcao.setId(2);
            tipos_docs.add(opcao);

            opcao = new OpcaoBase();
            opcao.setNome("CTPS");
            opcao.setId(3);
            tipos_docs.add(opcao);

            opcao = new OpcaoBase();
            opcao.setNome("INSCRI\u00c7\u00c3O ESTADUAL");
            opcao.setId(4);
            tipos_docs.add(opcao);

            opcao = new OpcaoBase();
            opcao.setNome("OUTRO...");
            opcao.setId(5);
            tipos_docs.add(opcao);

        } catch (Exception e) {
            Log.e(TAG, "failed to get", e);
        }

        return tipos_docs;
    }

    /**
     * Remove o cliente.
     */
    public void deletar() {
        // Removes the client's email, phone, address, main and bank account rows in one
        // transaction. If any delete throws, the catch logs it, and endTransaction without
        // setTransactionSuccessful rolls back every one of them. The rows are matched by id alone,
        // not by the current user.
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();

        try {
            db.delete("tb_cliente_email", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            db.delete("tb_cliente_telefone", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            db.delete("tb_cliente_endereco", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            db.delete("tb_cliente", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            db.delete("tb_conta_bancaria", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            // Must stay after the last delete, so that a throw in any of them skips this mark and
            // the whole removal is undone.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "detelarCliente", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Verifica se já possui o CNPJ do cliente.
     * @param cnpj cnpj
     */
    public Boolean existeCnpjParaCliente(String cnpj, int id_cliente) {
        // True only when the row with this id, owned by the current user, already holds the given
        // cnpj. Any exception is reported as false, so a database error looks the same as no
        // match.
        SQLiteDatabase db = AppDatabase.getDatabase();

        try {
            int codigo_usuario = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);
            Cursor cursor = db.rawQuery("SELECT * FROM tb_cliente WHERE id_cliente = ? AND cnpj =? AND id_usuario = ?", new String[]{String.valueOf(id_cliente), cnpj, String.valueOf(codigo_usuario)});
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            return exists;

        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Verifica se o CNPJ deste cliente já existe para o usuário.
     */
    public boolean existeCnpjParaCliente(String cnpj) {
        // Binds this object's cnpj field, so setCnpj must already have run. It matches any of the
        // current user's clients, including this one once it has been saved. Failures count as no
        // match.
        SQLiteDatabase db = AppDatabase.getDatabase();

        try {
            int codigo_usuario = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);
            Cursor cursor = db.rawQuery("SELECT * FROM tb_cliente WHERE cnpj = ? AND id_usuario = ?", new String[]{this.cnpj, String.valueOf(codigo_usuario)});
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            return exists;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verifica se já possui o CPF do cliente.
     * @param cpf cpf
     */
    public Boolean existeCpfParaCliente(String cpf, int id_cliente) {
        // Same test as the two-argument cnpj check, applied to the cpf column. The user id is read
        // before the try, so only the query and the count are covered by the catch that returns
        // false.
        SQLiteDatabase db = AppDatabase.getDatabase();
        boolean exists = false;
        int user_code = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM tb_cliente WHERE id_cliente = ? AND cpf = ? AND id_usuario = ?", new String[]{String.valueOf(id_cliente), cpf, String.valueOf(user_code)});
            exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * True when any client of the current user already has this cpf, including the client being
     * edited if it is saved. Failures count as not found.
     */
    public boolean existeCpfParaCliente(String cpf) {
        SQLiteDatabase db = AppDatabase.getDatabase();

        try {
            int codigo_usuario = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);
            Cursor cursor = db.rawQuery("SELECT * FROM tb_cliente WHERE cpf =? AND id_usuario = ? ", new String[]{cpf, String.valueOf(codigo_usuario)});
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            return exists;

        } catch (Exception e) {
            return false;
        }
    }

    public String getAdmProcMand() {
        return admProcMand;
    }

    public String getAtividade_principal() {
        return atividade_principal;
    }

    public Boolean getBloqueado_cliente() {
        return bloqueado_cliente;
    }

    public Boolean getBloqueado_conjuge() {
        return bloqueado_conjuge;
    }

    public Boolean getBloqueado_socio() {
        return bloqueado_socio;
    }

    public double getCapital_social() {
        return capital_social;
    }

    public String getCnpj() {
        return cnpj;
    }

    public Pessoa getConjuge() {
        return conjuge;
    }

    public String getCpf() {
        return cpf;
    }

    public String getCpf_dados_complementares() {
        return cpf_dados_complementares;
    }

    public String getData_constituicao() {
        return data_constituicao;
    }

    public String getData_emissao() {
        return data_emissao;
    }

    public String getData_fundacao() {
        return data_fundacao;
    }

    public String getData_nascimento() {
        return data_nascimento;
    }

    public String getDigito_agencia() {
        return digito_agencia;
    }

    public String getDigito_conta() {
        return digito_conta;
    }

    public List<Integer> getDocumentosComplementares() {
        return documentos_complementares;
    }

    public ArrayList<EmailPedido> getEmails() {
        return emails;
    }

    public ArrayList<Endereco> getEnderecos() {
        return enderecos;
    }

    public double getFaturamento_medio() {
        return faturamento_medio;
    }

    public String getForma_constituicao() {
        return forma_constituicao;
    }

    public int getId_banco() {
        return id_banco;
    }

    public int getId_cliente() {
        return id_cliente;
    }

    public int getId_estado_civil() {
        return id_estado_civil;
    }

    public int getId_profissao() {
        return id_profissao;
    }

    public int getId_tipo_documento() {
        return id_tipo_documento;
    }

    public String getIe() {
        return ie;
    }

    public String getLocal_nascimento() {
        return local_nascimento;
    }

    public String getNacionalidade() {
        return nacionalidade;
    }

    public Boolean getNao_desejo_informar_conta_bancaria() {
        // Null is reported as false, which lets inserir negate this flag without unboxing a null.
        return nao_desejo_informar_conta_bancaria == null ? false : nao_desejo_informar_conta_bancaria;
    }

    public Boolean getNao_possuo_conta_bancaria() {
        // Same null-to-false rule as the flag above; inserir's bank step relies on both.
        return nao_possuo_conta_bancaria == null ? false : nao_possuo_conta_bancaria;
    }

    public String getNome() {
        return nome;
    }

    public String getNome_banco() {
        return nome_banco;
    }

    public String getNome_mae() {
        return nome_mae;
    }

    public String getNome_pai() {
        return nome_pai;
    }

    public String getNumero_agencia() {
        return numero_agencia;
    }

    public String getNumero_conta() {
        return numero_conta;
    }

    public String getNumero_documento() {
        return numero_documento;
    }

    public String getOperacao() {
        return operacao;
    }

    public String getOrgao_emissor() {
        return orgao_emissor;
    }

    public String getOrgao_expedidor() {
        return orgao_expedidor;
    }

    public String getOutros() {
        return outros;
    }

    public String getParente_nome() {
        return parente_nome;
    }

    public String getParente_qual() {
        return parente_qual;
    }

    public double getParticipacao_empresa() {
        return participacao_empresa;
    }

    public String getQual() {
        return qual;
    }

    public String getRamo_atividade() {
        return ramo_atividade;
    }

    public String getRazao_social() {
        return razao_social;
    }

    public double getRenda() {
        return renda;
    }

    public String getRg() {
        return rg;
    }

    public String getSexo() {
        return sexo;
    }

    public String getSocio_majoritario() {
        return socio_majoritario;
    }

    public String getSocio_nome() {
        return socio_nome;
    }

    public ArrayList<Telefone> getTelefones() {
        return telefones;
    }

    public String getTipo_conta() {
        return tipo_conta;
    }

    public String getTipo_documento() {
        return tipo_documento;
    }

    public String getTipo_pessoa() {
        return tipo_pessoa;
    }

    public String getUf_nascimento() {
        return uf_nascimento;
    }

    public double getValor_patrimonial() {
        return valor_patrimonial;
    }

    /**
     * Insere um novo cliente.
     * @return id do cliente
     */
    public int inserir() {
        // Saves the whole client inside one transaction, in this order. On edit, it first clears
        // the spouse link and copies name, document, emails and phones into the client's tb_pedido
        // rows. It then inserts a spouse for individuals and writes the main row. Finally it
        // deletes and reinserts the phones, emails, addresses and bank account, so those tables
        // always mirror the current lists.
        SQLiteDatabase db = AppDatabase.getDatabase();
        // Saved before any write, so the catch can restore it. Otherwise a new client that got an
        // id from the insert, before a later step failed, would keep an id for a row that was
        // rolled back.
        int id_original = this.getId_cliente();
        db.beginTransaction();

        try {
            ContentValues valores = new ContentValues();

            // Caso for editar um cliente, tira referência do cônjuge
            if (this.getId_cliente() > 0) {
                // On edit, this first update sets id_conjuge to NULL and writes enviado. The full
                // update further down sets id_conjuge again only when a new spouse is inserted.
                // New clients do not write enviado at all.
                valores.putNull("id_conjuge");
                valores.put("enviado", this.isEnviado());
                db.update("tb_cliente", valores, "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});


                boolean isFisica = this.getTipo_pessoa().equals("fisica");
                // Edita em pedido, caso possua pedido
                valores.clear();
                // Orders keep their own copies of the client's document, name, emails and phones.
                // Individuals use cpf and nome; any other tipo_pessoa uses cnpj and razao_social.
                // The lists are joined with commas using each element's string form.
                valores.put("cliente_doc", isFisica ? this.getCpf() : this.getCnpj());
                valores.put("nome_cliente", isFisica ? this.getNome() : this.getRazao_social());
                valores.put("email", StringUtils.join(this.getEmails(), ","));
                valores.put("telefone", StringUtils.join(this.getTelefones(), ","));
                db.update("tb_pedido", valores, "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
                valores.clear();

                db.delete("tb_conjuge", "id_conjuge = (SELECT id_conjuge FROM tb_cliente WHERE id_cliente = ?)", new String[]{String.valueOf(this.getId_cliente())});
            }

            if (this.getTipo_pessoa().equals("fisica")) {
                // A spouse is inserted as a new tb_conjuge row on every save. Its rowid is stored
                // on the Pessoa and then carried into the client row through id_conjuge. That is
                // why valores is cleared and refilled with only id_conjuge before the client
                // fields are added.
                if (this.conjuge != null) {
                    valores.put("nome", this.conjuge.getNome());
                    valores.put("cpf", this.conjuge.getCpf());
                    valores.put("rg", this.conjuge.getRg());
                    valores.put("sexo", this.conjuge.getSexo());
                    valores.put("data_nascimento", this.conjuge.getData_nascimento());
                    valores.put("id_profissao", this.conjuge.getId_profissao());
                    valores.put("orgao_emissor", this.conjuge.getOrgao_emissor());
                    valores.put("bloqueado", this.conjuge.isBloqueado());

                    // Insere conjuge
                    this.conjuge.setId_conjuge((int) db.insert("tb_conjuge", null, valores));
                    valores.clear();
                    valores.put("id_conjuge", this.conjuge.getId_conjuge());
                }
            }

            // Insere cliente primeiro
            valores.put("nome", AppHelper.nullToEmpty(this.getNome()));
            // nullToEmpty turns null into an empty string for these columns. Fields such as the
            // parents' names go in as they are; data_nascimento is already non-null once its
            // setter has run.
            valores.put("cpf", AppHelper.nullToEmpty(this.getCpf()));
            valores.put("rg", AppHelper.nullToEmpty(this.getRg()));
            valores.put("data_nascimento", this.getData_nascimento());
            valores.put("sexo", AppHelper.nullToEmpty(this.getSexo()));
            valores.put("id_estado_civil", this.getId_estado_civil());
            // A profession id of 0 means none and is stored as NULL.
            valores.put("id_profissao", this.getId_profissao() == 0 ? null : this.getId_profissao());
            valores.put("politicamente_exposto_fisica", this.isPoliticamente_exposto_fisica());
            valores.put("nome_pai", this.getNome_pai());
            valores.put("nome_mae", this.getNome_mae());
            valores.put("nacionalidade", this.getNacionalidade());
            valores.put("uf_nascimento", this.getUf_nascimento());
            valores.put("local_nascimento", this.getLocal_nascimento());
            valores.put("renda", this.getRenda());
            // Boolean wrappers go in unchanged, so null is stored as NULL, and getClientes reads
            // it back as null.
            valores.put("ocupou_cargo", this.isOcupou_cargo());
            valores.put("parente_ocupou_cargo", this.isParente_ocupou_cargo());
            valores.put("qual", this.getQual());
            valores.put("parente_nome", this.getParente_nome());
            valores.put("parente_cargo", this.getParente_qual());
            // Example: documents [1, 3] are stored as "1,3", the form the parser in getClientes
            // splits back. An empty list gives an empty string.
            valores.put("id_tipo_documento_complementar", StringUtils.join(this.getDocumentosComplementares(), ","));
            // These go through the getters that turn null into false, so both flags are always
            // stored as true or false.
            valores.put("nao_possuo_conta_bancaria", this.getNao_possuo_conta_bancaria());
            valores.put("nao_desejo_informar_conta_bancaria", this.getNao_desejo_informar_conta_bancaria());
            valores.put("orgao_emissor", this.getOrgao_emissor());
            // A null bloqueado_cliente is stored as NULL, which getClientes reads back as false
            // through its non-zero test.
            valores.put("bloqueado", this.getBloqueado_cliente());
            valores.put("data_emissao", this.getData_emissao());
            valores.put("valor_patrimonial", this.getValor_patrimonial());
            valores.put("por_email", this.isPor_email());
            valores.put("por_correios", this.isPor_correios());

            // Company rows store the trade name in nome_fantasia and overwrite nome with the
            // majority partner, the mapping that getClientes reverses.
            if (!this.getTipo_pessoa().equals("fisica")) {
                valores.put("nome_fantasia", AppHelper.nullToEmpty(this.getNome()));
                valores.put("nome", AppHelper.nullToEmpty(this.getSocio_majoritario()));
                valores.put("razao_social", AppHelper.nullToEmpty(this.getRazao_social()));
                valores.put("cnpj", AppHelper.nullToEmpty(this.getCnpj()));
                valores.put("capital_social", this.getCapital_social());
                valores.put("faturamento", this.getFaturamento_medio());
                valores.put("politicamente_exposto_juridica", this.isPoliticamente_exposto_juridica());
                valores.put("participacao", this.getParticipacao_empresa());
                valores.put("ie", AppHelper.nullToEmpty(this.getIe()));
                valores.put("ramo_atividade", AppHelper.nullToEmpty(this.getRamo_atividade()));
                valores.put("data_fundacao", this.getData_fundacao());

                // Canpos para pessoa Juridica
                valores.put("atividade_principal", this.getAtividade_principal());
                valores.put("forma_constituicao", this.getForma_constituicao());
                valores.put("data_constituicao", this.getData_constituicao());
                valores.put("administrador_mand_proc", this.getAdmProcMand());
                valores.put("cpf_dados_compl", this.getCpf_dados_complementares());
                valores.put("tipo_documento", this.getTipo_documento());
                valores.put("id_tipo_documento", this.getId_tipo_documento());
                valores.put("outros", this.getOutros());
                valores.put("numero_documento", this.getNumero_documento());
                valores.put("orgao_expedidor", this.getOrgao_expedidor());
                valores.put("socio_nome", this.getSocio_nome());
                Log.i("socio_nome", String.valueOf(this.getSocio_nome()));
                valores.put("bloqueado_socio", this.getBloqueado_socio());
            }

            // Ties the row to the current user, the same preferences value that every query here
            // filters on.
            valores.put("id_usuario", AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0));

            // An id above 0 updates the existing row. Otherwise the row is inserted and the new
            // rowid becomes this client's id, so the child rows below can reference it. A failed
            // insert (-1) raises an error and the save is rolled back.
            if (this.getId_cliente() > 0) {
                db.update("tb_cliente", valores, "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            } else {
                long novo_id = db.insert("tb_cliente", null, valores);
                if (novo_id == -1) throw new SQLException("insert tb_cliente");
                this.setId_cliente((int) novo_id);
            }
            valores.clear();

            // Insere telefones
            db.delete("tb_cliente_telefone", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            // Phones, emails and addresses are replaced wholesale. The client's rows are deleted
            // and each list entry is inserted again, so an entry removed from a list disappears
            // from its table, and ids held by the old rows are not kept.
            for (Telefone telefone : this.getTelefones()) {
                valores.put("telefone", AppHelper.nullToEmpty(telefone.getTelefone()));
                valores.put("id_tipo_telefone", telefone.getId_tipo_telefone());
                valores.put("id_cliente", this.getId_cliente());

                db.insert("tb_cliente_telefone", null, valores);
                valores.clear();
            }

            // Insere emails
            db.delete("tb_cliente_email", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            // Email rows are rebuilt in list order, each linked to the id set above; an email with
            // a null address is stored as an empty string.
            for (EmailPedido email : this.getEmails()) {
                valores.put("email", AppHelper.nullToEmpty(email.getEmail()));
                valores.put("id_cliente", this.getId_cliente());

                db.insert("tb_cliente_email", null, valores);
                valores.clear();
            }

            // Insere endereços
            db.delete("tb_cliente_endereco", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});
            // Each address needs a city id and type id that exist in their tables, since
            // getClientes reads addresses back through inner joins on both.
            for (int i = 0; i < this.getEnderecos().size(); i++) {
                Endereco endereco = this.getEnderecos().get(i);

                valores.put("logradouro", AppHelper.nullToEmpty(endereco.getLogradouro()));
                valores.put("numero", AppHelper.nullToEmpty(endereco.getNumero()));
                valores.put("complemento", AppHelper.nullToEmpty(endereco.getComplemento()));
                valores.put("cep", AppHelper.nullToEmpty(endereco.getCep()));
                valores.put("bairro", AppHelper.nullToEmpty(endereco.getBairro()));
                valores.put("id_cidade", endereco.getId_cidade());
                valores.put("tipo_logradouro", AppHelper.nullToEmpty(endereco.getTipo_logradouro()));
                valores.put("id_tipo_endereco", endereco.getId_tipo_endereco());
                valores.put("id_cliente", this.getId_cliente());

                // Each address takes the rowid returned by this insert, so address ids from an
                // earlier load no longer match after a save.
                endereco.setId_endereco((int) db.insert("tb_cliente_endereco", null, valores));
                valores.clear();
            }

            // Insere contas bancárias

            db.delete("tb_conta_bancaria", "id_cliente = ?", new String[]{String.valueOf(this.getId_cliente())});

            // The account row is written only when neither flag is set. The previous account was
            // already deleted above, so setting either flag removes the stored account when the
            // client is saved.
            if (!this.getNao_desejo_informar_conta_bancaria() && !this.getNao_possuo_conta_bancaria()) {
                valores.put("id_cliente", this.getId_cliente());
                valores.put("id_banco", this.getId_banco());
                valores.put("numero_agencia", this.getNumero_agencia());
                valores.put("digito_agencia", this.getDigito_agencia());
                valores.put("numero_conta", this.getNumero_conta());
                valores.put("digito_conta", this.getDigito_conta());
                valores.put("operacao", this.getOperacao());
                valores.put("tipo_conta", this.getTipo_conta());

                db.insert("tb_conta_bancaria", null, valores);
                valores.clear();
            }

            // Reached only when every step above ran without throwing; this mark alone lets
            // endTransaction commit.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "inserirCliente", e);
            // Restores the id held before the call. A new client whose insert succeeded but whose
            // later steps failed therefore goes back to 0, matching the rolled-back table.
            this.setId_cliente(id_original);
        } finally {
            // Commits when setTransactionSuccessful ran; otherwise it rolls back every write made
            // since beginTransaction, including the tb_pedido and spouse changes.
            db.endTransaction();
        }

        // The id returned is the one held by this object, which the insert above has set, or the
        // original id when the save was rolled back.
        return this.getId_cliente();
    }

    public boolean isEnviado() {
        // Written to the database only on the edit path, by the first update in inserir.
        return enviado;
    }

    public Boolean isOcupou_cargo() {
        return ocupou_cargo;
    }

    public Boolean isParente_ocupou_cargo() {
        return parente_ocupou_cargo;
    }

    public boolean isPoliticamente_exposto_fisica() {
        return politicamente_exposto_fisica;
    }

    public boolean isPoliticamente_exposto_juridica() {
        return politicamente_exposto_juridica;
    }

    public boolean isPor_correios() {
        return por_correios;
    }

    public boolean isPor_email() {
        return por_email;
    }

    public boolean isVerifica_cliente() {
        // Not persisted: no query or write in this class uses verifica_cliente.
        return verifica_cliente;
    }

    public void setAdmProcMand(String admProcMand) {
        this.admProcMand = admProcMand;
    }

    public void setAtividade_principal(String atividade_principal) {
        this.atividade_principal = atividade_principal;
    }

    public void setBloqueado_cliente(Boolean bloqueado_cliente) {
        this.bloqueado_cliente = bloqueado_cliente;
    }

    public void setBloqueado_conjuge(Boolean bloqueado_conjuge) {
        this.bloqueado_conjuge = bloqueado_conjuge;
    }

    public void setBloqueado_socio(Boolean bloqueado_socio) {
        this.bloqueado_socio = bloqueado_socio;
    }

    public void setCapital_social(double capital_social) {
        this.capital_social = capital_social;
    }

    public void setCnpj(String cnpj) {
        // Stored after AppHelper.removeFormatting, the same treatment cpf and rg get, so the field
        // and the inserted column hold that stripped form.
        this.cnpj = AppHelper.removeFormatting(cnpj);
    }

    public void setConjuge(Pessoa conjuge) {
        this.conjuge = conjuge;
    }

    public void setCpf(String cpf) {
        this.cpf = AppHelper.removeFormatting(cpf);
    }

    public void setCpf_dados_complementares(String cpf_dados_complementares) {
        this.cpf_dados_complementares = cpf_dados_complementares;
    }

    public void setData_constituicao(String data_constituicao) {
        // Values with a slash are converted from the dd/MM/yyyy pattern to yyyy-MM-dd, so
        // "25/12/1990" is rewritten while "1990-12-25" and null are stored as given.
        this.data_constituicao = data_constituicao != null && data_constituicao.contains("/") ? AppHelper.convertDateFormat(data_constituicao, date_format_br, date_format_us) : data_constituicao;
    }

    public void setData_emissao(String data_emissao) {
        // Same conversion as the other date setters: null and values without a slash are stored
        // unchanged.
        this.data_emissao = data_emissao == null || !data_emissao.contains("/") || data_emissao == null ? data_emissao : AppHelper.convertDateFormat(data_emissao, date_format_br, date_format_us);
    }

    public void setData_fundacao(String data_fundacao) {
        // Converts only slash-containing values; values already stored in yyyy-MM-dd pass through,
        // so reloading a saved client leaves the field as it was.
        this.data_fundacao = data_fundacao != null && data_fundacao.contains("/") ? AppHelper.convertDateFormat(data_fundacao, date_format_br, date_format_us) : data_fundacao;
    }

    /**
     * Formata a data de nascimento.
     * @param data_nascimento data de nascimento
     */
    public void setData_nascimento(String data_nascimento) {
        // Unlike the other date setters, null becomes an empty string, so the field is never null
        // once this has run. "25/12/1990" contains a slash and is converted, while "1990-12-25" is
        // kept as given.
        if (data_nascimento == null) {
            data_nascimento = "";
        } else {
            if (data_nascimento.contains("/")) {
                data_nascimento = AppHelper.convertDateFormat(data_nascimento, date_format_br, date_format_us);
            }
        }
        this.data_nascimento = data_nascimento;
    }

    public void setDigito_agencia(String digito_agencia) {
        this.digito_agencia = digito_agencia;
    }

    public void setDigito_conta(String digito_conta) {
        this.digito_conta = digito_conta;
    }

    public void setDocumentosComplementares(List<Integer> documentos_complementares) {
        // Keeps the given list itself, not a copy, so changes the caller makes later show up at
        // the next save.
        this.documentos_complementares = documentos_complementares;
    }

    public void setEmails(ArrayList<EmailPedido> emails) {
        this.emails = emails;
    }

    public void setEnderecos(ArrayList<Endereco> enderecos) {
        this.enderecos = enderecos;
    }

    public void setEnviado(boolean enviado) {
        this.enviado = enviado;
    }

    public void setFaturamento_medio(double faturamento_medio) {
        this.faturamento_medio = faturamento_medio;
    }

    public void setForma_constituicao(String forma_constituicao) {
        this.forma_constituicao = forma_constituicao;
    }

    public void setId_banco(int id_banco) {
        this.id_banco = id_banco;
    }

    public void setId_cliente(int id_cliente) {
        // An id above 0 makes inserir update that row instead of inserting a new one.
        this.id_cliente = id_cliente;
    }

    public void setId_estado_civil(int id_estado_civil) {
        this.id_estado_civil = id_estado_civil;
    }

    public void setId_profissao(int id_profissao) {
        this.id_profissao = id_profissao;
    }

    public void setId_tipo_documento(int id_tipo_documento) {
        this.id_tipo_documento = id_tipo_documento;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setLocal_nascimento(String local_nascimento) {
        this.local_nascimento = local_nascimento;
    }

    public void setNacionalidade(String nacionalidade) {
        this.nacionalidade = nacionalidade;
    }

    public void setNao_desejo_informar_conta_bancaria(Boolean nao_desejo_informar_conta_bancaria) {
        this.nao_desejo_informar_conta_bancaria = nao_desejo_informar_conta_bancaria;
    }

    public void setNao_possuo_conta_bancaria(Boolean nao_possuo_conta_bancaria) {
        this.nao_possuo_conta_bancaria = nao_possuo_conta_bancaria;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNome_banco(String nome_banco) {
        this.nome_banco = nome_banco;
    }

    public void setNome_mae(String nome_mae) {
        this.nome_mae = nome_mae;
    }

    public void setNome_pai(String nome_pai) {
        this.nome_pai = nome_pai;
    }

    public void setNumero_agencia(String numero_agencia) {
        this.numero_agencia = numero_agencia;
    }

    public void setNumero_conta(String numero_conta) {
        this.numero_conta = numero_conta;
    }

    public void setNumero_documento(String numero_documento) {
        this.numero_documento = numero_documento;
    }

    public void setOcupou_cargo(Boolean ocupou_cargo) {
        this.ocupou_cargo = ocupou_cargo;
    }

    public void setOperacao(String operacao) {
        this.operacao = operacao;
    }

    public void setOrgao_emissor(String orgao_emissor) {
        this.orgao_emissor = orgao_emissor;
    }

    public void setOrgao_expedidor(String orgao_expedidor) {
        this.orgao_expedidor = orgao_expedidor;
    }

    public void setOutros(String outros) {
        this.outros = outros;
    }

    public void setParente_nome(String parente_nome) {
        this.parente_nome = parente_nome;
    }

    public void setParente_ocupou_cargo(Boolean parente_ocupou_cargo) {
        this.parente_ocupou_cargo = parente_ocupou_cargo;
    }

    public void setParente_qual(String parente_qual) {
        this.parente_qual = parente_qual;
    }

    public void setParticipacao_empresa(double participacao_empresa) {
        this.participacao_empresa = participacao_empresa;
    }

    public void setPoliticamente_exposto_fisica(boolean politicamente_exposto_fisica) {
        this.politicamente_exposto_fisica = politicamente_exposto_fisica;
    }

    public void setPoliticamente_exposto_juridica(boolean politicamente_exposto_juridica) {
        this.politicamente_exposto_juridica = politicamente_exposto_juridica;
    }

    public void setPor_correios(boolean por_correios) {
        this.por_correios = por_correios;
    }

    public void setPor_email(boolean por_email) {
        this.por_email = por_email;
    }

    public void setQual(String qual) {
        this.qual = qual;
    }

    public void setRamo_atividade(String ramo_atividade) {
        this.ramo_atividade = ramo_atividade;
    }

    public void setRazao_social(String razao_social) {
        this.razao_social = razao_social;
    }

    public void setRenda(double renda) {
        this.renda = renda;
    }

    public void setRg(String rg) {
        // Like cpf and cnpj, rg is stored after AppHelper.removeFormatting.
        this.rg = AppHelper.removeFormatting(rg);
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public void setSocio_majoritario(String socio_majoritario) {
        this.socio_majoritario = socio_majoritario;
    }

    public void setSocio_nome(String socio_nome) {
        this.socio_nome = socio_nome;
    }

    public void setTelefones(ArrayList<Telefone> telefones) {
        this.telefones = telefones;
    }

    public void setTipo_conta(String tipo_conta) {
        this.tipo_conta = tipo_conta;
    }

    public void setTipo_documento(String tipo_documento) {
        this.tipo_documento = tipo_documento;
    }

    public void setTipo_pessoa(String tipo_pessoa) {
        // inserir compares only against "fisica". Any other value, including the "juridica" set by
        // getClientes, takes the company path.
        this.tipo_pessoa = tipo_pessoa;
    }

    public void setUf_nascimento(String uf_nascimento) {
        this.uf_nascimento = uf_nascimento;
    }

    public void setValor_patrimonial(double valor_patrimonial) {
        this.valor_patrimonial = valor_patrimonial;
    }

    public void setVerifica_cliente(boolean verifica_cliente) {
        this.verifica_cliente = verifica_cliente;
    }

}
