/*
 * Shows AceiteModel items in a list through BaseListAdapter: the base inflates adapter_aceites
 * only when no row view is recycled and keeps an AcceptanceHolder in the view's tag, and this
 * class only fills that holder's name view from the item's getNome.
 */
package adapter;

import android.content.Context;
import android.view.View;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.AceiteModel;

import kotlin.jvm.internal.Intrinsics;

public final class AceiteAdapter extends BaseListAdapter<AcceptanceHolder, AceiteModel> {
    public AceiteAdapter(Context context) {
        super(context, R.layout.adapter_aceites);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override // adapter.BaseListAdapter
    protected void bindViewHolder(AcceptanceHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        AceiteModel item = getItem(position);
        // A null item leaves the recycled row's earlier name in place.
        if (item != null) {
            holder.getNameView().setText(item.getNome());
        }
    }

    @Override // adapter.BaseListAdapter
    protected AcceptanceHolder createViewHolder(View view) {
        Intrinsics.checkNotNullParameter(view, "view");

        return new AcceptanceHolder(view);
    }
}
