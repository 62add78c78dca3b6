/*
 * Shows an OK dialog with the LGPD title and message that TimelineLoader wrote into its
 * single-element arrays before posting this runnable.
 */
package app.client;

import app.util.AppHelper;

class LgpdDialogRunnable implements Runnable {
    final TimelineLoader loader;

    LgpdDialogRunnable(TimelineLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        AppHelper.showOkDialog(ListFadeFragment.appContext, loader.lgpdTitle[0], loader.lgpdMessage[0]);
    }

}
