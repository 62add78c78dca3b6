/*
 * Shows the login or sync error text gathered by TimelineLoader as a toast on the app context,
 * posted from the loader's worker thread to the fragment's handler.
 */
package app.client;

import app.ui.ToastUtils;

class ErrorToastRunnable implements Runnable {
    final TimelineLoader loader;
    final StringBuilder builder;

    ErrorToastRunnable(TimelineLoader loader, StringBuilder builder) {
        this.loader = loader;
        this.builder = builder;
    }

    @Override
    public void run() {
        ToastUtils.showMessage(ListFadeFragment.appContext, builder);
    }

}
