// Stands in for the company server's portfolio calls (getHierarquia, getPercIndicadores,
// getCotasCarteiraAdimplencia/Atraso, getCotasCarteiraAtrasoDetalhes, getBoletoCota, enviaEmailBoletoCotaAtrasada,
// getUniversoCarteira, the shared quota boleto gerarDocumento-cota-<hash>), the timeline like (setTimelineLike) and
// the timeline attachment download (Sistema/timeline/acoes/download.php). Computed from the store: data/portfolio.json
// (sales hierarchy "hierarquia_pontos", quotas "cotas_carteira" with their installments "parcelas_cota", products,
// reward-program closings "universo_carteira", attachments "timeline_arquivos") plus what the app posted (boletos,
// e-mails, likes). A quota is overdue when it has an unpaid installment due before today; cancelled quotas count
// for the cancellation index only.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the portfolio calls to handlers that read the store and answer JSON made with
 * SyncRoutes.ok or CompanyServer.fail. subtree rescans hierarquia_pontos until a pass adds no
 * code, and escopo joins such sets from the posted selections before filtering cotas_carteira by
 * cd_ponto_venda. situacao compares yyyy-MM-dd due dates as text with today, and indicadores,
 * cotas and universo all count quotas by it; percent rounds to two decimals and gives 0 for a zero
 * whole. boleto adds a row keyed by an MD5 hash under the store lock, which emailBoleto and
 * documentoBoleto later find by that hash.
 */
final class PortfolioRoutes {
    private static final String WS = "WebService/";
    private static final String[] LEVELS = {"agente", "credenciador", "parceiro", "comissionado"};

    static void register(CompanyServer server) {
        server.route(WS + "getHierarquia.php", PortfolioRoutes::hierarquia);
        server.route(WS + "getPercIndicadores.php", PortfolioRoutes::indicadores);
        server.route(WS + "getCotasCarteiraAdimplencia", call -> cotas(call, false));
        server.route(WS + "getCotasCarteiraAtraso", call -> cotas(call, true));
        server.route(WS + "getCotasCarteiraAtrasoDetalhes.php", PortfolioRoutes::detalhes);
        server.route(WS + "getBoletoCota.php", PortfolioRoutes::boleto);
        server.route(WS + "enviaEmailBoletoCotaAtrasada.php", PortfolioRoutes::emailBoleto);
        server.route(WS + "getUniversoCarteira.php", PortfolioRoutes::universo);
        server.route("EnviarEmail/gerarDocumento-cota-", PortfolioRoutes::documentoBoleto);
        server.route(WS + "setTimelineLike", PortfolioRoutes::like);
        server.route("Sistema/timeline/acoes/download.php", PortfolioRoutes::download);
    }

    // ---- hierarchy and scope -----------------------------------------------------------------------------------

