/*
 * Robolectric tests of the update dialog, run with native graphics on a fixed 360×640 dp hdpi
 * screen so that text line counts are measured. The tests cover checking from the menu, accepting
 * or declining in ConfirmUpdateDialog, and a download already recorded as in progress.
 * assertNoNewVersion waits for the "updated" status, checks the toast, and after a settle checks
 * that the status and the button each fit on one line. The download test drives DownloadService
 * directly and reads its result from the broadcast it sends.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.newm.afvconsorcio.R;
import app.util.AppHelper;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.service.DownloadService;
import support.TestApp;

/** App update against the licence/APK stand-in, which offers no version and refuses the APK file. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class UpdateDialogTest {
    private HomeActivity home;

    @Before
    public void open() throws Exception {
        home = TestApp.openHome();
    }

    @After
    public void stop() {
        TestApp.stopServers();
    }

    private void assertNoNewVersion(UpdateDialog dialog) {
        TextView status = dialog.findViewById(R.id.dialog_atualizacoes_txt_status);
        // The check runs asynchronously, so this waits until the status shows the
        // status_atualizado string.
        TestApp.waitFor(() -> home.getString(R.string.status_atualizado).equals(status.getText().toString()));
        assertEquals(home.getString(R.string.mensagem_apk_sem_novas_versoes), ShadowToast.getTextOfLatestToast());
        // The dialog is wide enough for its status and its button's text, each on one line.
        TestApp.settle();
        // Line counts are only known after layout, which is why settle runs first.
        assertEquals(1, status.getLineCount());
        assertEquals(1, ((Button) dialog.findViewById(R.id.dialog_atualizacoes_btn_verificar)).getLineCount());
    }

    private UpdateDialog openFromTheMenu() {
        return TestApp.open(home, "Atualização", UpdateDialog.class);
    }

    @Test
    public void fromTheMenu_checkFindsNoNewVersion() {
        UpdateDialog dialog = openFromTheMenu();

        Button check = dialog.findViewById(R.id.dialog_atualizacoes_btn_verificar);
        // Before anything is declined, the button shows verificacao_atualizado.
        assertEquals(home.getString(R.string.verificacao_atualizado), check.getText().toString());
        check.performClick();

        assertNoNewVersion(dialog);
    }

    @Test
    public void fromSync_acceptingTheUpdateChecksAtOnce() {
        // The callback does nothing, so only the dialogs' own behaviour is under test.
        new ConfirmUpdateDialog(home, result -> { }).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sim_nao_btn_sim).performClick();

        // Accepting opens the update dialog and starts its check with no further click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertNoNewVersion((UpdateDialog) ShadowDialog.getLatestDialog());
    }

    @Test
    public void declinedUpdate_downloadFindsNoNewVersionAndStartsNone() {
        new ConfirmUpdateDialog(home, result -> { }).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sim_nao_btn_nao).performClick();
        UpdateDialog dialog = openFromTheMenu();
        Button download = dialog.findViewById(R.id.dialog_atualizacoes_btn_verificar);
        // A dialog opened after a decline shows verificacao_desatualizado on the same button.
        assertEquals(home.getString(R.string.verificacao_desatualizado), download.getText().toString());

        download.performClick();
        assertNoNewVersion(dialog);
        // Finding no new version starts no service and leaves no APK ready to install.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(AppHelper.isApkReadyToInstall());
    }

    @Test
    public void downloadInProgress_apkIsRefusedAndNoneIsKept() {
        // As a download of an offered version leaves it: in progress, from the server's APK folder.
        SharedPreferences prefs = AFVApplication.getPreferences();
        // Both preference keys are used as they stand. commit writes them before the dialog opens
        // and reads them. The status is "andamento", and the URL is the licence server value
        // followed by "APK/APPAFV.apk".
        prefs.edit().putString("488cf70657a3db3fb409c7875c0ae2db", "andamento").commit();
        prefs.edit().putString("2f6b4fe0a0753a015a50616121c2b971", prefs.getString(TestApp.LICENSE_SERVER_PREF, "") + "APK/APPAFV.apk").commit();
        UpdateDialog dialog = openFromTheMenu();
        TextView status = dialog.findViewById(R.id.dialog_atualizacoes_txt_status);
        assertEquals(home.getString(R.string.status_andamento), status.getText().toString());
        TestApp.settle();
        // As on the other paths, the in-progress status must fit on one line once laid out.
        assertEquals(1, status.getLineCount());

        Application app = RuntimeEnvironment.getApplication();
        // The service is created and started by hand with flags 0 and start id 1, in place of the
        // start the dialog would make.
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        // The service reports by broadcast. The first one must carry "HTTP 403" in its "result"
        // extra, and no APK may be left ready.
        TestApp.waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals("HTTP 403", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("result"));
        assertFalse(AppHelper.isApkReadyToInstall());
    }
}
