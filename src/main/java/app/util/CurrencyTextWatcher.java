/*
 * Reformats an edit field as a currency amount after each change, reading all typed digits as
 * cents, so the amount grows from the right as digits are typed. Only afterTextChanged does any
 * work.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;

public class CurrencyTextWatcher implements TextWatcher {

    private final WeakReference<EditText> editTextRef;
    private boolean currencyStyle;

    public CurrencyTextWatcher(EditText editText, boolean currencyStyle) {
        editTextRef = new WeakReference<EditText>(editText);
        this.currencyStyle = currencyStyle;
    }

    private String formatCurrency(String value) {

        // Every non-digit is dropped, so symbols and separators from the previous formatting are
        // ignored; for example, 12,345 gives 12345.
        String editingText = value.replaceAll("[^0-9]", "");

        String formatted;

        if (editingText.length() > 0) {
            BigDecimal parsed = new BigDecimal(editingText);
            parsed = parsed.setScale(2, BigDecimal.ROUND_FLOOR);
            // With a scale of 2, dividing by 100 turns the digits into cents: 12345 becomes
            // 123.45.
            parsed = parsed.divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

            NumberFormat currencyFormat = AppHelper.createCurrencyFormat(currencyStyle);
            formatted = currencyFormat.format(parsed);
            return formatted;
        } else {
            return "";
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        EditText editText = this.editTextRef.get();

        if (editText == null) {
            return;
        }

        if (editText.length() == 0) {
            return;
        }

        String original = s.toString();

        // Removing itself first keeps setText from calling back into this method endlessly.
        editText.removeTextChangedListener(this);

        String formated = formatCurrency(original);

        editText.setText(formated);

        // Moves the cursor to the end so the next digit is appended.
        editText.setSelection(formated.length());

        editText.addTextChangedListener(this);
    }
}
