/*
 * Decimal-only money field that rejects edits adding a third decimal digit or pushing the value
 * above a settable limit, and rewrites its text to two decimals when focus leaves. The input
 * filter appended in setupInput checks each edit against the text it would produce. onFocusChanged
 * switches that filter off through the shared filtering flag while it replaces the text, then
 * switches it back on.
 */
package br.newm.afvconsorcio.componentes;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

import app.util.AppHelper;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

import app.ui.ToastUtils;

public class MoneyEditText extends EditText {
    /**
     * Upper bound the filter checks against; it stays at Double.MAX_VALUE until setLimit is
     * called.
     */
    private double maxValue = Double.MAX_VALUE;
    /**
     * Set to false only while onFocusChanged rewrites the text, so its own setText skips the
     * checks.
     */
    private boolean filtering = true;

    public MoneyEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setupInput();
    }

    private String formatValue(double value) {
        // Locale.ENGLISH forces a dot separator, so 5.5 becomes "5.50", matching the dot the
        // filter searches for.
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    private void setupInput() {
        // Allows digits and one decimal point, with no sign.
        setKeyListener(DigitsKeyListener.getInstance(false, true));
        setFilters(ArrayUtils.add(getFilters(), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence filteredSource, int filteredStart, int filteredEnd, Spanned spanned, int spannedStart, int spannedEnd) {
                if (!filtering) {
                    return null;
                }

                String text = getText().toString();

                int dotIndex = text.indexOf(".");

                // The decimals substring includes the dot. For "5.12", dotIndex is 1 and decimals
                // is ".12" (length 3), so an edit after the dot is dropped.
                if (dotIndex >= 0 && (spannedStart > dotIndex)) {
                    String decimals = text.substring(dotIndex);

                    if (decimals.length() > 2) {
                        return "";
                    }
                }

                String filteredText = filteredSource.toString();
                String spannedString = spanned.toString();

                // Builds the prospective text by replacing spannedStart..spannedEnd with the
                // inserted slice. With a limit of 100, typing "9" after "99" gives "999", which
                // shows the toast and is rejected.
                text = spannedString.substring(0, spannedStart) + filteredText.substring(filteredStart, filteredEnd) + spannedString.substring(spannedEnd);

                if (!text.isEmpty()) {
                    double newValue = AppHelper.parseDoubleOrZero(text);

                    if (newValue > maxValue) {
                        ToastUtils.show(getContext(), "Limite: " + formatValue(maxValue));

                        return "";
                    }
                }

                return null;
            }
        }));
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!focused) {
            filtering = false;

            double value = AppHelper.parseDoubleOrZero(getText().toString());

            // Zero or unparseable text clears the field instead of showing "0.00".
            setText(value > 0 ? formatValue(value) : "");

            filtering = true;
        }
    }

    public void setLimit(double limitValue) {
        maxValue = limitValue;
    }
}
