/*
 * Exercises the partner area screens reached from the home menu under Robolectric: the e-mail
 * settings form and its checks, the assemblies list, their results and the probable winners with a
 * group filter. Before each test the server's assembly dates are moved relative to today, then the
 * partner data is received and the home activity is built, so the lists depend on the current
 * date. Helpers open the area, press its buttons with touch events, read the fragment in the
 * content frame and check that back restores the earlier screen and its title.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import app.store.AppDataStore;
import app.sync.PartnerAreaData;
import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import support.TestApp;

/** Partner area from the home menu: e-mail settings against the blocked terms, assemblies, results, probable winners. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PartnerAreaJobsTest {
    /**
     * Dates written into the server's assembly rows use this pattern.
     */
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private HomeActivity home;
    /**
     * After setUp this holds the date ten days ago, the past assembly's date, which the results
     * header is checked against.
     */
    private Calendar day;

    @Before
    public void open() throws Exception {
        TestApp.startServers();
        TestApp.login();
        // The replacement's assemblies: number 1 held 10 days ago (it has results), number 2 in 10 days.
        day = Calendar.getInstance();
        // day goes +10 days for assembly 2, then −20, ending at −10 days for assembly 1; the rows
        // must change before receive copies them.
        day.add(Calendar.DATE, 10);
        TestApp.company().store().find("assembleias", "id_assembleia", 2).put("data_assembleia", ISO.format(day.getTime()));
        day.add(Calendar.DATE, -20);
        TestApp.company().store().find("assembleias", "id_assembleia", 1).put("data_assembleia", ISO.format(day.getTime()));
        // Receives after the dates change and before the activity is built, so the screens read
        // the moved dates.
        PartnerAreaData.receive();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.settle();
    }

    @After
    public void stop() {
        TestApp.stopServers();
    }

    /**
     * Read fresh on each call because navigation replaces the fragment in the content frame.
     */
    private Fragment shown() {
        return home.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the partner area from the menu and presses and releases one of its buttons. */
    private Fragment partnerArea(int button) {
        TestApp.open(home, "Área do Parceiro", PartnerAreaFragment.class);
        View view = shown().getView().findViewById(button);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5,5) make a tap through touch handling, which
        // performClick does not go through.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        TestApp.settle();
        return shown();
    }

    /**
     * Types the address into the confirmation field and saves; settle runs the save's posted work
     * before the toast is read.
     */
    private void save(Fragment settings, String email) {
        ((EditText) settings.getView().findViewById(R.id.txt_configuracoes_sistema_email_confirmacao)).setText(email);
        settings.getView().findViewById(R.id.btn_configuracoes_sistema_salvar).performClick();
        TestApp.settle();
    }

    @Test
    public void emailSettings_refuseBlockedTermsAndBadAddresses_thenSave() {
        Fragment settings = partnerArea(R.id.ln_botao_area_parceiro_configuracoes);
        assertTrue(settings instanceof ConfiguracoesFragment);

        // tb_termo holds the replacement's terms "naotem", "semmail" and "teste".
        save(settings, "teste.semmail@exemplo.com.br");
        // Both terms found in the address are named, in the order shown.
        assertEquals("O e-mail do cliente possui termo(s) não permitido(s): semmail, teste", ShadowToast.getTextOfLatestToast());
        save(settings, "parceiro@exemplo");
        assertEquals("Digite apenas e-mail válido", ShadowToast.getTextOfLatestToast());
        save(settings, "");
        assertEquals("Digite o e-mail para a cópia do parceiro", ShadowToast.getTextOfLatestToast());
        // None of the three refusals stored anything.
        assertEquals(null, AppDataStore.getConfiguracao().getEmail_conf());

        save(settings, "parceiro@exemplo.com.br");
        assertEquals("parceiro@exemplo.com.br", AppDataStore.getConfiguracao().getEmail_conf());
        // The saved address is also kept in the preferences under that key.
        assertEquals("parceiro@exemplo.com.br", AFVApplication.getPreferences().getString("f239fd3fcf57311b799c24c8ec2f1316", ""));

        back(PartnerAreaFragment.class, "Área do Parceiro");
    }

    @Test
    public void assemblies_thenResults_thenProbableWinnersByGroupAndDate() {
        Fragment assemblies = partnerArea(R.id.ln_botao_area_parceiro_assembleias);
        TestApp.waitFor(() -> ((AssembleiaFragment) assemblies).fadeShown);
        // The coming assembly; the past one has the results.
        assertEquals(1, ((AssembleiaFragment) assemblies).getListAdapter().getCount());

        assemblies.getView().findViewById(R.id.btn_area_parceiro_resultado_assembleia).performClick();
        TestApp.settle();
        ResultadoAssembleiaFragment results = (ResultadoAssembleiaFragment) shown();
        // The past assembly has two result rows; row 1 is built from the adapter and its
        // pedra_chave_2 field read.
        TestApp.waitFor(() -> results.getListAdapter().getCount() == 2);
        assertEquals("Assembleia de " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime()), ((TextView) results.getView().findViewById(R.id.txv_resultado_assembleia_data)).getText().toString());
        View row = results.getListAdapter().getView(1, null, results.getListView());
        assertEquals("1357", ((TextView) row.findViewById(R.id.txv_resultado_assembleia_pedra_chave_2)).getText().toString());

        // Back leaves the results for the assemblies, the action bar's button them for the partner area.
        back(AssembleiaFragment.class, "Assembleias");
        // The action bar's home item is clicked through the shadow activity.
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(android.R.id.home);
        TestApp.settle();
        assertTrue(shown() instanceof PartnerAreaFragment);
        assertEquals("Área do Parceiro", home.getActionBar().getTitle());

        ContemplatedFragment winners = (ContemplatedFragment) clickWinners();
        Spinner groups = winners.getView().findViewById(R.id.spn_provaveis_contemplados_grupo);
        // Before filtering, two probable winners are listed.
        TestApp.waitFor(() -> winners.fadeShown && winners.getListAdapter().getCount() == 2);
        assertEquals("20/11/2026", ((TextView) winners.getView().findViewById(R.id.txv_provaveis_contemplados_data)).getText().toString());
        // Selects, without animation, the position whose item is 5501; the count then drops from 2
        // to 1.
        for (int i = 0; i < groups.getCount(); i++) {
            if ("5501".equals(groups.getItemAtPosition(i))) groups.setSelection(i, false);
        }
        TestApp.settle();
        TestApp.waitFor(() -> winners.fadeShown && winners.getListAdapter().getCount() == 1);
        // Back from the winners goes to the assemblies screen that opened them, then to the
        // partner area.
        back(AssembleiaFragment.class, "Assembleias");
        back(PartnerAreaFragment.class, "Área do Parceiro");
    }

    /** Back returns to the screen before, which shows its own title again. */
    private void back(Class<? extends Fragment> screen, String title) {
        home.onBackPressed();
        TestApp.settle();
        assertTrue(screen.isInstance(shown()));
        assertEquals(title, home.getActionBar().getTitle());
    }

    /**
     * Reaches the winners through the assemblies screen, the only path the area offers here.
     */
    private Fragment clickWinners() {
        Fragment assemblies = partnerArea(R.id.ln_botao_area_parceiro_assembleias);
        assemblies.getView().findViewById(R.id.btn_area_parceiro_provaveis_contemplados).performClick();
        TestApp.settle();
        return shown();
    }
}
