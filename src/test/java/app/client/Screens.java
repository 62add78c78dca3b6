package app.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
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

    /** Runs posted work and the 300 ms after which NavigationActivity takes the next screen change. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
