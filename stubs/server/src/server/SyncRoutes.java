// Stands in for the company server's WebService calls behind the app's sync: getDataHora,
// getLogin (RSA password, session cookie), getConfiguracoes, the list syncs with limit/offset paging and data_hora,
// getClientes, getPedidos, enviar_pedido.php, order documents, notifications, timeline, assemblies and the
// Firebase token. Answers come from the store: data/sync.json plus what the app posted (orders in "pedidos",
// their documents in "documentos_pedido"). A row with an id_usuario belongs to that user only. Timeline likes are
// rows {id_mensagem, id_usuario} of "timeline_likes" (written by PortfolioRoutes' setTimelineLike).
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds each path to a handler; most answers pass through visible, which drops other users' rows
 * and rows stamped before data_hora (compared as text) and returns copies without alterado_em.
 * page then skips offset rows and stops at limit unless limit is zero or less. login decrypts
 * senha with the PEM key found by climbing from the working directory, then opens the session.
 * enviarPedido stores or updates the order under the store lock and, for a new contract, adds one
 * document to attach per matching model. clientes and pedidos rebuild client records from stored
 * orders through cliente and its key tables.
 */
final class SyncRoutes {
    private static final String WS = "WebService/";

    /** List syncs answered straight from a table: app label -> table of data/sync.json. */
    private static final String[][] LISTS = {
            {"getTiposEnderecos", "tipos_enderecos"}, {"getTiposTelefone", "tipos_telefone"},
            {"getEstadosCivis", "estados_civis"}, {"getProfissoes", "profissoes"}, {"getBancos", "bancos"},
            {"getTiposDocumentosComplementares", "tipos_documentos_complementares"}, {"getCidades", "cidades"},
            {"getTermos", "termos"}, {"getPermissoes", "permissoes"}, {"getMarcas", "marcas"},
            {"getTiposProdutos", "tipos_produtos"}, {"getProdutos", "produtos"}, {"getPlanos", "planos"},
            {"getTiposVenda", "tipos_venda"}, {"getCaractFacilidades", "caract_facilidades"},
            {"getFormasContato", "formas_contato"}, {"getComprovantesRenda", "comprovantes_renda"},
            {"getPedrasChave", "pedras_chave"}, {"getProvaveisContemplados", "provaveis_contemplados"}};

    static void register(CompanyServer server) {
        server.route(WS + "getDataHora", call -> Store.now());
        server.route(WS + "getLogin", call -> login(server, call));
        server.route(WS + "getConfiguracoes", SyncRoutes::configuracoes);
        for (String[] list : LISTS) {
            server.route(WS + list[0], call -> page(call, call.store().rows(list[1])));
        }
        server.route(WS + "getVendas", call -> page(call, vendas(call)));
        server.route(WS + "getDetalhePlano", call -> page(call, ofVendas(call, "detalhe_plano")));
        server.route(WS + "getFundoTaxa", call -> page(call, ofVendas(call, "fundo_taxa")));
        server.route(WS + "getAssembleias", call -> page(call, newestFirst(call.store().rows("assembleias"), "data_assembleia")));
        server.route(WS + "getClientes", call -> page(call, clientes(call)));
        server.route(WS + "getPedidos", call -> page(call, pedidos(call)));
        server.route("Sistema/vendas/acoes/enviar_pedido.php", SyncRoutes::enviarPedido);
        server.route(WS + "getDocumentosPedidos", call -> page(call, documentos(call, null)));
        server.route(WS + "getDocumentosPedido", call -> page(call, documentos(call, call.form().get("id_contrato"))));
        server.route(WS + "getDocAtualizadosNotificacao.php",
                call -> ok().put("dados", all(call, call.store().rows("documento_notificacoes"))));
        server.route(WS + "getParceiroNotificacao.php",
                call -> ok().put("dados", all(call, call.store().rows("parceiro_notificacoes"))));
        server.route(WS + "getTimeline", call -> ok().put("itens", page(call, timeline(call))));
        server.route(WS + "consultaTokenFirebase", SyncRoutes::tokenFirebase);
    }

