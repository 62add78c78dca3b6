// Stands in for the company server's client lookups (consultaPessoaFisica/Juridica/Socio/Conjuge, consultaCepCliente):
// each answer is computed from the store, i.e. the people, companies and CEPs seeded in data/clients.json
// ("cadastros" rows have the flat key shape of the `pedido` an order posts) and the orders the app has posted.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

final class ClientRoutes {
    /** Seeded people and companies, one flat row each, keyed as in a posted `pedido`. */
    static final String CADASTROS = "cadastros";
    /** Seeded CEPs: cep (digits), ID_Cidade, NM_Cidade, Endereco, Bairro, Tipo_Logradouro, ID_UF. */
    static final String CEPS = "ceps";
    /** The orders the app posted (SyncRoutes' enviar_pedido.php), each row holding its `pedido`. */
    static final String PEDIDOS = "pedidos";
    /** The ids of Cliente.getTiposDocumentos, for a document type posted by name. */
    private static final String[] TIPOS_DOCUMENTO = {"", "RG", "CNH", "CTPS", "INSCRIÇÃO ESTADUAL", "OUTRO..."};

    static void register(CompanyServer server) {
        server.route("WebService/consultaPessoaFisica.php", ClientRoutes::pessoaFisica);
        server.route("WebService/consultaPessoaJuridica.php", ClientRoutes::pessoaJuridica);
        server.route("WebService/consultaSocio.php", ClientRoutes::socio);
        server.route("WebService/consultaConjuge.php", ClientRoutes::conjuge);
        server.route("WebService/consultaCepCliente", ClientRoutes::cep);
    }

    /** A person by CPF: the latest row (seed or posted order) of a natural person with that CPF. */
    static Object pessoaFisica(Call call) throws Exception {
        JSONObject r = latest(call.store(), "fisica", "cliente_cpf_fisica", digits(call.form().get("cpf")));
        if (r == null) return fail("Cliente não encontrado");
        JSONObject c = new JSONObject();
        c.put("cliente_nome_fisica", r.optString("cliente_nome_fisica"));
        c.put("cliente_cpf_fisica", digits(r.optString("cliente_cpf_fisica")));
        c.put("cliente_numero_documento", r.optString("cliente_rg_fisica"));
        // A natural person's document number is the RG (type 1) unless the row names another type.
        c.put("cliente_tipo_documento", tipoDocumento(r.opt("cliente_tipo_documento"), 1));
        c.put("cliente_orgao_emissor_fisica", r.optString("cliente_orgao_emissor_fisica"));
        c.put("cliente_data_nascimento_fisica", r.optString("cliente_data_nascimento_fisica"));
        c.put("cliente_sexo_fisica", r.optString("cliente_sexo_fisica"));
        c.put("cliente_politicamente_exposto_fisica", r.optString("cliente_politicamente_exposto_fisica", "N"));
        String nacionalidade = r.optString("cliente_nacionalidade_fisica");
        c.put("cliente_nacionalidade_fisica", nacionalidade.equals("BRASILEIRO") ? "BR" : nacionalidade);
        c.put("cliente_local_nascimento_fisica", r.optString("cliente_local_nascimento_fisica"));
        c.put("cliente_uf_nascimento_fisica", r.optString("cliente_uf_nascimento_fisica"));
        c.put("id_estado_civil_fisica", r.optInt("id_estado_civil_fisica"));
        c.put("id_profissao", r.optInt("id_profissao"));
        c.put("cliente_renda_fisica", r.optDouble("cliente_renda_fisica", 0));
        for (String key : new String[]{"cliente_data_emissao", "cliente_nome_mae_fisica", "cliente_nome_pai_fisica"})
            if (!r.optString(key).isEmpty()) c.put(key, r.optString(key));
        contacts(call.store(), r, c, "fisica");
        return ok(c);
    }

    /** A company by CNPJ: the latest row of a legal person with that CNPJ. */
    static Object pessoaJuridica(Call call) throws Exception {
        JSONObject r = latest(call.store(), "juridica", "cliente_cnpj", digits(call.form().get("cnpj")));
        if (r == null) return fail("Cliente não encontrado");
        JSONObject c = new JSONObject();
        c.put("cliente_cnpj_juridica", digits(r.optString("cliente_cnpj")));
        c.put("cliente_nome_fantasia", r.optString("cliente_nome_fantasia"));
        c.put("cliente_data_fundacao_juridica", r.optString("cliente_data_fundacao_juridica"));
        c.put("cliente_capital_social", r.optDouble("cliente_capital_social", 0));
        c.put("cliente_faturamento_medio", r.optDouble("cliente_faturamento_medio", 0));
        c.put("cliente_inscricao_estadual", r.optString("cliente_inscricao_estadual"));
        c.put("cliente_tipo_documento", tipoDocumento(r.opt("cliente_tipo_documento"), 0));
        c.put("cliente_participacao_empresa", r.optDouble("cliente_participacao_empresa", 0));
        c.put("cliente_politicamente_exposto_juridica", r.optString("cliente_politicamente_exposto_juridica", "N"));
        contacts(call.store(), r, c, "juridica");
        return ok(c);
    }

