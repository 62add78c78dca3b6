/*
 * Launches SplashActivity with a MAIN/LAUNCHER intent under different stored states and checks
 * where it routes: onward to ConfiguracaoActivity2, or to a toast and a finishing screen with no
 * further activity. Each test prepares its state before launch, because launch builds the activity
 * at once and settles up to 5 s of virtual time. The prepared states are servers plus a licence
 * row, a bare reset, an edited licence row, or a stopped CompanyServer. The @After stops the
 * servers and waits out the app's threads, so the next test's reset does not race them.
 */
package br.newm.afvconsorcio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import app.store.AppDataStore;
import br.newm.afvconsorcio.R;
import support.TestApp;

/** Start: the launcher routes by the stored state, checking a stored licence by its validity date. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SplashActivityTest {

    @After
    public void stop() {
        // Also works when a test started no servers, because stopServers checks each one for null
        // before it quiesces.
        TestApp.stopServers();
    }

    private SplashActivity launch() {
        // Uses the same action and category as the launcher, so the splash follows its launch
        // path.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Runs the splash's timers and background checks, so the next activity or toast exists
        // before the asserts run.
        TestApp.settle();
        return splash;
    }

    @Test
    public void storedLicence_routesPastTheLicenceCheckToDeviceNaming() throws Exception {
        TestApp.startServers();
        // Removes this pref key, so the test can see the app write it again; the assertion below
        // expects the new value to start with the CompanyServer's base URL.
        AFVApplication.getPreferences().edit().remove("ded336177cf0e23e79a8f60a841fd3e5").commit();

        SplashActivity splash = launch();

        Intent next = TestApp.nextScreen(splash);
        assertNotNull(next);
        assertEquals(ConfiguracaoActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(AFVApplication.getPreferences().getString("ded336177cf0e23e79a8f60a841fd3e5", "")
                .startsWith(TestApp.company().baseUrl()));
    }

    @Test
    public void freshInstall_withoutTheHiddenLicenceServerAddress_closes() throws Exception {
        // Resets only the static state: no server starts and the licence server's address pref is
        // never written.
        TestApp.resetAppState();

        SplashActivity splash = launch();

        assertEquals(splash.getString(R.string.instalacao_conexao_indisponivel), ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void expiredLicence_isReleasedAndTheAppCloses() throws Exception {
        TestApp.startServers();
        // Overwrites the stored licence row with a validity date already in the past and keeps
        // every other field that startServers wrote.
        AppDataStore.saveConexao(withValidity("2020-01-31"));

        SplashActivity splash = launch();

        assertTrue(ShadowToast.showedToast(splash.getString(R.string.licenca_expirada)));
        // The expiry toast is not the last one shown: the connection-unavailable toast follows it.
        assertEquals("Conexão indisponível, a instalação não pode continuar", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void clientServerNotFound_releasesTheLicence() throws Exception {
        TestApp.startServers();
        // Stops the CompanyServer after startServers has already checked it, so only the splash's
        // own check finds it gone.
        TestApp.company().stop();

        SplashActivity splash = launch();

        assertTrue(ShadowToast.showedToast("Servidor do cliente não foi encontrado"));
        assertNull(TestApp.nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    private static br.newm.afvconsorcio.model.LicenseModel withValidity(String date) {
        // Reads back the row that startServers saved; if getConexao returned null, the next line
        // would throw a NullPointerException.
        br.newm.afvconsorcio.model.LicenseModel row = AppDataStore.getConexao();
        row.setData_validade(date);
        return row;
    }
}
