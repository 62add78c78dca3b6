/*
 * Shows the blocked LGPD notice from the task's first titulo and msg entries as a one-button OK
 * dialog that leads to acceptances.
 */
package app.client;

import android.view.View;

import app.dialog2.YesNoDialog;

class LgpdBlockedRunnable implements Runnable {

	final ProductLgpdCheckTask task;

	LgpdBlockedRunnable(ProductLgpdCheckTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		YesNoDialog dialog = new LgpdBlockedDialog(this, BaseFragment.appContext,
				task.titulo[0], task.msg[0]);
		dialog.getPositiveButton().setText("OK");
		dialog.getNegativeButton().setVisibility(View.GONE);
		dialog.show();
	}
}
