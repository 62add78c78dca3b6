/*
 * Drives the news feed that TestApp.openHome leaves on screen, under Robolectric with a paused
 * main looper. It checks the results in the list rows, the local SQLite tables, the app
 * preferences and the rows held by the company server from TestApp.company(). Each test gets a new
 * HomeActivity from open, and stop shuts the servers down afterwards. feed() and row() are the
 * shared entry points: feed waits for the loaded list, and row builds the view for one position.
 * Results that arrive later are awaited with TestApp.waitFor or TestApp.settle before they are
 * read.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog2.PartnerEmailDialog;
import app.dialog2.SalesPointDialog;
import app.store.AppDataStore;
import app.sync.PartnerAreaData;
import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;
import db.AppDatabase;
import support.TestApp;

/** News feed, the home screen's first screen: items and likes through the replacement; sales point; partner e-mail. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TimelineJobsTest {
    /**
     * Reassigned in the configuration test after its second login, so the field always points at
     * the home screen currently shown.
     */
    private HomeActivity home;

    @Before
    public void open() throws Exception {
        home = TestApp.openHome();
    }

    @After
    public void stop() {
        TestApp.stopServers();
    }

    private TimelineFragment feed() {
        TimelineFragment feed = (TimelineFragment) NavigationActivity.getCurrentFragment();
        // The seeded feed holds three messages, and fadeShown must also be set, so positions 0 to
        // 2 are filled before any test reads or clicks a row.
        TestApp.waitFor(() -> feed.adapter != null && feed.adapter.getCount() == 3 && feed.fadeShown);
        return feed;
    }

    private static View row(TimelineFragment feed, int position) {
        // A null convertView makes the adapter build a new view on each call, so a later call
        // shows the item's current data rather than a stale view.
        return feed.adapter.getView(position, null, feed.getListView());
    }

    @Test
    public void newsFeed_showsTheReplacementsItems_countsALike_andOpensAnAttachment() throws Exception {
        TimelineFragment feed = feed();
        // Newest first; message 1 already has 2 likes from other users.
        assertEquals(1, feed.adapter.getItem(2).getId_mensagem());
        assertEquals("2 pessoas curtiram isso", ((TextView) row(feed, 2).findViewById(R.id.adapter_timeline_like_text)).getText().toString());

        row(feed, 2).findViewById(R.id.adapter_timeline_like_btn).performClick();
        // The like is processed after the click returns, so the test waits on the item's count
        // before it builds a new row view to read the text.
        TestApp.waitFor(() -> feed.adapter.getItem(2).getLikes() == 3);
        assertEquals("3 pessoas curtiram isso", ((TextView) row(feed, 2).findViewById(R.id.adapter_timeline_like_text)).getText().toString());
        // A single timeline_likes row for message 1 on the server means the click sent exactly one
        // like.
        assertEquals(1, TestApp.company().store().rows("timeline_likes").stream().filter(l -> l.optInt("id_mensagem") == 1).count());
        // The local row changes as well: likes goes from 2 to 3, and liked is 1 for this user.
        try (Cursor c = AppDatabase.getDatabase().rawQuery("SELECT likes, liked FROM tb_timeline WHERE id_mensagem = 1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }

        // Message 2 carries a PDF, opened in the browser with the session cookie.
        row(feed, 1).findViewById(R.id.adapter_timeline_icon_wrapper).performClick();
        // The attachment click starts an activity whose data is the download URL and whose
        // Browser.EXTRA_HEADERS bundle carries the Cookie header.
        Intent open = shadowOf(home).getNextStartedActivity();
        URLConnection download = new URL(open.getDataString()).openConnection();
        Bundle headers = open.getBundleExtra(Browser.EXTRA_HEADERS);
        download.setRequestProperty("Cookie", headers.getString("Cookie"));
        // The download is repeated with that cookie; ISO-8859-1 maps each of the first 4 bytes to
        // one character, so "%PDF" proves the session got the PDF.
        try (InputStream in = download.getInputStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "ISO-8859-1"));
        }
    }

    @Test
    public void configurationWithoutAcceptanceEntries_orWithoutAnswer_stillLoadsTheFeed() throws Exception {
        // Empty acceptance lists: the login's configuration sync and the feed's own read keep the stored flags.
        JSONObject config = TestApp.company().store().rows("configuracoes").get(0);
        for (String list : new String[] {"lgpd", "aceite_imovel_50", "aceite_grupo_3000_participantes"}) config.put(list, new JSONArray());
        // The new login reads the changed configuration, and the new home screen's feed loads with
        // it.
        TestApp.login();
        home = TestApp.home();
        TimelineFragment feed = feed();

        // A configuration request that fails on "load more" still ends the load.
        TestApp.company().route("WebService/getConfiguracoes", call -> "");
        feed.loadMoreView.performClick();
        // Visibility returning to INVISIBLE shows the load ended instead of staying in progress.
        TestApp.waitFor(() -> feed.loadingView.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void salesPointChoice_isStoredAndReported_andTheMenuShowsIt() throws Exception {
        feed();
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        Dialog dialog = TestApp.open(home, "Ana Souza", SalesPointDialog.class);
        Spinner points = dialog.findViewById(R.id.spn_dialog_ponto_venda);
        // Selects the spinner entry that starts with "Loja Shopping"; with several matches the
        // last one wins, and with none the selection is left as it was.
        for (int i = 0; i < points.getCount(); i++) {
            if (points.getItemAtPosition(i).toString().startsWith("Loja Shopping")) points.setSelection(i, false);
        }
        dialog.findViewById(R.id.btn_dialog_ponto_venda_salvar).performClick();
        // The choice reaches the server before the reopened feed logs in again (500 ms later).
        TestApp.waitFor(() -> !TestApp.company().store().rows("ponto_venda_usuario").isEmpty());
        // Saving reopens the feed, so the looper is drained and feed() waits again for the new
        // list.
        TestApp.settle();
        feed();

        assertFalse(dialog.isShowing());
        // Code 1102 for the chosen point is kept locally under this preference key and reaches the
        // server as cod_ponto_venda.
        assertEquals("1102", AFVApplication.getPreferences().getString("74aaea3b97c7cebe2a27762d100f6aec", ""));
        assertEquals("1102", TestApp.company().store().rows("ponto_venda_usuario").get(0).getString("cod_ponto_venda"));
        assertEquals("Loja Shopping", drawer.getItemAtPosition(0));
        assertTrue(NavigationActivity.getCurrentFragment() instanceof TimelineFragment);
    }

    @Test
    public void partnerEmailPrompt_refusesBlockedTerms_thenSavesTheEmail() {
        // Runs before the dialog so the partner-area data it receives is in place when the save
        // button checks the address.
        PartnerAreaData.receive();
        // As the sync dialog does after a sync when no partner e-mail is stored.
        new PartnerEmailDialog(home);
        // The constructor shows the dialog itself; the test takes that dialog from ShadowDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PartnerEmailDialog && dialog.isShowing());
        EditText email = dialog.findViewById(R.id.dialog_email_parceiro_txt_email);

        email.setText("naotem@exemplo.com.br");
        dialog.findViewById(R.id.dialog_email_parceiro_btn_salva).performClick();
        assertEquals("O e-mail do cliente possui termo(s) não permitido(s): naotem", ShadowToast.getTextOfLatestToast());
        // A refused address leaves the dialog open, and the toast names the blocked term it found.
        assertTrue(dialog.isShowing());

        email.setText("ana.souza@exemplo.com.br");
        dialog.findViewById(R.id.dialog_email_parceiro_btn_salva).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("ana.souza@exemplo.com.br", AppDataStore.getConfiguracao().getEmail_conf());
    }
}
