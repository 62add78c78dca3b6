/*
 * Backs an autocomplete field with Banco items that are fetched on each filter pass instead of
 * being held up front. The Filter asks Banco.getBancos for matches to the typed text, then
 * replaces the adapter's content with them on publish, and both the dropdown rows and the picked
 * value read as id, a dash, then name.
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
import br.newm.afvconsorcio.model.Banco;

import java.util.ArrayList;
import java.util.List;

public class BancoAdapter extends ArrayAdapter<Banco> {

    public BancoAdapter(Context context) {
        super(context, R.layout.autocomplete_text);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call, so no filter state is kept between calls.
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                // The text field receives this string when a suggestion is picked, e.g. id 1 and
                // name X give "1 - X"; a null result gives empty text.
                String str = "";
                if (resultValue != null) {
                    Banco banco = (Banco) resultValue;
                    str = banco.getIdBanco() + " - " + banco.getNomeBanco();
                }
                return str;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter runs this off the UI thread; the list from getBancos must not be null,
                // because its size is read.
                ArrayList<Banco> bancos = Banco.getBancos(constraint);
                filterResults.values = bancos;
                filterResults.count = bancos.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers results on the UI thread, where the whole list is swapped, so
                // earlier matches never remain.
                clear();
                addAll((List<Banco>) results.values);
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
                // Inflated with a null parent, so layout params from the XML root are not applied.
                LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.autocomplete_text, null);
            }

            Banco s = getItem(position);
            if (s != null) {
                TextView txtView = convertView.findViewById(R.id.spinner_default_text);
                if (txtView != null) {
                    txtView.setText(s.getIdBanco() + " - " + s.getNomeBanco());
                }
            }
        } catch (Exception e) {
            // Errors are only logged and the view is returned as it stands, which is null if
            // inflation itself failed.
            Log.e("Err carregarBnc", e.toString());
        }


        return convertView;
    }
}
