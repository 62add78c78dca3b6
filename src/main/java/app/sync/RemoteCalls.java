/*
 * Runs each remote query off the calling thread and hands its outcome back to that thread through
 * an ErrorCallback. Every public method follows the same path: create a Handler bound to the
 * caller's thread, start a new Thread, call AuthService.autoLogin, send one
 * WebService.requestObject call with a parameter map, turn the JSON reply into model objects, then
 * post a Runnable that calls onError when an error message was set and onResult otherwise. The
 * methods keep no shared fields. Each call starts its own thread, so concurrent calls run in
 * parallel and their callbacks run on the caller's thread once each worker finishes.
 */
package app.sync;

import android.os.Handler;

import app.util.ErrorCallback;
import br.newm.afvconsorcio.model.HierarchyModel;
import br.newm.afvconsorcio.model.ParcelaAtrasadaModel;
import br.newm.afvconsorcio.model.PontoVenda;
import br.newm.afvconsorcio.model.ProductSummary;
import br.newm.afvconsorcio.model.UniversoPremiacao;
import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteCalls {

    /**
     * Sends the hash and the emails string to enviaEmailBoletoCotaAtrasada.php. A reply with ok
     * true yields a fixed success text through onResult. A null reply and ok false yield two
     * different error texts.
     */
    public static void sendBoletoEmail (final String hash, final String emails, final ErrorCallback<String> callback) {
        // Handler() binds to the Looper of the calling thread, so the method must be called from a
        // thread that has one, such as the main thread. Otherwise the constructor throws.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error_msg = null;
                String success_msg = null;
                // Login is attempted on the worker thread before every request. If it fails, no
                // request is sent and only the authentication error is delivered.
                if (AuthService.autoLogin().isSuccess()) {
                    // The double-brace initializer builds an anonymous HashMap subclass that
                    // captures the final parameters emails and hash.
                    JsonObject result = WebService.requestObject("enviaEmailBoletoCotaAtrasada.php", new HashMap<String, Object> (){{
                        put("emails", emails);
                        put("hash", hash);
                    }});
                    if (result == null) {
                        error_msg = "Erro ao buscar dados";
                    } else if (result.getBoolean("ok")) {
                        success_msg = "E-mail enviado com sucesso";
                    } else {
                        error_msg = "Dados não encontrados.";
                    }
                } else {
                    error_msg = "Erro ao autenticar o usuário.";
                }

                // error_msg and success_msg are reassigned above, so they are copied into final
                // locals that the posted Runnable can capture.
                final String finalError_msg = error_msg;
                final String finalSuccess_msg = success_msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one of the two messages is non-null here, so exactly one
                        // callback method runs.
                        if (finalError_msg != null){
                            callback.onError(finalError_msg);
                        } else {
                            callback.onResult(finalSuccess_msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Requests getBoletoCota.php for one id_cota and an optional list of installment numbers. On
     * success, onResult receives a three-element list: CD_Barra at index 0, hash at index 1, email
     * at index 2.
     */
    public static void fetchBoletoCota (final int id_cota, final ArrayList<Integer> parcelas, final ErrorCallback<ArrayList<String>> callback){
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error_msg = null;
                ArrayList<String> success_msg = new ArrayList<>();
                if (AuthService.autoLogin().isSuccess()) {
                    String p = "";
                    // Turns the list into a comma-separated string. For [3, 7, 12], toString gives
                    // "[3, 7, 12]"; removing "[" and "]" gives "3, 7, 12", and the space removal
                    // below sends "3,7,12". A null or empty list ends up as "".
                    if (parcelas != null){
                        p = parcelas.toString().replace("[", "");
                    }
                    if (!p.isEmpty()){
                       p = p.replace("]", "");
                    }
                    final String parcelas2 = p;
                    JsonObject result = WebService.requestObject("getBoletoCota.php", new HashMap<String, Object> (){{
                        put("id_cota", id_cota);
                        put("parcelas", parcelas2.replace(" ",""));
                        put("android", true);
                    }});
                    if (result == null) {
                        error_msg = "Erro ao buscar dados";
                    } else if (!result.getBoolean("ok")) {
                        error_msg = result.getString("msg");
                    } else {
                        success_msg.add(result.getString("CD_Barra"));
                        success_msg.add(result.getString("hash"));
                        success_msg.add(result.getString("email"));
                    }
                } else {
                    error_msg = "Erro ao autenticar o usuário.";
                }

                final String finalError_msg = error_msg;
                final ArrayList<String> finalSuccess_msg = success_msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError_msg != null){
                            callback.onError(finalError_msg);
                        } else {
                            callback.onResult(finalSuccess_msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends id_cliente under the key id_cota to getCotasCarteiraAtrasoDetalhes.php and turns each
     * element of parcelas_atrasadas into a ParcelaAtrasadaModel.
     */
    public static void fetchDelinquentQuotaDetails(final int id_cliente, final ErrorCallback<ArrayList<ParcelaAtrasadaModel>> callback){
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error_msg = null;
                ArrayList<ParcelaAtrasadaModel> success_msg = new ArrayList<>();
                if (AuthService.autoLogin().isSuccess()) {
                    JsonObject result = WebService.requestObject("getCotasCarteiraAtrasoDetalhes.php", new HashMap<String, Object> (){{
                        put("id_cota", id_cliente);
                    }});
                    if (result == null) {
                        error_msg = "Erro ao buscar dados";
                    } else if (!result.getBoolean("ok")) {
                        error_msg = "Dados não encontrados.";
                    } else {
                        JsonArray parcelasAtrasadas = result.getJsonArray("parcelas_atrasadas");
                        // An empty array still succeeds, and onResult receives an empty list.
                        // Order follows the reply.
                        for (int i = 0; i < parcelasAtrasadas.length(); i++) {
                            JsonObject obj = parcelasAtrasadas.getJsonObject(i);
                            // Constructor arguments are no_parcela, dt_vencimento and vl_parcela,
                            // in that order.
                            ParcelaAtrasadaModel parcela = new ParcelaAtrasadaModel(obj.getInt("no_parcela"), obj.getString("dt_vencimento"), obj.getDouble("vl_parcela"));
                            success_msg.add(parcela);
                        }
                    }
                } else {
                    error_msg = "Erro ao autenticar o usuário.";
                }

                final String finalError_msg = error_msg;
                final ArrayList<ParcelaAtrasadaModel> finalSuccess_msg = success_msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError_msg != null){
                            callback.onError(finalError_msg);
                        } else {
                            callback.onResult(finalSuccess_msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the stored point-of-sale code, an empty CD_Credenciadores_Selecionados and the two
     * Boolean flags to getHierarquia.php. It then builds a HierarchyModel from three arrays under
     * the hierarquia object. The flags are boxed, so null can be passed and is put into the map as
     * is.
     */
    public static void fetchHierarchy(final Boolean completa, final Boolean primeiro_carregamento, final ErrorCallback<HierarchyModel> callback) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error_msg = null;
                HierarchyModel success_msg = new HierarchyModel();
                if (AuthService.autoLogin().isSuccess()) {
                    JsonObject result = WebService.requestObject("getHierarquia.php", new HashMap<String, Object>() {{
                        put("CD_Ponto_Venda", PontoVenda.getCodPontoVenda());
                        put("CD_Credenciadores_Selecionados", "");
                        put("completa", completa);
                        put("primeiro_carregamento", primeiro_carregamento);
                    }});
                    if (result == null) {
                        error_msg = "Erro ao buscar dados";
                    } else if (!result.getBoolean("ok")) {
                        error_msg = "Dados não encontrados.";
                    } else {
                        // All three arrays are read from result's hierarquia object, the same
                        // object that supplies Nome_Hierarquia below.
                        JsonArray parceiros = WebService.getNestedArray(result, "hierarquia", "parceiros");
                        JsonArray credenciadores = WebService.getNestedArray(result, "hierarquia", "credenciados");
                        JsonArray comissionados = WebService.getNestedArray(result, "hierarquia", "comissionados");
                        ArrayList<HierarchyModel.PartnerEntry> parceirosList = new ArrayList<>();
                        ArrayList<HierarchyModel.AccreditorEntry> credenciadoresList = new ArrayList<>();
                        ArrayList<HierarchyModel.CommissionedEntry> comissionadosList = new ArrayList<>();

                        // The three loops are independent; each copies its array in reply order
                        // into its own list.
                        for (int i = 0; i < credenciadores.length(); i++) {
                            JsonObject obj_credenciador = credenciadores.getJsonObject(i);
                            HierarchyModel.AccreditorEntry credenciador = new HierarchyModel.AccreditorEntry();
                            credenciador.setCd_ponto_credenciador(obj_credenciador.getString("cd_ponto_credenciador"));
                            credenciador.setNome_credenciador(obj_credenciador.getString("nm_credenciador"));
                            credenciador.setCd_ponto_agente(obj_credenciador.getString("cd_ponto_agente"));
                            credenciadoresList.add(credenciador);
                        }

                        for (int i = 0; i < parceiros.length(); i++) {
                            JsonObject obj_parceiro = parceiros.getJsonObject(i);
                            HierarchyModel.PartnerEntry parceiro = new HierarchyModel.PartnerEntry();
                            parceiro.setCd_ponto_parceiro(obj_parceiro.getString("cd_ponto_parceiro"));
                            parceiro.setNome_parceiro(obj_parceiro.getString("nm_parceiro"));
                            parceiro.setCd_ponto_credenciador(obj_parceiro.getString("cd_ponto_credenciador"));
                            parceiro.setCd_ponto_agente(obj_parceiro.getString("cd_ponto_agente"));
                            parceirosList.add(parceiro);
                        }

                        for (int i = 0; i < comissionados.length(); i++) {
                            JsonObject obj_comissionado = comissionados.getJsonObject(i);
                            HierarchyModel.CommissionedEntry comissionado = new HierarchyModel.CommissionedEntry();
                            // The reply key cd_comissionado, not cd_ponto_comissionado, feeds
                            // setCd_ponto_comissionado.
                            comissionado.setCd_ponto_comissionado(obj_comissionado.getString("cd_comissionado"));
                            comissionado.setNome_comissionado(obj_comissionado.getString("nm_comissionado"));
                            comissionado.setCd_ponto_parceiro(obj_comissionado.getString("cd_ponto_parceiro"));
                            comissionadosList.add(comissionado);
                        }

                        // The model is filled only after all three lists are built. Error paths
                        // deliver no model at all.
                        success_msg.setNome_Hierarquia(result.getJsonObject("hierarquia").getString("Nome_Hierarquia"));
                        success_msg.setCredenciadores(credenciadoresList);
                        success_msg.setParceiros(parceirosList);
                        success_msg.setComissionados(comissionadosList);
                    }
                } else {
                    error_msg = "Erro ao autenticar o usuário.";
                }

                final String finalError_msg = error_msg;
                final HierarchyModel finalSuccess_msg = success_msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError_msg != null) {
                            callback.onError(finalError_msg);
                        } else {
                            callback.onResult(finalSuccess_msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends a parameter map to getPercIndicadores.php and builds a ProductSummary. It holds three
     * overall percentages, three per-product lists and a list of color strings.
     */
    public static void fetchPerformanceIndicators(final boolean isParceiro, final boolean incluirPontoVenda, final boolean incluirCheckList,
                                                  final ArrayList<String> check_credenciadores, final ArrayList<String> check_parceiros, final ArrayList<String> check_comissionados,
                                                  final ErrorCallback<ProductSummary> callback) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error_msg = null;
                ProductSummary success_msg = new ProductSummary();
                if (AuthService.autoLogin().isSuccess()) {
                    // A plain HashMap is used here because its keys depend on the flags and lists.
                    HashMap<String, Object> params = new HashMap<>();
                    if (incluirPontoVenda) params.put("CD_Ponto_Venda", PontoVenda.getCodPontoVenda());
                    // Each list is sent as indexed keys, with the counter reset per list. For
                    // check_parceiros ["A","B"], this gives CD_Parceiros_Selecionados[0]=A and
                    // CD_Parceiros_Selecionados[1]=B. All three lists must be non-null when
                    // incluirCheckList is true, or the for-each throws. When it is false, they are
                    // not read.
                    if (incluirCheckList) {
                        int i = 0;
                        for (String s : check_credenciadores) {
                            params.put("CD_Credenciadores_Selecionados[" + i + "]", s);
                            i++;
                        }
                        i = 0;
                        for (String s : check_parceiros) {
                            params.put("CD_Parceiros_Selecionados[" + i + "]", s);
                            i++;
                        }
                        i = 0;
                        for (String s : check_comissionados) {
                            params.put("CD_Comissionados_Selecionados[" + i + "]", s);
                            i++;
                        }
                    }
                    // isParceiro is sent on every call, whatever the other flags.
                    params.put("isParceiro", isParceiro);
                    JsonObject result = WebService.requestObject("getPercIndicadores.php", params);
                    if (result == null) {
                        error_msg = "Erro ao buscar Cliente";
                    } else {
                        if (result.getBoolean("ok")) {
                            // Each of these three objects must carry a percentual number and a
                            // produtos array, which the code below reads.
                            final JsonObject perc_ade = result.getJsonObject("perc_adimplencia");
                            final JsonObject perc_canc = result.getJsonObject("perc_cancelamento");
                            final JsonObject perc_atra = result.getJsonObject("perc_atraso");
                            final JsonArray cores = result.getJsonArray("cores");
                            success_msg.setPerc_adimplencia(perc_ade.getDouble("percentual"));
                            success_msg.setPerc_cancelamento(perc_canc.getDouble("percentual"));
                            success_msg.setPerc_atraso(perc_atra.getDouble("percentual"));

                            final ArrayList<ProductSummary.ProductItem> adimplenciaProdutos = new ArrayList<>();
                            // The loop looks up perc_adimplencia's produtos again from result on
                            // each pass. That is the same data as perc_ade, and each element
                            // becomes a ProductItem with five fields.
                            for (int i = 0; i < perc_ade.getJsonArray("produtos").length(); i++) {
                                final JsonObject perc_ade_prod = result.getJsonObject("perc_adimplencia").getJsonArray("produtos").getJsonObject(i);
                                ProductSummary.ProductItem adimplenciaItem = new ProductSummary.ProductItem();
                                adimplenciaItem.setCd_produto(perc_ade_prod.getString("cd_produto"));
                                adimplenciaItem.setId_produto(perc_ade_prod.getInt("id_produto"));
                                adimplenciaItem.setNm_produto(perc_ade_prod.getString("nm_produto"));
                                adimplenciaItem.setTotal(perc_ade_prod.getDouble("total"));
                                adimplenciaItem.setPercentual(perc_ade_prod.getDouble("percentual"));
                                adimplenciaProdutos.add(adimplenciaItem);
                            }

                            final ArrayList<ProductSummary.ProductItem> cancelamentoProdutos = new ArrayList<>();
                            for (int i = 0; i < perc_canc.getJsonArray("produtos").length(); i++) {
                                final JsonObject perc_canc_prod = result.getJsonObject("perc_cancelamento").getJsonArray("produtos").getJsonObject(i);
                                ProductSummary.ProductItem cancelamentoItem = new ProductSummary.ProductItem();
                                cancelamentoItem.setCd_produto(perc_canc_prod.getString("cd_produto"));
                                cancelamentoItem.setId_produto(perc_canc_prod.getInt("id_produto"));
                                cancelamentoItem.setNm_produto(perc_canc_prod.getString("nm_produto"));
                                cancelamentoItem.setTotal(perc_canc_prod.getDouble("total"));
                                cancelamentoItem.setPercentual(perc_canc_prod.getDouble("percentual"));
                                cancelamentoProdutos.add(cancelamentoItem);
                            }

                            final ArrayList<ProductSummary.ProductItem> atrasoProdutos = new ArrayList<>();
                            for (int i = 0; i < perc_atra.getJsonArray("produtos").length(); i++) {
                                final JsonObject perc_atra_prod = result.getJsonObject("perc_atraso").getJsonArray("produtos").getJsonObject(i);
                                ProductSummary.ProductItem atrasoItem = new ProductSummary.ProductItem();
                                atrasoItem.setCd_produto(perc_atra_prod.getString("cd_produto"));
                                atrasoItem.setId_produto(perc_atra_prod.getInt("id_produto"));
                                atrasoItem.setNm_produto(perc_atra_prod.getString("nm_produto"));
                                atrasoItem.setTotal(perc_atra_prod.getDouble("total"));
                                atrasoItem.setPercentual(perc_atra_prod.getDouble("percentual"));
                                atrasoProdutos.add(atrasoItem);
                            }

                            final ArrayList<String> coresGrafico = new ArrayList<>();
                            for (int i = 0; i < cores.length(); i++) {
                                // The cast assumes every element of cores is a string. Any other
                                // element type throws ClassCastException on the worker thread.
                                String cor = (String) cores.get(i);
                                coresGrafico.add(cor);
                            }

                            // The lists are attached only after all four loops finish.
                            success_msg.setAdimplencia_produtos(adimplenciaProdutos);
                            success_msg.setCancelamento_produtos(cancelamentoProdutos);
                            success_msg.setAtraso_produtos(atrasoProdutos);
                            success_msg.setCores(coresGrafico);
                        } else {
                            // ok false and a null reply give two different error texts.
                            error_msg = "Cliente não encontrado.";
                        }
                    }
                } else {
                    error_msg = "Erro ao autenticar o usuário.";
                }

                final String finalError_msg = error_msg;
                final ProductSummary finalSuccess_msg = success_msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError_msg != null){
                            callback.onError(finalError_msg);
                        } else {
                            callback.onResult(finalSuccess_msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Requests getUniversoCarteira.php for the stored point-of-sale code and builds one
     * UniversoPremiacao per element of the cotas array, in reply order.
     */
    public static void fetchUniverse(final ErrorCallback<ArrayList<UniversoPremiacao>> callback) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error_msg = null;
                ArrayList<UniversoPremiacao> success_msg = new ArrayList<>();
                if (AuthService.autoLogin().isSuccess()) {
                    JsonObject result = WebService.requestObject("getUniversoCarteira.php", new HashMap<String, Object>() {{
                        put("CD_Ponto_Venda", PontoVenda.getCodPontoVenda());
                    }});
                    if (result == null) {
                        error_msg = "Erro ao buscar dados";
                    } else if (!result.getBoolean("ok")) {
                        error_msg = "Dados não encontrados.";
                    } else {
                        JsonArray cotas = result.getJsonArray("cotas");
                        for (int i = 0; i < cotas.length(); i++) {
                            JsonObject obj = cotas.getJsonObject(i);
                            UniversoPremiacao universo = new UniversoPremiacao();
                            // These keys are read directly, so each must be present with a value
                            // of the expected type.
                            universo.setNr_fechamento(obj.getString("nr_fechamento"));
                            universo.setVl_total_universo(obj.getDouble("vl_total_universo"));
                            universo.setVl_total_universo_cancelamento(obj.getDouble("vl_total_universo_cancelamento"));
                            universo.setVl_total_universo_atraso(obj.getDouble("vl_total_universo_atraso"));
                            universo.setVl_liquido_universo(obj.getDouble("vl_liquido_universo"));
                            universo.setPe_adimplencia_universo(obj.getDouble("pe_adimplencia_universo"));
                            universo.setNr_classificacao_universo(obj.getInt("nr_classificacao_universo"));
                            universo.setPrograma(obj.getString("programa"));
                            universo.setMes_ano_fechamento(obj.getString("mes_ano_fechamento"));
                            universo.setDt_inicio_universo(obj.getString("dt_inicio_universo"));
                            universo.setDt_fim_universo(obj.getString("dt_fim_universo"));

                            // For these seven keys, a JSON null is detected through the value's
                            // text "null" and stored as 0. For example, pe_premiacao_universo null
                            // gives 0.0, while 12.5 gives 12.5.
                            universo.setPe_premiacao(obj.get("pe_premiacao_universo").toString().equals("null") ? 0 : obj.getDouble("pe_premiacao_universo"));
                            universo.setCreditos_vendidos(obj.get("vl_canopus_universo").toString().equals("null") ? 0 : obj.getDouble("vl_canopus_universo"));
                            universo.setCreditos_cancelados(obj.get("vl_canopus_universo_cancelamento").toString().equals("null") ? 0 : obj.getDouble("vl_canopus_universo_cancelamento"));
                            universo.setCreditos_atrasados(obj.get("vl_canopus_universo_atraso").toString().equals("null") ? 0 : obj.getDouble("vl_canopus_universo_atraso"));
                            universo.setCreditos_dia(obj.get("vl_canopus_universo_liquido").toString().equals("null") ? 0 : obj.getDouble("vl_canopus_universo_liquido"));
                            universo.setBase_calculo_premiacao(obj.get("base_calculo_premiacao_universo").toString().equals("null") ? 0 : obj.getDouble("base_calculo_premiacao_universo"));
                            universo.setValor_premiacao(obj.get("vl_premiacao_universo").toString().equals("null") ? 0 : obj.getDouble("vl_premiacao_universo"));
                            // Unlike the keys above, these two and the five below are read with
                            // getDouble without a null check.
                            universo.setCreditos_em_dia_canopus(obj.getDouble("creditos_em_dia_canopus"));
                            universo.setAdimplencia_canopus(obj.getDouble("adimplencia_canopus"));

                            universo.setCreditos_vendidos_caixa(obj.getDouble("creditos_vendidos_caixa"));
                            universo.setCreditos_cancelados_caixa(obj.getDouble("creditos_cancelados_caixa"));
                            universo.setCreditos_atraso_caixa(obj.getDouble("creditos_atraso_caixa"));
                            universo.setCreditos_em_dia_caixa(obj.getDouble("creditos_em_dia_caixa"));
                            universo.setAdimplencia_caixa(obj.getDouble("adimplencia_caixa"));

                            // An empty cotas array still succeeds, and onResult then receives an
                            // empty list.
                            success_msg.add(universo);
                        }
                    }
                } else {
                    error_msg = "Erro ao autenticar o usuário.";
                }

                final String finalError_msg = error_msg;
                final ArrayList<UniversoPremiacao> finalSuccess_msg = success_msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError_msg != null){
                            callback.onError(finalError_msg);
                        } else {
                            callback.onResult(finalSuccess_msg);
                        }
                    }
                });
            }
        }).start();
    }

}
