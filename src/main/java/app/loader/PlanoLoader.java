package app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.newm.afvconsorcio.model.PlanModel;

import java.util.List;

public class PlanoLoader extends AsyncTaskLoader<List<PlanModel>> {
    // lista preenchida
    private List<PlanModel> planos;
    private String searchText = null;
    private String[] statuses = null;

    /**
     * Cria um novo loader de planos.
     *
     * @param pContext  contexto
     */
    public PlanoLoader(Context pContext) {
        super(pContext);
    }


    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setStatuses(String[] statuses) {
        this.statuses = statuses;
    }

    private void discard(List<PlanModel> results) {
    }

    @Override
    public void deliverResult(List<PlanModel> data) {
        // A result that arrives after a reset is dropped instead of being cached or delivered.
        if (isReset()) {
            // A "reset" called while i'm loading
            // In this case cleanup after ourselves here!
            discard(data);
            return;
        }
        // Here we place our newly loaded data to then deliver later
        List<PlanModel> oldPlans = planos;
        // Caching before the isStarted check keeps the data available for delivery on the next
        // start.
        planos = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Now that we delivered our results we can release our old data
        if ((oldPlans != null) && (oldPlans != data)) {
            discard(oldPlans);
        }
    }

    @Override
    public List<PlanModel> loadInBackground() {
        // Sets the cache from the background thread as well as returning the list.
        planos = PlanModel.getPlanos(searchText, this.statuses);
        return planos;
    }

    @Override
    public void onCanceled(List<PlanModel> data) {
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
        if (planos != null) {
            // Clearing the cache makes the next onStartLoading force a fresh load.
            discard(planos);
            // As the "reset" state is ending
            // The "planos" reference is set to null
            planos = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // On Start loading a new call is in progress
        // and if we have data we deliver the results!
        if (planos != null) {
            deliverResult(planos);
        }
        // Reloads when content changed or nothing is cached. Otherwise the cached list delivered
        // above is reused.
        if (takeContentChanged() || planos == null) {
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
