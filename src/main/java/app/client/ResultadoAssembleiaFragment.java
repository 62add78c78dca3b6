/*
 * Shows the result rows of one assembly in a list that fades between a progress view and its
 * content. onActivityCreated builds the adapter once and starts the loader. onLoadFinished picks
 * the first loaded assembly whose result list is not empty, fills the adapter and the date
 * caption, and then reveals either the list or an empty message. onCreateView supplies the views
 * that the fade and the date caption rely on, and the fragment lifecycle runs it before
 * onActivityCreated.
 */
package app.client;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.AssemblyModel;

import adapter.ResultadoAdapter;
import app.loader.AssembleiaLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Results (block, participants, key stones) of the latest past assembly that has results, read
 * from tb_assembleia_resultado through AssembleiaLoader.
 */
public class ResultadoAssembleiaFragment extends ListFadeFragment implements LoaderManager.LoaderCallbacks<ArrayList<AssemblyModel>> {
    private ResultadoAdapter adapter;
    private TextView dateText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter outlives view recreation. When it already exists the list is only reattached
        // and the loader is not restarted, so the rows already shown are kept.
        if (adapter == null) {
            adapter = new ResultadoAdapter(appContext);
            setEmptyText("");
            setListAdapter(adapter);
            setListShown(false);
            // restartLoader discards any earlier loader under this id and loads fresh data.
            getActivity().getLoaderManager().restartLoader(7, null, this);
        } else {
            setListAdapter(adapter);
        }
    }

    @Override
    public Loader<ArrayList<AssemblyModel>> onCreateLoader(int id, Bundle args) {
        AssembleiaLoader loader = new AssembleiaLoader(appContext);
        // Past assemblies, most recent first: only those have results.
        loader.setActive(false);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AssemblyModel>> loader, ArrayList<AssemblyModel> assemblyList) {
        AssemblyModel assembly = null;
        if (assemblyList != null) {
            // Taking the first match relies on the loader's order. For example, if the two newest
            // assemblies have empty result lists, the third is shown.
            for (AssemblyModel a : assemblyList) {
                if (!a.getResultados().isEmpty()) {
                    assembly = a;
                    break;
                }
            }
        }

        if (assembly != null) {
            adapter.setData(assembly.getResultados());
            adapter.setSelectionEnabled(true);
            try {
                // Dates arrive as yyyy-MM-dd and are shown as dd/MM/yyyy.
                dateText.setText("Assembleia de " + new SimpleDateFormat("dd/MM/yyyy")
                        .format(new SimpleDateFormat("yyyy-MM-dd").parse(assembly.getData())));
            } catch (Exception e) {
                Log.e(tag, e.toString());
            }
        }

        // The reveal is animated only while the fragment is resumed; otherwise the list appears at
        // once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // The empty message is set only after loading, so the blank text set in onActivityCreated
        // keeps the screen quiet while progress shows.
        setEmptyText(assembly == null ? "Nenhum resultado encontrado" : "");
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AssemblyModel>> loader) {
        // Drops the rows so the adapter holds no data from a reset loader.
        adapter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resultado_assembleia, null);

        // Forces the host activity into portrait every time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle("Resultado da Assembleia");
        }

        dateText = view.findViewById(R.id.txv_resultado_assembleia_data);

        // id que o ListFragment usa para a sua view de lista vazia
        view.findViewById(R.id.internalEmpty).setId(0x00ff0001);
        // Points the inherited fade fields at this layout's list and progress containers.
        fadeView = view.findViewById(R.id.listContainer);
        contentView = view.findViewById(R.id.progressContainer);
        fadeShown = true;

        return view;
    }
}
