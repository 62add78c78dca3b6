/*
 * Validates CPF and CNPJ numbers by recomputing their two modulo-11 check digits. It also formats
 * one text field for either document: the watcher strips the text to digits, picks the mask by
 * digit count through MaskUtils and writes the result back.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * CPF/CNPJ check-digit validation and the input mask for a field that takes either document:
 * up to 11 digits are shown as a CPF ("000.000.000-00", 14 characters), more as a CNPJ
 * ("00.000.000/0000-00", 18 characters).
 */
public final class CpfCnpjUtils {

    private static final String CPF_MASK = "###.###.###-##";
    private static final String CNPJ_MASK = "##.###.###/####-##";

    private CpfCnpjUtils() {
    }

    /** True if the value is 11 digits, not all equal, with both check digits right. */
    public static boolean isValidCpf(String cpf) {
        // The all-equal test is needed because a value like 00000000000 passes the digit check:
        // its sum is 0, which gives digit 0.
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        // Example: for 11144477735, the first nine digits weighted 10..2 sum to 162, 162 % 11 = 8,
        // so the digit is 11 - 8 = 3. With that 3, the ten digits weighted 11..2 sum to 204, the
        // rest is 6 and the digit is 5, so the value is valid.
        return checkDigit(cpf, 9, new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2}) == cpf.charAt(9) - '0'
                && checkDigit(cpf, 10, new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2}) == cpf.charAt(10) - '0';
    }

    /** True if the value is 14 digits, not all equal, with both check digits right. */
    public static boolean isValidCnpj(String cnpj) {
        if (cnpj == null || !cnpj.matches("\\d{14}") || cnpj.matches("(\\d)\\1{13}")) {
            return false;
        }
        // The second check takes the first check digit as its thirteenth input.
        return checkDigit(cnpj, 12, new int[]{5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}) == cnpj.charAt(12) - '0'
                && checkDigit(cnpj, 13, new int[]{6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}) == cnpj.charAt(13) - '0';
    }

    // Modulo 11 digit over the first count digits: remainder below 2 gives 0, else 11 - remainder.
    private static int checkDigit(String digits, int count, int[] weights) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (digits.charAt(i) - '0') * weights[i];
        }
        int rest = sum % 11;
        return rest < 2 ? 0 : 11 - rest;
    }

    /**
     * Watcher that keeps the field masked as CPF or CNPJ while the user types (at most 14
     * digits). A separator shows only once a digit follows it, so it can be erased.
     */
    public static TextWatcher createDocumentWatcher(final EditText field) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again; this flag makes that nested call return
                // at once.
                if (updating) {
                    return;
                }
                String digits = MaskUtils.digitsOnly(s.toString());
                if (digits.length() > 14) {
                    digits = digits.substring(0, 14);
                }
                // Up to 11 digits use the CPF mask and 12 to 14 the CNPJ mask, so typing a twelfth
                // digit reformats the whole value. The regex then cuts any trailing run of
                // non-digits.
                String masked = MaskUtils.applyMask(digits, digits.length() > 11 ? CNPJ_MASK : CPF_MASK)
                        .replaceAll("\\D+$", "");
                // Only changed text is written back, so text that is already masked keeps its
                // cursor.
                if (!masked.equals(s.toString())) {
                    updating = true;
                    field.setText(masked);
                    // The cursor always moves to the end, even after an edit in the middle.
                    field.setSelection(masked.length());
                    updating = false;
                }
            }
        };
    }
}
