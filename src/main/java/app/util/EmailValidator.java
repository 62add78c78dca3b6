/*
 * Checks a customer e-mail address and returns a message saying what is wrong, or an empty string
 * when it passes. The checks run in order, and the first failure wins: format, then that the
 * address is not one of the stored copy addresses, then that it holds no blocked term.
 * isValidEmail offers a pattern check that accepts an empty address.
 */
package app.util;

import android.content.SharedPreferences;
import org.apache.commons.lang3.StringUtils;

import app.store.BlockedTermsRepository;
import br.newm.afvconsorcio.app.AFVApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[+_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public static String emailErrorMessage(String email) {
        String errorMessage = "";

        SharedPreferences preferences = AFVApplication.getPreferences();

        if (email.isEmpty() || !AppHelper.isValidEmail(email)) {
            errorMessage = "Preencha corretamente o e-mail";
        } else {
            String copyEmails = preferences.getString("f239fd3fcf57311b799c24c8ec2f1316", "");

            // The stored value is a comma-separated list; entries are compared by exact,
            // case-sensitive equality, with no trimming of spaces after commas.
            List<String> emailsPedidoDeVendas = Arrays.asList(AppHelper.nullToEmpty(copyEmails).split(","));

            if (emailsPedidoDeVendas.contains(email)) {
                errorMessage = "Preencha um e-mail diferente do(s) e-mail(s) para cópia de pedido";
            } else {

                List<String> blockedTerms = BlockedTermsRepository.getBlockedTerms();

                List<String> foundBlockedTerms = new ArrayList<String>();

                // Terms match as case-sensitive substrings, and every match is listed in the
                // message.
                for (String term : blockedTerms) {
                    if (email.contains(term)) {
                        foundBlockedTerms.add(term);
                    }
                }

                if (foundBlockedTerms.size() > 0) {
                    errorMessage = "O e-mail do cliente possui termo(s) não permitido(s): "
                            + StringUtils.join(foundBlockedTerms, ", ");
                }
            }
        }

        return errorMessage;
    }

    public static boolean isValidEmail(String email) {

        if (email.isEmpty()) {
            // É válido não digitar e-mail
            return true;
        }

        return EMAIL_PATTERN.matcher(email).matches();
    }
}
