/*
 * Robolectric tests in paused looper mode, so each step waits with waitFor or settle for posted
 * work before asserting. Each test logs in through TestApp and keeps the company server so it can
 * inspect or edit stored rows, and tearDown stops the servers after every test. One test accepts a
 * term through the terms dialog and checks the stored e-mails. The other switches off an LGPD
 * entry in the server's settings and checks that Planos and Vendas stay blocked until the addendum
 * is signed.
 */
package app.client;

import static support.TestApp.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.HomeActivity;
import ids.ViewIds;
import server.CompanyServer;
import support.TestApp;

/** Acceptances and the LGPD gates, from the home menu against the replacement. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AceitesJobsTest {
    CompanyServer server;
    HomeActivity home;

    /**
     * Sets home and server, which every test uses, so each test calls this first.
     */
    private void openHomeAs(String login, String password) throws Exception {
        home = TestApp.openHome(login, password);
        server = TestApp.company();
    }

    @After
    public void tearDown() {
        TestApp.stopServers();
    }

    @Test
    public void acceptingATermRecordsItWithTheEmailsAndReloadsTheList() throws Exception {
        openHomeAs(TestApp.LOGIN, TestApp.PASSWORD);
        AceitesFragment aceites = open(home, "Aceites", AceitesFragment.class);
        // Two pending acceptances are expected for this login; accepting one should bring the
        // count down to 1.
        waitFor(() -> aceites.getListAdapter().getCount() == 2);
        // Clicking the first item opens the terms dialog that dialog() then returns.
        aceites.getListView().performItemClick(null, 0, 0);
        Dialog terms = dialog();
        // The terms page loads while one of its images fails: the page shows, so the terms can be accepted.
        loadWithFailedImage(terms.findViewById(ViewIds.webView));
        assertTrue("Aceitar enabled", terms.findViewById(ViewIds.acceptButton).isEnabled());
        assertTrue("e-mail enabled", terms.findViewById(ViewIds.emailInput).isEnabled());
        ((EditText) terms.findViewById(ViewIds.emailInput)).setText("ana@exemplo.com.br, gerente@exemplo.com.br");
        // The e-mails were typed with a space after the comma; the assertion below expects them
        // stored without it.
        click(terms.findViewById(ViewIds.acceptButton));
        waitFor(() -> aceites.getListAdapter().getCount() == 1);
        // Finds the recorded acceptance by its tipo among the aceites_realizados rows in the
        // server's store.
        JSONObject aceite = server.store().find("aceites_realizados", "tipo", "lgpd");
        assertEquals("ana@exemplo.com.br,gerente@exemplo.com.br", aceite.optString("email"));
    }

    /** The page load as the WebView reports it to its client when an image of the page cannot be fetched. */
    private static void loadWithFailedImage(WebView web) {
        // Calls the client registered on the WebView directly, in the order a real load would:
        // page started, sub-resource error, page finished.
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        String page = web.getUrl();
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://docs.example/viewer_logo.png"); }
            // Not the main frame, so the error belongs to an image and not to the page itself.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        client.onPageStarted(web, page, null);
        client.onReceivedError(web, image, error);
        client.onPageFinished(web, page);
        settle();
    }

    /** The OK of the showing LGPD notice (the sales list may show its progress dialog over it). */
    static View blockNotice() {
        // A one-element array lets the lambda hand back the view, because captured locals must be
        // effectively final.
        View[] ok = new View[1];
        waitFor(() -> {
            // Checks every dialog shown so far and keeps the last one still showing that has the
            // yes button.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.findViewById(R.id.dialog_sim_nao_btn_sim) != null) ok[0] = d.findViewById(R.id.dialog_sim_nao_btn_sim);
            return ok[0] != null;
        });
        return ok[0];
    }

    /**
     * Planos leads a blocked user to the acceptances, Vendas back to the news; here a user without a default sales
     * point, who works for his only one.
     */
    @Test
    public void anUnsignedLgpdAddendumBlocksPlansAndSales() throws Exception {
        openHomeAs("parceiro", "parceiro123");
        // Edits the first configuracoes row in the server's store directly: its first lgpd entry
        // gets ok false and a message, which turns the gate on for this login.
        JSONObject lgpd = server.store().rows("configuracoes").get(0).getJSONArray("lgpd").getJSONObject(0);
        lgpd.put("ok", false).put("msg", "Assine o aditivo LGPD para continuar.");

        open(home, "Planos", ProductSelectFragment.class);
        // Dismissing the notice opened from Planos is expected to land on Aceites, with the LGPD
        // addendum first in the list.
        click(blockNotice());
        AceitesFragment aceites = current(AceitesFragment.class);
        waitFor(() -> aceites.getListAdapter().getCount() > 0);
        assertEquals("lgpd", ((br.newm.afvconsorcio.model.AceiteModel) aceites.getListAdapter().getItem(0)).getTipo());

        open(home, "Vendas", SalesFragment.class);
        click(blockNotice());
        // Dismissing the notice opened from Vendas returns to the timeline instead.
        current(TimelineFragment.class);

        // The addendum signed in Aceites lifts the block: Planos stays open.
        AceitesFragment signing = open(home, "Aceites", AceitesFragment.class);
        waitFor(() -> signing.getListAdapter().getCount() > 0);
        signing.getListView().performItemClick(null, 0, 0);
        Dialog terms = dialog();
        ((EditText) terms.findViewById(ViewIds.emailInput)).setText("ana@exemplo.com.br");
        click(terms.findViewById(ViewIds.acceptButton));
        // Waits until the server has stored the signature before reopening the menus, so the
        // checks below see the unblocked state.
        waitFor(() -> server.store().find("aceites_realizados", "tipo", "lgpd") != null);
        open(home, "Vendas", SalesFragment.class);
        open(home, "Planos", ProductSelectFragment.class);
        // No LGPD notice may be showing after both menus are opened again.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown.isShowing() && shown.findViewById(R.id.dialog_sim_nao_btn_sim) != null);
        // Planos was opened last, so it must be the current fragment and not Aceites.
        assertTrue(br.newm.afvconsorcio.app.NavigationActivity.getCurrentFragment() instanceof ProductSelectFragment);
    }
}
