// Stands in for the company server's order documents, acceptances, e-mails and sales point endpoints.
// Everything is computed from the store: the orders and their documents that enviar_pedido.php wrote (SyncRoutes),
// the acceptance terms of data/orders.json, and what these calls record (files, acceptances, e-mails, sales point).
package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class OrderRoutes {
    static final String ORDERS = "pedidos", DOCS = "documentos_pedido";
    static final int MAX_FILE = 5 * 1024 * 1024;

    static void register(CompanyServer server) {
        server.route("WebService/setDocumentoPedido.php", OrderRoutes::setDocumento);
        server.route("Sistema/vendas/acoes/get_documento.php", OrderRoutes::getDocumento);
        server.route("EnviarEmail/envio_email_produto.php", OrderRoutes::emailProduto);
        server.route("WebService/getAceites", OrderRoutes::getAceites);
        server.route("WebService/setAceite", OrderRoutes::setAceite);
        server.route("Sistema/includes/acoes/salvar_pontos_venda.php", OrderRoutes::salvarPontoVenda);
        for (String tipo : new String[]{"boleto", "atestado", "proposta"})
            server.route("EnviarEmail/gerarDocumento-" + tipo + "-", call -> gerarDocumento(call, tipo));
    }

    static JSONObject reply(boolean ok, String msg) throws Exception {
        return new JSONObject().put("ok", ok).put("msg", msg);
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    static boolean validEmails(String list) {
        if (list == null || list.trim().isEmpty()) return false;
        for (String e : list.split(","))
            if (!e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return false;
        return true;
    }

    /** id_pedido_docs, file (Base64), name, size: a pdf/png/jpg/jpeg under 5 MiB for a document of a sent order. */
    static Object setDocumento(Call call) throws Exception {
        String name = call.form().getOrDefault("name", "");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        byte[] file = Base64.getMimeDecoder().decode(call.form().getOrDefault("file", ""));
        Store store = call.store();
        synchronized (store) {
            JSONObject doc = store.find(DOCS, "id_pedido_docs", call.form().get("id_pedido_docs"));
            if (doc == null) return reply(false, "Documento não encontrado");
            if (!name.contains(".") || !java.util.Arrays.asList("pdf", "png", "jpg", "jpeg").contains(ext))
                return reply(false, "Formato de arquivo não suportado");
            if (file.length == 0 || file.length >= MAX_FILE || !String.valueOf(file.length).equals(call.form().get("size")))
                return reply(false, "Arquivo vazio, corrompido ou maior que 5 MB");
            String hash = md5(doc.optString("id_pedido_docs") + ":" + name + ":" + Base64.getEncoder().encodeToString(file));
            store.add("arquivos_documento", new JSONObject().put("hash", hash).put("nome", name)
                    .put("id_pedido_docs", doc.opt("id_pedido_docs")).put("conteudo", Base64.getEncoder().encodeToString(file)));
            store.stamp(doc.put("status", "enviado").put("nome_arquivo", name).put("hash", hash));
            return new JSONObject().put("ok", true).put("hash", hash);
        }
    }

    /** GET ?hash=&nome=: the file an upload stored. */
    static Object getDocumento(Call call) throws Exception {
        JSONObject file = call.store().find("arquivos_documento", "hash", call.query("hash"));
        if (file == null || !file.getString("nome").equals(call.query("nome"))) return "Documento não encontrado";
        return Base64.getDecoder().decode(file.getString("conteudo"));
    }

    /** email (comma list), infos_produto (the plan as JSON), _hash_: queues the product e-mail. */
    static Object emailProduto(Call call) throws Exception {
        String emails = call.form().get("email");
        if (!validEmails(emails)) return reply(false, "E-mail inválido");
        JSONObject produto = new JSONObject(call.form().getOrDefault("infos_produto", "{}"));
        call.store().add("emails", new JSONObject().put("para", emails).put("_hash_", call.form().get("_hash_"))
                .put("assunto", "Produto " + produto.optString("nome", produto.optString("codigo"))).put("produto", produto));
        return reply(true, "E-mail enviado");
    }

    /** cod_ponto_venda, cod_comissionado, limit, offset: the terms with this sales point's acceptance. */
    static Object getAceites(Call call) throws Exception {
        JSONArray page = new JSONArray();
        String ponto = call.form().getOrDefault("cod_ponto_venda", "");
        int limit = Integer.parseInt(call.form().getOrDefault("limit", "100"));
        int offset = Integer.parseInt(call.form().getOrDefault("offset", "0"));
        synchronized (call.store()) {
            JSONArray termos = call.store().table("aceites"), aceitos = call.store().table("aceites_realizados");
            for (int i = offset; i < termos.length() && (limit <= 0 || page.length() < limit); i++) {
                JSONObject t = termos.getJSONObject(i);
                boolean aceito = false;
                for (int j = 0; j < aceitos.length(); j++)
                    aceito |= aceitos.getJSONObject(j).optString("cod_ponto_venda").equals(ponto)
                            && aceitos.getJSONObject(j).optString("tipo").equals(t.optString("tipo"));
                page.put(new JSONObject().put("nome", t.optString("nome")).put("url", t.optString("url"))
                        .put("tipo", t.optString("tipo")).put("aceito", aceito).put("exibir", t.optBoolean("exibir", true)));
            }
        }
        return page;
    }

    /** cod_ponto_venda, email (comma list), tipo: records the acceptance of a known term. */
    static Object setAceite(Call call) throws Exception {
        String tipo = call.form().get("tipo"), emails = call.form().get("email");
        if (!validEmails(emails)) return reply(false, "E-mail inválido");
        JSONObject termo = call.store().find("aceites", "tipo", tipo);
        if (termo == null) return reply(false, "Aceite não encontrado");
        call.store().add("aceites_realizados", new JSONObject().put("tipo", tipo).put("email", emails)
                .put("cod_ponto_venda", call.form().getOrDefault("cod_ponto_venda", "")).put("id_usuario", call.user().opt("id_usuario")));
        return reply(true, "Aceite de " + termo.optString("nome") + " registrado");
    }

    /** id_ponto_venda, nome_ponto_venda, cod_ponto_venda: the sales point the user now works for. */
    static Object salvarPontoVenda(Call call) throws Exception {
        synchronized (call.store()) {
            JSONObject row = call.store().find("ponto_venda_usuario", "id_usuario", call.user().optString("id_usuario"));
            if (row == null) row = call.store().add("ponto_venda_usuario", new JSONObject().put("id_usuario", call.user().optString("id_usuario")));
            for (String k : new String[]{"id_ponto_venda", "nome_ponto_venda", "cod_ponto_venda"}) row.put(k, call.form().get(k));
        }
        return reply(true, "");
    }

    /** GET gerarDocumento-<tipo>-<md5("pedido-id-"+id_contrato)>: a one-page PDF of that sent order. */
    static Object gerarDocumento(Call call, String tipo) throws Exception {
        String hash = call.path().substring(call.path().lastIndexOf('-') + 1);
        JSONObject pedido = null;
        for (JSONObject row : call.store().rows(ORDERS))
            if (md5("pedido-id-" + row.optString("id_contrato")).equals(hash)) pedido = row;
        if (pedido == null) return "Documento não encontrado";
        JSONObject p = pedido.getJSONObject("pedido");
        String text = tipo.toUpperCase(Locale.ROOT) + " - contrato " + pedido.optString("id_contrato") + " - "
                + p.optString("cliente_nome_fisica", p.optString("cliente_razao_social")) + " - venda " + p.optString("_hash_");
        String content = "BT /F1 12 Tf 40 800 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + content.length() + ">>stream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
