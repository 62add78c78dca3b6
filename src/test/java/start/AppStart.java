/*
 * Runs the app as one test, the way a launcher would, and walks it one screen at a time. For each
 * screen it prints the title, visible texts, open dialogs and new toasts, and writes a PNG. Each
 * step settles the app, looks for the next started activity on the screen and then on the
 * application context, and builds that activity from its intent. The walk ends at a step with no
 * next activity, or after six steps. In licensed mode the first screen is LoginActivity, which is
 * filled in and submitted before its state is printed. toastsSeen carries across steps, so each
 * toast prints only once.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import support.TestApp;

/**
 * The start command (README "Start"): boots the app under Robolectric as Android does, from its manifest's
 * launcher activity under its Application class, with the company-server replacement and the licence stand-in on
 * loopback, and follows it screen by screen, printing what each shows and writing a PNG of the last one.
 * <ul>
 *   <li>default: a fresh install (no licence stored); the licence server pref points at the stand-in.</li>
 *   <li>{@code -Dstart=licensed}: behind the licence check, as the app is left after a granted licence (a stored
 *   licence row whose address is the replacement, the client server found by the app's own check); it opens
 *   the login screen, as ConfiguracaoActivity1 does then, and logs in the seeded representative.</li>
 *   <li>{@code -Dscreenshot=path.png}: where the PNG goes (default target/start.png).</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    /**
     * The Robolectric application for this test; toasts and activity starts made outside any
     * screen are read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index into the application's list of shown toasts; toasts before it have already been
     * printed, and only print moves it forward.
     */
    private int toastsSeen;

    @After
    public void stop() {
        TestApp.stopServers();
    }

    @Test
    public void start() throws Exception {
        // Any other value of the start property, or none, gives the fresh-install walk.
        boolean licensed = "licensed".equals(System.getProperty("start"));
        Activity screen;
        if (licensed) {
            TestApp.startServers();
            screen = Robolectric.buildActivity(br.newm.afvconsorcio.app.LoginActivity.class).setup().get();
        } else {
            // Only the licence server's address is stored, so the launcher activity starts with no
            // licence.
            TestApp.startFresh();
            screen = Robolectric.buildActivity(launcher(), launchIntent()).setup().get();
        }
        System.out.println("company server replacement: " + TestApp.company().baseUrl()
                + ", licence stand-in: " + TestApp.license().baseUrl());
        // At most six screens are followed; otherwise the walk ends at the return below, when no
        // activity is started.
        for (int step = 0; step < 6 && screen != null; step++) {
            TestApp.settle();
            // step == 0 limits the login to the first screen, which is printed once empty and once
            // after the attempt.
            if (licensed && screen instanceof br.newm.afvconsorcio.app.LoginActivity && step == 0) {
                print(screen);
                type(screen, "login_edt_login", TestApp.LOGIN);
                type(screen, "login_edt_senha", TestApp.PASSWORD);
                System.out.println("  (types the seeded representative's login and password, taps Acessar)");
                screen.findViewById(id("login_btn_acessar")).performClick();
                TestApp.settle();
            }
            print(screen);
            Intent next = TestApp.nextScreen(screen);
            // Used only when the screen's own shadow recorded no start in the app's package.
            if (next == null) next = shadowOf(app).getNextStartedActivity(); // started from the application context
            // A null component means an implicit intent, which cannot be built as an activity
            // class, so the walk stops there.
            if (next == null || next.getComponent() == null) {
                // The last screen is drawn even when it is finishing.
                screenshot(screen);
                if (screen.isFinishing()) System.out.println("-> the app closes");
                return;
            }
            System.out.println("-> starts " + next.getComponent().getShortClassName());
            // The screen being left is drawn before the next one is built; every call writes the
            // same file, so the file ends up holding the last screen.
            screenshot(screen);
            // The next activity is built from the exact intent, so its extras reach it as they
            // would on a device.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** The activity the manifest names for MAIN/LAUNCHER, resolved as the launcher resolves it. */
    private Class<? extends Activity> launcher() throws ClassNotFoundException {
        // Resolving through the package manager reads the manifest, so a change of launcher
        // activity needs no change here; with no launcher entry, info would be null and this line
        // would throw.
        ResolveInfo info = app.getPackageManager().resolveActivity(launchIntent(), 0);
        return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    }

    private Intent launchIntent() {
        // setPackage limits resolution to this app, and NEW_TASK matches how a launcher starts an
        // activity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void print(Activity screen) {
        // "(finishing)" marks a screen that has already called finish.
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
        // Prefers the action bar title, as shown on screen, over the window title.
        System.out.println("   title: " + (screen.getActionBar() != null ? screen.getActionBar().getTitle() : screen.getTitle()));
        List<String> texts = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), texts);
        System.out.println("   texts: " + texts);
        // Walks every dialog ever shown and prints only those still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("   dialog: " + dialogTexts);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Advancing toastsSeen past each printed toast makes a later print list only the new ones.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            ShadowToast toast = Shadow.extract(toasts.get(toastsSeen));
            // Reads the toast's text field by reflection from its shadow.
            System.out.println("   toast: " + ReflectionHelpers.getField(toast, "text"));
        }
    }

    private static void texts(View view, List<String> out) {
        // Views that are invisible or gone are skipped, together with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Tests the password variation bit: for example, an input type of TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD (0x81) masked with 0x80 is non-zero, so its text prints
            // as dots.
            boolean password = (((TextView) view).getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            // An empty field shows its hint in brackets instead, so empty inputs still appear in
            // the output.
            if (text.length() > 0) out.add(password ? "••••" : text.toString());
            else if (view instanceof EditText && ((EditText) view).getHint() != null) out.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, children in index order, so the texts come out in layout order.
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private int id(String name) {
        // Looks the id up by name at run time; getIdentifier returns 0 for a name it does not
        // know.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * Sets the text directly, without any key events.
     */
    private void type(Activity screen, String id, String text) {
        ((EditText) screen.findViewById(id(id))).setText(text);
    }

    /** Draws the window (and a dialog showing on it) into a PNG. */
    private void screenshot(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // A window that was never laid out has width 0, and a zero-size bitmap cannot be created,
        // so nothing is written.
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Only the latest dialog is drawn: it has its own window, separate from the activity's
        // decor, so it is placed over the window by hand.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog; for example, a 540-pixel window and a 480-pixel dialog give an x
            // offset of 30.
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // The screenshot property wins; otherwise the path is build.dir, or target when that is
        // unset, followed by /start.png.
        File file = new File(System.getProperty("screenshot", System.getProperty("build.dir", "target") + "/start.png"));
        // A bare file name has no parent, hence the null check.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }
}
