package adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.componentes.NewmTextView;

import ids.ViewIds;

/**
 * Caches the views of a summary row. Labels 1, 2, 3 and 6 reuse the ids that ItemHolder uses for
 * plainText, secondText, thirdText and lastText.
 */
public final class SummaryHolder {

	private NewmTextView titleText;

	private TextView label1;

	private TextView label2;

	private TextView label3;

	private TextView label4;

	private TextView label5;

	private TextView label6;

	private TextView label7;

	private LinearLayout container;


	public final LinearLayout getContainer() { return this.container; }


	public final TextView getLabel3() { return this.label3; }


	public final TextView getLabel2() { return this.label2; }


	public final TextView getLabel5() { return this.label5; }


	public final TextView getLabel1() { return this.label1; }


	public final TextView getLabel7() { return this.label7; }


	public final NewmTextView getTitle() { return this.titleText; }


	public final TextView getLabel4() { return this.label4; }


	public final TextView getLabel6() { return this.label6; }


	public SummaryHolder(final View view) {
		this.titleText = view.findViewById(ViewIds.titleText);
		// Label order does not follow id names: label1 is the plainText view.
		this.label1 = view.findViewById(ViewIds.plainText);
		this.label2 = view.findViewById(ViewIds.secondText);
		this.label3 = view.findViewById(ViewIds.thirdText);
		this.label4 = view.findViewById(ViewIds.label4);
		this.label5 = view.findViewById(ViewIds.label5);
		this.label6 = view.findViewById(ViewIds.lastText);
		this.label7 = view.findViewById(ViewIds.label7);
		this.container = view.findViewById(ViewIds.container);
	}

}
