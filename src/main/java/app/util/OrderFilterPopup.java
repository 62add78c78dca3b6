/*
 * Shows a sales filter form as a popup sized to its content and stores the chosen status and name
 * in one filter object. On the filter button the values are written into that object, the
 * fragment's applyFilters is called and the popup closes. The fragment is expected to read the
 * values back through getFilter. The same object is overwritten on each press.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import androidx.core.content.ContextCompat;

import app.client.SalesFragment;
import filter.OrderFilter;
import br.newm.afvconsorcio.R;

import java.util.ArrayList;

public class OrderFilterPopup extends PopupWindow {

    /**
     * Created once per popup, so getFilter returns the same object before and after each filter
     * press.
     */
    private OrderFilter filter = new OrderFilter();
    private boolean filtered;

    public OrderFilterPopup(final View anchor, final Context context, final SalesFragment fragment) {
        super(anchor, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        anchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        this.setWidth(anchor.getMeasuredWidth());

        this.setHeight(anchor.getMeasuredHeight());

        this.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_border_shadow));

        this.setOutsideTouchable(true);
        final EditText nameField = anchor.findViewById(R.id.txt_popup_pedidos_nome);
        final Spinner statusSpinner = anchor.findViewById(R.id.spn_popup_status_venda);

        ArrayList<String> statusOptions = new ArrayList<String>();
        // The first entry is a placeholder; if it is left selected, its text is stored as the
        // status like any other choice.
        statusOptions.add("Selecione");
        statusOptions.add("Pendente");
        statusOptions.add("Finalizado");
        statusOptions.add("Enviado");
        statusOptions.add("Cancelado");

        AppHelper.createSpinnerAdapter(statusOptions, statusSpinner);

        setFocusable(true);

        View btnFiltrar = anchor.findViewById(R.id.btn_popup_filtrar);
        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                filter.setStatus_venda(statusSpinner.getSelectedItem().toString());
                filter.setNome(nameField.getText().toString());

                // With a null fragment the values are still stored and the popup still closes.
                if (fragment != null) {
                    fragment.applyFilters();
                }

                dismiss();
            }
        });

    }

    public OrderFilter getFilter() {
        return filter;
    }

    public boolean isFiltered() {
        return filtered;
    }
}
