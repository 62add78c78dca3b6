/*
 * Finds the nine views of a summary row, eight texts and a LinearLayout container, once at
 * construction and hands them out through getters. An adapter can then fill the row on each bind
 * without new view searches. Each findViewById result is cast to its field's type, so an id bound
 * to an incompatible view class fails in the constructor.
 */
package adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.componentes.NewmTextView;

import ids.ViewIds;

/**
 * Caches the views of a summary row. The member, group, quota and asset value texts reuse the ids
 * that ItemHolder uses for plainText, secondText, thirdText and lastText.
 */
public final class SummaryHolder {

	private NewmTextView titleText;

	private TextView consorciadoText;

	private TextView grupoText;

	private TextView cotaText;

	private TextView telefoneText;

	private TextView cidadeText;

	private TextView valorBemText;

	private TextView parcelasAtrasadasText;

	private LinearLayout container;


	public final LinearLayout getContainer() { return this.container; }


	public final TextView getCotaText() { return this.cotaText; }


	public final TextView getGrupoText() { return this.grupoText; }


	public final TextView getCidadeText() { return this.cidadeText; }


	public final TextView getConsorciadoText() { return this.consorciadoText; }


	public final TextView getParcelasAtrasadasText() { return this.parcelasAtrasadasText; }


	/**
	 * Returns titleText, even though the getter name differs from the field's.
	 */
	public final NewmTextView getTitle() { return this.titleText; }


	public final TextView getTelefoneText() { return this.telefoneText; }


	public final TextView getValorBemText() { return this.valorBemText; }


	public SummaryHolder(final View view) {
		this.titleText = view.findViewById(ViewIds.titleText);
		this.consorciadoText = view.findViewById(ViewIds.plainText);
		this.grupoText = view.findViewById(ViewIds.secondText);
		this.cotaText = view.findViewById(ViewIds.thirdText);
		// The telefone, cidade and parcelasAtrasadas texts come from label4, label5 and label7,
		// ids that ItemHolder does not use.
		this.telefoneText = view.findViewById(ViewIds.label4);
		this.cidadeText = view.findViewById(ViewIds.label5);
		this.valorBemText = view.findViewById(ViewIds.lastText);
		this.parcelasAtrasadasText = view.findViewById(ViewIds.label7);
		this.container = view.findViewById(ViewIds.container);
	}

}
