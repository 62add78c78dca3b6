/*
 * Edit field that turns off suggestions and adds AllCaps when the input type has the
 * cap-characters flag. It also ORs the visible-password variation into every non-password input
 * type. setup reads the inflated input type, then sends it back through the setRawInputType
 * override, so these rules apply both at construction and on later changes.
 */
package br.newm.afvconsorcio.componentes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.widget.TextViewCompat;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("AppCompatCustomView")
public class NewmEditText extends EditText {
    /**
     * selectionAllowed starts true. When it is false, getSelectionStart hides the selection from
     * paste checks.
     */
    private boolean allCaps, selectionAllowed = true;

    public NewmEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setup();
    }

    /**
     * Password fields never get setSingleLine, and the call is skipped unless TextViewCompat.getMaxLines returns 1.
     */
    private void setup() {
        int inputType = getInputType();

        // Verifica se é password
        boolean password = (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;

        // Permite somente uma linha
        if (!password && TextViewCompat.getMaxLines(this) == 1) {
            setSingleLine();
        }

        // Seta ALL CAPS
        if ((inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
            allCaps = true;

            // Re-applies the current filters through the override, so AllCaps is appended once
            // allCaps is set.
            setFilters(getFilters());
        }

        // Passing the type through the override applies the visible-password flag, the typeface
        // restore and the input restart from the start.
        setRawInputType(inputType);
    }

    @Override
    public int getSelectionStart() {
        if (!selectionAllowed) {
            // Walks the current call stack. If any frame is a method named canPaste, it returns
            // -1, so that caller sees no selection.
            StackTraceElement[] stackTrace  = Thread.currentThread().getStackTrace();

            for (StackTraceElement stackTraceElement : stackTrace ) {
                if (stackTraceElement.getMethodName().equals("canPaste")) {
                    return -1;
                }
            }
        }

        return super.getSelectionStart();
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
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
        Typeface typeface = getTypeface();

        // Verifica se é password
        boolean password = (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;

        // Adiciona a flag de senha visível quando não é password
        super.setRawInputType(password ? inputType : (inputType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));

        if (!password && TextViewCompat.getMaxLines(this) == 1) {
            setSingleLine();
        }

        setTypeface(typeface);

        // restartInput makes an active keyboard pick up the new input type right away.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.restartInput(this);
        }
    }
}
