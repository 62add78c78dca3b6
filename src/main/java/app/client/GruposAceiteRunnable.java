/*
 * Shows the groups acceptance notice as a one-button OK dialog, using the first entry of the
 * task's gruposExibidos as its message.
 */
package app.client;

import android.view.View;

import app.dialog2.YesNoDialog;

class GruposAceiteRunnable implements Runnable {

	final ProductLgpdCheckTask task;

	GruposAceiteRunnable(ProductLgpdCheckTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		YesNoDialog dialog = new GruposAceiteDialog(this, BaseFragment.appContext,
				"Leia o Aceite grupos 3000 participantes no AFV Web", task.gruposExibidos[0]
				);
		dialog.getPositiveButton().setText("OK");
		dialog.getNegativeButton().setVisibility(View.GONE);
		dialog.show();
	}
}
