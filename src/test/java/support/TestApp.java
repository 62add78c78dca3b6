/*
 * Shared fixture for the app's Robolectric tests and the start command. It resets the app's static
 * state, starts the CompanyServer and LicenseServer, writes the licence prefs and row, and logs
 * users in through AuthService. It also drives the UI: settle and waitFor alternate between
 * running the paused main looper and polling real threads. appBusy decides when threads are busy
 * by scanning every live thread's stack for the app's packages and counting AsyncTasks routed
 * through its own pool. Tests call startServers or startFresh first and stopServers in the @After,
 * which ends with quiesce so one test's threads cannot act in the next.
 */
package support;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.LicenseModel;

import app.store.AppDataStore;
import app.sync.AuthService;
import app.sync.Result;
import app.sync.WebService;
import app.util.AppHelper;

import db.AppDatabase;

import server.CompanyServer;
import server.LicenseServer;

/**
 * Puts a test (or the start command) behind the licence check: starts the company-server replacement and the
 * licence stand-in on loopback and leaves the app in the state it keeps after a granted licence (the licence
 * server's address, a stored licence row, the client server found by the app's own check). The licence stand-in
 * still refuses every call; the sync tests stop it, so that the app takes its own offline path (the stored
 * licence's validity). Then drives the screens as a user does: the home menu, clicks, waiting for the app.
 */
public final class TestApp {
    /**
     * The licence server's address: read by the app (ApiClient, UpdateDialog, ...) and never written by it. Stored
     * with a trailing '/', as UpdateDialog appends "APK/" to it and ApiClient drops one '/'.
     */
    public static final String LICENSE_SERVER_PREF = "209ec137e567c9b70d1f9e5bb1a25c86";
    /** Where ConfiguracaoActivity1 keeps the granted licence's id (read by LoginActivity's check). */
    public static final String LICENSE_ID_PREF = "ca54c22d20f7668526ed070fc12550b4";
    /** The logged-in user's id (AuthService.doLogin). */
    public static final String USER_ID_PREF = "29275abebd0118445cac2dac62cf4ff3";
    /**
     * The same licence id is stored in the pref and put on the licence row, so the two agree.
     */
    public static final int LICENSE_ID = 1;
    /** The representative seeded in stubs/server/data (see SyncRoutes' getLogin). */
    public static final String LOGIN = "representante";
    /**
     * Must match what the CompanyServer's seed data accepts for LOGIN.
     */
    public static final String PASSWORD = "senha123";

    /**
     * Static, so the tests and helpers share the running servers between startServers and
     * stopServers; null while none run.
     */
    private static CompanyServer company;
    private static LicenseServer license;
    /**
     * Runs the AsyncTasks handed over by the executor override set in resetAppState; a cached pool
     * starts a new thread when none is free, so tasks never queue behind each other.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Number of those tasks submitted and not yet finished; it is raised before submission, so a
     * task that has not started yet already counts as busy.
     */
    private static final AtomicInteger running = new AtomicInteger();

    private TestApp() { }

    /** Starts both replacements; the app stores the licence server's address and a licence row for the company one. */
    public static CompanyServer startServers() throws Exception {
        startFresh();
        AFVApplication.getPreferences().edit().putInt(LICENSE_ID_PREF, LICENSE_ID).commit();
        AppDataStore.saveConexao(licenseRow(company.baseUrl()));
        // Checks the row just saved with the app's own availability check, so a server that did
        // not come up stops the test here instead of at a confusing later step.
        if (!AppHelper.checkServerAvailable(AppDataStore.getConexao()))
            throw new IllegalStateException("company server replacement does not answer at " + company.baseUrl());
        return company;
    }

    /**
     * Starts both replacements, logs the seeded representative in and opens the home screen as LoginActivity
     * does (on the news feed); open a screen from there with {@link #open}, as the drawer does.
     */
    public static HomeActivity openHome() throws Exception {
        return openHome(LOGIN, PASSWORD);
    }

