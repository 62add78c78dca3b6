/*
 * Runs on the UI thread through the fragment's handler. It shows LgpdDialog with the fetched title
 * and message, reduced to a single OK button, so acknowledging it always leads to the timeline.
 */
package app.client;

import android.view.View;

import app.dialog2.YesNoDialog;

class LgpdDialogTask implements Runnable {
    final LgpdCheckTask checkTask;

    LgpdDialogTask(LgpdCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        YesNoDialog dialog = new LgpdDialog(this, SalesFragment.appContext, checkTask.titles[0], checkTask.messages[0]);
        dialog.getPositiveButton().setText("OK");
        dialog.getNegativeButton().setVisibility(View.GONE);
        dialog.show();
    }
}
