/*
 * Shows the task's first titulo and msg entries in a plain OK dialog on the app context.
 */
package app.client;

import app.util.AppHelper;

class LgpdMessageRunnable implements Runnable {

	final ProductLgpdCheckTask task;

	LgpdMessageRunnable(ProductLgpdCheckTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		AppHelper.showOkDialog(BaseFragment.appContext,
				task.titulo[0], task.msg[0]);
	}
}
