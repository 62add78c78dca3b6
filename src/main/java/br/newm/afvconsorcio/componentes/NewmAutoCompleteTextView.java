/*
 * Single-line autocomplete field that forces upper case when its input type carries the
 * cap-characters flag. It does this by appending an AllCaps filter to every filter set it
 * receives. It also ORs the visible-password variation into any raw input type set on it, keeping
 * its typeface across that change.
 */
package br.newm.afvconsorcio.componentes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("AppCompatCustomView")
public class NewmAutoCompleteTextView extends AutoCompleteTextView {
    private boolean allCaps;

    public NewmAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setup();
    }

    private void setup() {
        int inputType = getInputType();

        // Permite somente uma linha
        setSingleLine();

        // Seta ALL CAPS
        if ((inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
            allCaps = true;

            // Re-applies the current filters through the override, so AllCaps is appended now that
            // allCaps is true.
            setFilters(getFilters());
        }
    }

    @Override
    public void setFilters(InputFilter[] inputFilters) {
        if (allCaps) {
            super.setFilters(ArrayUtils.add(inputFilters, new InputFilter.AllCaps()));
        } else {
            super.setFilters(inputFilters);
        }
    }

    @Override
    public void setRawInputType(int inputType) {
        // Saved because changing the input type can replace the typeface; it is restored after the
        // change.
        Typeface typeface = getTypeface();

        // Adiciona a flag de senha visível
        super.setRawInputType(inputType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Seta single line
        setSingleLine();

        setTypeface(typeface);
    }
}
