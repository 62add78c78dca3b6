/*
 * Wraps license and device endpoints: each method builds a parameter map, posts it through
 * ApiClient and reads the first object of the reply. The access key, the device address and the
 * preferences are fixed at construction and reused by every call. ApiClient answers failures with
 * an empty array, so reading index 0 then throws and is caught. In that case releaseLicense
 * returns false and the other methods return null.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;

import app.util.AppHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseApiClient {

    private String macAddress;
    private String accessKey;
    private SharedPreferences preferences;

    public LicenseApiClient(String chaveAcesso, String macAddress) {
        this.accessKey = chaveAcesso;
        this.macAddress = macAddress;
        // The same preferences instance later supplies the representative fields in checkValidity.
        preferences = AFVApplication.getPreferences();
    }

    public boolean releaseLicense(int licenseID) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("id_licenca", licenseID);
            params.put("mac_address", macAddress);
            JSONArray response = ApiClient.post("Licenca/LiberarLicenca.php", params);
            JSONObject json = response.getJSONObject(0);
            // Returns true only when the first object has a non-null "ok" that reads as true. A
            // missing or null flag falls through to false, and a value that cannot be read as a
            // boolean throws into the catch.
            if (!json.isNull("ok")) {
                return json.getBoolean("ok");
            }
        } catch (Exception e) {
            Log.e("AFV-AFVSServer-Licenca", "Err: " + e.toString());
        }
        return false;
    }

    public JSONObject checkValidity(int idLicenca, boolean inserir, Context context) {
        JSONObject json = null;
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("id_licenca", idLicenca);
            // ApiClient sends this as the text "true" or "false".
            params.put("inserir", inserir);
            // Missing representative values are sent as empty strings rather than left out.
            params.put("cpf_representante", preferences.getString("3e1a20cd03ef6b2d642003b8e8b10996", ""));
            params.put("nome_representante", preferences.getString("a7ccdd5192493935292d1c39d41c629e", ""));
            params.put("nome_dispositivo", AppHelper.getDeviceModel());
            // If the package cannot be found this throws; the exception is caught and the method
            // returns null.
            params.put("versao_sistema", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

            JSONArray response = ApiClient.post("Licenca/verificaValidade.php", params);

            json = response.getJSONObject(0);
        } catch (Exception e) {
            Log.e("AFV-AFVSServer-Licenca", "Err: " + e.toString());
        }
        // Null on any failure, including an empty reply; otherwise the server's first object is
        // returned with no field checks.
        return json;
    }


    public JSONObject updateDeviceName(String name) {
        JSONObject result = null;
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mac_address", macAddress);
            params.put("nome", name);

            // Identifies the device by its address and sends the new name; the server's first
            // reply object is returned as is.
            JSONArray response = ApiClient.post("Dispositivo/AtualizaDispositivo.php", params);

            result = response.getJSONObject(0);
        } catch (Exception e) {
            Log.i("AFV-AFVSServer-Licenca", "Err: " + e.toString());
        }

        return result;
    }

    public JSONObject getLicense() {
        JSONObject result = null;

        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("chave_acesso", accessKey);
            params.put("mac_address", macAddress);

            // Sends the access key with the device address; the first reply object is the license
            // data, or null on failure.
            JSONArray response = ApiClient.post("Licenca/getLicenca.php", params);

            result = response.getJSONObject(0);
        } catch (Exception e) {
            Log.i("AFV-AFVSServer-Licenca", "Err: " + e.toString());
        }
        return result;
    }
}
