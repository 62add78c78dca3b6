/*
 * Fetches the point of sale's acceptance terms from the web service and keeps a local record of
 * which term types were accepted. That record is a JSON map stored as a string in shared
 * preferences, keyed by point-of-sale code. syncAceites downloads the list, returns it as models
 * and replaces that point of sale's entry in the stored map. enviarAceite posts one acceptance
 * and, when it succeeds, marks that type as accepted in the same map. Both read the point-of-sale
 * code from preferences first, so it has to be saved before either one is called.
 */
package app.sync;

import android.content.SharedPreferences;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.model.AceiteModel;
import json.JsonArray;
import json.JsonObject;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AceiteRepository {
    public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    /**
     * Returns null when the request fails, so callers must tell a failed download apart from an
     * empty list. Only one request is made, for at most 100 items from offset 0. A missing
     * point-of-sale code defaults to an empty string, and a missing commissioned code defaults to
     * zero.
     */
    public final List<AceiteModel> syncAceites() {
        SharedPreferences prefs = AFVApplication.getPreferences();
        String codigoPontoVenda = prefs.getString("74aaea3b97c7cebe2a27762d100f6aec", "");
        int codigoComissionado = prefs.getInt("7ca87eccc7423b1fdb670f116a848a30", 0);
        Map params = MapsKt.mapOf(TuplesKt.to("cod_ponto_venda", codigoPontoVenda), TuplesKt.to("cod_comissionado", Integer.valueOf(codigoComissionado)));
        JsonArray jsonAceites = WebService.requestArray("getAceites", 100, 0, params);
        if (jsonAceites != null) {
            // Loads the whole stored map, or an empty JSON object if none is stored, so entries of
            // other points of sale survive the rewrite below.
            String stringAceites = prefs.getString("03db8c7ab7dc0720f84170197822594e", "{}");
            JsonObject jsonObject = new JsonObject(stringAceites);


            // Built from scratch rather than merged with the stored entry, so a type the server no
            // longer sends disappears from this point of sale's entry.
            JsonObject aceites = new JsonObject();
            ArrayList<AceiteModel> list = new ArrayList<>();
            int jsonAceitesLength = jsonAceites.length();
            for (int i = 0; i < jsonAceitesLength; i++) {
                JsonObject jSONObject = jsonAceites.getObject(i);
                String nome = jSONObject.getString("nome");
                String url = jSONObject.getString("url");
                String tipo = jSONObject.getString("tipo");
                boolean aceito = jSONObject.getBoolean("aceito");
                boolean exibir = jSONObject.getBoolean("exibir");


                list.add(new AceiteModel(nome, url, tipo, aceito, exibir));
                // Keyed by tipo, so when two items share a type the later item's flag wins in the
                // stored map, while the returned list still holds both items.
                aceites.putBoolean(tipo, aceito);
            }

            jsonObject.putObject(codigoPontoVenda, aceites);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("03db8c7ab7dc0720f84170197822594e", jsonObject.toString());
            editor.apply();
            return list;
        }
        return null;
    }

    /**
     * Always returns a Result. A null response fails with a generic message, and a response with
     * ok false fails with the server's msg. A response with ok true carries msg as the message and
     * records tipo as accepted locally.
     */
    public final Result enviarAceite(String tipo, String email) {
        SharedPreferences prefs = AFVApplication.getPreferences();
        String codigoPontoVenda = prefs.getString("74aaea3b97c7cebe2a27762d100f6aec", "");
        Map params = MapsKt.mapOf(TuplesKt.to("cod_ponto_venda", codigoPontoVenda), TuplesKt.to("email", email), TuplesKt.to("tipo", tipo));

        Result result = new Result();
        JsonObject o = WebService.requestObject("setAceite", params);
        // Stays null only when the server returned no object, and the check below uses that to add
        // the generic failure.
        Unit outcome = null;
        if (o != null) {

            boolean ok = o.optBoolean("ok");
            String msg = o.optString("msg");
            if (ok) {
                result.setMessage(msg);

                JsonObject aceites = new JsonObject(prefs.getString("03db8c7ab7dc0720f84170197822594e", "{}"));
                JsonObject jsonAceites = aceites.optJsonObject(codigoPontoVenda);
                // A point of sale with no stored entry yet gets a new object, so its first
                // acceptance is still recorded.
                if (jsonAceites == null) {
                    jsonAceites = new JsonObject();
                }
                jsonAceites.putBoolean(tipo, true);
                aceites.putObject(codigoPontoVenda, jsonAceites);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("03db8c7ab7dc0720f84170197822594e", aceites.toString());
                editor.apply();
            }
            else result.fail(msg);
            outcome = Unit.INSTANCE;
        }
        if (outcome == null) {
            result.fail("Ocorreu um problema ao enviar o aceite");
        }
        return result;
    }
  }

  /**
   * Static shortcut that forwards to the companion, so it also returns null when the download
   * fails.
   */
  public static final List<AceiteModel> getAceites() {
      return Companion.syncAceites();
  }
}
