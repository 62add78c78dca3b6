package app.sync;

import java.util.HashMap;

public class DetalhePlanoLoader {
    
    /**
     * Starts a paged sync of plan installment values, for either the reserva or the normal set.
     */
    public static Result fetchDetalhePlano(boolean reserva) {
        String suffix = reserva? "Reserva" : "";
        // A null sync date means no earlier sync. DetalhePlanoSyncTask then deletes the matching
        // rows first and reloads them all.
        String dataHora = WebService.getSyncDateFor("getDetalhePlano", suffix);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reserva", reserva);
        if(dataHora != null) {
            params.put("data_hora", dataHora);
        }
        
        DbTransaction task = new DbTransaction("getDetalhePlano", params);
        task.setSuffix(suffix);
        Result res = DbTransaction.runOnThread(task, new DetalhePlanoSyncTask(dataHora, reserva, params));
        return res;
    }
    
}
