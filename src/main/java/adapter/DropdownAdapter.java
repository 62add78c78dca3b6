/*
 * Feeds an autocomplete field with City entries looked up on each filter pass. The Filter passes
 * the typed text to Endereco.getCidades, then clears the adapter and adds the matches, and both
 * the dropdown rows and the text put into the field show the name, a dash, then the UF.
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
import br.newm.afvconsorcio.model.City;
import br.newm.afvconsorcio.model.Endereco;

import java.util.ArrayList;
import java.util.List;

public class DropdownAdapter extends ArrayAdapter<City> {

    public DropdownAdapter(Context context) {
        super(context, R.layout.autocomplete_text);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                String str = "";
                if (resultValue != null) {
                    City c = (City)resultValue;
                    // E.g. a city with nome Recife and uf PE gives "Recife - PE"; a null result
                    // gives empty text.
                    str = c.getNome() + " - " + c.getUf();
                }
                return str;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter calls this on a background thread with the raw constraint; getCidades
                // must return a non-null list, because its size is read.
                ArrayList<City> cities = Endereco.getCidades(constraint);
                filterResults.values = cities;
                filterResults.count = cities.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; clear and addAll replace the whole list, so no earlier
                // match remains.
                clear();
                addAll((List<City>) results.values);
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
                // Inflated from the same autocomplete_text layout given to the constructor, with
                // no parent.
                convertView = layoutInflater.inflate(R.layout.autocomplete_text, null);
            }

            City s = getItem(position);
            // A null item, or a layout without spinner_default_text, leaves the row as it was
            // inflated or recycled.
            if (s != null) {
                TextView txtView = convertView.findViewById(R.id.spinner_default_text);
                if (txtView != null) {
                    txtView.setText(s.getNome() + " - " + s.getUf());
                }
            }
        } catch (Exception e) {
            // Any exception is only logged; the view is returned as it stands, which is null if
            // inflation itself failed.
            Log.e("Err carregarCid", e.toString());
        }


        return convertView;
    }
}
