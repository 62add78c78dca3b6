/*
 * A yes/no dialog for the LGPD notice. Confirming it replaces the current screen with
 * TimelineFragment, which moves the user off the sales list once the notice is acknowledged.
 */
package app.client;

import android.content.Context;

import app.dialog2.YesNoDialog;
import br.newm.afvconsorcio.app.NavigationActivity;

class LgpdDialog extends YesNoDialog {
    final LgpdDialogTask dialogTask;

    LgpdDialog(LgpdDialogTask dialogTask, Context appContext, String title, String message) {
        super(appContext, title, message);
        this.dialogTask = dialogTask;
    }

    @Override
    protected void onPositive() {
        NavigationActivity.replaceFragment(new TimelineFragment());
    }
}
