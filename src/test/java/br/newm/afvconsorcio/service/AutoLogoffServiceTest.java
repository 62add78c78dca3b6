/*
 * Checks the idle logoff from end to end. After a login, AutoLogoffService.restart is expected to
 * request the service's start, and the test creates and starts the service from that recorded
 * intent. It waits until the service's lastActivityTime field is set, backdates that field by two
 * minutes, then waits for an activity start. The expected outcome is that SplashActivity starts,
 * the user id pref is back at 0 and no licence row is stored.
 */
package br.newm.afvconsorcio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import app.store.AppDataStore;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.SplashActivity;
import support.TestApp;

/** Auto-logoff: started after each sync (SyncTask); idle past the configured minutes returns to the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AutoLogoffServiceTest {
    private ServiceController<AutoLogoffService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        TestApp.stopServers();
    }

    @Test
    public void idlePastTheTimeout_logsOffToTheStart() throws Exception {
        TestApp.startServers();
        TestApp.login();
        Application app = RuntimeEnvironment.getApplication();

        AutoLogoffService.restart();   // as SyncTask does when a sync ends
        // Robolectric records the start request instead of running the service, so the test builds
        // the service itself from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoLogoffService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(AutoLogoffService.class, started).create().startCommand(0, 1);

        // Waits until the service has stamped the field itself, so that first stamp cannot replace
        // the backdated value written next.
        TestApp.waitFor(() -> (long) ReflectionHelpers.getField(service.get(), "lastActivityTime") != 0);   // counting
        // the last touch was 2 minutes ago (the configured timeout is the default, 1 minute)
        ReflectionHelpers.setField(service.get(), "lastActivityTime", System.currentTimeMillis() - Duration.ofMinutes(2).toMillis());
        // waitFor keeps idling the main looper and counts the service's thread as busy, so it
        // fails only if everything goes still and no activity was started.
        TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, AFVApplication.getPreferences().getInt(TestApp.USER_ID_PREF, 0));
        assertNull(AppDataStore.getConexao());
    }
}
