/*
 * Dialog that asks for a partner e-mail when none is stored, and saves it both in the
 * configuration held by AppDataStore and in shared preferences. The constructor reads the current
 * address and wires the save button and shows itself only when that address is empty and
 * AppHelper.isEnabled() is true. Otherwise, creating an instance puts nothing on screen. Save
 * checks the trimmed text for e-mail format and the raw text against every term from
 * BlockedTermsRepository, showing a toast for each problem. Only input that passes both checks is
 * stored and closes the dialog.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.model.ConfiguracaoEmail;

import app.store.AppDataStore;
import app.store.BlockedTermsRepository;
import app.ui.ToastUtils;
import app.util.AppHelper;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PartnerEmailDialog extends Dialog implements View.OnTouchListener {
    public SharedPreferences prefs;

    public PartnerEmailDialog(final Context context) {
        super(context, R.style.customDialog);

        prefs = AFVApplication.getPreferences();

        // Back presses and outside touches are off, so a successful save is the only way to close
        // the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setContentView(R.layout.dialog_email_parceiro);

        // A null stored address is treated as empty, so it also triggers the prompt.
        String current_email = AppDataStore.getConfiguracao().getEmail_conf() != null ? AppDataStore.getConfiguracao().getEmail_conf() : "";

        if (current_email.isEmpty() && AppHelper.isEnabled()) {
            Button btnSave = findViewById(R.id.dialog_email_parceiro_btn_salva);
            final EditText txtEmail = findViewById(R.id.dialog_email_parceiro_txt_email);

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newEmail = txtEmail.getText().toString();

                    // A format failure does not return early, so the blocked-term check still runs
                    // and its toast can follow the first one.
                    boolean newEmailOK = AppHelper.isValidEmail(newEmail.trim());

                    if (!newEmailOK)
                        ToastUtils.showToast(context, "Digite apenas e-mails v\u00e1lidos");

                    List<String> foundBlockedTerms = new ArrayList<>();
                    List<String> blockedTerms = BlockedTermsRepository.getBlockedTerms();

                    for (String term: blockedTerms) {
                        if(newEmail.contains(term)){
                            foundBlockedTerms.add(term);
                        }
                    }

                    if(foundBlockedTerms.size() > 0)
                    {
                        newEmailOK = false;
                        // Every matching term is listed in one toast, joined with ", ".
                        ToastUtils.showToast(context,"O e-mail do cliente possui termo(s) n\u00e3o permitido(s): " + StringUtils.join(foundBlockedTerms, ", "));
                    }

                    if (newEmailOK) {
                        SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();
                        // The configuration is fetched, updated and saved back whole, so its other
                        // fields keep their stored values.
                        ConfiguracaoEmail configuracao = AppDataStore.getConfiguracao();
                        configuracao.setEmail_conf(newEmail);
                        AppDataStore.saveConfiguracao(configuracao);

                        PartnerEmailDialog.this.dismiss();

                        editor.putString("f239fd3fcf57311b799c24c8ec2f1316", newEmail);

                        // apply() writes the preference asynchronously, after the dialog has
                        // already been dismissed.
                        editor.apply();
                    }
                }
            });

            this.show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whatever UiUtils.applyAlphaFeedback returns, which decides whether the touch
        // event is consumed.
        return UiUtils.applyAlphaFeedback(v, event);
    }
}
