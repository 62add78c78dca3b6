/*
 * Exercises the portfolio screens under a paused main looper. open logs a user into the home
 * screen, openPortfolio enters the portfolio from the menu, and loaded waits until its three
 * indicator cards are drawn before a test reads them. filterTo, details and search are the shared
 * steps: they rescope the portfolio through the hierarchy dialog, open a card's quota list and run
 * a list search, each settling and waiting for the screen it leads to. Expected figures follow the
 * test server's data, and some tests reroute its endpoints to empty answers to check the failure
 * paths.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;
import ids.ViewIds;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;
import support.TestApp;

/** Portfolio jobs from the home menu: indicators and the hierarchy filter, quota lists, overdue quota detail, universe. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PortfolioJobsTest {
    /**
     * Null until open runs, which lets openPortfolio log in the default user only when a test has
     * not chosen another.
     */
    private HomeActivity home;

    /** The home screen with that user logged in before it opens (the news feed it opens on logs in again). */
    private void open(String login, String password) throws Exception {
        // Logs in and opens the home screen with the given credentials.
        home = TestApp.openHome(login, password);
        // The system keeps the connectivity state as a sticky broadcast; the portfolio loads when it arrives.
        home.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void stop() {
        // Stops the servers after every test, whichever user it logged in.
        TestApp.stopServers();
    }

    /** Opens the portfolio from the home menu; it loads when the connectivity broadcast arrives. */
    private void openPortfolio() throws Exception {
        // A test that already called open with other credentials keeps that user.
        if (home == null) open(TestApp.LOGIN, TestApp.PASSWORD);
        TestApp.open(home, "Gestão da carteira", PortfolioFragment.class);
    }

    private PortfolioFragment portfolio() throws Exception {
        // Opens the portfolio and returns it only once its cards are loaded.
        openPortfolio();
        return loaded();
    }

    private static PortfolioFragment loaded() {
        // The current fragment must be the portfolio and ln_graficos must hold its 3 cards before
        // anything is read.
        TestApp.waitFor(() -> NavigationActivity.getCurrentFragment() instanceof PortfolioFragment
                && ((ViewGroup) NavigationActivity.getCurrentFragment().getView().findViewById(R.id.ln_graficos)).getChildCount() == 3);
        return (PortfolioFragment) NavigationActivity.getCurrentFragment();
    }

    private static String percent(PortfolioFragment screen, int card) {
        // card is the child index in ln_graficos: 0, 1 or 2.
        View view = ((ViewGroup) screen.getView().findViewById(R.id.ln_graficos)).getChildAt(card);
        return ((TextView) view.findViewById(R.id.txv_perc_indice)).getText().toString();
    }


    /** Leaves only that row checked in the hierarchy filter and filters; the portfolio reopens scoped to it. */
    private PortfolioFragment filterTo(String row) {
        // The filter is a menu action of the home screen.
        shadowOf(home).clickMenuItem(R.id.action_filtrar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.lsv_filtro_hierarquia);
        // The hierarchy rows arrive asynchronously; the list only shows once filled.
        TestApp.waitFor(() -> rows.getVisibility() == View.VISIBLE);
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks only the rows whose checked state differs from the wanted one: a checked row
            // that is not the target is unchecked, and an unchecked target is checked.
            if (rows.isItemChecked(i) != rows.getItemAtPosition(i).equals(row)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        // Applying the filter reopens the portfolio, so the result is the new fragment returned by
        // loaded.
        dialog.findViewById(R.id.btn_filtro_hierarquia_filtrar).performClick();
        TestApp.settle();
        return loaded();
    }

    /** Taps "ver detalhes" on the card and waits for the quota list it opens. */
    private static <T extends ListFadeFragment> T details(PortfolioFragment screen, int card, Class<T> type) {
        ((ViewGroup) screen.getView().findViewById(R.id.ln_graficos)).getChildAt(card).findViewById(R.id.ln_ver_detalhes).performClick();
        // Runs the click's posted work before waiting for the list to finish its fade-in.
        TestApp.settle();
        TestApp.waitFor(() -> type.isInstance(NavigationActivity.getCurrentFragment())
                && ((ListFadeFragment) NavigationActivity.getCurrentFragment()).fadeShown);
        // The cast is checked by the wait above.
        return type.cast(NavigationActivity.getCurrentFragment());
    }

    private static String total(ListFragment list) {
        // The footer total is compared as formatted text.
        return ((TextView) list.getView().findViewById(R.id.txv_valor_total_footer)).getText().toString();
    }

    /** Picks the search criterion (as the spinner's popup does), types the text and presses Enter. */
    static void search(ListFragment list, String criterion, String text) {
        Spinner criteria = list.getView().findViewById(R.id.spinner_pesquisa);
        for (int i = 0; i < criteria.getCount(); i++) {
            // setSelection without animation, as a popup pick would do; the spinner's item text
            // must equal the criterion exactly.
            if (criteria.getItemAtPosition(i).equals(criterion)) criteria.setSelection(i, false);
        }
        // Lets the selection listener run before text is typed.
        TestApp.settle();
        EditText field = list.getView().findViewById(R.id.edt_pesquisa);
        field.setText(text);
        // The search runs on the Enter key's up event.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestApp.settle();
    }

    private static String money(double value) {
        // Uses the app's own currency format, so expected totals match the screen's formatting.
        return AppHelper.getCurrencyFormat().format(value);
    }

    @Test
    public void indicators_ofTheWholeHierarchy_thenOfTheFilteredPartner() throws Exception {
        // Checks the three indicator percentages for the whole hierarchy, then for one partner.
        PortfolioFragment screen = portfolio();
        // 8 quotas under the agency: 4 up to date, 3 overdue, 1 cancelled.
        assertEquals("50,00%", percent(screen, 0));
        // 3 overdue of 8 quotas = 37,50%.
        assertEquals("37,50%", percent(screen, 1));
        // 1 cancelled of 8 = 12,50%.
        assertEquals("12,50%", percent(screen, 2));
        ViewGroup pie = ((ViewGroup) screen.getView().findViewById(R.id.ln_graficos)).getChildAt(0).findViewById(R.id.grafico_pizza_indice);
        // The first card's pie container holds a single chart view.
        assertEquals(1, pie.getChildCount());

        // Scoping to one partner recomputes the same cards from its quotas only.
        screen = filterTo("Parceiro: Parceiro Alfa");
        // Parceiro Alfa and its commissioned point: 2 up to date, 2 overdue.
        assertEquals("50,00%", percent(screen, 0));
        // 2 overdue of 4 = 50,00%, and with none cancelled the third card is 0,00%.
        assertEquals("50,00%", percent(screen, 1));
        assertEquals("0,00%", percent(screen, 2));
    }

    @Test
    public void quotaLists_ofTheChosenPartner_withSearchAndTotals() throws Exception {
        // Checks the up-to-date and overdue quota lists of one partner, their totals, and how a
        // search narrows them.
        portfolio();
        PortfolioFragment screen = filterTo("Parceiro: Parceiro Alfa");
        CotasAdimplentesFragment compliant = details(screen, 0, CotasAdimplentesFragment.class);
        // The list sets the action bar title.
        assertEquals("Cotas Adimplentes", home.getActionBar().getTitle());
        assertEquals(2, compliant.getListAdapter().getCount());
        assertEquals("Marcos Pereira", ((br.newm.afvconsorcio.model.CotaAdimplenteModel) compliant.getListAdapter().getItem(0)).getNome_consorciado());
        // Two quotas sum to 365 000; the group 5501 search keeps the 280 000 one.
        assertEquals(money(365000), total(compliant));
        search(compliant, "Grupo", "5501");
        assertEquals(1, compliant.getListAdapter().getCount());
        assertEquals(money(280000), total(compliant));

        // Back to the portfolio, which reloads; loaded waits for it before the overdue card is
        // opened.
        NavigationActivity.popFragment();
        TestApp.settle();
        OverdueQuotasFragment overdue = details(loaded(), 1, OverdueQuotasFragment.class);
        assertEquals(2, overdue.getListAdapter().getCount());
        // 1380 * 3 + 2950.75 = 7090.75, three equal installments of one quota plus the other
        // quota's overdue value.
        assertEquals(money(1380 * 3 + 2950.75), total(overdue));
        // Lower-case text still finds one quota.
        search(overdue, "Nome do consorciado", "roberto");
        assertEquals(1, overdue.getListAdapter().getCount());
        assertEquals(money(2950.75), total(overdue));
    }

    @Test
    public void quotaSearch_byEachCriterion_andNothingFound() throws Exception {
        // Runs each search criterion of both quota lists, and a search that matches nothing.
        portfolio();
        PortfolioFragment screen = filterTo("Parceiro: Parceiro Alfa");
        CotasAdimplentesFragment compliant = details(screen, 0, CotasAdimplentesFragment.class);
        search(compliant, "Data da alocação", "03/2026");
        // The date search keeps the 85 000 quota, which is 365 000 less the 280 000 one.
        assertEquals(money(85000), total(compliant));
        // Upper-case text still finds the 280 000 quota, so the name search ignores case.
        search(compliant, "Nome do consorciado", "FERNANDA");
        assertEquals(money(280000), total(compliant));
        search(compliant, "Grupo", "99");
        assertEquals(0, compliant.getListAdapter().getCount());
        assertEquals(money(0), total(compliant));
        // With no match, the list's empty view shows this message and the total is zero.
        assertEquals("Nenhuma cota adimplente encontrada", ((TextView) compliant.getView().findViewById(0x00ff0001)).getText().toString());

        NavigationActivity.popFragment();
        TestApp.settle();
        OverdueQuotasFragment overdue = details(loaded(), 1, OverdueQuotasFragment.class);
        search(overdue, "Cidade / Estado", "santos");
        assertEquals(money(2950.75), total(overdue));
        search(overdue, "Status", "3 PARCELAS");
        // 1380 * 3 = 4140, the quota with three overdue installments.
        assertEquals(money(4140), total(overdue));
        search(overdue, "Grupo", "4401");
        assertEquals(money(4140), total(overdue));
    }

    @Test
    public void quotaLists_withNoListFromTheServer_closeBackToThePortfolio() throws Exception {
        // Checks that each quota list returns to the portfolio with the connection message when
        // the server sends an empty body.
        portfolio();
        PortfolioFragment screen = filterTo("Parceiro: Parceiro Alfa");
        // The server answers both list calls with an empty body, as on an internal error; the overdue one only
        // after a search was made while it was awaited, which finds nothing.
        CountDownLatch searched = new CountDownLatch(1);
        TestApp.company().route("WebService/getCotasCarteiraAdimplencia", call -> "");
        // The server thread blocks on the latch, so the list screen stays open with its request
        // pending.
        TestApp.company().route("WebService/getCotasCarteiraAtraso", call -> {
            searched.await();
            return "";
        });
        for (int card = 0; card < 2; card++) {
            ((ViewGroup) screen.getView().findViewById(R.id.ln_graficos)).getChildAt(card).findViewById(R.id.ln_ver_detalhes).performClick();
            if (card == 1) {
                try {
                    // Idles only the main looper, so the overdue list screen is shown while its
                    // request is still blocked.
                    shadowOf(Looper.getMainLooper()).idle();
                    ListFragment overdue = (OverdueQuotasFragment) NavigationActivity.getCurrentFragment();
                    ((EditText) overdue.getView().findViewById(R.id.edt_pesquisa)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    // A search made before the list has arrived finds nothing.
                    assertEquals(0, overdue.getListAdapter().getCount());
                } finally {
                    // Released in finally so the blocked server thread is freed even when an
                    // assertion fails.
                    searched.countDown();
                }
            }
            TestApp.settle();
            // After the empty answer, the list closes and the same portfolio fragment instance is
            // current again.
            assertEquals("card " + card, screen, NavigationActivity.getCurrentFragment());
            assertEquals(home.getString(R.string.conexao_indisponivel), ShadowToast.getTextOfLatestToast());
            // Cleared so the next card's toast is checked on its own.
            ShadowToast.reset();
        }
    }

    @Test
    public void commissionedUser_getsTheQuotaButtons_withTheSalesOfItsOwnPoint() throws Exception {
        // Logs in the commissioned user instead of the default one.
        open("parceiro", "parceiro123");
        openPortfolio();
        PortfolioFragment screen = (PortfolioFragment) NavigationActivity.getCurrentFragment();
        View buttons = screen.getView().findViewById(R.id.ln_botoes_comissionado);
        // This user gets the quota buttons and no indicator cards.
        TestApp.waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) screen.getView().findViewById(R.id.ln_graficos)).getChildCount());

        screen.getView().findViewById(R.id.btn_clientes_adimplentes).performClick();
        TestApp.settle();
        TestApp.waitFor(() -> NavigationActivity.getCurrentFragment() instanceof CotasAdimplentesFragment
                && ((ListFadeFragment) NavigationActivity.getCurrentFragment()).fadeShown);
        CotasAdimplentesFragment compliant = (CotasAdimplentesFragment) NavigationActivity.getCurrentFragment();
        // The list holds the single quota of the user's own point, worth 18 000.
        assertEquals(1, compliant.getListAdapter().getCount());
        assertEquals(money(18000), total(compliant));
    }

    @Test
    public void overdueQuota_boletoOfTheChosenInstallments_emailShareAndCall() throws Exception {
        // Covers the overdue quota detail: selecting installments, generating a boleto, e-mailing
        // and sharing it, and dialing.
        portfolio();
        OverdueQuotasFragment overdue = details(filterTo("Parceiro: Parceiro Alfa"), 1, OverdueQuotasFragment.class);
        ListView list = overdue.getListView();
        int row = 0;
        while (!"Juliana Costa".equals(((br.newm.afvconsorcio.model.CotaAtrasadaModel) list.getItemAtPosition(row)).getNm_consorciado())) row++;
        // The adapter's row view is built directly and its container clicked, which opens the
        // quota detail.
        list.getAdapter().getView(row, null, list).findViewById(ViewIds.container).performClick();
        TestApp.settle();
        DetalheCotaAtrasadaFragment detail = (DetalheCotaAtrasadaFragment) NavigationActivity.getCurrentFragment();
        ViewGroup installments = detail.getView().findViewById(R.id.ln_parcelas_atrasadas);
        // The chosen quota has three overdue installments, each drawn as a child row.
        TestApp.waitFor(() -> installments.getChildCount() == 3);

        // "Select all" ticks every installment and the total follows; unticking it clears both.
        TextView selected = detail.getView().findViewById(R.id.txv_valor_selecionado);
        CheckBox all = detail.getView().findViewById(R.id.chk_todas_parcela_atrasada);
        all.performClick();
        assertTrue(((CheckBox) installments.getChildAt(1).findViewById(R.id.chk_parcela_atrasada)).isChecked());
        // Selecting all gives 3 * 1380 = 4140; unticking clears every box and sets the total to
        // zero.
        assertEquals("Valor total selecionado: " + money(1380 * 3), selected.getText().toString());
        all.performClick();
        assertEquals("Valor total selecionado: " + money(0), selected.getText().toString());

        // No installment chosen: the screen says so and asks the server for nothing.
        detail.getView().findViewById(R.id.btn_gerar_boleto).performClick();
        TestApp.settle();
        // The refusal shows as a toast, and no boleto row reaches the server store.
        assertEquals("Selecione ao menos uma parcela para gerar o boleto", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestApp.company().store().rows("boletos_cota").size());

        ((CheckBox) installments.getChildAt(0).findViewById(R.id.chk_parcela_atrasada)).performClick();
        ((CheckBox) installments.getChildAt(2).findViewById(R.id.chk_parcela_atrasada)).performClick();
        // Installments 0 and 2 give 2 * 1380 = 2760.
        assertEquals("Valor total selecionado: " + money(2760), ((TextView) detail.getView().findViewById(R.id.txv_valor_selecionado)).getText().toString());
        detail.getView().findViewById(R.id.btn_gerar_boleto).performClick();
        TestApp.waitFor(() -> detail.getView().findViewById(R.id.ln_boleto_gerado).getVisibility() == View.VISIBLE);
        List<JSONObject> boletos = TestApp.company().store().rows("boletos_cota");
        // The server stores the chosen installment numbers joined by a comma.
        assertEquals("5,7", boletos.get(0).getString("parcelas"));
        String barcode = ((TextView) detail.getView().findViewById(R.id.txv_cd_barras)).getText().toString();
        // The shown barcode is grouped with spaces and dots; removing them gives the stored
        // digits.
        assertEquals(boletos.get(0).getString("CD_Barra"), barcode.replaceAll("[ .]", ""));

        detail.getView().findViewById(R.id.btn_enviar_email).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        // The dialog is prefilled with the client's address before more recipients are added.
        assertEquals("juliana.costa@exemplo.com.br", ((EditText) email.findViewById(R.id.dialog_email_plano_edt_emails)).getText().toString());
        ((EditText) email.findViewById(R.id.dialog_email_plano_edt_emails)).setText("juliana.costa@exemplo.com.br, cobranca@exemplo.com.br");
        email.findViewById(R.id.dialog_email_plano_btn_ok).performClick();
        TestApp.waitFor(() -> "E-mail enviado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("juliana.costa@exemplo.com.br, cobranca@exemplo.com.br",
                TestApp.company().store().rows("emails_boleto_cota").get(0).getString("emails"));

        detail.getView().findViewById(R.id.btn_compartilhar).performClick();
        // Sharing starts a chooser, which carries the real share intent in EXTRA_INTENT.
        Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The link ends with the stored boleto's hash.
        assertTrue(link, link.endsWith("_v1.39/EnviarEmail/gerarDocumento-cota-" + boletos.get(0).getString("hash")));
        // Fetching the link returns a document naming the client and the chosen installments.
        try (java.io.InputStream in = new java.net.URL(link).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Juliana Costa - parcelas 5,7"));
        }

        detail.getView().findViewById(R.id.img_ligar).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        // The phone icon opens the dialer with the number rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:1932323232", call.getDataString());
    }

    @Test
    public void rewardUniverse_showsTheClosingsOfTheSalesPoint() throws Exception {
        // Opens the reward universe and checks the latest closing's figures.
        PortfolioFragment screen = portfolio();
        screen.getView().findViewById(R.id.btn_universo_canopus).performClick();
        TestApp.settle();
        CanopusUniverseFragment universe = (CanopusUniverseFragment) NavigationActivity.getCurrentFragment();
        ViewGroup cards = universe.getView().findViewById(R.id.ln_lista_cotas);
        // Two closings are listed, and child 0 is the latest.
        TestApp.waitFor(() -> cards.getChildCount() == 2);
        View latest = cards.getChildAt(0);
        assertEquals("Apuração: 12/2026", ((TextView) latest.findViewById(R.id.txv_nr_fechamento)).getText().toString());
        // All 8 quotas were allocated in the closing's period: 956 000 sold, 21 000 cancelled, 488 000 overdue.
        assertEquals(money(956000), ((TextView) latest.findViewById(R.id.txv_vl_total_universo)).getText().toString());
        // Net value: 956 000 sold − 21 000 cancelled − 488 000 overdue = 447 000.
        assertEquals(money(447000), ((TextView) latest.findViewById(R.id.txv_vl_liquido_universo)).getText().toString());
        assertEquals("4 estrelas", ((TextView) latest.findViewById(R.id.txv_nr_classificacao_universo)).getText().toString());
        assertEquals(money(6705), ((TextView) latest.findViewById(R.id.txv_vl_premiação)).getText().toString());
    }

    @Test
    public void failedUniverseAndIndicatorFetches_hideTheLoading_andShowTheError() throws Exception {
        // Checks that failed universe and indicator calls hide their loading views and toast an
        // error.
        PortfolioFragment screen = portfolio();
        // The server answers with an empty body, as on an internal error.
        TestApp.company().route("WebService/getUniversoCarteira.php", call -> "");
        TestApp.click(screen.getView().findViewById(R.id.btn_universo_canopus));
        CanopusUniverseFragment universe = TestApp.current(CanopusUniverseFragment.class);
        // The loading view is gone even though the data call failed.
        assertEquals("universe loading view (8 = GONE)", View.GONE, universe.getView().findViewById(R.id.loading_universo_canopus).getVisibility());
        assertEquals("Erro ao buscar dados", ShadowToast.getTextOfLatestToast());

        TestApp.company().route("WebService/getPercIndicadores.php", call -> "");
        // Reopening the portfolio makes it call the rerouted indicators endpoint.
        screen = TestApp.open(home, "Gestão da carteira", PortfolioFragment.class);
        assertEquals("loading bar (8 = GONE)", View.GONE, screen.getView().findViewById(R.id.loading).getVisibility());
        // After the failure the content is shown and the loading bar hidden.
        assertEquals("content (0 = VISIBLE)", View.VISIBLE, screen.getView().findViewById(R.id.scv_conteudo).getVisibility());
        assertEquals("Erro ao buscar Cliente", ShadowToast.getTextOfLatestToast());
    }
}
