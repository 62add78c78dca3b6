/*
 * Turns a YesNoDialog into a single-button message box: the positive button is relabelled OK, the
 * negative button is hidden, and a press is routed to onConfirm, which subclasses override.
 */
package app.dialog2;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class MessageDialog {
    YesNoDialog yesNoDialog;

    public MessageDialog(Context context, String titulo, String mensagem){
        yesNoDialog = new YesNoDialog(context, titulo, mensagem) {
            @Override
            protected void onPositive() {
                onConfirm();
            }
        };
        yesNoDialog.getPositiveButton().setText("OK");
        yesNoDialog.getNegativeButton().setVisibility(View.GONE);
    }
    public Button getOkButton(){
        return yesNoDialog.getPositiveButton();
    }
    public void show(){
        yesNoDialog.show();
    }

    /**
     * Runs from YesNoDialog's positive handler just before the dialog is dismissed, and does
     * nothing by default.
     */
    protected void onConfirm(){

    }

}