    // ---- login -------------------------------------------------------------------------------------------------

    private static Object login(CompanyServer server, Call call) throws Exception {
        JSONObject user = call.store().find("usuarios", "login", call.form().get("login"));
        String senha = decrypt(call.form().get("senha"));
        if (user == null || senha == null || !senha.equals(user.getString("senha"))) {
            return CompanyServer.fail("Usuário ou senha inválidos!");
        }
        JSONArray pontos = new JSONArray();
        for (JSONObject ponto : pontosVenda(call, user)) {
            JSONObject item = copy(ponto);
            item.remove("id_usuario");
            pontos.put(item);
        }
        call.setCookie = server.openSession(user);
        return new JSONObject()
                .put("cookie", call.setCookie)
                .put("id_usuario", user.getInt("id_usuario"))
                .put("cod_comissionado", user.opt("cod_comissionado"))
                .put("nome_representante", user.opt("nome_representante"))
                .put("cod_ponto_venda", salesPoint(call, user))
                .put("pontos_vendas", pontos);
    }

    /**
     * The sales point the user last chose (salvar_pontos_venda.php) is the one the session works for; else a user
     * without cod_comissionado and with one sales point works for that one, as AuthService takes it.
     */
    private static Object salesPoint(Call call, JSONObject user) {
        JSONObject escolhido = call.store().find("ponto_venda_usuario", "id_usuario", user.opt("id_usuario"));
        List<JSONObject> pontos = pontosVenda(call, user);
        if (escolhido == null && user.optInt("cod_comissionado") == 0 && pontos.size() == 1) escolhido = pontos.get(0);
        return escolhido != null ? escolhido.opt("cod_ponto_venda") : user.opt("cod_ponto_venda");
    }

    /** The user's sales points (pontos_venda rows). */
    static List<JSONObject> pontosVenda(Call call, JSONObject user) {
        List<JSONObject> pontos = new ArrayList<>();
        for (JSONObject ponto : call.store().rows("pontos_venda")) {
            if (ponto.optInt("id_usuario") == user.optInt("id_usuario")) pontos.add(ponto);
        }
        return pontos;
    }

    /**
     * getConfiguracoes: the configuration data, with the LGPD state of the session's sales point: an LGPD
     * addendum accepted for it (setAceite) lifts the block and counts as accepted.
     */
    private static Object configuracoes(Call call) throws JSONException {
        JSONObject configuracoes = copy(call.store().rows("configuracoes").get(0));
        String ponto = String.valueOf(salesPoint(call, call.user()));
        for (JSONObject aceite : call.store().rows("aceites_realizados")) {
            if (aceite.optString("tipo").equals("lgpd") && aceite.optString("cod_ponto_venda").equals(ponto)) {
                configuracoes.getJSONArray("lgpd").getJSONObject(0).put("ok", true).put("aceite_lgpd", true);
            }
        }
        return configuracoes;
    }

