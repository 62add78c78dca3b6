package support;

import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

import br.newm.afvconsorcio.app.AFVApplication;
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
 * licence stand-in on loopback and points the app at them through its own settings and code, as the app is left
 * after a granted licence. The licence stand-in still refuses every call; nothing here passes it.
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
    public static final int LICENSE_ID = 1;
    /** The representative seeded in stubs/server/data (see SyncRoutes' getLogin). */
    public static final String LOGIN = "representante";
    public static final String PASSWORD = "senha123";

    private static CompanyServer company;
    private static LicenseServer license;
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();

    private TestApp() { }

    /** Starts both replacements; the app stores the licence server's address and a licence row for the company one. */
    public static CompanyServer startServers() throws Exception {
        startFresh();
        AFVApplication.getPreferences().edit().putInt(LICENSE_ID_PREF, LICENSE_ID).commit();
        AppDataStore.saveConexao(licenseRow(company.baseUrl()));
        if (!AppHelper.checkServerAvailable(AppDataStore.getConexao()))
            throw new IllegalStateException("company server replacement does not answer at " + company.baseUrl());
        return company;
    }

    /**
     * Starts both replacements, logs the seeded representative in and opens the home screen as LoginActivity
     * does (on the news feed); open a screen from there with NavigationActivity.replaceFragment/addFragment, as
     * the drawer does.
     */
    public static br.newm.afvconsorcio.app.HomeActivity openHome() throws Exception {
        startServers();
        login();
        br.newm.afvconsorcio.app.HomeActivity home =
                org.robolectric.Robolectric.buildActivity(br.newm.afvconsorcio.app.HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** A fresh install: both replacements started, only the licence server's address set (no licence stored). */
    public static CompanyServer startFresh() throws Exception {
        resetAppState();
        company = CompanyServer.start();
        license = LicenseServer.start();
        AFVApplication.getPreferences().edit().putString(LICENSE_SERVER_PREF, license.baseUrl() + "/").commit();
        return company;
    }

    /** A licence row as ConfiguracaoActivity1 saves it after a granted licence, valid for a year. */
    public static LicenseModel licenseRow(String url) {
        Calendar validity = Calendar.getInstance();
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
        Result result = AuthService.doLogin(LOGIN, PASSWORD);
        if (!result.isSuccess())
            throw new IllegalStateException("login refused: " + result.getMessage());
    }

    /**
     * Runs what the app has set going until the screen is still: posted work and timers on the main looper (the
     * clock advances at most {@code virtual}), and the app's AsyncTasks (ProgressTask ...) and threads, which run
     * for real and are waited for (a sleeping thread, like AutoLogoffService's, is not waited for).
     */
    public static void settle(Duration virtual) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long limit = SystemClock.uptimeMillis() + virtual.toMillis();
        long realEnd = System.nanoTime() + 60_000_000_000L;
        while (System.nanoTime() < realEnd) {
            main.idle();
            if (running.get() > 0 || appThreadsBusy()) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                continue;
            }
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > limit) return;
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
            next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(screen.getPackageName())));
        return next;
    }

    /** Runs the main looper until the condition holds, for work on the app's own threads; fails after 20 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long realEnd = System.nanoTime() + 20_000_000_000L;
        while (true) {
            main.idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > realEnd) throw new AssertionError("timed out waiting for the app");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static final String[] APP_PACKAGES = {"adapter.", "app.", "br.newm.", "client.", "db.", "filter.",
            "json.", "multiselect.", "signature."};

    /** True while a thread the app started (Thread, AsyncTask, a sync) is running or blocked in the app's code. */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED))
                continue;
            for (StackTraceElement frame : thread.getValue())
                for (String prefix : APP_PACKAGES)
                    if (frame.getClassName().startsWith(prefix)) return true;
        }
        return false;
    }

    /** settle with up to 5 s of the app's clock: enough for the splash's 3 s timer. */
    public static void settle() { settle(Duration.ofSeconds(5)); }

    public static CompanyServer company() { return company; }

    public static LicenseServer license() { return license; }

    public static void stopServers() {
        if (company != null) company.stop();
        if (license != null) license.stop();
        company = null;
        license = null;
    }

    /**
     * Robolectric gives each test a fresh application and data dir but keeps static fields: the app's open
     * database and its session cookie would point at the previous test's closed files and server.
     */
    public static void resetAppState() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try { task.run(); } finally { running.decrementAndGet(); }
            });
        });
        for (String name : new String[]{"database", "helper"}) {
            Field field = AppDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WebService.sessionCookie = null;
        app.sync.SyncTask.prefs = AFVApplication.getPreferences();
        Field last = AuthService.class.getDeclaredField("lastLoginTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }
}