    /** The point and every point below it in the sales hierarchy. */
    private static Set<String> subtree(Store store, String root) {
        Set<String> codes = new HashSet<>();
        codes.add(root);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JSONObject ponto : store.rows("hierarquia_pontos")) {
                if (codes.contains(ponto.optString("cd_pai")) && codes.add(ponto.optString("cd_ponto"))) grew = true;
            }
        }
        return codes;
    }

    /** The nearest point above (or the point itself) at that level, or "". */
    private static String ancestor(Store store, JSONObject ponto, String nivel) {
        while (ponto != null && !nivel.equals(ponto.optString("nivel"))) {
            ponto = store.find("hierarquia_pontos", "cd_ponto", ponto.optString("cd_pai"));
        }
        return ponto == null ? "" : ponto.optString("cd_ponto");
    }

    /** CD_Ponto_Venda, CD_Credenciadores_Selecionados="", completa, primeiro_carregamento: the points under the sales point. */
    private static Object hierarquia(Call call) throws JSONException {
        Store store = call.store();
        JSONObject raiz = store.find("hierarquia_pontos", "cd_ponto", call.form().get("CD_Ponto_Venda"));
        if (raiz == null) return CompanyServer.fail("Ponto de venda fora da hierarquia");
        JSONArray credenciados = new JSONArray(), parceiros = new JSONArray(), comissionados = new JSONArray();
        Set<String> abaixo = subtree(store, raiz.getString("cd_ponto"));
        abaixo.remove(raiz.getString("cd_ponto"));
        for (JSONObject p : store.rows("hierarquia_pontos")) {
            if (!abaixo.contains(p.getString("cd_ponto"))) continue;
            String cd = p.getString("cd_ponto"), nm = p.getString("nome");
            switch (p.getString("nivel")) {
                case "credenciador":
                    credenciados.put(new JSONObject().put("cd_ponto_credenciador", cd).put("nm_credenciador", nm)
                            .put("cd_ponto_agente", ancestor(store, p, "agente")));
                    break;
                case "parceiro":
                    parceiros.put(new JSONObject().put("cd_ponto_parceiro", cd).put("nm_parceiro", nm)
                            .put("cd_ponto_credenciador", ancestor(store, p, "credenciador"))
                            .put("cd_ponto_agente", ancestor(store, p, "agente")));
                    break;
                case "comissionado":
                    comissionados.put(new JSONObject().put("cd_comissionado", cd).put("nm_comissionado", nm)
                            .put("cd_ponto_parceiro", ancestor(store, p, "parceiro")));
                    break;
            }
        }
        return SyncRoutes.ok().put("hierarquia", new JSONObject().put("Nome_Hierarquia", raiz.getString("nivel"))
                .put("credenciados", credenciados).put("parceiros", parceiros).put("comissionados", comissionados));
    }

    /**
     * The quotas the call asks for: those sold by a selected point (CD_*_Selecionados[i]) or below it; those sold by
     * CD_Ponto_Venda itself, or below it when isParceiro; a commissioned user without selections sees the sales of
     * its own sales points.
     */
    private static List<JSONObject> escopo(Call call) {
        Store store = call.store();
        Map<String, String> form = call.form();
        Set<String> pontos = new HashSet<>();
        String pv = form.get("CD_Ponto_Venda");
        if (pv != null) {
            if ("true".equals(form.get("isParceiro"))) pontos.addAll(subtree(store, pv));
            else pontos.add(pv);
        }
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey().matches("CD_(Credenciadores|Parceiros|Comissionados)_Selecionados\\[\\d+]")) {
                pontos.addAll(subtree(store, e.getValue()));
            }
        }
        if (pontos.isEmpty() && "true".equals(form.get("isComissionado"))) {
            for (JSONObject ponto : SyncRoutes.pontosVenda(call, call.user())) pontos.add(ponto.optString("cod_ponto_venda"));
        }
        List<JSONObject> cotas = new ArrayList<>();
        for (JSONObject cota : store.rows("cotas_carteira")) {
            if (pontos.contains(cota.optString("cd_ponto_venda"))) cotas.add(cota);
        }
        return cotas;
    }

    /** The quota's unpaid installments due before today. */
    private static List<JSONObject> atrasadas(Store store, int idCota) {
        String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JSONObject> parcelas = new ArrayList<>();
        for (JSONObject p : store.rows("parcelas_cota")) {
            if (p.optInt("id_cota") == idCota && !p.optBoolean("pago") && p.optString("dt_vencimento").compareTo(hoje) < 0) {
                parcelas.add(p);
            }
        }
        parcelas.sort((a, b) -> a.optInt("no_parcela") - b.optInt("no_parcela"));
        return parcelas;
    }

    private static String situacao(Store store, JSONObject cota) {
        return cota.optBoolean("cancelada") ? "cancelamento"
                : atrasadas(store, cota.optInt("id_cota")).isEmpty() ? "adimplencia" : "atraso";
    }

    private static double percent(double part, double whole) {
        return whole == 0 ? 0 : Math.round(part * 10000 / whole) / 100.0;
    }

    // ---- indicators and quota lists ----------------------------------------------------------------------------

    /** Share of the scoped quotas per situation, each split by product (products and colours in one order). */
    private static Object indicadores(Call call) throws JSONException {
        Store store = call.store();
        List<JSONObject> cotas = escopo(call);
        List<JSONObject> produtos = store.rows("produtos_carteira");
        JSONObject reply = SyncRoutes.ok();
        for (String situacao : new String[]{"adimplencia", "atraso", "cancelamento"}) {
            int[] porProduto = new int[produtos.size()];
            int total = 0;
            for (JSONObject cota : cotas) {
                if (!situacao.equals(situacao(store, cota))) continue;
                total++;
                for (int i = 0; i < produtos.size(); i++) {
                    if (produtos.get(i).optInt("id_produto") == cota.optInt("id_produto")) porProduto[i]++;
                }
            }
            JSONArray lista = new JSONArray();
            for (int i = 0; i < produtos.size(); i++) {
                JSONObject produto = produtos.get(i);
                lista.put(new JSONObject().put("cd_produto", produto.getString("cd_produto"))
                        .put("id_produto", produto.getInt("id_produto")).put("nm_produto", produto.getString("nm_produto"))
                        .put("total", porProduto[i]).put("percentual", percent(porProduto[i], total)));
            }
            reply.put("perc_" + situacao, new JSONObject().put("percentual", percent(total, cotas.size())).put("produtos", lista));
        }
        JSONArray cores = new JSONArray();
        for (JSONObject produto : produtos) cores.put(produto.getString("cor"));
        return reply.put("cores", cores);
    }

    /** The scoped quotas that are up to date, or those overdue with the sum of their overdue installments. */
    private static Object cotas(Call call, boolean atraso) throws Exception {
        Store store = call.store();
        JSONArray lista = new JSONArray();
        double valorTotal = 0;
        for (JSONObject cota : escopo(call)) {
            if (!situacao(store, cota).equals(atraso ? "atraso" : "adimplencia")) continue;
            JSONObject item = new JSONObject().put("nm_consorciado", cota.getString("nm_consorciado"))
                    .put("cd_grupo", cota.getString("cd_grupo")).put("cd_cota", cota.getString("cd_cota"))
                    .put("vl_bem_atual", cota.getDouble("vl_bem_atual"));
            if (atraso) {
                List<JSONObject> parcelas = atrasadas(store, cota.getInt("id_cota"));
                double devido = 0;
                for (JSONObject p : parcelas) devido += p.getDouble("vl_parcela");
                valorTotal += devido;
                item.put("id_cota", cota.getInt("id_cota")).put("telefone", cota.opt("telefone"))
                        .put("nm_cidade", cota.getString("nm_cidade")).put("parcelas_atrasadas", devido)
                        .put("status", parcelas.size() == 1 ? "1 parcela em atraso" : parcelas.size() + " parcelas em atraso");
            } else {
                item.put("dt_alocacao", cota.getString("dt_alocacao"));
            }
            lista.put(item);
        }
        JSONObject reply = SyncRoutes.ok().put("cotas", lista);
        return atraso ? reply.put("valor_total", valorTotal) : reply;
    }

    /** id_cota: the overdue installments, due dates as dd/MM/yyyy. */
    private static Object detalhes(Call call) throws Exception {
        JSONObject cota = call.store().find("cotas_carteira", "id_cota", call.form().get("id_cota"));
        if (cota == null) return CompanyServer.fail("Cota não encontrada");
        JSONArray parcelas = new JSONArray();
        for (JSONObject p : atrasadas(call.store(), cota.getInt("id_cota"))) {
            parcelas.put(new JSONObject().put("no_parcela", p.getInt("no_parcela")).put("vl_parcela", p.getDouble("vl_parcela"))
                    .put("dt_vencimento", new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                            .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(p.getString("dt_vencimento")))));
        }
        return SyncRoutes.ok().put("parcelas_atrasadas", parcelas);
    }

    // ---- boleto --------------------------------------------------------------------------------------------------

    /** id_cota, parcelas "3,4,7", android: a boleto for those overdue installments (47-digit line, hash, e-mail). */
    private static Object boleto(Call call) throws Exception {
        Store store = call.store();
        JSONObject cota = store.find("cotas_carteira", "id_cota", call.form().get("id_cota"));
        if (cota == null) return CompanyServer.fail("Cota não encontrada");
        String pedidas = call.form().getOrDefault("parcelas", "");
        if (pedidas.isEmpty()) return CompanyServer.fail("Selecione ao menos uma parcela");
        List<JSONObject> atrasadas = atrasadas(store, cota.getInt("id_cota"));
        double valor = 0;
        for (String numero : pedidas.split(",")) {
            JSONObject parcela = null;
            for (JSONObject p : atrasadas) if (String.valueOf(p.getInt("no_parcela")).equals(numero)) parcela = p;
            if (parcela == null) return CompanyServer.fail("Parcela " + numero + " não está em atraso nesta cota");
            valor += parcela.getDouble("vl_parcela");
        }
        synchronized (store) {
            int id = store.nextId("boletos_cota", "id_boleto");
            String barra = String.format(Locale.US, "0019%06d%027d%010d", cota.getInt("id_cota"), id, Math.round(valor * 100));
            String hash = OrderRoutes.md5("cota-" + cota.getInt("id_cota") + "-" + pedidas + "-" + id);
            store.add("boletos_cota", new JSONObject().put("id_boleto", id).put("hash", hash).put("id_cota", cota.getInt("id_cota"))
                    .put("parcelas", pedidas).put("valor", valor).put("CD_Barra", barra).put("email", cota.optString("email")));
            return SyncRoutes.ok().put("CD_Barra", barra).put("hash", hash).put("email", cota.optString("email"));
        }
    }

    /** emails (comma list), hash: sends that boleto to them (recorded in emails_boleto_cota). */
    private static Object emailBoleto(Call call) throws Exception {
        JSONObject boleto = call.store().find("boletos_cota", "hash", call.form().get("hash"));
        String emails = call.form().getOrDefault("emails", "");
        if (boleto == null || !emails.matches("\\s*[^@,\\s]+@[^@,\\s]+(\\s*,\\s*[^@,\\s]+@[^@,\\s]+)*\\s*")) {
            return CompanyServer.fail("Boleto ou e-mails inválidos");
        }
        call.store().add("emails_boleto_cota", new JSONObject().put("hash", boleto.getString("hash")).put("emails", emails));
        return SyncRoutes.ok();
    }

    /** GET gerarDocumento-cota-<hash>: the shared boleto as text. */
    private static Object documentoBoleto(Call call) throws Exception {
        JSONObject boleto = call.store().find("boletos_cota", "hash", call.path().substring(call.path().lastIndexOf('-') + 1));
        if (boleto == null) return "Documento não encontrado";
        JSONObject cota = call.store().find("cotas_carteira", "id_cota", boleto.getInt("id_cota"));
        return "BOLETO - grupo " + cota.getString("cd_grupo") + " cota " + cota.getString("cd_cota") + " - "
                + cota.getString("nm_consorciado") + " - parcelas " + boleto.getString("parcelas")
                + String.format(Locale.US, " - R$ %.2f - ", boleto.getDouble("valor")) + boleto.getString("CD_Barra");
    }

    // ---- reward universe -----------------------------------------------------------------------------------------

    /**
     * CD_Ponto_Venda: its reward closings, newest first. The program's figures come from the closing row; the credit
     * sums are those of the quotas sold under the point and allocated within the closing's period.
     */
    private static Object universo(Call call) throws JSONException {
        Store store = call.store();
        String pv = call.form().get("CD_Ponto_Venda");
        Set<String> pontos = subtree(store, String.valueOf(pv));
        List<JSONObject> fechamentos = new ArrayList<>();
        for (JSONObject f : store.rows("universo_carteira")) if (f.optString("cd_ponto_venda").equals(pv)) fechamentos.add(f);
        fechamentos.sort((a, b) -> b.optString("dt_fim_universo").compareTo(a.optString("dt_fim_universo")));
        JSONArray lista = new JSONArray();
        for (JSONObject f : fechamentos) {
            double total = 0, cancelado = 0, atraso = 0;
            for (JSONObject cota : store.rows("cotas_carteira")) {
                String data = cota.optString("dt_alocacao");
                if (!pontos.contains(cota.optString("cd_ponto_venda")) || data.compareTo(f.getString("dt_inicio_universo")) < 0
                        || data.compareTo(f.getString("dt_fim_universo")) > 0) continue;
                total += cota.getDouble("vl_bem_atual");
                String situacao = situacao(store, cota);
                if (situacao.equals("cancelamento")) cancelado += cota.getDouble("vl_bem_atual");
                if (situacao.equals("atraso")) atraso += cota.getDouble("vl_bem_atual");
            }
            double liquido = total - cancelado - atraso;
            Object premio = f.opt("pe_premiacao_universo");
            boolean semPremio = premio == null || JSONObject.NULL.equals(premio);
            double caixaVendido = f.getDouble("creditos_vendidos_caixa"), caixaCancelado = f.getDouble("creditos_cancelados_caixa"),
                    caixaAtraso = f.getDouble("creditos_atraso_caixa"), caixaEmDia = caixaVendido - caixaCancelado - caixaAtraso;
            lista.put(new JSONObject().put("nr_fechamento", f.getString("nr_fechamento"))
                    .put("mes_ano_fechamento", f.getString("mes_ano_fechamento")).put("programa", f.getString("programa"))
                    .put("dt_inicio_universo", f.getString("dt_inicio_universo")).put("dt_fim_universo", f.getString("dt_fim_universo"))
                    .put("nr_classificacao_universo", f.getInt("nr_classificacao_universo"))
                    .put("vl_total_universo", total).put("vl_total_universo_cancelamento", cancelado)
                    .put("vl_total_universo_atraso", atraso).put("vl_liquido_universo", liquido)
                    .put("pe_adimplencia_universo", percent(liquido, total))
                    .put("pe_premiacao_universo", semPremio ? JSONObject.NULL : premio)
                    .put("vl_canopus_universo", total).put("vl_canopus_universo_cancelamento", cancelado)
                    .put("vl_canopus_universo_atraso", atraso).put("vl_canopus_universo_liquido", liquido)
                    .put("base_calculo_premiacao_universo", semPremio ? JSONObject.NULL : liquido)
                    .put("vl_premiacao_universo", semPremio ? JSONObject.NULL : Math.round(liquido * f.getDouble("pe_premiacao_universo")) / 100.0)
                    .put("creditos_em_dia_canopus", liquido).put("adimplencia_canopus", percent(liquido, total))
                    .put("creditos_vendidos_caixa", caixaVendido).put("creditos_cancelados_caixa", caixaCancelado)
                    .put("creditos_atraso_caixa", caixaAtraso).put("creditos_em_dia_caixa", caixaEmDia)
                    .put("adimplencia_caixa", percent(caixaEmDia, caixaVendido)));
        }
        return SyncRoutes.ok().put("cotas", lista);
    }

    // ---- timeline --------------------------------------------------------------------------------------------------

    /** id_mensagem, like: the user's like on (row in timeline_likes) or off; likes counted as getTimeline counts them. */
    private static Object like(Call call) throws JSONException {
        Store store = call.store();
        JSONObject mensagem = store.find("timeline", "id_mensagem", call.form().get("id_mensagem"));
        if (mensagem == null) return CompanyServer.fail("Mensagem não encontrada");
        int id = mensagem.getInt("id_mensagem"), usuario = call.user().getInt("id_usuario");
        synchronized (store) {
            JSONArray likes = store.table("timeline_likes");
            int count = mensagem.optInt("likes");
            for (int i = likes.length() - 1; i >= 0; i--) {
                JSONObject like = likes.getJSONObject(i);
                if (like.optInt("id_mensagem") != id) continue;
                if (like.optInt("id_usuario") == usuario) likes.remove(i);
                else count++;
            }
            if ("true".equals(call.form().get("like"))) {
                store.add("timeline_likes", new JSONObject().put("id_mensagem", id).put("id_usuario", usuario));
                count++;
            }
            return SyncRoutes.ok().put("likes", count);
        }
    }

    /** GET ?id=<id_mensagem>: the message's attachment. */
    private static Object download(Call call) {
        JSONObject arquivo = call.store().find("timeline_arquivos", "id_mensagem", call.query("id"));
        return arquivo == null ? "Arquivo não encontrado" : Base64.getDecoder().decode(arquivo.optString("arquivo"));
    }
}
