package adapter;

import android.content.Context;
import android.view.View;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.AceiteModel;

import p2.i_2;

/**
 * A row inflated from adapter_aceites showing each item's name.
 */
public final class AceiteAdapter extends BaseListAdapter<AcceptanceHolder, AceiteModel> {
    public AceiteAdapter(Context context) {
        super(context, R.layout.adapter_aceites);
        i_2.e(context, "context");
    }

    @Override // adapter.BaseListAdapter
    protected void bindViewHolder(AcceptanceHolder holder, int position) {
        i_2.e(holder, "holder");

        AceiteModel item = getItem(position);
        // A null item leaves the name text as the recycled row last had it.
        if (item != null) {
            holder.getNameView().setText(item.getNome());
        }
    }

    @Override // adapter.BaseListAdapter
    protected AcceptanceHolder createViewHolder(View view) {
        i_2.e(view, "view");

        return new AcceptanceHolder(view);
    }
}
