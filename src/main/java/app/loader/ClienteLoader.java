package app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.newm.afvconsorcio.model.Cliente;

import app.util.NaturalOrderComparator;

import java.util.Comparator;
import java.util.List;

public class ClienteLoader extends AsyncTaskLoader<List<Cliente>> {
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
    private List<Cliente> clientes;
    /**
     * Has no setter, so the search text is always null for this loader.
     */
    private String searchText = null;
    private String[] statuses = null;
    /**
     * Defaults to an empty string rather than null, and is passed as is to Cliente.getClientes.
     */
    private String ordenacao="";
    private String grupo=null;

    /**
     * Cria um novo loader de clientes.
     *
     * @param pContext contexto
     */
    public ClienteLoader(Context pContext) {
        super(pContext);
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public void setStatuses(String[] statuses) {
        this.statuses = statuses;
    }

    public void setOrdenacao(String ordenacao) {
        this.ordenacao = ordenacao;
    }

    private void discard(List<Cliente> results) {
    }

    @Override
    public void deliverResult(List<Cliente> data) {
        // A result that arrives after a reset is dropped instead of being cached or delivered.
        if (isReset()) {
            // A "reset" called while i'm loading
            // In this case cleanup after ourselves here!
            discard(data);
            return;
        }
        // Here we place our newly loaded data to then deliver later
        List<Cliente> oldClientes = clientes;
        // Caching before the isStarted check keeps the data available for delivery on the next
        // start.
        clientes = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Now that we delivered our results we can release our old data
        if ((oldClientes != null) && (oldClientes != data)) {
            discard(oldClientes);
        }
    }

    @Override
    public List<Cliente> loadInBackground() {
        // Sets the cache from the background thread as well as returning the list.
        clientes = Cliente.getClientes(searchText, this.statuses, this.grupo, this.ordenacao);
        return clientes;
    }

    @Override
    public void onCanceled(List<Cliente> data) {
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
        if (clientes != null) {
            // Clearing the cache makes the next onStartLoading force a fresh load.
            discard(clientes);
            // As the "reset" state is ending
            // The "clientes" reference is set to null
            clientes = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // On Start loading a new call is in progress
        // and if we have data we deliver the results!
        if (clientes != null) {
            deliverResult(clientes);
        }
        // A cached list is delivered first. A reload happens only on a content change or an empty
        // cache.
        if (takeContentChanged() || clientes == null) {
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