    /**
     * A company's majority partner by CPF: from a company row naming that partner (the one with the posted CNPJ
     * first), else from the natural person with that CPF.
     */
    static Object socio(Call call) throws Exception {
        String cpf = digits(call.form().get("cpf")), cnpj = digits(call.form().get("cnpj"));
        JSONObject c = new JSONObject();
        JSONObject r = preferred(rows(call.store(), "juridica"), "cliente_cpf_socio_juridica", cpf, "cliente_cnpj", cnpj);
        if (r != null) {
            for (String key : new String[]{"cliente_socio_majoritario", "cliente_rg_socio_juridica", "cliente_orgao_emissor_juridica",
                    "cliente_data_nascimento_juridica", "cliente_sexo_juridica"})
                c.put(key, r.optString(key));
            c.put("cliente_politicamente_exposto_juridica", r.optString("cliente_politicamente_exposto_juridica", "N"));
            c.put("id_estado_civil_juridica", r.optInt("id_estado_civil_juridica"));
            return ok(c);
        }
        r = latest(call.store(), "fisica", "cliente_cpf_fisica", cpf);
        if (r == null) return fail("Sócio não encontrado");
        c.put("cliente_socio_majoritario", r.optString("cliente_nome_fisica"));
        c.put("cliente_rg_socio_juridica", r.optString("cliente_rg_fisica"));
        c.put("cliente_orgao_emissor_juridica", r.optString("cliente_orgao_emissor_fisica"));
        c.put("cliente_data_nascimento_juridica", r.optString("cliente_data_nascimento_fisica"));
        c.put("cliente_sexo_juridica", r.optString("cliente_sexo_fisica"));
        c.put("cliente_politicamente_exposto_juridica", r.optString("cliente_politicamente_exposto_fisica", "N"));
        c.put("id_estado_civil_juridica", r.optInt("id_estado_civil_fisica"));
        return ok(c);
    }

    /**
     * A spouse by CPF: from a person row naming that spouse (the one of the posted client CPF first), else from the
     * natural person with that CPF.
     */
    static Object conjuge(Call call) throws Exception {
        String cpfConjuge = digits(call.form().get("cpf_conjuge")), cpf = digits(call.form().get("cpf"));
        JSONObject c = new JSONObject();
        JSONObject r = preferred(rows(call.store(), "fisica"), "cliente_cpf_conjuge", cpfConjuge, "cliente_cpf_fisica", cpf);
        if (r != null) {
            for (String key : new String[]{"cliente_nome_conjuge", "cliente_rg_conjuge", "cliente_data_nascimento_conjuge",
                    "cliente_sexo_conjuge_fisica", "cliente_orgao_emissor_conjuge"})
                c.put(key, r.optString(key));
            c.put("cliente_cpf_conjuge", cpfConjuge);
            c.put("id_profissao_conjuge", r.optInt("id_profissao_conjuge"));
            return ok(c);
        }
        r = latest(call.store(), "fisica", "cliente_cpf_fisica", cpfConjuge);
        if (r == null) return fail("Cônjuge não encontrado");
        c.put("cliente_nome_conjuge", r.optString("cliente_nome_fisica"));
        c.put("cliente_cpf_conjuge", cpfConjuge);
        c.put("cliente_rg_conjuge", r.optString("cliente_rg_fisica"));
        c.put("cliente_data_nascimento_conjuge", r.optString("cliente_data_nascimento_fisica"));
        c.put("cliente_sexo_conjuge_fisica", r.optString("cliente_sexo_fisica"));
        c.put("id_profissao_conjuge", r.optInt("id_profissao"));
        c.put("cliente_orgao_emissor_conjuge", r.optString("cliente_orgao_emissor_fisica"));
        return ok(c);
    }

    /**
     * An address by CEP: a seeded CEP, else an address of a seeded or posted client with that CEP (city named from
     * the cities list). An unknown CEP answers ID_Cidade 0; a CEP that is not 8 digits is refused.
     */
    static Object cep(Call call) throws Exception {
        String cep = digits(call.form().get("CEP"));
        if (cep.length() != 8) return fail("CEP inválido");
        JSONObject dados = new JSONObject().put("ID_Cidade", 0).put("NM_Cidade", "").put("Endereco", "")
                .put("Bairro", "").put("Tipo_Logradouro", "").put("ID_UF", "");
        JSONObject seed = call.store().find(CEPS, "cep", cep);
        if (seed != null)
            for (Iterator<String> keys = dados.keys(); keys.hasNext(); ) {
                String key = keys.next();
                dados.put(key, seed.get(key));
            }
        if (dados.getInt("ID_Cidade") == 0)
            for (JSONObject row : rows(call.store(), null))
                for (String suffix : new String[]{"", "_comercial"})
                    if (digits(row.optString("cliente_cep" + suffix)).equals(cep) && row.optInt("id_cidade" + suffix) > 0) {
                        JSONObject cidade = call.store().find("cidades", "id", row.optInt("id_cidade" + suffix));
                        dados.put("ID_Cidade", row.optInt("id_cidade" + suffix)).put("Endereco", row.optString("cliente_endereco" + suffix))
                                .put("Bairro", row.optString("cliente_bairro" + suffix))
                                .put("Tipo_Logradouro", row.optString("cliente_tipo_logradouro" + suffix))
                                .put("NM_Cidade", cidade == null ? "" : cidade.optString("nome"))
                                .put("ID_UF", cidade == null ? "" : cidade.optString("uf"));
                    }
        return new JSONObject().put("ok", true).put("msg", "").put("dados", dados);
    }

