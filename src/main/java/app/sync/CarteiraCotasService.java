/*
 * Fetches the portfolio's quota lists from the server, one call for quotas that are up to date and
 * one for overdue quotas, and turns each JSON item into a model object. Both methods build the
 * same request parameters: the two role flags, the point-of-sale code when asked for, and each
 * selected credenciador, parceiro and comissionado under an indexed key. A null response yields
 * null, a response whose ok field is not true yields an empty list, and otherwise each element of
 * cotas becomes one model, in server order. Callers reach the methods through the single shared
 * instance.
 */
package app.sync;

import kotlin.collections.MapsKt;
import json.JsonArray;
import json.JsonObject;
import br.newm.afvconsorcio.model.CotaAdimplenteModel;
import br.newm.afvconsorcio.model.CotaAtrasadaModel;
import br.newm.afvconsorcio.model.PontoVenda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CarteiraCotasService {
    /**
     * Created once in the static initializer; the loader's constructor is private, so this is the
     * only instance this file makes.
     */
    public static final CarteiraCotasLoader instance;
    
    public static final class CarteiraCotasLoader {
        
        private CarteiraCotasLoader() {
            super();
        }
        
        /**
         * Sends getCotasCarteiraAdimplencia and maps each returned quota to a CotaAdimplenteModel
         * with allocation date, member name, group, quota and current asset value. A date that
         * fails to parse raises a checked ParseException, which the catch block passes on without
         * wrapping it.
         */
        public final List<CotaAdimplenteModel> fetchAdimplentes(boolean isComissionado, boolean isParceiro, boolean onlyPontoVenda, ArrayList<String> credenciadores, ArrayList<String> parceiros, ArrayList<String> comissionados) {
            try {
                HashMap params = new HashMap();
                params.put("isParceiro", isParceiro);
                params.put("isComissionado", isComissionado);
                // The point-of-sale code is sent only when the caller limits the search to the
                // current point of sale; otherwise the key is absent.
                if(onlyPontoVenda) {
                    params.put("CD_Ponto_Venda", PontoVenda.getCodPontoVenda());
                }
                int credenciadorIndex = 0;
                for(String credenciador: credenciadores) {
                    int nextCredenciadorIndex = credenciadorIndex + 1;
                    // Each list value gets its own zero-based indexed key, so two credenciadores
                    // become CD_Credenciadores_Selecionados[0] and
                    // CD_Credenciadores_Selecionados[1]; an empty list adds no key.
                    params.put(new StringBuilder().append("CD_Credenciadores_Selecionados[").append(credenciadorIndex).append("]").toString(), credenciador);
                    credenciadorIndex = nextCredenciadorIndex;
                }
                int parceiroIndex = 0;
                Iterator<String> parceiroIterator = parceiros.iterator();
                while(parceiroIterator.hasNext()) {
                    String parceiro = parceiroIterator.next();
                    int nextParceiroIndex = parceiroIndex + 1;
                    params.put(new StringBuilder().append("CD_Parceiros_Selecionados[").append(parceiroIndex).append("]").toString(), parceiro);
                    parceiroIndex = nextParceiroIndex;
                }
                int comissionadoIndex = 0;
                Iterator<String> comissionadoIterator = comissionados.iterator();
                while(comissionadoIterator.hasNext()) {
                    String comissionado = comissionadoIterator.next();
                    int nextComissionadoIndex = comissionadoIndex + 1;
                    params.put(new StringBuilder().append("CD_Comissionados_Selecionados[").append(comissionadoIndex).append("]").toString(), comissionado);
                    comissionadoIndex = nextComissionadoIndex;
                }
                JsonObject response = WebService.requestObject("getCotasCarteiraAdimplencia", MapsKt.toMap(params));
                // Only a null response returns null; a response whose ok is not true still returns
                // an empty list, so callers can tell the two cases apart.
                if (response != null) {
                    ArrayList cotasList = new ArrayList();
                    if (Objects.equals(response.get("ok"), Boolean.TRUE)) {
                        JsonArray cotas = response.getArray("cotas");
                        int index = 0;
                        int size = cotas.length();
                        while(index < size) {
                            JsonObject item = cotas.getObject(index);
                            // Reads dt_alocacao as year-month-day and rewrites it as
                            // day/month/year for display, using the two shared formats.
                            String dataAlocacao = DateFormats.dateFormat().format(DateFormats.isoDateFormat().parse(item.optString("dt_alocacao")));
                            String nomeConsorciado = item.optString("nm_consorciado");
                            String codigoGrupo = item.optString("cd_grupo");
                            String codigoCota = item.optString("cd_cota");
                            double valorBemAtual = item.optDouble("vl_bem_atual");
                            cotasList.add(new CotaAdimplenteModel(dataAlocacao, nomeConsorciado, codigoGrupo, codigoCota, valorBemAtual));
                            index = index + 1;
                        }
                    }
                    return cotasList;
                }
                return null;
            } catch (Throwable thrown) {
                // Any throwable, checked or not, leaves the method as itself, with no wrapping
                // exception.
                throw rethrow(thrown);
            }
        }
        
        /**
         * Uses the same parameters as fetchAdimplentes, sent to getCotasCarteiraAtraso; each item
         * becomes a CotaAtrasadaModel with status, quota id, member, group, quota, phone, city,
         * asset value and overdue installment count.
         */
        public final List<CotaAtrasadaModel> fetchAtrasos(boolean isComissionado, boolean isParceiro, boolean onlyPontoVenda, ArrayList<String> credenciadores, ArrayList<String> parceiros, ArrayList<String> comissionados) {
            Map params = new HashMap();
            params.put("isParceiro", isParceiro);
            params.put("isComissionado", isComissionado);
            if(onlyPontoVenda) {
                params.put("CD_Ponto_Venda", PontoVenda.getCodPontoVenda());
            }

            int i = 0;

            for(String credenciadore : credenciadores) {
                String key = "CD_Credenciadores_Selecionados[" + i + "]";
                params.put(key, credenciadore);
                ++i;
            }

            // The index restarts for each list; without the reset, after two credenciadores the
            // first parceiro would be sent as CD_Parceiros_Selecionados[2] instead of [0].
            i = 0;

            String key;

            for(Iterator<String> parceiroIterator = parceiros.iterator(); parceiroIterator.hasNext(); i = i + 1) {
                String parceiro = parceiroIterator.next();
                key = "CD_Parceiros_Selecionados[" + i + "]";
                params.put(key, parceiro);
            }

            i = 0;

            for(Iterator<String> comissionadoIterator = comissionados.iterator(); comissionadoIterator.hasNext(); i = i + 1) {
                String comissionado  = comissionadoIterator.next();
                key = "CD_Comissionados_Selecionados[" + i + "]";
                params.put(key, comissionado);
            }

            JsonObject response = WebService.requestObject("getCotasCarteiraAtraso", MapsKt.toMap(params));
            if(response != null) {
                List lista = new ArrayList();
                if(response.get("ok") == Boolean.TRUE) {
                    JsonArray cotas = response.getArray("cotas");
                    i = 0;

                    for(int size = cotas.length(); i < size; ++i) {
                        JsonObject item = cotas.getObject(i);
                        String status = item.getString("status");
                        int id_cota = item.getInt("id_cota");
                        String nm_consorciado = item.getString("nm_consorciado");
                        String cd_grupo = item.getString("cd_grupo");
                        String cd_cota = item.getString("cd_cota");
                        // When the phone value prints as null, an empty string is stored instead
                        // of calling getString.
                        String telefone = Objects.equals(item.get("telefone").toString(), "null") ? "" : item.getString("telefone");
                        String nm_cidade = item.getString("nm_cidade");
                        double vl_bem_atual = item.getDouble("vl_bem_atual");
                        double parcelas_atrasadas = item.getDouble("parcelas_atrasadas");
                        // valor_total is read from the response, not from the item, so every model
                        // in the list carries the same total.
                        double valor_total = response.getDouble("valor_total");
                        CotaAtrasadaModel data = new CotaAtrasadaModel(status, id_cota, nm_consorciado, cd_grupo, cd_cota, telefone, nm_cidade, vl_bem_atual, parcelas_atrasadas, valor_total);
                        lista.add(data);
                    }
                }

                return lista;
            } else {
                return null;
            }
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so this cast is never checked
            // and the original throwable propagates; the return type only lets callers write throw
            // rethrow(thrown).
            throw (T) thrown;
        }

    }
    
    static {
        CarteiraCotasLoader loader = new CarteiraCotasLoader();
        instance = loader;
    }
}
