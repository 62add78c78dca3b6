/*
 * Queries release-related endpoints for a license through ApiClient. fetchVersions turns the reply
 * array into ReleaseInfo entries. fetchApkVersion returns the current version object and caches
 * it, with the running version name, in shared preferences. fetchApkVersionByVersion returns the
 * object for a given version without caching. Errors are logged; the list method then returns
 * whatever it has collected and the other two return null.
 */
package app.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.model.ReleaseInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseServerClient {

    public List<ReleaseInfo> fetchVersions(int licenseId, String currentVersion) {
        List<ReleaseInfo> releases = new ArrayList<>();
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("licenca", licenseId);
            params.put("versao", currentVersion);
            JSONArray response = ApiClient.post("APK/getlastsapks.php", params);

            // The first object's "ok" gates the whole list; a missing flag throws and leaves the
            // list empty.
            if (response.getJSONObject(0).getBoolean("ok")) {
                releases = new ArrayList<>();
                // The pattern is parsed with a fixed US locale, so the result does not depend on
                // the device locale.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // The loop starts at index 0, so every element, including the one that holds "ok",
                // becomes a release.
                for (int i = 0; i < response.length(); i++) {
                    JSONObject json = response.getJSONObject(i);

                    ReleaseInfo release = new ReleaseInfo();
                    String versao = json.has("nome_versao") ? json.getString("nome_versao") : "";
                    // Missing fields give an empty name, a null date and an empty description. A
                    // date that does not match the pattern throws and ends the loop, and the
                    // releases added so far stay in the returned list.
                    Date data = json.has("data_versao") ? format.parse(json.getString("data_versao")) : null;
                    String updates = json.has("descricao") ? json.getString("descricao") : "";

                    release.setVersao(versao);
                    release.setData(data);
                    release.addAtualizacao(updates);

                    releases.add(release);
                }
            }
        } catch (Exception e) {
            Log.e("ApoioForcaVenda-AFVAPK", "Err: " + e.toString());
        }
        return releases;
    }

    /**
     * The annotation silences the lint warning about using commit, which writes synchronously.
     */
    @SuppressLint("ApplySharedPref")
    public JSONObject fetchApkVersion(int licenca, Context context) {
        try {
            HashMap<String, Object> paramsPost = new HashMap<String, Object>();
            paramsPost.put("licenca", licenca);
            JSONArray dadosRet = ApiClient.post("APK/getapkversion.php", paramsPost);
            JSONObject json = dadosRet.getJSONObject(0);
            // Only an "ok" of true returns the object; false, a missing flag or any other failure
            // gives null.
            if (json != null && json.getBoolean("ok")) {
                String versaoApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();
                // Stores the whole reply as text next to the installed app's version name, in one
                // synchronous write.
                editor.putString("deda7758f718faed0098d6e4511a0e2c", json.toString());
                editor.putString("a83d1f14bfabfeaa38ddd0c0220fd5bd", versaoApp);
                editor.commit();
                return json;
            }
        } catch (Exception e) {
            Log.e("ApoioForcaVenda-AFVAPK", "Err: " + e.toString());
        }
        return null;
    }

    public JSONObject fetchApkVersionByVersion(int licenca, String versaoAtual) {
        try {
            HashMap<String, Object> paramsPost = new HashMap<String, Object>();
            paramsPost.put("licenca", licenca);
            paramsPost.put("versao", versaoAtual);
            JSONArray dadosRet = ApiClient.post("APK/getapkversionbyversion.php", paramsPost);
            JSONObject json = dadosRet.getJSONObject(0);
            // Same rule as fetchApkVersion, but nothing is written to preferences.
            if (json != null && json.getBoolean("ok")) {
                return json;
            }
        } catch (Exception e) {
            Log.e("ApoioForcaVenda-AFVAPK", "Err: " + e.toString());
        }
        return null;
    }
}
