/*
 * Base class for a two-button confirmation dialog built from the dialog_sim_nao layout with a
 * title and an optional HTML message. Subclasses must implement onPositive and may override
 * onNegative; each button runs its hook and then dismisses the dialog. Button labels and
 * cancelability can be changed after construction, and show must be called to display it.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.componentes.NewmTextView;

public abstract class YesNoDialog {
    private Dialog dialog;
    private Button positiveButton, negativeButton;

    public YesNoDialog(Context context, String titulo, String mensagem){

        dialog = new Dialog(context, R.style.customDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sim_nao);

        // Taps outside the window don't close it, so it closes only through a button, or through
        // back if it stays cancelable.
        dialog.setCanceledOnTouchOutside(false);

        positiveButton = dialog.findViewById(R.id.dialog_sim_nao_btn_sim);
        negativeButton = dialog.findViewById(R.id.dialog_sim_nao_btn_nao);

        ((NewmTextView)dialog.findViewById(R.id.dialog_sim_nao_txt_titulo)).setText(titulo);

        NewmTextView txtMensagem = dialog.findViewById(R.id.dialog_sim_nao_txt_mensagem);
        // An empty message leaves the message row as the layout defines it, and a null message
        // throws here; non-empty text is parsed as HTML.
        if(!mensagem.isEmpty()){
            txtMensagem.setText(Html.fromHtml(mensagem));
            dialog.findViewById(R.id.linear_mensagem).setVisibility(View.VISIBLE);
        }

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs before dismiss, so it still sees the dialog open and can read its
                // views.
                onPositive();
                dialog.dismiss();

            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNegative();
                dialog.dismiss();
            }
        });

    }

    protected abstract void onPositive();

    protected void onNegative(){

    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public Button getPositiveButton() {
        return positiveButton;
    }

    public void setNegativeText(String txt){
        negativeButton.setText(txt);
    }
    public void setPositiveText(String txt){
        positiveButton.setText(txt);
    }
    public void setCancelable(boolean cancelable){
        dialog.setCancelable(cancelable);
    }
    public void show(){
        // Keeps the soft keyboard from opening automatically when the window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
    }
}
