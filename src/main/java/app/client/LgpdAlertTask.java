/*
 * Shows a plain OK dialog with the LGPD title and message that LgpdCheckTask stored in its shared
 * arrays.
 */
package app.client;

import app.util.AppHelper;

class LgpdAlertTask implements Runnable {
    final LgpdCheckTask checkTask;

    LgpdAlertTask(LgpdCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        AppHelper.showOkDialog(SalesFragment.appContext, checkTask.titles[0], checkTask.messages[0]);
    }
}
