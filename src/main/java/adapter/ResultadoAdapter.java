/*
 * Shows assembly results: each row gets a block number, a participant count with singular or
 * plural wording, and three key stones taken from one comma-separated string. Rows are recycled
 * through a ResultHolder tag that keeps the found views, and setData replaces the whole content.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.AssembleiaResultado;

import java.util.List;

public class ResultadoAdapter extends ArrayAdapter<AssembleiaResultado> {

    private static final String TAG = ResultadoAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private boolean selectionEnabled = false;

    public ResultadoAdapter(Context context) {
        super(context, R.layout.adapter_resultado_assembleia);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<AssembleiaResultado> data) {
        // A null list just leaves the adapter empty.
        clear();

        if (data != null) {
            addAll(data);
        }
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            ResultHolder holder;
            if (convertView == null) {
                // This is the same layout passed to the superclass in the constructor.
                convertView = inflater.inflate(R.layout.adapter_resultado_assembleia, parent, false);
                holder = new ResultHolder();
                holder.bloco = convertView.findViewById(R.id.txv_resultado_assembleia_bloco);
                holder.grupo = convertView.findViewById(R.id.txv_resultado_assembleia_grupo);
                holder.pedraChave1 = convertView.findViewById(R.id.txv_resultado_assembleia_pedra_chave_1);
                holder.pedraChave2 = convertView.findViewById(R.id.txv_resultado_assembleia_pedra_chave_2);
                holder.pedraChave3 = convertView.findViewById(R.id.txv_resultado_assembleia_pedra_chave_3);
                holder.pedraChaveLayout = convertView.findViewById(R.id.linear_pedra_chave);
                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }

            AssembleiaResultado gm = getItem(position);
            // A zero bloco or zero participant count clears that text.
            if(gm.getBloco() != 0) {
                holder.bloco.setText(String.valueOf(gm.getBloco()));
            } else {
                holder.bloco.setText("");
            }
            if(gm.getParticipantes() != 0) {
                // Example: 1 gives "1 participante" and 5 gives "5 participantes"; a negative
                // count also takes the singular word.
                holder.grupo.setText(gm.getParticipantes() + (gm.getParticipantes() > 1 ? " participantes" : " participante"));
            } else {
                holder.grupo.setText("");
            }
            // Only indexes 0 to 2 are read, so the string needs at least three comma parts; extra
            // parts are dropped and spaces after commas stay, e.g. "a, b, c" shows " b". Trailing
            // empty parts are removed by split, so "a,b," has only two parts. A shorter or null
            // string throws into the catch below.
            String[] pedras = gm.getPedra_chave().split(",");
            holder.pedraChave1.setText(pedras[0]);
            holder.pedraChave2.setText(pedras[1]);
            holder.pedraChave3.setText(pedras[2]);
        } catch (Exception e) {
            // Failures are only logged, and the row keeps what was set before the failure plus any
            // recycled text in the views not reached.
            Log.e(TAG, e.toString());
        }

        return convertView;
    }


    private static class ResultHolder {
        public TextView bloco;
        public TextView grupo;
        public TextView pedraChave1;
        public TextView pedraChave2;
        public TextView pedraChave3;
        public LinearLayout pedraChaveLayout;
    }

}
