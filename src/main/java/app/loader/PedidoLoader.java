package app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.PedidosCliente;

import java.util.ArrayList;
import java.util.List;

public class PedidoLoader extends AsyncTaskLoader<List<PedidosCliente>> {
    // lista preenchida
    private List<PedidosCliente> pedidos;
    private String searchText = null;
    private String[] statuses = null;
    private String contratoId = null;

    /**
     * Cria um novo loader de pedidos.
     *
     * @param pContext contexto
     */
    public PedidoLoader(Context pContext) {
        super(pContext);
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setStatuses(String[] statuses) {
        this.statuses = statuses;
    }

    private void discard(List<PedidosCliente> results) {
    }

    @Override
    public void deliverResult(List<PedidosCliente> data) {
        // A result that arrives after a reset is dropped instead of being cached or delivered.
        if (isReset()) {
            // A "reset" called while i'm loading
            // In this case cleanup after ourselves here!
            discard(data);
            return;
        }
        // Here we place our newly loaded data to then deliver later
        List<PedidosCliente> oldPedidos = pedidos;
        // Caching before the isStarted check keeps the data available for delivery on the next
        // start.
        pedidos = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Now that we delivered our results we can release our old data
        if ((oldPedidos != null) && (oldPedidos != data)) {
            discard(oldPedidos);
        }
    }

    @Override
    public List<PedidosCliente> loadInBackground() {
        // This empty list is replaced right away by the result of getPedidos.
        pedidos = new ArrayList<>();
        pedidos = PedidoModel.getPedidos(searchText, this.statuses, this.contratoId);
        return pedidos;
    }

    @Override
    public void onCanceled(List<PedidosCliente> data) {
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
        if (pedidos != null) {
            // Clearing the cache makes the next onStartLoading force a fresh load.
            discard(pedidos);
            // As the "reset" state is ending
            // The "pedidos" reference is set to null
            pedidos = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // On Start loading a new call is in progress
        // and if we have data we deliver the results!
        if (pedidos != null) {
            deliverResult(pedidos);
        }
        // Reloads when content changed or nothing is cached. Otherwise the cached list delivered
        // above is reused.
        if (takeContentChanged() || pedidos == null) {
            // Force Load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    public void setContratoId(int contratoId) {
        // Zero or a negative id becomes null, so the query is not limited to one contract. For
        // example, 15 becomes "15" and 0 becomes null.
        this.contratoId = contratoId > 0 ? String.valueOf(contratoId) : null;
    }
}
