/*
 * Shows a filter form as a popup sized to its own content and turns the form into a search query.
 * The constructor pre-fills the fields from the query passed in. It keeps the query's value type
 * in step with the radio buttons as they change. On the filter button it writes the name and value
 * range into that same query, hands it to the fragment's startSearch and closes. The two value
 * fields use a currency watcher that also blanks any zero amount.
 */
package app.util;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;

import app.client.PlanListFragment;
import filter.PlanQuery;
import app.ui.ToastUtils;
import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.componentes.NewmRadioGroup;

import java.lang.ref.WeakReference;

public class AssetFilterPopup extends PopupWindow {

    private boolean active;

    public AssetFilterPopup(final View anchor, final Context context,
                            final PlanListFragment listFragment, final PlanQuery searchQuery) {

        super(anchor, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The anchor view is the popup's content; measuring it with no limits gives its natural
        // size, which then replaces the wrap-content size passed to the parent constructor.
        anchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        this.setWidth(anchor.getMeasuredWidth());

        this.setHeight(anchor.getMeasuredHeight());

        this.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_border_shadow));

        // Together with the background set above and setFocusable below, a touch outside the popup
        // closes it.
        this.setOutsideTouchable(true);

        final EditText assetNameField = anchor.findViewById(R.id.txt_popup_nome_bem);
        final EditText minValueField = anchor.findViewById(R.id.txt_valor_minimo);
        final EditText maxValueField = anchor.findViewById(R.id.txt_valor_maximo);
        final RadioButton assetValueRadio = anchor.findViewById(R.id.rdb_valor_bem);
        final RadioButton installmentValueRadio = anchor.findViewById(R.id.rdb_valor_parcela);

        // Watchers are attached before the pre-fill below, so the query's stored values also pass
        // through currency formatting; a stored minimum of 0 is formatted and then blanked,
        // leaving the field empty.
        minValueField.addTextChangedListener(new WatchedValueTextWatcher(minValueField));

        maxValueField.addTextChangedListener(new WatchedValueTextWatcher(maxValueField));


        setFocusable(true);

        if (searchQuery != null) {

            assetNameField.setText(StringUtils.defaultString(searchQuery.getNome_bem()));
            // Formats with the default locale and two decimals, so 1500.0 becomes 1500.00 or
            // 1500,00 before the watcher reformats it.
            minValueField.setText(String.format("%.02f", searchQuery.getValor_minimo()));
            maxValueField.setText(String.format("%.02f", searchQuery.getValor_maximo()));

            // Only the exact text valor_total selects the asset-value radio; any other value
            // selects the installment radio.
            if (searchQuery.getTipo_valor().equals("valor_total")) {
                assetValueRadio.setChecked(true);
            } else {
                installmentValueRadio.setChecked(true);
            }
        }

        final NewmRadioGroup radioGroup = anchor.findViewById(R.id.rdg_valor);
        // The query changes as soon as a radio is checked, not when the filter button is pressed,
        // so closing the popup without filtering still leaves the new value type in the query.
        radioGroup.setChangeListener(new NewmRadioGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(RadioButton checkedRadioButton) {

                switch (checkedRadioButton.getId()) {
                    case R.id.rdb_valor_bem:
                        if (searchQuery != null) {
                            searchQuery.setTipo_valor("valor_total");
                        }
                        break;
                    case R.id.rdb_valor_parcela:
                        if (searchQuery != null) {
                            searchQuery.setTipo_valor("valor_mes");
                        }
                    default:
                        break;
                }
            }
        });


        View btnFiltrar = anchor.findViewById(R.id.btn_popup_filtrar);
        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a query the button does nothing and the popup stays open.
                if (searchQuery != null) {

                    String minValueStr = minValueField.getText().toString();
                    String maxValueStr = maxValueField.getText().toString();

                    // If either field is empty, both limits stay 0 and the range check is skipped;
                    // for example, a minimum of 100,00 with an empty maximum searches with 0 and
                    // 0.
                    boolean minMaxMissing = minValueField.getText().toString().isEmpty()
                            || maxValueField.getText().toString().isEmpty();

                    double minValue = 0;
                    double maxValue = 0;

                    if (!minMaxMissing) {

                        minValue = AppHelper.parseLocalizedDouble(minValueStr);
                        maxValue = AppHelper.parseLocalizedDouble(maxValueStr);
                    }

                    // A minimum above the maximum only shows a toast and keeps the popup open so
                    // the user can change the values.
                    if (!minMaxMissing && (minValue > maxValue)) {
                        ToastUtils.show(context, context.getString(R.string.valor_minimo_maior_que_maximo));
                    } else {

                        searchQuery.setNome_bem(assetNameField.getText().toString());
                        searchQuery.setValor_minimo(minValue);
                        searchQuery.setValor_maximo(maxValue);

                        // The same query object is passed on, with name, limits and value type
                        // already written into it.
                        listFragment.startSearch(searchQuery);

                        dismiss();
                    }
                }
            }
        });

    }

    public boolean isActive() {
        return active;
    }

    private class WatchedValueTextWatcher extends CurrencyTextWatcher {

        private final WeakReference<EditText> watchedEditText;

        WatchedValueTextWatcher(EditText editText) {
            super(editText, true);

            this.watchedEditText = new WeakReference<EditText>(editText);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The parent first rewrites the text as currency; the zero check then runs afterwards.
            super.afterTextChanged(s);

            EditText editText = watchedEditText.get();


            // There is nothing to check once the field is gone or empty.
            if (editText == null || editText.length() == 0) {
                return;
            }

            double value = AppHelper.parseLocalizedDouble(s.toString());

            // a zero value clears the field
            if (value == 0) {

                // The listener is removed around setText, so clearing the field does not call this
                // method again.
                editText.removeTextChangedListener(this);

                editText.setText("");

                editText.addTextChangedListener(this);
            }
        }
    }
}
