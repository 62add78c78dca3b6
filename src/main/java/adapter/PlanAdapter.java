/*
 * Shows a list of plans, each with its name, total, first instalment value and a spinner of
 * available terms. getView fills every row through a holder kept in the view tag, preselects the
 * plan's current term and listens for changes. Choosing a term writes the term and the instalment
 * value back into the PlanModel itself, so the choice survives scrolling and row reuse. setItems
 * replaces the whole list in one step.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.PlanModel;
import app.util.AppHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PlanAdapter extends ArrayAdapter<PlanModel> {

    private LayoutInflater inflater;
    private int layoutId;
    private NumberFormat currencyFormat;
    private boolean selectionMode = false;
    private Context context;

    public PlanAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.context = context;
        this.currencyFormat = AppHelper.getCurrencyFormat();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setItems(List<PlanModel> items) {

        // Clearing first makes this a full replacement, and a null list leaves the adapter empty.
        this.clear();

        if (items != null) {
            this.addAll(items);
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            PlanHolder holder;

            if (convertView == null) {
                convertView = this.inflater.inflate(layoutId, parent, false);

                holder = new PlanHolder();
                holder.nameView = convertView.findViewById(R.id.txt_adapter_produto_nome);
                holder.totalView = convertView.findViewById(R.id.txt_adapter_produto_valor_total);
                holder.installmentView = convertView.findViewById(R.id.txt_adapter_produto_valor_parcela);
                holder.installmentSpinner = convertView.findViewById(R.id.spn_plano_prazos);
                holder.imageView = convertView.findViewById(R.id.adapter_produto_imagem);
                holder.detailsView = convertView.findViewById(R.id.txt_detalhes);

                convertView.setTag(holder);

            } else {
                holder = (PlanHolder) convertView.getTag();
            }

            final PlanModel plan = getItem(position);
            // Shown as code, a hyphen and name; for example, code 12 and name Plano A give "12 -
            // Plano A".
            holder.nameView.setText(plan.getCodigo() + " - " + plan.getNome());
            holder.totalView.setText(currencyFormat.format(plan.getValor_total()));
            holder.installmentView.setText("1ª parcela de " + currencyFormat.format(plan.getValor_parcela()));
            holder.detailsView.setText(plan.getDetalhes());

            final ArrayList<PlanModel.Installment> installments = plan.getPrazos();

            // Rebuilt on every bind because each plan carries its own list of terms.
            AppHelper.createSpinnerAdapter(installments, holder.installmentSpinner);

            // Selects the entry whose term equals the plan's stored term; if no entry matches,
            // setSelection is not called here.
            for (PlanModel.Installment i : installments) {

                if (plan.getPrazo() == i.getPrazo()) {
                    holder.installmentSpinner.setSelection(installments.indexOf(i));
                }
            }

            final TextView installmentView = holder.installmentView;

            // The listener is replaced on every bind, so a recycled spinner always writes to the
            // plan now shown. It captures that plan and the row's instalment view as final locals.
            holder.installmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                    PlanModel.Installment selectedItem = (PlanModel.Installment) parent.getSelectedItem();
                    // Term and instalment value are stored in the model, so a later bind of this
                    // position, and any code that reads the plan, sees the chosen term.
                    plan.setPrazo(selectedItem.getPrazo());
                    plan.setValor_parcela(selectedItem.getValor());
                    installmentView.setText("1ª parcela de " + currencyFormat.format((plan.getValor_parcela())));
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


        }
        catch (Exception ex) {
            // Any failure while binding is logged with its stack trace, and the row is returned as
            // it stands.
            Log.e("AFV-PlanoAdapter", ex.toString(), ex);
        }

        return convertView;
    }

    private static class PlanHolder {

        TextView nameView;
        TextView totalView;
        TextView installmentView;
        Spinner installmentSpinner;
        ImageView imageView;
        TextView detailsView;
    }

}
