/*
 * Shows a filterable list of probable contemplated entries. Two spinners, for group and date, feed
 * a ProbableQuery. buildQuery turns that query into a WHERE clause plus bound arguments on the
 * ProvaveisLoader, and the loader's results fill a ProbableWinnersAdapter. The loader is created
 * through the activity's LoaderManager under id 6 and must exist before search runs, because
 * search writes into it and force-loads it. Dates move between two formats: the spinner shows
 * dd/MM/yyyy, queries use yyyy-MM-dd, and the loader's static date is converted back for the
 * header text.
 */
package app.client;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.ProvavelContemplado;

import adapter.ProbableWinnersAdapter;
import app.loader.ProvaveisLoader;
import app.util.AppHelper;
import filter.ProbableQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ContemplatedFragment extends ListFadeFragment
      implements LoaderManager.LoaderCallbacks<ArrayList<ProvavelContemplado>>,
      AdapterView.OnItemSelectedListener {

   private ProbableWinnersAdapter adapter;
   private ProvaveisLoader loader;

   private Spinner groupSpinner;
   private Spinner dateSpinner;
   private TextView dateText;

   private SimpleDateFormat isoDateFormat;
   private SimpleDateFormat displayDateFormat;

   public ContemplatedFragment() {
   }

   /**
    * Each non-empty value other than the "Selecione" placeholder adds one condition and one
    * argument in the same order, which keeps placeholders and arguments aligned. With group G and
    * date D, the text is "grupo = ? AND data = ?" with arguments [G, D] before the prefix is
    * added. With neither, the loader gets an empty text and an empty array.
    */
   public void buildQuery(ProbableQuery query, ProvaveisLoader loader) {
      String searchText = "";
      ArrayList<String> statuses = new ArrayList<String>();

      if (!AppHelper.nullToEmpty(query.getGrupo()).isEmpty() &&
            !query.getGrupo().equals("Selecione")) {
         searchText += "grupo = ?";
         statuses.add(query.getGrupo());
      }

      if (!AppHelper.nullToEmpty(query.getData()).isEmpty() && !query.getData().equals("Selecione")) {
         if (!searchText.isEmpty()) {
            searchText += " AND ";
         }
         searchText += "data = ?";
         statuses.add(query.getData());
      }

      // Insere um cabeçalho
      if (!searchText.isEmpty()) {
         // This runs only when a condition was added, so an unfiltered search never gets a bare
         // WHERE.
         searchText = AppHelper.insertAt(searchText, "WHERE ", 0);
      }

      String[] status = statuses.toArray(new String[statuses.size()]);

      loader.setSearchText(searchText);
      loader.setGrupos(status);
   }

   /**
    * On first creation the adapter is built, the list is hidden behind the progress view, and
    * loader 6 is restarted. When the view is recreated, the existing adapter and its items are
    * reused, and the list is hidden again only if the adapter is not in selection mode.
    */
   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (adapter == null) {
         adapter =
               new ProbableWinnersAdapter(appContext, R.layout.adapter_provavel_contemplado);

         setEmptyText("");
         setListAdapter(adapter);
         setListShown(false);

         getActivity().getLoaderManager()
               .restartLoader(6, null, this);
      } else {
         if (!adapter.isSelectionMode()) {
            setListShownNoAnimation(false);
         }
         setListAdapter(adapter);
      }
   }

   @Override public Loader<ArrayList<ProvavelContemplado>> onCreateLoader(int id, Bundle args) {
      loader = new ProvaveisLoader(appContext);
      return loader;
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_provaveis_contemplados, null);

      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      if (getActivity().getActionBar() != null) {
         getActivity().getActionBar().setTitle("Prováveis Contemplados");
         getActivity().getActionBar().show();
      }

      // The display format matches the date spinner entries, while the ISO format is what queries
      // and the loader's stored date use.
      isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");

      ArrayList<String> groupList;
      ArrayList<String> dateList;

      groupSpinner = view.findViewById(R.id.spn_provaveis_contemplados_grupo);
      dateSpinner = view.findViewById(R.id.spn_provaveis_contemplados_data);
      dateText = view.findViewById(R.id.txv_provaveis_contemplados_data);

      // Both spinners are filled with every group and date, unfiltered, each time the view is
      // created.
      groupList = ProvavelContemplado.getGrupos(null, null);
      AppHelper.createSpinnerAdapter(groupList, groupSpinner);
      dateList = ProvavelContemplado.getDatas(null, null);

      AppHelper.createSpinnerAdapter(dateList, dateSpinner);

      groupSpinner.setOnItemSelectedListener(this);
      dateSpinner.setOnItemSelectedListener(this);

      // id que o ListFragment usa para a sua view de lista vazia
      view.findViewById(R.id.internalEmpty).setId(16711681);
      fadeView = view.findViewById(R.id.listContainer);
      contentView = view.findViewById(R.id.progressContainer);
      fadeShown = true;

      return view;
   }

   /**
    * This fires for either spinner and always rebuilds the query from both current selections. If
    * the date entry does not parse as dd/MM/yyyy, the exception is only printed and this call
    * never sets the query's date, but the search still runs.
    */
   @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      ProbableQuery probableQuery = new ProbableQuery();

      probableQuery.setGrupo(groupSpinner.getSelectedItem().toString());
      try {
         probableQuery.setData(isoDateFormat.format(
               displayDateFormat.parse(dateSpinner.getSelectedItem().toString())));
      } catch (ParseException e) {
         e.printStackTrace();
      }

      search(probableQuery);
   }

   @Override public void onLoadFinished(Loader<ArrayList<ProvavelContemplado>> loader,
         ArrayList<ProvavelContemplado> data) {
      adapter.setItems(data);

      // ProvaveisLoader.data is a static ISO date; when present, it is shown in display form as
      // the header date.
      if (ProvaveisLoader.data != null && !AppHelper.nullToEmpty(ProvaveisLoader.data).isEmpty()) {
         try {
            dateText.setText(displayDateFormat.format(isoDateFormat.parse(ProvaveisLoader.data)));
         } catch (ParseException e) {
            e.printStackTrace();
         }
      }
      if (isResumed()) {
         setSelection(0);
         setListShown(true);
      } else {
         setListShownNoAnimation(true);
      }
      String msg = (data == null || data.size() == 0) ? "Não possui prováveis contemplados" : "";
      setEmptyText(msg);

      getListView().setAdapter(adapter);
   }

   @Override public void onLoaderReset(Loader<ArrayList<ProvavelContemplado>> loader) {
      adapter.setItems(null);
   }

   @Override public void onNothingSelected(AdapterView<?> parent) {
   }

   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   /**
    * This requires loader to have been set by onCreateLoader. The list stays hidden until
    * onLoadFinished shows it again.
    */
   public void search(ProbableQuery probableQuery) {
      buildQuery(probableQuery, loader);
      setListShown(false);
      loader.forceLoad();
   }
}
