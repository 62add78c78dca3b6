/*
 * Looks up five text views of a row once by fixed ids and keeps them for getters, so an adapter
 * can rebind the row without new view searches. Each lookup is cast to its field's type, and an id
 * absent from the layout leaves that field null.
 */
package adapter;

import android.view.View;
import android.widget.TextView;

import br.newm.afvconsorcio.componentes.NewmTextView;

import ids.ViewIds;

public final class ItemHolder {

	private NewmTextView firstText;

	private NewmTextView secondText;

	private NewmTextView thirdText;

	private TextView plainText;

	private NewmTextView lastText;


	public final NewmTextView getThirdText() { return this.thirdText; }


	public final NewmTextView getSecondText() { return this.secondText; }


	public final NewmTextView getFirstText() { return this.firstText; }


	public final TextView getPlainText() { return this.plainText; }


	public final NewmTextView getLastText() { return this.lastText; }


	public ItemHolder(final View view) {
		this.firstText = view.findViewById(ViewIds.firstText);
		this.secondText = view.findViewById(ViewIds.secondText);
		this.thirdText = view.findViewById(ViewIds.thirdText);
		this.plainText = view.findViewById(ViewIds.plainText);
		this.lastText = view.findViewById(ViewIds.lastText);
	}

}
