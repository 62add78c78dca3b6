/*
 * Runs the sales sync for the reservation or the regular set on a transaction thread, sending
 * data_hora only when an earlier sync date exists, and returns the task's result unchanged.
 */
package app.sync;

import java.util.HashMap;

public class VendasLoader {
    
    public static Result fetchVendas(boolean reserva) {
        String suffix = reserva? "Reserva" : "";
        String dataHora = WebService.getSyncDateFor("getVendas", suffix);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reserva", reserva);
        if(dataHora != null) {
            params.put("data_hora", dataHora);
        }
        
        DbTransaction task = new DbTransaction("getVendas", params);
        task.setSuffix(suffix);
        Result res = DbTransaction.runOnThread(task, new VendasSyncTask(dataHora, reserva, params));
        return res;
    }
    
}
