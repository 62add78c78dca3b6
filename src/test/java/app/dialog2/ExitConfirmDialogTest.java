package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import app.store.AppDataStore;
import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.SplashActivity;
import support.TestApp;

/** Exit from the menu: confirming signs out (session and licence row gone) and returns to the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExitConfirmDialogTest {

    @After
    public void stop() {
        TestApp.stopServers();
    }

    @Test
    public void confirmingExit_signsOutAndReturnsToTheStart() throws Exception {
        HomeActivity home = TestApp.openHome();
        TestApp.open(home, "Sair", ExitConfirmDialog.class).findViewById(R.id.dialog_sim_nao_btn_sim).performClick();
        // The sign-out page gets its head start with the main thread free; the start opens after it.
        assertNull(TestApp.nextScreen(home));
        TestApp.settle();

        Intent next = TestApp.nextScreen(home);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, AFVApplication.getPreferences().getInt(TestApp.USER_ID_PREF, 0));
        assertNull(AppDataStore.getConexao());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
