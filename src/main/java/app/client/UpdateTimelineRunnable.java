/*
 * Main-thread step for TimelineLoader's result. It replaces the adapter's items, hides the loading
 * indicator and decides whether the load-more footer shows. It then refreshes the list and sets
 * the empty text from the final count.
 */
package app.client;

import android.view.View;

import java.util.ArrayList;

class UpdateTimelineRunnable implements Runnable {
    final TimelineLoader loader;
    final ArrayList items;
    final boolean success;
    final int count;

    UpdateTimelineRunnable(TimelineLoader loader, ArrayList items, boolean success, int count) {
        this.loader = loader;
        this.items = items;
        this.success = success;
        this.count = count;
    }

    @Override
    public void run() {
        loader.fragment.adapter.setItems(items);
        loader.fragment.loadingView.setVisibility(View.INVISIBLE);

        // The footer shows when a sync failed while items already existed, or when the row count
        // changed. For example, 20 rows before and 30 after shows it; 30 before and 30 after with
        // success hides it; 0 before with a failure and no rows hides it.
        if ((!success && count > 0) || (count != loader.fragment.adapter.getCount()))
            loader.fragment.loadMoreView.setVisibility(View.VISIBLE);
        else loader.fragment.loadMoreView.setVisibility(View.GONE);

        loader.fragment.adapter.notifyDataSetChanged();
        loader.fragment.setListShown(true);
        loader.fragment.setEmptyText(loader.fragment.adapter.getCount() > 0 ? "" : "Nenhuma mensagem encontrada");

    }

}
