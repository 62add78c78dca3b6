/*
 * Keeps a row's name text view, looked up once by id, so rebinding the row needs no new view
 * search.
 */
package adapter;

import android.view.View;
import android.widget.TextView;

import ids.ViewIds;

public final class AcceptanceHolder {

	private TextView nameView;


	public final TextView getNameView() { return this.nameView; }


	public AcceptanceHolder(final View view) {
		this.nameView = view.findViewById(ViewIds.nameView);
	}

}
