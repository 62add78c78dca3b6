/*
 * Shows the news timeline as a list with a load-more footer. onCreateView locks portrait
 * orientation, sets the title and wires the views that ListFadeFragment uses. It also shows
 * SalesPointDialog when a stored string is empty and sets up the policy button. onViewCreated adds
 * the footer, then attaches a fresh TimelineAdapter and starts the first load 500 ms later. It
 * also checks stored flags on a separate thread to decide whether to show SyncDialog. Each load
 * runs TimelineLoader on its own thread, and that thread ends by posting UpdateTimelineRunnable.
 */
package app.client;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import adapter.TimelineAdapter;
import app.dialog2.SalesPointDialog;
import app.dialog2.SyncDialog;
import app.util.AppHelper;

import br.newm.afvconsorcio.R;

public class TimelineFragment extends ListFadeFragment {

    /**
     * loadingView comes from the fragment layout and loadMoreView from the list footer. Both are
     * assigned in onViewCreated, which must happen before loadTimeline runs.
     */
    View loadingView, loadMoreView;
    /**
     * Assigned only in the delayed runnable in onViewCreated. TimelineLoader reads its count first
     * thing, and UpdateTimelineRunnable replaces its items.
     */
    TimelineAdapter adapter;

    /**
     * firstLoad is true for the first load and false for "load more"; the single-element arrays let the
     * loader hand back values it fills in on its worker thread.
     */
    private void loadTimeline(final boolean firstLoad) {
        // Hiding the footer while a load runs keeps it from being clicked again until
        // UpdateTimelineRunnable decides whether to show it.
        loadMoreView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // With these defaults (empty title and message, accepted true), no LGPD dialog is shown
        // unless the configuration response overwrites them.
        final String[] lgpdTitle = {""};
        final String[] lgpdMessage = {""};
        final boolean[] lgpdAccepted = {true};
        new Thread(new TimelineLoader(this, firstLoad, lgpdTitle, lgpdMessage, lgpdAccepted)).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline, null);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle("Portal de Notícias");
            getActivity().getActionBar().show();
        }

        // ListFragment's internal empty-view id
        v.findViewById(R.id.internalEmpty).setId(16711681);
        fadeView = v.findViewById(R.id.listContainer);
        contentView = v.findViewById(R.id.progressContainer);
        fadeShown = true;

        // The dialog appears when that stored string is missing or empty, since the default read
        // is "".
        if (preferences.getString("74aaea3b97c7cebe2a27762d100f6aec", "").equals(""))
            new SalesPointDialog(appContext, false).show();

        ((Button) v.findViewById(R.id.btn_politica)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy page in whichever app handles ACTION_VIEW for the URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/politica"));
                startActivity(browserIntent);
            }
        });


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = getListView();
        // Dividers are removed entirely, with both the drawable and the height cleared.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setFooterDividersEnabled(false);
        View footer = LayoutInflater.from(appContext).inflate(R.layout.footer_timeline, listView, false);
        loadingView = view.findViewById(R.id.fragment_timeline_loading);
        loadMoreView = footer.findViewById(R.id.fragment_timeline_load_more);

        // The footer is added here, before the adapter is set 500 ms later. Older Android ListView
        // releases accept footers only before setAdapter.
        listView.addFooterView(footer);

        loadMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // false means "load more": TimelineLoader skips the login and uses the adapter's
                // current count as the sync offset.
                loadTimeline(false);

            }
        });

        // Posted to the handler with a 500 ms delay, so the list has no adapter and no load runs
        // until then.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setEmptyText("");
                setListAdapter(adapter = new TimelineAdapter(appContext));
                loadTimeline(true);
            }
        }, 500L);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread, and any dialog it decides on is posted back through
                // the handler.
                AppHelper.checkDataSyncNotification();

                // SyncDialog is shown only when the first flag is false, the second is true and
                // the third is false. For example, stored values false, true, false give the
                // dialog, and false, true, true give none.
                if (!preferences.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true)) {
                    if (preferences.getBoolean("866230210021225ee9a0ad70849a37db", false) && !preferences.getBoolean("578d856bdebc4b40dd7557b2309cc518", false)) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                new SyncDialog(appContext).show();
                            }
                        });
                    }
                }

            }
        }).start();

        // Reset to false on every view creation; apply() writes the change asynchronously.
        preferences.edit().putBoolean("84a1a71e407f34abc11b0523df9332ff", false).apply();

    }

}
