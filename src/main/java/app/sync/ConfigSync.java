/*
 * Reads the settings returned by getConfiguracoes and writes them through a single preferences
 * editor, which is applied once before the interval table is touched. Numeric settings fall back
 * to fixed defaults when absent. The acceptance flags come only from the first element of their
 * arrays and are written only when that element exists, so absent data leaves them unchanged. The
 * interval table and the acceptance refresh follow the apply.
 */
package app.sync;

import android.content.SharedPreferences;

import br.newm.afvconsorcio.app.AFVApplication;
import app.store.PontoIntervaloStore;
import app.util.AppHelper;

import json.JsonArray;
import json.JsonObject;

public class ConfigSync {

    /**
     * Fetches server configuration, writes it to shared preferences, replaces the document upload
     * point intervals and may refresh the acceptances; a null response only marks the result failed.
     */
    public static Result sync() {

        // Passes no parameters.
        JsonObject response = WebService.requestObject("getConfiguracoes", null);

        Result result = new Result();

        if (response == null) {

            result.fail("Erro ao sincronizar configurações!");

        } else {

            SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();

            // Defaults used when a key is missing: 1 minute between syncs, 10 assemblies shown, 10
            // messages shown and a 5-day sync limit.
            int qtd_minutos_sincronizacao = response.optIntOrDefault("qtd_minutos_sincronizacao", 1);
            int qtd_assembleias_exibidas = response.optIntOrDefault("qtd_assembleias_exibidas", 10);
            int qtd_mensagens_exibidas = response.optIntOrDefault("qtd_mensagens_exibidas", 10);
            int qtd_dias_limite_sincronismo = response.optIntOrDefault("qtd_dias_limite_sincronismo", 5);

            String intervalo_ponto_venda_principal = response.optString("intervalo_ponto_venda_bmw");
            String intervalo_ponto_venda_assinatura = response.optString("intervalo_ponto_venda_assinatura");

            // Income bounds are read as doubles and narrowed to float for storage. The upper
            // default 9.9999999999E08 has no exact float, so it is stored as 1.0E9.
            float renda_minima_cliente = (float) response.optDoubleOrDefault("renda_minima_cliente", 0);
            float renda_maxima_cliente = (float) response.optDoubleOrDefault("renda_maxima_cliente", 9.9999999999E08);

            String data_lgpd = response.optString("data_lgpd");

            boolean habilitar_esconder_bens__nao_grupo_4400_de_35000_a_70000 = response.optBoolean("habilitar_esconder_bens__nao_grupo_4400_de_35000_a_70000");

            // Only the first element of each array is read; an empty array, like an absent key,
            // leaves the stored flags as they were.
            if(response.has("lgpd") && response.getArray("lgpd").length() > 0){
                JsonObject jsonObject = response.getArray("lgpd").optObject(0);
                boolean lgpd = jsonObject.optBoolean("ok");
                boolean possui_aceite_lgpd = jsonObject.optBoolean("aceite_lgpd");
                editor.putBoolean("54810ac95c1464a1f461dfc8a0d4e615", lgpd);
                editor.putBoolean("107348c56e2e79623acfd16bc31faebe", possui_aceite_lgpd);
            }

            if(response.has("aceite_imovel_50") && response.getArray("aceite_imovel_50").length() > 0){
                JsonArray jsonArray = response.getArray("aceite_imovel_50");
                JsonObject jsonObject = jsonArray.optObject(0);
                boolean aceite_bem = jsonObject.optBoolean("bloqueio");
                editor.putBoolean("8b8448ef2e0978b03034a4ab348f9462", aceite_bem);
            }

            if(response.has("aceite_grupo_3000_participantes") && response.getArray("aceite_grupo_3000_participantes").length() > 0){
                JsonArray jsonArray = response.getArray("aceite_grupo_3000_participantes");
                JsonObject jsonObject = jsonArray.optObject(0);
                boolean aceite_bem = jsonObject.optBoolean("bloqueio");
                editor.putBoolean("bc43826d05c2dfbdcbe874a1304a1143", aceite_bem);
            }

            // The object is optional. When it is absent, the stored automatic-sync flag keeps its
            // previous value.
            JsonObject ativarSyncAutomatica = response.optObject("ativar_sync_auto");

            if(ativarSyncAutomatica != null) {
                // Only this one entry of the object is stored.
                boolean ativar_sync_auto = ativarSyncAutomatica.optBoolean("Canopus");
                editor.putBoolean("578d856bdebc4b40dd7557b2309cc518", ativar_sync_auto);
            }

            // Unlike the optional flags above, this count is written on every sync, as 0 when
            // absent.
            int qtd_sync_auto = response.optIntOrDefault("qtd_sync_auto", 0);
            editor.putInt("adf2803dc7c6bcdfc0f55e2ef7d5fba3", qtd_sync_auto);

            // The logoff time is read and stored only in debug mode. Otherwise the stored value is
            // left as it was.
            if (AppHelper.isDebugMode()) {
                int time_logoff = response.optIntOrDefault("time_logoff_havan", 0);
                editor.putInt("d80e1a6c6812ffa8c3a4f262b3a756dc", time_logoff);
            }

            editor.putInt("48de0a2d85eba0f7ca1637b6f966025c", qtd_minutos_sincronizacao);
            editor.putInt("4328ef56a27dead11f69a336abc9548a", qtd_assembleias_exibidas);
            editor.putInt("dc39e99a109eab1a25744a2f965cb108", qtd_mensagens_exibidas);
            editor.putInt("df9124aeb6527875ade117b0cca911d6", qtd_dias_limite_sincronismo);

            editor.putString("b253e9d7efa3b43f011b11e4a668ec4f", intervalo_ponto_venda_principal);
            editor.putString("ea2dabbc06f16d7aa1866afc67ff74a8", intervalo_ponto_venda_assinatura);

            editor.putFloat("e2780e2aaacf8a09e51291fbea71093e", renda_minima_cliente);
            editor.putFloat("57f9c24531c556ae9b4fa2e594451a59", renda_maxima_cliente);

            editor.putString("25963808374a100b866b26ec5977f907", data_lgpd);

            editor.putBoolean("1d5e0de268ca5504d17ccedcd2d4543f", habilitar_esconder_bens__nao_grupo_4400_de_35000_a_70000);

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, so every value set above becomes visible together.
            editor.apply();

            // The intervals are replaced only when the key is present. The table is cleared first,
            // so an empty array leaves no intervals, while a missing key keeps the old ones.
            if(response.has("ponto_upload_documento")){

                JsonArray jsonArray = response.getArray("ponto_upload_documento");

                PontoIntervaloStore.clearIntervalos();

                for(int i = 0; i < jsonArray.length(); i++){
                    JsonObject jsonObject = jsonArray.getObject(i);
                    int ponto_inicial = jsonObject.optInt("ponto_inicial");
                    int ponto_final = jsonObject.optInt("ponto_final");
                    PontoIntervaloStore.inserirIntervalo(ponto_inicial, ponto_final);
                }

            }

            // The empty default makes an unset key count as blank, so no acceptance request is
            // made.
            String storedValue = AFVApplication.getPreferences().getString("74aaea3b97c7cebe2a27762d100f6aec", "");

            // The acceptances are refreshed only when a point of sale is stored.
            if(!AppHelper.isBlank(storedValue)){
                AceiteRepository.getAceites();
            }

        }

        return result;

    }

}
