// Stands in for com.android.support:recyclerview-v7 (21.0.3, not served by the registry), which the FAB library
// com.melnykov:floatingactionbutton 1.3.0 links against (attachToRecyclerView); without it the FAB class cannot
// load. Only the members the FAB calls: the scroll listener, told of this view's scroll changes.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private OnScrollListener scrollListener;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only View scroll changes reach the listener in this stub, and onScrollStateChanged is
        // never called, unlike the real RecyclerView.
        if (scrollListener != null) scrollListener.onScrolled(this, l - oldl, t - oldt);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, r - l, b - t);
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) { }
    }
}
