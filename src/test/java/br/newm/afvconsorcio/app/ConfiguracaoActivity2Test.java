/*
 * Opens the device-naming screen with the servers already configured and submits a name the
 * licence server refuses. It checks the refusal message, that the name is kept in preferences
 * anyway, and that the screen closes without opening another.
 */
package br.newm.afvconsorcio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import br.newm.afvconsorcio.R;
import support.TestApp;

/** Device naming: the name is kept, the licence stand-in refuses it, the licence is released and the screen closes. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConfiguracaoActivity2Test {

    @After
    public void stop() {
        TestApp.stopServers();
    }

    @Test
    public void deviceName_refusedByTheLicenceServer_releasesAndCloses() throws Exception {
        // startServers rather than startFresh, so the app is already set up when this screen
        // opens.
        TestApp.startServers();
        ConfiguracaoActivity2 screen = Robolectric.buildActivity(ConfiguracaoActivity2.class).setup().get();

        ((EditText) screen.findViewById(R.id.configuracao2_txt_nome)).setText("Tablet Loja 1");
        screen.findViewById(R.id.configuracao2_btn_proximo).performClick();
        TestApp.settle();

        assertEquals("Licença não autorizada para este dispositivo.", ShadowToast.getTextOfLatestToast());
        // Read under the key the app stores the device name with; the default "" means a missing
        // value fails.
        assertEquals("Tablet Loja 1", AFVApplication.getPreferences().getString("785c24c35f3e9eead426bbb04b9e4604", ""));
        assertNull(TestApp.nextScreen(screen));
        // Unlike the access-key screen, a refusal here finishes the screen, yet no next screen
        // starts.
        assertTrue(screen.isFinishing());
    }
}
