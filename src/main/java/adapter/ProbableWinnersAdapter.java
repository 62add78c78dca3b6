/*
 * Lists probable winners, each row showing group, quota, modality and bid. setItems replaces the
 * items, and getView binds each one through a holder stored in the view tag. Every text field is
 * set on every bind, so a recycled row shows no leftover values from an earlier entry.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.ProvavelContemplado;
import app.util.AppHelper;

import java.util.List;

public class ProbableWinnersAdapter extends ArrayAdapter<ProvavelContemplado> {

    private LayoutInflater inflater;
    private int layoutId;
    /**
     * Only read back through isSelectionMode; nothing here changes it from false.
     */
    private boolean selectionMode = false;

    public ProbableWinnersAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setItems(List<ProvavelContemplado> items) {

        // Clears before adding, so the call replaces the whole list, and a null list leaves it
        // empty; items are then added one at a time.
        clear();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                add(items.get(i));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            ProbableWinnerHolder holder;

            if (convertView == null) {
                // Inflated against the parent without being attached, so the XML layout parameters
                // apply; the holder is built once per new view.
                convertView = inflater.inflate(layoutId, parent, false);

                holder = new ProbableWinnerHolder();
                holder.groupView = convertView.findViewById(R.id.txv_adapter_provaveis_contemplados_grupo);
                holder.quotaView = convertView.findViewById(R.id.txv_adapter_provaveis_contemplados_cota);
                holder.modalityView = convertView.findViewById(R.id.txv_adapter_provaveis_contemplados_modalidade);
                holder.bidView = convertView.findViewById(R.id.txv_adapter_provaveis_contemplados_lance);

                convertView.setTag(holder);
            } else {
                holder = (ProbableWinnerHolder)convertView.getTag();
            }

            // Reads from the list filled by setItems; a position outside it throws, and the catch
            // below handles it.
            ProvavelContemplado provavelContemplado = getItem(position);
            holder.groupView.setText(AppHelper.nullToEmpty(provavelContemplado.getGrupo()));
            holder.quotaView.setText(AppHelper.nullToEmpty(provavelContemplado.getCota()));
            holder.modalityView.setText(AppHelper.nullToEmpty(provavelContemplado.getModalidade()));
            // Swaps the decimal point for a comma and appends a percent sign, e.g. "12.5" becomes
            // "12,5 %". A null bid leaves the field empty.
            String lance = provavelContemplado.getLance();
            holder.bidView.setText(lance == null ? "" : lance.replace(".", ",") + " %");
        }

        catch (Exception ex) {
            // A failure is logged without its stack trace, and the row is returned, possibly only
            // partly filled.
            Log.e("AFV-ProvaveisContempladosAdapter", ex.toString());
        }

        return convertView;
    }

    private static class ProbableWinnerHolder {

        public TextView groupView;
        public TextView quotaView;
        public TextView modalityView;
        public TextView bidView;
    }
}