    /** Addresses (residential type 1, commercial type 2), phones, e-mail and bank account of a row, as lookups nest them. */
    private static void contacts(Store store, JSONObject r, JSONObject c, String tipo) throws Exception {
        JSONArray enderecos = new JSONArray();
        for (String suffix : new String[]{"", "_comercial"}) {
            if (r.optString("cliente_cep" + suffix).isEmpty()) continue;
            JSONObject cidade = store.find("cidades", "id", r.optInt("id_cidade" + suffix));
            JSONObject e = new JSONObject().put("id_cidade", r.optInt("id_cidade" + suffix))
                    .put("id_tipo_endereco", suffix.isEmpty() ? 1 : 2)
                    .put("cidade", cidade == null ? r.optString("cidade" + suffix) : cidade.optString("nome"))
                    .put("uf", cidade == null ? r.optString("uf" + suffix) : cidade.optString("uf"))
                    .put("cliente_cep", digits(r.optString("cliente_cep" + suffix)));
            for (String key : new String[]{"endereco", "numero", "complemento", "bairro", "tipo_logradouro"})
                e.put("cliente_" + key, r.optString("cliente_" + key + suffix));
            enderecos.put(e);
        }
        c.put("enderecos", enderecos);
        JSONArray telefones = new JSONArray();
        if (!r.optString("cliente_telefone_" + tipo).isEmpty())
            telefones.put(new JSONObject().put("id_tipo_telefone", 1).put("cliente_telefone_" + tipo, digits(r.optString("cliente_telefone_" + tipo))));
        if (!r.optString("cliente_celular_" + tipo).isEmpty())
            telefones.put(new JSONObject().put("id_tipo_telefone", 6).put("cliente_celular_" + tipo, digits(r.optString("cliente_celular_" + tipo))));
        c.put("telefones", telefones);
        if (!r.optString("cliente_email_" + tipo).isEmpty())
            c.put("email", new JSONObject().put("cliente_email_" + tipo, r.optString("cliente_email_" + tipo)));
        if (r.optInt("id_banco") > 0) {
            JSONObject banco = store.find("bancos", "id_banco", r.optInt("id_banco"));
            c.put("conta_bancaria", new JSONObject().put("id_banco", r.optInt("id_banco"))
                    .put("nome_banco", banco == null ? "" : banco.optString("nome_banco"))
                    .put("numero_agencia", Integer.parseInt("0" + digits(r.optString("numero_agencia"))))
                    .put("digito_agencia", r.optString("digito_agencia"))
                    .put("numero_conta", r.optString("numero_conta"))
                    .put("digito_conta", r.optString("digito_conta"))
                    .put("tipo_conta", r.optString("tipo_conta").equals("CONTA CORRENTE") || r.optString("tipo_conta").equals("C") ? "C" : "P"));
        }
    }

    /** Seeded rows first, then the posted orders' `pedido` in posting order, of one person type (null: both). */
    private static List<JSONObject> rows(Store store, String tipo) throws Exception {
        List<JSONObject> rows = store.rows(CADASTROS);
        for (JSONObject pedido : store.rows(PEDIDOS))
            if (pedido.optJSONObject("pedido") != null) rows.add(pedido.optJSONObject("pedido"));
        if (tipo != null) rows.removeIf(row -> !tipo.equals(row.optString("cliente_tipo_pessoa")));
        return rows;
    }

    private static JSONObject latest(Store store, String tipo, String key, String document) throws Exception {
        JSONObject found = null;
        if (!document.isEmpty())
            for (JSONObject row : rows(store, tipo))
                if (digits(row.optString(key)).equals(document)) found = row;
        return found;
    }

    /** The latest row whose key holds document, among them the latest whose other key holds other if any. */
    private static JSONObject preferred(List<JSONObject> rows, String key, String document, String otherKey, String other) {
        JSONObject found = null;
        for (JSONObject row : rows)
            if (!document.isEmpty() && digits(row.optString(key)).equals(document)
                    && (found == null || digits(row.optString(otherKey)).equals(other) || !digits(found.optString(otherKey)).equals(other)))
                found = row;
        return found;
    }

    private static int tipoDocumento(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        for (int id = 1; id < TIPOS_DOCUMENTO.length; id++)
            if (TIPOS_DOCUMENTO[id].equals(value)) return id;
        return fallback;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private static JSONObject ok(JSONObject cliente) throws Exception {
        return new JSONObject().put("ok", true).put("cliente", cliente);
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("ok", false).put("msg", msg);
    }
}
