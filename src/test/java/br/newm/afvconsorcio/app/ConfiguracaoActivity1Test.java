/*
 * Opens the first configuration screen on a fresh install, with no connection stored, and checks
 * its responses to the access key. A key is refused by the licence server with its message, and an
 * empty key is asked for before any licence call. In both cases the screen stays open.
 */
package br.newm.afvconsorcio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import app.store.AppDataStore;
import br.newm.afvconsorcio.R;
import support.TestApp;

/** First install with an access key: the licence stand-in refuses, and the screen says so. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConfiguracaoActivity1Test {
    private ConfiguracaoActivity1 screen;

    @Before
    public void open() throws Exception {
        // startFresh runs before the activity is built, so the screen starts with nothing
        // configured.
        TestApp.startFresh();
        screen = Robolectric.buildActivity(ConfiguracaoActivity1.class).setup().get();
    }

    @After
    public void stop() {
        TestApp.stopServers();
    }

    @Test
    public void accessKey_refusedByTheLicenceServer_showsItsMessage() {
        ((EditText) screen.findViewById(R.id.configuracao1_txt_chave_acesso)).setText("CHAVE-123");
        screen.findViewById(R.id.configuracao1_btn_proximo).performClick();
        TestApp.settle();

        assertEquals("Licença não autorizada para este dispositivo.", ShadowToast.getTextOfLatestToast());
        // A refused key leaves no connection stored and opens no next screen.
        assertNull(AppDataStore.getConexao());
        assertNull(TestApp.nextScreen(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyKey_isAskedForWithoutCallingTheServer() {
        screen.findViewById(R.id.configuracao1_btn_proximo).performClick();
        TestApp.settle();

        assertEquals("Digite uma chave de acesso", ShadowToast.getTextOfLatestToast());
        // calls() being 0 shows the empty-key check runs before any request to the licence server.
        assertEquals(0, TestApp.license().calls());
        assertFalse(screen.isFinishing());
    }
}
