/*
 * Abstract dialog that asks for a CPF or CNPJ number, formats it as the user types, and hands the
 * outcome to a subclass through onValueConfirmed or onCancel. The constructor inflates the layout,
 * attaches a watcher from CpfCnpjUtils to the field, and sets click listeners on both buttons.
 * Confirming strips the formatting and accepts the value if it passes either the CNPJ or the CPF
 * check; otherwise it shows a toast. On success it locks the buttons and schedules the callback on
 * the main looper 1.5 seconds later.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.newm.afvconsorcio.R;

import app.util.AppHelper;
import app.util.CpfCnpjUtils;

public abstract class CpfCnpjDialog extends Dialog {
    protected CpfCnpjDialog(Context context) {
        super(context, R.style.customDialog);

        setContentView(R.layout.dialog_cpf_cnpj);

        EditText editText = this.findViewById(R.id.dialog_cpf_cnpj_edt);
        // The watcher is given the same EditText so it can rewrite that field's text while the
        // user types.
        editText.addTextChangedListener(CpfCnpjUtils.createDocumentWatcher(editText));

        final Button okButton = this.findViewById(R.id.dialog_cpf_cnpj_btn_ok);
        final Button nao = this.findViewById(R.id.dialog_cpf_cnpj_btn_nao);

        // The listener keeps the dialog, the field and both buttons, so the delayed runnable can
        // still reach them after the click returns.
        okButton.setOnClickListener(new ConfirmClickListener(this, editText, okButton, nao, context));
        nao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CpfCnpjDialog.this.onCancel();
            }
        });
    }

    /**
     * Called with the field's text as displayed, read at the moment the delayed runnable runs.
     */
    protected abstract void onValueConfirmed(String value);
    protected abstract void onCancel();

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    class ConfirmClickListener implements View.OnClickListener {
        final CpfCnpjDialog dialog;
        final EditText input;
        final Button okButton;
        final Button nao;
        final Context context;

        ConfirmClickListener(CpfCnpjDialog dialog, EditText input, Button okButton, Button nao, Context context) {
            this.dialog = dialog;
            this.input = input;
            this.okButton = okButton;
            this.nao = nao;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            String value = AppHelper.removeFormatting(input.getText().toString());

            // CNPJ is checked first, and the CPF check runs only when that fails, because the &&
            // below short-circuits.
            boolean isCnpj = CpfCnpjUtils.isValidCnpj(value);

            if (!isCnpj && !CpfCnpjUtils.isValidCpf(value)) {
                // The label comes from the length of the formatted text, not from which check
                // failed: a 14-character entry yields "CPF Inválido", while an 18-character one
                // yields "CNPJ Inválido".
                String message = String.format("%s Inv\u00e1lido",(input.getText().toString().length() < 15) ? "CPF" : "CNPJ");
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            else {
                // Disabling OK and hiding the cancel button stops a second click from scheduling
                // another callback during the delay.
                okButton.setText("Aguarde...");
                okButton.setEnabled(false);
                nao.setVisibility(View.GONE);
                // Chamar o callback após um delay de 1,5 segundo
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedConfirmRunnable(this), 1500L);
            }
        }

        // Runnable para chamar o callback após um delay
        class DelayedConfirmRunnable implements Runnable {
            final ConfirmClickListener listener;

            DelayedConfirmRunnable(ConfirmClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.dialog.onValueConfirmed(listener.input.getText().toString());
            }
        }
    }
}
