package app.client;


import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;

/** Drives the app's screens in tests as a user does: the home menu, clicks, and waiting for background work. */
final class Screens {
    private Screens() { }

    static HomeActivity home() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the home menu entry with that label, as the drawer does. */
    static <T extends Fragment> T open(HomeActivity activity, String label, Class<T> screen) {
        ListView menu = activity.findViewById(R.id.home_drawer_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return current(screen);
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Runs posted work, the 300 ms after which NavigationActivity takes the next screen change, and the app's threads. */
    static void idle() {
        support.TestApp.settle();
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    static void waitFor(String what, BooleanSupplier condition) {
        support.TestApp.waitFor(condition);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T current(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(NavigationActivity.getCurrentFragment()));
        idle();
        return (T) NavigationActivity.getCurrentFragment();
    }

    /** Picks the spinner entry whose text is that label. */
    static void select(android.widget.Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void click(Fragment fragment, int id) {
        click(fragment.getView().findViewById(id));
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
