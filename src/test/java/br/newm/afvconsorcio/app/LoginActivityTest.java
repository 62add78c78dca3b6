/*
 * Drives the login screen through its real widgets against the CompanyServer started for each
 * test. Each test types into the two EditTexts, taps the access button and lets TestApp.settle run
 * the background work. It then checks which activity was started, the user id pref and whether the
 * screen is finishing. A successful login is expected to start HomeActivity, store user id 1 and
 * finish the screen. A refused login is expected to leave the id at the default 0, show the
 * server's toast and keep the screen open.
 */
package br.newm.afvconsorcio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.newm.afvconsorcio.R;
import support.TestApp;

/** Login against the company-server replacement, behind a stored licence. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {
    /**
     * The activity under test, built fresh in open once the servers and the app state are in
     * place.
     */
    private LoginActivity screen;

    @Before
    public void open() throws Exception {
        // Must run before the activity is built, because startServers resets the app's static
        // state and stores the licence row and prefs that the screen reads.
        TestApp.startServers();
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Stops both servers and waits out the app's threads, so the next test starts from a quiet
        // app.
        TestApp.stopServers();
    }

    private void login(String user, String password) {
        ((EditText) screen.findViewById(R.id.login_edt_login)).setText(user);
        ((EditText) screen.findViewById(R.id.login_edt_senha)).setText(password);
        screen.findViewById(R.id.login_btn_acessar).performClick();
        // Without settling, the login's background work, its toast and any activity start would
        // not have happened yet when the assertions run.
        TestApp.settle();
    }

    @Test
    public void seededRepresentative_logsInAndOpensHome() {
        login(TestApp.LOGIN, TestApp.PASSWORD);

        Intent next = TestApp.nextScreen(screen);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // 1 is the id the seeded representative is expected to get, while 0 is only the getInt
        // default and means nothing was stored.
        assertEquals(1, AFVApplication.getPreferences().getInt(TestApp.USER_ID_PREF, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPassword_isRefusedWithTheServersMessage() {
        login(TestApp.LOGIN, "errada");

        assertEquals("Usuário ou senha inválidos!", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.nextScreen(screen));
        assertEquals(0, AFVApplication.getPreferences().getInt(TestApp.USER_ID_PREF, 0));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void about_showsTheVersion() {
        screen.findViewById(R.id.login_linear_sobre).performClick();

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String texts = "";
        // Joins the four texts of the about dialog, so the version line is found whichever of them
        // holds it; on failure the joined text becomes the assertion message.
        for (int id : new int[]{R.id.text_SobreTexto1, R.id.text_SobreTexto2, R.id.text_SobreTexto3, R.id.text_SobreTexto4})
            texts += ((TextView) about.findViewById(id)).getText();
        assertTrue(texts, texts.contains("Versão do sistema: v1.39.006"));
    }
}