    /** The password as AppHelper.encryptRsa sends it (RSA/OAEP SHA-256, Base64), or null if it is not that. */
    private static String decrypt(String senha) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey(), new OAEPParameterSpec("SHA-256", "MGF1",
                    new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(senha)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static PrivateKey privateKey() throws Exception {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(dir, "stubs/server/afv_rsa_private.pem").isFile()) {
            dir = dir.getParentFile();
        }
        String pem = new String(Files.readAllBytes(new File(dir, "stubs/server/afv_rsa_private.pem").toPath()),
                StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }

    // ---- paging ------------------------------------------------------------------------------------------------

    /**
     * The rows of the session's user (rows without id_usuario are everyone's) changed at or after the posted
     * data_hora (rows without a stamp always), from the posted offset, at most limit of them; no stamps.
     */
    static JSONArray page(Call call, List<JSONObject> rows) {
        int limit = number(call.form().get("limit"), 0);
        int offset = number(call.form().get("offset"), 0);
        List<JSONObject> visible = visible(call, rows);
        JSONArray page = new JSONArray();
        for (int i = offset; i < visible.size() && (limit <= 0 || i < offset + limit); i++) {
            page.put(visible.get(i));
        }
        return page;
    }

    /** As page, without limit/offset (calls answered whole). */
    static JSONArray all(Call call, List<JSONObject> rows) {
        return new JSONArray(visible(call, rows));
    }

    private static List<JSONObject> visible(Call call, List<JSONObject> rows) {
        String since = call.form().get("data_hora");
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject row : rows) {
            if (row.has("id_usuario") && call.user() != null
                    && row.optInt("id_usuario") != call.user().optInt("id_usuario")) {
                continue;
            }
            String stamp = row.optString(Store.STAMP, null);
            if (since == null || since.isEmpty() || stamp == null || stamp.compareTo(since) >= 0) {
                JSONObject copy = copy(row);
                copy.remove(Store.STAMP);
                visible.add(copy);
            }
        }
        return visible;
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JSONObject copy(JSONObject row) {
        try {
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows, String key) {
        rows.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
        return rows;
    }

    // ---- plans -------------------------------------------------------------------------------------------------

    /** getVendas: the sales of the asked kind (reserva=true: permite_reserva "S"). */
    private static List<JSONObject> vendas(Call call) {
        String kind = "true".equals(call.form().get("reserva")) ? "S" : "N";
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject venda : call.store().rows("vendas")) {
            if (kind.equals(venda.optString("permite_reserva", kind))) {
                rows.add(venda);
            }
        }
        return rows;
    }

    /**
     * getDetalhePlano (installment values) and getFundoTaxa (common fund and admin fee): the table's ranges of
     * the sales of the asked kind.
     */
    private static List<JSONObject> ofVendas(Call call, String table) {
        List<String> hashes = new ArrayList<>();
        for (JSONObject venda : vendas(call)) {
            hashes.add(venda.optString("_hash_"));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject parcela : call.store().rows(table)) {
            if (hashes.contains(parcela.optString("_hash_"))) {
                rows.add(parcela);
            }
        }
        return rows;
    }

    // ---- clients and orders ------------------------------------------------------------------------------------

    /** getClientes: the seeded clients, then the clients the user's orders carried (a later one replaces). */
    private static List<JSONObject> clientes(Call call) throws JSONException {
        Map<String, JSONObject> byDoc = new LinkedHashMap<>();
        for (JSONObject cliente : call.store().rows("clientes")) {
            byDoc.put(cliente.has("cnpj") ? cliente.optString("cnpj") : cliente.optString("cpf"), cliente);
        }
        for (JSONObject pedido : call.store().rows("pedidos")) {
            JSONObject cliente = cliente(pedido.getJSONObject("pedido"));
            cliente.put("id_usuario", pedido.getInt("id_usuario")).put(Store.STAMP, pedido.getString(Store.STAMP));
            String doc = cliente.has("cnpj") ? cliente.optString("cnpj") : cliente.optString("cpf");
            byDoc.remove(doc);
            byDoc.put(doc, cliente);
        }
        return new ArrayList<>(byDoc.values());
    }

    /** Client keys of getClientes -> keys of the posted `pedido`, for natural persons (PF) and companies (PJ). */
    private static final String[][] PF = {
            {"nome", "cliente_nome_fisica"}, {"rg", "cliente_rg_fisica"},
            {"data_nascimento", "cliente_data_nascimento_fisica"}, {"sexo", "cliente_sexo_fisica"},
            {"id_profissao", "id_profissao"}, {"id_estado_civil", "id_estado_civil_fisica"},
            {"orgao_emissor", "cliente_orgao_emissor_fisica"}, {"nome_pai", "cliente_nome_pai_fisica"},
            {"nome_mae", "cliente_nome_mae_fisica"}, {"nacionalidade", "cliente_nacionalidade_fisica"},
            {"uf_nascimento", "cliente_uf_nascimento_fisica"}, {"local_nascimento", "cliente_local_nascimento_fisica"},
            {"renda", "cliente_renda_fisica"}, {"ocupou_cargo", "cliente_ocupou_cargo_fisica"},
            {"qual", "cliente_qual_fisica"}, {"parente_ocupou_cargo", "cliente_parente_ocupou_cargo_fisica"},
            {"parente_nome", "cliente_parente_nome_fisica"}, {"parente_cargo", "cliente_parente_qual_fisica"},
            {"valor_patrimonial", "cliente_valor_patrimonial_fisica"}, {"data_emissao", "cliente_data_emissao"},
            {"id_tipo_documento_complementar", "id_tipo_documento_complementar_pf"},
            {"nome_conjuge", "cliente_nome_conjuge"}, {"cpf_conjuge", "cliente_cpf_conjuge"},
            {"rg_conjuge", "cliente_rg_conjuge"}, {"sexo_conjuge", "cliente_sexo_conjuge_fisica"},
            {"data_nascimento_conjuge", "cliente_data_nascimento_conjuge"},
            {"id_profissao_conjuge", "id_profissao_conjuge"}, {"orgao_emissor_conjuge", "cliente_orgao_emissor_conjuge"},
            {"bloqueado_conjuge", "cliente_bloqueado_conjuge"}};
    private static final String[][] PJ = {
            {"nome", "cliente_nome_fantasia"}, {"nome_fantasia", "cliente_nome_fantasia"},
            {"razao_social", "cliente_razao_social"}, {"ie", "cliente_inscricao_estadual"},
            {"ramo_atividade", "cliente_ramo_atividade"}, {"capital_social", "cliente_capital_social"},
            {"faturamento", "cliente_faturamento_medio"}, {"data_fundacao", "cliente_data_fundacao_juridica"},
            {"participacao", "cliente_participacao_empresa"}, {"rg", "cliente_rg_socio_juridica"},
            {"data_nascimento", "cliente_data_nascimento_juridica"}, {"sexo", "cliente_sexo_juridica"},
            {"orgao_emissor", "cliente_orgao_emissor_juridica"}, {"bloqueado_socio", "cliente_bloqueado_socio"},
            {"id_estado_civil", "id_estado_civil_juridica"}, {"atividade_principal", "cliente_atividade_principal"},
            {"forma_constituicao", "cliente_forma_constituicao"}, {"data_constituicao", "cliente_data_constituicao"},
            {"administrador_mand_proc", "cliente_administrador_mandatario"},
            {"nacionalidade", "cliente_nacionalidade_juridica"}, {"uf_nascimento", "cliente_uf_nascimento_juridica"},
            {"local_nascimento", "cliente_local_nascimento_juridica"}, {"nome_pai", "cliente_nome_pai_juridica"},
            {"nome_mae", "cliente_nome_mae_juridica"}, {"cpf_dados_compl", "cliente_cpf_dados_complementares_juridica"},
            {"tipo_documento", "cliente_tipo_documento"}, {"numero_documento", "cliente_numero_documento"},
            {"data_emissao", "cliente_data_emissao_juridica"}, {"orgao_expedidor", "cliente_orgao_expedidor_juridica"},
            {"ocupou_cargo", "cliente_ocupou_cargo_juridica"}, {"parente_ocupou_cargo", "cliente_parente_ocupou_cargo_juridica"},
            {"qual", "cliente_qual_juridica"}, {"parente_cargo", "cliente_parente_qual_juridica"},
            {"parente_nome", "cliente_parente_nome_juridica"}, {"socio_nome", "cliente_socio_nome_juridica"},
            {"outros", "cliente_tipo_documento_outros"}, {"valor_patrimonial", "cliente_valor_patrimonial_juridica"},
            {"id_tipo_documento_complementar", "id_tipo_documento_complementar_pj"}};
    private static final String[][] ENDERECO = {{"tipo_logradouro", "cliente_tipo_logradouro"},
            {"logradouro", "cliente_endereco"}, {"numero", "cliente_numero"}, {"complemento", "cliente_complemento"},
            {"cep", "cliente_cep"}, {"bairro", "cliente_bairro"}, {"id_cidade", "id_cidade"}};
    private static final String[] CONTA = {"id_banco", "numero_agencia", "digito_agencia", "tipo_conta",
            "numero_conta", "digito_conta", "operacao"};

    /** The client a posted order carried, in getClientes' shape. */
    static JSONObject cliente(JSONObject pedido) throws JSONException {
        boolean fisica = "fisica".equals(pedido.optString("cliente_tipo_pessoa"));
        String suffix = fisica ? "_fisica" : "_juridica";
        JSONObject cliente = new JSONObject();
        for (String[] key : fisica ? PF : PJ) {
            if (pedido.has(key[1])) {
                cliente.put(key[0], pedido.get(key[1]));
            }
        }
        if (fisica) {
            cliente.put("cpf", digits(pedido.optString("cliente_cpf_fisica")));
        } else {
            cliente.put("cnpj", digits(pedido.optString("cliente_cnpj")));
            cliente.put("cpf", digits(pedido.optString("cliente_cpf_socio_juridica")));
        }
        cliente.put("politicamente_exposto", "S".equals(pedido.optString("cliente_politicamente_exposto" + suffix)));
        cliente.put("bloqueado", pedido.optBoolean("cliente_bloqueado"));
        cliente.put("nao_possuo_conta_bancaria", pedido.optBoolean("nao_possuo_conta_bancarios"));
        cliente.put("nao_desejo_informar_conta_bancaria", pedido.optBoolean("nao_desejo_informar_conta_bancaria"));
        cliente.put("cliente_por_email", pedido.opt("cliente_por_email"));
        cliente.put("cliente_por_correios", pedido.opt("cliente_por_correios"));
        cliente.put("ativo", true);
        cliente.put("emails", new JSONArray().put(pedido.optString("cliente_email" + suffix)));
        JSONArray telefones = new JSONArray();
        if (pedido.has("cliente_telefone" + suffix)) {
            telefones.put(new JSONObject().put("id_tipo_telefone", 1).put("telefone", digits(pedido.getString("cliente_telefone" + suffix))));
        }
        if (pedido.has("cliente_celular" + suffix)) {
            telefones.put(new JSONObject().put("id_tipo_telefone", 6).put("telefone", digits(pedido.getString("cliente_celular" + suffix))));
        }
        cliente.put("telefones", telefones);
        JSONArray enderecos = new JSONArray();
        for (int tipo = 1; tipo <= 2; tipo++) {
            String end = tipo == 1 ? "" : "_comercial";
            if (pedido.has("cliente_endereco" + end)) {
                JSONObject endereco = new JSONObject().put("id_tipo_endereco", tipo);
                for (String[] key : ENDERECO) {
                    endereco.put(key[0], pedido.opt(key[1] + end));
                }
                endereco.put("cep", digits(endereco.optString("cep")));
                enderecos.put(endereco);
            }
        }
        cliente.put("enderecos", enderecos);
        JSONArray contas = new JSONArray();
        if (pedido.optInt("id_banco") > 0) {
            JSONObject conta = new JSONObject();
            for (String key : CONTA) {
                conta.put(key, pedido.opt(key));
            }
            contas.put(conta);
        }
        cliente.put("conta_bancaria", contas);
        return cliente;
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** getPedidos: the user's stored orders, with the plan, product and sale they refer to. */
    private static List<JSONObject> pedidos(Call call) throws JSONException {
        Store store = call.store();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject stored : store.rows("pedidos")) {
            JSONObject pedido = stored.getJSONObject("pedido");
            JSONObject venda = store.find("vendas", "_hash_", pedido.getString("_hash_"));
            JSONObject produto = store.find("produtos", "id_produto", venda.get("id_produto"));
            JSONObject plano = store.find("planos", "id_plano", venda.get("id_plano"));
            JSONObject tipoVenda = store.find("tipos_venda", "id_tipo_venda", venda.get("id_tipo_venda"));
            JSONObject marca = store.find("marcas", "id_marca", produto.get("id_marca"));
            JSONObject cliente = cliente(pedido);
            JSONObject row = new JSONObject()
                    .put("id_usuario", stored.getInt("id_usuario")).put(Store.STAMP, stored.getString(Store.STAMP))
                    .put("id_pedido", stored.getInt("id_pedido")).put("id_contrato", stored.getInt("id_contrato"))
                    .put("id_tipo_documento", stored.getInt("id_tipo_documento")).put("status", stored.getString("status"))
                    .put("data_emissao", stored.getString("data_emissao"))
                    .put("cliente_doc", cliente.has("cnpj") ? cliente.getString("cnpj") : cliente.getString("cpf"))
                    .put("nome_cliente", cliente.optString("nome", cliente.optString("razao_social")))
                    .put("email", cliente.getJSONArray("emails").optString(0))
                    .put("telefone", cliente.getJSONArray("telefones").length() > 0
                            ? cliente.getJSONArray("telefones").getJSONObject(0).getString("telefone") : null)
                    .put("_hash_", venda.getString("_hash_"));
            for (String key : new String[]{"id_plano", "id_taxa_plano", "id_tipo_venda", "id_produto", "prazo",
                    "id_grupo", "st_grupo"}) {
                row.put(key, venda.get(key));
            }
            row.put("participantes", venda.get("qt_participante")).put("valor_parcela", venda.get("valor"))
                    .put("seguro", venda.get("seguro_vida")).put("id_tipo_produto", produto.get("id_tipo_produto"))
                    .put("valor_total", produto.get("valor")).put("produto", produto.get("nome"))
                    .put("codigo_produto", produto.get("codigo")).put("marca", marca.get("nome"))
                    .put("plano", plano.get("nome")).put("codigo_plano", plano.get("codigo"))
                    .put("tipo_venda", tipoVenda.get("nome"));
            for (String key : new String[]{"id_reserva", "data_criacao", "codigo_comissionado", "informacoes_adicionais",
                    "id_forma_contato", "forma_contato", "id_comprovante_renda", "comprovante_renda", "codigo_ponto_venda"}) {
                row.put(key, pedido.opt(key));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * enviar_pedido.php: refuses an order whose sale (_hash_) the server does not hold; else stores it (a new
     * contract, or the one of the posted id_contrato) with its signatures and answers with the contract and the
     * documents the order needs.
     */
    private static Object enviarPedido(Call call) throws JSONException {
        Store store = call.store();
        Map<String, String> form = call.form();
        JSONObject pedido = new JSONObject(form.get("pedido"));
        JSONObject venda = store.find("vendas", "_hash_", pedido.optString("_hash_"));
        if (venda == null || !venda.optBoolean("ativo")) {
            return CompanyServer.fail("Plano não encontrado ou inativo no servidor. Sincronize os planos e refaça a venda.");
        }
        String tipoPessoa = pedido.optString("cliente_tipo_pessoa");
        JSONObject stored;
        synchronized (store) {
            stored = form.containsKey("id_contrato") ? store.find("pedidos", "id_contrato", form.get("id_contrato")) : null;
            if (stored == null) {
                int idPedido = store.nextId("pedidos", "id_pedido");
                int idContrato = form.containsKey("id_contrato") ? Integer.parseInt(form.get("id_contrato")) : 100000 + idPedido;
                stored = store.add("pedidos", new JSONObject().put("id_pedido", idPedido).put("id_contrato", idContrato)
                        .put("id_usuario", call.user().getInt("id_usuario")).put("status", "Enviado")
                        .put("data_emissao", Store.now().substring(0, 10))
                        .put("id_tipo_documento", store.find("tipos_documento_contrato", "tipo_pessoa", tipoPessoa)
                                .getInt("id_tipo_documento")));
                for (JSONObject modelo : store.rows("documentos_modelo")) {
                    if (tipoPessoa.equals(modelo.optString("tipo_pessoa", tipoPessoa))) {
                        store.add("documentos_pedido", new JSONObject()
                                .put("id_pedido_docs", store.nextId("documentos_pedido", "id_pedido_docs"))
                                .put("id_usuario", call.user().getInt("id_usuario")).put("id_contrato", idContrato)
                                .put("nm_documento", modelo.getString("nm_documento")).put("nome_arquivo", "")
                                .put("status", "anexar").put("comentarios", "").put("hash", "")
                                .put("ordem", modelo.get("ordem")));
                    }
                }
            }
            stored.put("pedido", pedido).put("emails", form.get("emails"))
                    .put("email_representante", form.get("email_representante"))
                    .put("assinatura", form.get("assinatura")).put("assinatura_parceiro", form.get("assinatura_parceiro"))
                    .put("reemissao_boleto", "true".equals(form.get("reemissao_boleto")));
            store.stamp(stored);
        }
        JSONArray docs = new JSONArray();
        for (JSONObject doc : documentos(call, stored.getString("id_contrato"))) {
            doc.put("comentario", doc.remove("comentarios"));
            doc.remove("status_inf_doc");
            doc.remove("id_usuario");
            docs.put(doc);
        }
        return ok().put("id_documento", stored.getInt("id_contrato"))
                .put("id_tipo_documento", stored.getInt("id_tipo_documento")).put("documentos_pedido", docs);
    }

    /**
     * The documents of one contract (or of all the user's contracts), each with the contract's status_inf_doc:
     * "reprovado" if one is refused, "pendente" if one is still to attach, "aprovado" if all are approved,
     * else "aguardando aprovação".
     */
    private static List<JSONObject> documentos(Call call, String idContrato) {
        List<JSONObject> rows = new ArrayList<>();
        Map<Object, List<JSONObject>> byContract = new LinkedHashMap<>();
        for (JSONObject doc : call.store().rows("documentos_pedido")) {
            if (idContrato == null || String.valueOf(doc.opt("id_contrato")).equals(idContrato)) {
                byContract.computeIfAbsent(doc.opt("id_contrato"), k -> new ArrayList<>()).add(doc);
            }
        }
        for (List<JSONObject> docs : byContract.values()) {
            String status = "aprovado";
            for (JSONObject doc : docs) {
                String one = doc.optString("status");
                if (one.equals("reprovado") || status.equals("reprovado")) {
                    status = "reprovado";
                } else if (one.equals("anexar") || status.equals("pendente")) {
                    status = "pendente";
                } else if (!one.equals("aprovado")) {
                    status = "aguardando aprovação";
                }
            }
            for (JSONObject doc : docs) {
                JSONObject copy = copy(doc);
                try {
                    copy.put("status_inf_doc", status);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                rows.add(copy);
            }
        }
        return visible(call, rows);
    }

    // ---- messages ----------------------------------------------------------------------------------------------

    /** getTimeline: newest first, likes counted from timeline_likes, liked if the user liked it. */
    private static List<JSONObject> timeline(Call call) throws JSONException {
        List<JSONObject> rows = newestFirst(call.store().rows("timeline"), "data_hora");
        List<JSONObject> likes = call.store().rows("timeline_likes");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) {
            JSONObject item = copy(row);
            int count = item.optInt("likes");
            boolean liked = false;
            for (JSONObject like : likes) {
                if (like.optInt("id_mensagem") == item.getInt("id_mensagem")) {
                    count++;
                    liked |= like.optInt("id_usuario") == call.user().optInt("id_usuario");
                }
            }
            out.add(item.put("likes", count).put("liked", liked));
        }
        return out;
    }

    private static Object tokenFirebase(Call call) throws JSONException {
        String token = call.form().get("token_firebase");
        if (token == null || token.isEmpty()) {
            return CompanyServer.fail("Token vazio");
        }
        Store store = call.store();
        synchronized (store) {
            JSONObject row = store.find("tokens_firebase", "id_usuario", call.user().getInt("id_usuario"));
            if (row == null) {
                store.add("tokens_firebase", new JSONObject().put("id_usuario", call.user().getInt("id_usuario"))
                        .put("token_firebase", token));
            } else {
                store.stamp(row.put("token_firebase", token));
            }
        }
        return ok();
    }
}
