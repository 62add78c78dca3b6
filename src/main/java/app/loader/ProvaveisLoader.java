package app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.newm.afvconsorcio.model.ProbableWinnersGroupModel;
import br.newm.afvconsorcio.model.ProvavelContemplado;

import java.util.ArrayList;
import java.util.List;

public class ProvaveisLoader extends AsyncTaskLoader<ArrayList<ProvavelContemplado>> {
    /**
     * Static, so its value is shared by every instance. Each load overwrites it with the date
     * value from the last fetched group model.
     */
    public static String data;
    private ArrayList<ProvavelContemplado> contemplados;
    private String searchText = null;
    private String[] grupos = null;

    /**
     * Cria um novo loader de prováveis contemplados.
     *
     * @param pContext  contexto
     */
    public ProvaveisLoader(Context pContext) {
        super(pContext);
    }


    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setGrupos(String[] grupos) {
        this.grupos = grupos;
    }

    private void discard(List<ProvavelContemplado> results) {
    }

    @Override
    public void deliverResult(ArrayList<ProvavelContemplado> data) {
        // A result that arrives after a reset is dropped instead of being cached or delivered.
        if (isReset()) {
            // A "reset" called while i'm loading
            // In this case cleanup after ourselves here!
            discard(data);
            return;
        }
        // Here we place our newly loaded data to then deliver later
        ArrayList<ProvavelContemplado> oldContemplados = contemplados;
        // Caching before the isStarted check keeps the data available for delivery on the next
        // start.
        contemplados = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Now that we delivered our results we can release our old data
        if ((oldContemplados != null) && (oldContemplados != data)) {
            discard(oldContemplados);
        }
    }

    @Override
    public ArrayList<ProvavelContemplado> loadInBackground() {
        ProbableWinnersGroupModel probableModel = ProvavelContemplado.getProvaveisContempladosGrupo(searchText, this.grupos);
        // Set from the background thread before the list is returned, so readers of this static
        // see the value of the latest load.
        data = probableModel.getData();
        return contemplados = probableModel.getProvaveis_contemplads();
    }

    @Override
    public void onCanceled(ArrayList<ProvavelContemplado> data) {
        super.onCanceled(data);
        discard(data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        // i.e. cancels any pending loads if any
        onStopLoading();
        // After that if a "data" is present
        // cleanup if needed
        if (contemplados != null) {
            // Clearing the cache makes the next onStartLoading force a fresh load.
            discard(contemplados);
            // As the "reset" state is ending
            // The "contemplados" reference is set to null
            contemplados = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // On Start loading a new call is in progress
        // and if we have data we deliver the results!
        if (contemplados != null) {
            deliverResult(contemplados);
        }
        // Reloads when content changed or nothing is cached. Otherwise the cached list delivered
        // above is reused.
        if (takeContentChanged() || contemplados == null) {
            // Force Load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
