/*
 * Shows a list of assemblies loaded in the background, plus two buttons that open the result and
 * contemplated screens. onCreateView inflates the layout, wires the buttons and hands the list and
 * progress containers to ListFadeFragment. onActivityCreated creates the adapter once, hides the
 * list and restarts loader 1 after a short delay. onCreateLoader builds the loader, onLoadFinished
 * fills the adapter and reveals the list, and onLoaderReset clears it. The adapter field outlives
 * view recreation, so coming back from the back stack reattaches data that was already loaded
 * instead of reloading it.
 */
package app.client;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.AssemblyModel;

import adapter.AssembleiaDateAdapter;
import app.loader.AssembleiaLoader;

import java.util.ArrayList;

public class AssembleiaFragment extends ListFadeFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<AssemblyModel>> {
    /**
     * Null only until the first onActivityCreated; that null check is how first creation is told
     * apart from a return through the back stack.
     */
    private AssembleiaDateAdapter adapter;

    private Button resultButton;
    private Button contemplatedButton;

    private AssembleiaLoader loader;

    public AssembleiaFragment() {
        super();
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AssemblyModel>> loader, ArrayList<AssemblyModel> assemblyList) {
        // A null or empty result leaves the adapter's data and selection flag as they were; only a
        // non-empty list turns selection on.
        if (assemblyList != null && assemblyList.size() > 0) {
            adapter.setData(assemblyList);
            adapter.setSelectionEnabled(true);
        }

        // The list animates in only while the fragment is resumed; a result that arrives otherwise
        // is shown at once.
        if (isResumed()) {
            setSelection(0);
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }

        setEmptyText(assemblyList == null || assemblyList.size() == 0 ? "Nenhuma asssembleia encontrada" : "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final LoaderManager loaderManager = getActivity().getLoaderManager();

        // First creation path. The else branch reattaches the kept adapter to the newly created
        // list view.
        if (adapter == null) {
            adapter = new AssembleiaDateAdapter(appContext, R.layout.adapter_assembleia);
            setEmptyText("");
            setListAdapter(adapter);
            setListShown(false);

            // The loader starts only after the platform's short animation time. restartLoader
            // drops any earlier loader with id 1 and calls onCreateLoader again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loaderManager.restartLoader(1, null, AssembleiaFragment.this);
                }
            }, getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
        else {
            // Selection stays disabled until a non-empty result arrives, so the list stays hidden
            // while no data has been shown yet.
            if (!adapter.isSelectionEnabled()) {
                setListShownNoAnimation(false);
            }

            setListAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        ListFadeFragment fragment;
        // Only the two buttons register this listener, so any view other than resultButton means
        // the contemplated button.
        if (v == resultButton) {
            fragment = new ResultadoAssembleiaFragment();
        }
        else {
            fragment = new ContemplatedFragment();
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        // Back navigation returns here, and onActivityCreated then takes the reuse path because
        // adapter is set.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public Loader<ArrayList<AssemblyModel>> onCreateLoader(int id, Bundle args) {
        loader = new AssembleiaLoader(appContext);
        loader.setActive(true);

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assembleias, null);

        resultButton = view.findViewById(R.id.btn_area_parceiro_resultado_assembleia);
        contemplatedButton = view.findViewById(R.id.btn_area_parceiro_provaveis_contemplados);

        resultButton.setOnClickListener(this);
        contemplatedButton.setOnClickListener(this);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getActivity().getActionBar() != null) getActivity().getActionBar().setTitle("Assembleias");

        // give the empty view the id the list fragment looks up for its empty text
        view.findViewById(R.id.internalEmpty).setId(0x00ff0001);
        // Fields read by ListFadeFragment; onCreateView runs before onActivityCreated, so they are
        // set before the first setListShown call.
        fadeView = view.findViewById(R.id.listContainer);
        contentView = view.findViewById(R.id.progressContainer);

        fadeShown = true;

        return view;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AssemblyModel>> loader) {
        // Clears the adapter when the loader's data is no longer valid.
        adapter.setData(null);
    }
}