    /** openHome with that user logged in before the home screen (and what it sets going) opens. */
    public static HomeActivity openHome(String login, String password) throws Exception {
        startServers();
        login(login, password);
        return home();
    }

    /** The home screen as LoginActivity opens it, for the user logged in now, once it is still. */
    public static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets whatever the home screen starts run before it is returned.
        settle();
        return home;
    }

    /**
     * Taps the home menu entry with that label, as the drawer does, and returns what it opened: the screen then
     * on top (waited for) or, for a dialog class, the dialog shown last.
     */
    public static <T> T open(HomeActivity home, String label, Class<T> opened) {
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        int position = 0;
        while (!label.equals(drawer.getItemAtPosition(position))) position++;
        // The row view is made fresh from the adapter, because the drawer may not have laid it
        // out; the position is also passed as the row id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        settle();
        // For a dialog class the latest dialog is cast as is, so a dialog of another type fails
        // with a ClassCastException.
        return Dialog.class.isAssignableFrom(opened) ? opened.cast(ShadowDialog.getLatestDialog()) : current(opened);
    }

    /** The navigator's screen on top once it is one of that type (waited for). */
    public static <T> T current(Class<T> type) {
        // Waits on the type instead of only settling, because the fragment may be replaced from
        // the app's own threads after the first settle.
        waitFor(() -> type.isInstance(NavigationActivity.getCurrentFragment()));
        // Settles again, so the work the new fragment started is done before the fragment is
        // returned.
        settle();
        return type.cast(NavigationActivity.getCurrentFragment());
    }

    /** Clicks the view and lets the app settle. */
    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** Clicks the view of that id on the screen and lets the app settle. */
    public static void click(android.app.Fragment screen, int id) {
        // getView is null until the fragment's view exists, so the screen must be showing.
        click(screen.getView().findViewById(id));
    }

    /** The dialog shown last, once the app is still. */
    public static Dialog dialog() {
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the spinner entry whose text is that label. */
    public static void select(Spinner spinner, String label) {
        int position = 0;
        while (!label.equals(String.valueOf(spinner.getItemAtPosition(position)))) position++;
        // Settling after setSelection lets the selection listener run on the main looper.
        spinner.setSelection(position);
        settle();
    }

    /** A fresh install: both replacements started, only the licence server's address set (no licence stored). */
    public static CompanyServer startFresh() throws Exception {
        // Resets first, so threads and static state left by an earlier test are gone before the
        // new servers start.
        resetAppState();
        company = CompanyServer.start();
        license = LicenseServer.start();
        // Appends the trailing '/' that the pref's rule requires.
        AFVApplication.getPreferences().edit().putString(LICENSE_SERVER_PREF, license.baseUrl() + "/").commit();
        return company;
    }

    /** A licence row as ConfiguracaoActivity1 saves it after a granted licence, valid for a year. */
    public static LicenseModel licenseRow(String url) {
        Calendar validity = Calendar.getInstance();
        // The validity is the same day one year after the row is built, formatted yyyy-MM-dd with
        // Locale.US, so the digits are ASCII whatever the default locale.
        validity.add(Calendar.YEAR, 1);
        LicenseModel row = new LicenseModel();
        row.setId_licenca(LICENSE_ID);
        row.setUrl_local(url);
        row.setUrl_internet(url);
        row.setData_validade(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(validity.getTime()));
        row.setRazao_social("");
        row.setSolicita_nome_dispositivo(false);
        return row;
    }

    /** Logs the seeded representative in through the app's own AuthService; fails when the server refuses. */
    public static void login() {
        login(LOGIN, PASSWORD);
    }

    public static void login(String login, String password) {
        // Goes through the app's AuthService, so the session state it keeps matches a real login.
        Result result = AuthService.doLogin(login, password);
        // Throws instead of returning, so a test cannot carry on logged out without noticing.
        if (!result.isSuccess())
            throw new IllegalStateException("login refused: " + result.getMessage());
    }

    /**
     * Runs what the app has set going until the screen is still: posted work and timers on the main looper (the
     * clock advances at most {@code virtual}), and the app's AsyncTasks (ProgressTask ...) and threads, which run
     * for real and are waited for, whatever their state (AutoLogoffService's idle waiter excepted).
     */
    public static void settle(Duration virtual) {
        // In paused mode, main-looper tasks run only when this code runs them.
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // limit is measured on the virtual uptime clock and realEnd on the real clock; the two
        // never mix.
        long limit = SystemClock.uptimeMillis() + virtual.toMillis();
        long realEnd = System.nanoTime() + HUNG_NANOS;
        while (true) {
            // idle runs every task already due without advancing the clock.
            main.idle();
            // While app threads are working (the logoff waiter not counted), the clock stays put
            // and the loop sleeps in real time, so timers do not fire ahead of background results.
            if (appBusy(false)) {
                pause(realEnd, "the app to settle");
                continue;
            }
            long next = main.getNextScheduledTaskTime().toMillis();
            // 0 means nothing is scheduled; for example, with uptime 1000 and the default 5 s the
            // limit is 6000, so a task due at 4000 runs and one due at 7000 ends the loop, still
            // pending.
            if (next == 0 || next > limit) return;
            // Advances the clock only to the next task, then loops to idle and check the threads
            // again.
            main.runToNextTask();
        }
    }

    /**
     * The next activity the screen started, skipping the system's (the notification-permission request of
     * LoginActivity); null when none.
     */
    public static android.content.Intent nextScreen(android.app.Activity screen) {
        android.content.Intent next;
        do {
            // Each call consumes one recorded start, so skipped intents are also gone for later
            // calls.
            next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(screen.getPackageName())));
        return next;
    }

    /**
     * Runs the main looper until the condition holds, for work on the app's own threads. Fails when the app is
     * still (no task or thread of its own alive, nothing due on the main looper) without it.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long realEnd = System.nanoTime() + HUNG_NANOS;
        while (true) {
            // Unlike settle, this never advances the clock; only tasks already due run.
            main.idle();
            if (condition.getAsBoolean()) return;
            // Checks the condition again after the busy scan, because a thread may have set it and
            // ended between the two checks.
            if (!appBusy(true) && main.isIdle() && !condition.getAsBoolean())
                throw new AssertionError("the app is still and the awaited state did not come");
            // Sleeps 10 ms at a time while anything may still change, until HUNG_NANOS has passed.
            pause(realEnd, "the app");
        }
    }

    /**
     * Waits, without a clock, until nothing that earlier code set going runs: the app's AsyncTasks and threads,
     * AutoLogoffService's waiter included (asked to stop; it looks every 5 s). Only a hung thread reaches the limit.
     */
    private static void quiesce() {
        // The stop is requested first; otherwise the waiter thread would keep appBusy(true) true
        // until the limit.
        br.newm.afvconsorcio.service.AutoLogoffService.requestStop();
        long realEnd = System.nanoTime() + HUNG_NANOS;
        while (appBusy(true)) pause(realEnd, "the previous test's threads to end");
    }

    /** A real-time bound that only a hung app reaches, far above what a loaded machine needs. */
    private static final long HUNG_NANOS = Duration.ofMinutes(3).toNanos();

    private static void pause(long realEnd, String what) {
        // Throws an AssertionError, so a hang fails the test and names what it was waiting for.
        if (System.nanoTime() > realEnd) throw new AssertionError("timed out waiting for " + what);
        // An interrupt also becomes a test failure instead of being swallowed.
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** The app's packages, and the messaging stand-in's, whose worker thread hands messages to the app's service. */
    private static final String[] APP_PACKAGES = {"adapter.", "app.", "br.newm.", "client.", "db.", "filter.",
            "json.", "multiselect.", "signature.", "com.google.firebase.messaging."};

    /**
     * True while an AsyncTask runs or a thread is in the app's code (a Thread, a sync), in any state: one that
     * waits on a lock, the database or a sleep is still at work. AutoLogoffService's waiter never ends by itself:
     * it counts only with {@code withLogoffWaiter}.
     */
    private static boolean appBusy(boolean withLogoffWaiter) {
        // Tasks submitted to the pool count as busy even before their thread shows any app frames.
        if (running.get() > 0) return true;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped, since its own call path always holds test and app
            // frames.
            if (thread.getKey() == Thread.currentThread() || !thread.getKey().isAlive()) continue;
            // A thread not yet in any code of its own cannot be matched by package, so it is
            // caught here instead.
            if (justStarted(thread.getKey(), thread.getValue())) return true;
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                // A logoff waiter frame anywhere in the stack clears the thread, even if app
                // frames were already found, so with false the waiter never counts as busy.
                if (!withLogoffWaiter && frame.getClassName().startsWith(LOGOFF_WAITER)) {
                    app = false;
                    break;
                }
                for (String prefix : APP_PACKAGES)
                    app |= frame.getClassName().startsWith(prefix);
            }
            // Any thread with at least one frame from the listed packages counts, whatever state
            // it is in.
            if (app) return true;
        }
        return false;
    }

    /**
     * A thread the app started but not yet in its code (its stack holds no more than Thread's own frames); the
     * app's threads are not daemons, the JVM's and Robolectric's own (RenderThread ...) are.
     */
    private static boolean justStarted(Thread thread, StackTraceElement[] stack) {
        // Only runnable, non-daemon threads count here; a daemon thread or a blocked one is left
        // to the package scan.
        if (thread.getState() != Thread.State.RUNNABLE || thread.isDaemon()) return false;
        // For example, a stack made only of java.lang.Thread frames, or an empty stack, passes; a
        // single frame from any other class fails it.
        for (StackTraceElement frame : stack)
            if (!frame.getClassName().equals(Thread.class.getName())) return false;
        return true;
    }

    /**
     * Matched as a prefix, so the class's nested and anonymous classes are covered too.
     */
    private static final String LOGOFF_WAITER = "br.newm.afvconsorcio.service.AutoLogoffService";

    /** settle with up to 5 s of the app's clock: enough for the splash's 3 s timer. */
    public static void settle() { settle(Duration.ofSeconds(5)); }

    public static CompanyServer company() { return company; }

    public static LicenseServer license() { return license; }

    /** Stops both replacements, then waits out what the test's screens set going (it fails fast without them). */
    public static void stopServers() {
        // Each server is stopped only if it was started, so a test that started none can still
        // call this.
        if (company != null) company.stop();
        if (license != null) license.stop();
        // Set to null, so company() and license() return null rather than a stopped server.
        company = null;
        license = null;
        // quiesce runs only after both servers are stopped.
        quiesce();
    }

    /**
     * Robolectric gives each test a fresh application and data dir but keeps static fields and threads: waits
     * out the threads an earlier test left, then puts the app's static state back as a new process has it (the
     * open database, the session cookie and last login, the idle-logoff service, the cached sync dates).
     */
    public static void resetAppState() throws Exception {
        // Quiesces first, so no earlier thread is still using the fields about to be reset.
        quiesce();
        // Replaces the paused AsyncTask executor, so tasks run on real threads and count in
        // running; the decrement sits in finally, so a task that throws still releases its count.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try { task.run(); } finally { running.decrementAndGet(); }
            });
        });
        setStatic(AppDatabase.class, "database", null);
        setStatic(AppDatabase.class, "helper", null);
        WebService.sessionCookie = null;
        // Points SyncTask.prefs at this test's preferences, because the static field would
        // otherwise still hold an earlier application's.
        app.sync.SyncTask.prefs = AFVApplication.getPreferences();
        setStatic(AuthService.class, "lastLoginTime", 0L);
        setStatic(br.newm.afvconsorcio.service.AutoLogoffService.class, "instance", null);
        setStatic(Class.forName("app.sync.AssembleiaSync"), "dataHora", "");
        app.loader.ProvaveisLoader.data = null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class, and setAccessible lets
        // private fields be written; an unknown name throws NoSuchFieldException, which
        // resetAppState passes on.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
