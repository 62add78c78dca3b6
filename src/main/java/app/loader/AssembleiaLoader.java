package app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.newm.afvconsorcio.model.AssemblyModel;
import br.newm.afvconsorcio.model.Cliente;

import app.util.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AssembleiaLoader extends AsyncTaskLoader<ArrayList<AssemblyModel>> {
    /**
     * Not referenced in this class; it compares clients by razao social in natural order.
     */
    private static final Comparator<Cliente> RAZAO_SOCIAL_COMPARATOR = new Comparator<Cliente>() {
        NaturalOrderComparator comparator = new NaturalOrderComparator();

        @Override
        public int compare(Cliente o1, Cliente o2) {
            return comparator.compare(o1.getRazao_social(), o2.getRazao_social());
        }
    };
    // lista preenchida
    private ArrayList<AssemblyModel> assembleias;
    /**
     * Never assigned here, so every load passes null as the search text.
     */
    private String searchText = null;
    private String[] statuses = null;
    private boolean active;

    /**
     * Cria um novo loader de assembleias.
     *
     * @param pContext contexto
     */
    public AssembleiaLoader(Context pContext) {
        super(pContext);
    }

    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * Intentionally does nothing, because the lists hold no resources that need releasing.
     */
    private void discard(List<AssemblyModel> results) {
    }

    @Override
    public void deliverResult(ArrayList<AssemblyModel> data) {
        // A result that arrives after a reset is dropped instead of being cached or delivered.
        if (isReset()) {
            // A "reset" called while i'm loading
            // In this case cleanup after ourselves here!
            discard(data);
            return;
        }
        // Here we place our newly loaded data to then deliver later
        ArrayList<AssemblyModel> oldAssembleia = assembleias;
        // The cache is updated even while stopped, so onStartLoading can hand it over later
        // without reloading.
        assembleias = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Now that we delivered our results we can release our old data
        if ((oldAssembleia != null) && (oldAssembleia != data)) {
            discard(oldAssembleia);
        }
    }

    @Override
    public ArrayList<AssemblyModel> loadInBackground() {
        // Also assigns the cache from the background thread, before deliverResult runs on the main
        // thread.
        assembleias = AssemblyModel.getAssembleias(searchText,this.statuses, active);
        return assembleias;
    }

    @Override
    public void onCanceled(ArrayList<AssemblyModel> data) {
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
        if (assembleias != null) {
            // Clearing the cache makes the next onStartLoading force a fresh load.
            discard(assembleias);
            // As the "reset" state is ending
            // The "assembleias" reference is set to null
            assembleias = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // On Start loading a new call is in progress
        // and if we have data we deliver the results!
        if (assembleias != null) {
            deliverResult(assembleias);
        }
        // Reloads when content changed or nothing is cached. Otherwise the cached list delivered
        // above is reused.
        if (takeContentChanged() || assembleias == null) {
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
