/*
 * Yes/no dialog for the blocked LGPD notice that keeps its creating runnable; confirming replaces
 * the current screen with the acceptances fragment.
 */
package app.client;

import android.content.Context;

import app.dialog2.YesNoDialog;
import br.newm.afvconsorcio.app.NavigationActivity;

class LgpdBlockedDialog extends YesNoDialog {

	final LgpdBlockedRunnable runnable;

	LgpdBlockedDialog(LgpdBlockedRunnable runnable, Context context, String title, String mensagem) {
		super(context, title, mensagem);
		this.runnable = runnable;
	}
	@Override
	protected void onPositive() {
		NavigationActivity.replaceFragment(new AceitesFragment());
	}
}
