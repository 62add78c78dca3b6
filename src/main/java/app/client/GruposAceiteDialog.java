/*
 * Yes/no dialog for the groups acceptance notice that keeps a reference to the runnable that
 * created it.
 */
package app.client;

import android.content.Context;

import app.dialog2.YesNoDialog;

class GruposAceiteDialog extends YesNoDialog {

	final GruposAceiteRunnable runnable;

	GruposAceiteDialog(GruposAceiteRunnable runnable, Context context, String title, String mensagem) {
		super(context, title, mensagem);
		this.runnable = runnable;
	}
	@Override
	protected void onPositive() {

	}
}
