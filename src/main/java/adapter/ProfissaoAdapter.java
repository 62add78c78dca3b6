/*
 * Feeds an autocomplete field with Profissao entries found on each filter pass. The Filter asks
 * Profissao.getProfissoes for matches to the typed text, then swaps the adapter's content for
 * them, and the rows and the text put into the field both show only the profession's name.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Profissao;

import java.util.ArrayList;
import java.util.List;

public class ProfissaoAdapter extends ArrayAdapter<Profissao> {

    public ProfissaoAdapter(Context context) {
        super(context, R.layout.autocomplete_text);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                // A null result gives empty text instead of a cast failure.
                String str = "";
                if (resultValue != null) {
                    Profissao p = (Profissao)resultValue;
                    str = p.getNome();
                }
                return str;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter runs this off the UI thread; getProfissoes must return a non-null list,
                // because its size is read.
                ArrayList<Profissao> prof = Profissao.getProfissoes(constraint);
                filterResults.values = prof;
                filterResults.count = prof.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces all items, so matches from an earlier pass
                // are dropped.
                clear();
                addAll((List<Profissao>) results.values);
                // Notify the filteredArrayAdapter
                // that the data set has changed
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // ASSIGN THE STYLE TO THE VIEW
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the XML root's layout params are not applied.
                convertView = layoutInflater.inflate(R.layout.autocomplete_text, null);
            }

            Profissao s = getItem(position);
            // A null item or a missing spinner_default_text view leaves the row's text untouched.
            if (s != null) {
                TextView txtView = convertView.findViewById(R.id.spinner_default_text);
                if (txtView != null) {
                    txtView.setText(s.getNome());
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the view is returned as it stands, which is null if
            // inflation failed.
            Log.e("Err carregarCid", e.toString());
        }


        return convertView;
    }
}
