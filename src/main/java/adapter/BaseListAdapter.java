/*
 * Generic list adapter that does the row recycling once for subclasses: getView inflates the
 * layout only when no view is recycled, stores the holder from createViewHolder in the view's tag,
 * and then always hands that tag and the position to bindViewHolder. Subclasses supply just those
 * two methods, and setData swaps the whole content, with setData$default as the entry that
 * defaults notify to true.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseListAdapter<ViewHolder, Model> extends ArrayAdapter<Model> {

    private final LayoutInflater inflater;
    private final int layoutRes;

    public BaseListAdapter(Context context, int resource) {
        // Resource 0 goes to ArrayAdapter because getView below is overridden and inflates
        // layoutRes itself.
        super(context, 0);
        Intrinsics.checkNotNullParameter(context, "context");

        layoutRes = resource;
        LayoutInflater from = LayoutInflater.from(context);
        Intrinsics.checkNotNull(from);
        inflater = from;
    }

    /**
     * Bit 2 of the mask marks notify as defaulted to true. For example, defaultsMask = 2 gives true
     * whatever notify is, and defaultsMask = 0 passes notify through. A non-null unused always throws.
     */
    public static void setData$default(BaseListAdapter baseListAdapter, Collection collection, boolean notify, int defaultsMask, Object unused) {
        if (unused != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setData");
        } else {
            baseListAdapter.setData(collection, (defaultsMask & 2) != 0 ? true : notify);
        }
    }

    protected abstract void bindViewHolder(ViewHolder holder, int position);

    protected abstract ViewHolder createViewHolder(View view);

    /**
     * Content is replaced, not merged; a null collection is rejected before anything is cleared.
     */
    public final void setData(Collection<? extends Model> data, boolean notify) {
        Intrinsics.checkNotNullParameter(data, "data");
        clear();
        addAll(data);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(layoutRes, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(resource, parent, false)");

            view.setTag(createViewHolder(view));
        }

        // The cast works because each view reaching here either was tagged just above or comes
        // recycled with its holder already set.
        bindViewHolder((ViewHolder) view.getTag(), position);
        return view;
    }
}
