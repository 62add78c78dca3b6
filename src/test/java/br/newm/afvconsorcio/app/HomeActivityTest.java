/*
 * Checks HomeActivity's navigation under Robolectric with a paused main looper: each drawer
 * entry's screen or dialog, the back stack depth from getStackSize, the action bar's home button,
 * and fragment changes after the state is saved. open gives each test a home screen whose stack
 * holds only the news feed, and drawer is the menu list the tests look entries up in. Fragment
 * changes go through NavigationActivity's static methods and take effect only once TestApp.settle
 * has run the looper.
 */
package br.newm.afvconsorcio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import app.client.AceitesFragment;
import app.client.ClientesFragment;
import app.client.PartnerAreaFragment;
import app.client.PortfolioFragment;
import app.client.ProductSelectFragment;
import app.client.ReportFragment;
import app.client.SalesFragment;
import app.client.TimelineFragment;
import app.dialog2.AboutDialog;
import app.dialog2.ExitConfirmDialog;
import app.dialog2.SalesPointDialog;
import app.dialog2.UpdateDialog;
import br.newm.afvconsorcio.R;
import support.TestApp;

/** Home screen and navigation: the drawer menu, the fragment stack, back and the indicator. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeActivityTest {
    private HomeActivity home;
    private ListView drawer;

    @Before
    public void open() throws Exception {
        home = TestApp.openHome();
        drawer = home.findViewById(R.id.home_drawer_list);
    }

    @After
    public void stop() {
        TestApp.stopServers();
    }

    @Test
    public void eachMenuItem_opensWhatItNames() {
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Planos", ProductSelectFragment.class);
        screens.put("Vendas", SalesFragment.class);
        screens.put("Clientes", ClientesFragment.class);
        screens.put("Aceites", AceitesFragment.class);
        screens.put("Gestão da carteira", PortfolioFragment.class);
        screens.put("Área do Parceiro", PartnerAreaFragment.class);
        screens.put("Relatório", ReportFragment.class);
        screens.put("Portal de Notícias", TimelineFragment.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            TestApp.open(home, screen.getKey(), screen.getValue());
            // The depth stays 1 for every entry, so a menu entry replaces the root screen instead
            // of pushing onto it.
            assertEquals(1, home.getStackSize());
            // The menu label is the title, unless the screen sets its own (the plan query's).
            assertEquals(screen.getKey().equals("Planos") ? "Consulta de planos" : screen.getKey(), home.getActionBar().getTitle());
        }

        Map<String, Class<?>> dialogs = new LinkedHashMap<>();
        dialogs.put("Atualização", UpdateDialog.class);
        dialogs.put("Sobre o AFV", AboutDialog.class);
        dialogs.put("Sair", ExitConfirmDialog.class);
        dialogs.put("Ana Souza", SalesPointDialog.class);
        for (Map.Entry<String, Class<?>> dialog : dialogs.entrySet()) {
            // Opened as Dialog.class so that a wrong type shows up in the assertion message next
            // to its menu label.
            Dialog shown = TestApp.open(home, dialog.getKey(), Dialog.class);
            assertEquals(dialog.getKey(), dialog.getValue(), shown.getClass());
            assertTrue(shown.isShowing());
            // Dismissed so that each dialog is closed before the next menu entry is opened.
            shown.dismiss();
        }
    }

    @Test
    public void backPopsTheStack_andTheIndicatorFollowsTheDepth() {
        DrawerLayout drawerLayout = home.findViewById(R.id.home_drawer_layout);
        // Pushes a screen over the feed to get a depth of 2.
        NavigationActivity.addFragment(new SalesFragment());
        TestApp.settle();
        assertEquals(2, home.getStackSize());

        // At depth 2 the home button pops the stack and does not open the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home);   // the back arrow
        TestApp.settle();
        assertEquals(1, home.getStackSize());
        assertTrue(NavigationActivity.getCurrentFragment() instanceof TimelineFragment);
        assertEquals("Portal de Notícias", home.getActionBar().getTitle());
        assertFalse(drawerLayout.isDrawerOpen(drawer));

        // At depth 1 the same button opens the drawer instead.
        shadowOf(home).clickMenuItem(android.R.id.home);   // the menu icon
        // Sixty steps of 16 ms, about 960 ms, call computeScroll by hand to move the slide
        // forward, since no frames are drawn here.
        for (int frame = 0; frame < 60; frame++) {        // the slide, frame by frame (nothing draws here)
            drawerLayout.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        assertTrue(drawerLayout.isDrawerOpen(drawer));
    }

    @Test
    public void aScreenSwitchRefusedAfterTheStateWasSaved_leavesLaterSwitchesWorking() {
        // A second home screen is built so that its lifecycle can be driven through the
        // controller.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        TestApp.settle();
        screen.pause().saveInstanceState(new Bundle()).stop();
        // Once the state is saved, the switch is refused and returns null.
        assertNull(NavigationActivity.replaceFragment(new SalesFragment()));

        screen.restart().resume();
        // After restart and resume, a switch is accepted again and becomes the current fragment
        // once settled.
        assertNotNull(NavigationActivity.replaceFragment(new SalesFragment()));
        TestApp.settle();
        assertTrue(NavigationActivity.getCurrentFragment() instanceof SalesFragment);
    }

    @Test
    public void backAtTheRoot_staysOnTheNewsFeed() {
        // Back at a depth of 1 keeps the feed and does not finish the activity.
        home.onBackPressed();
        TestApp.settle();

        assertEquals(1, home.getStackSize());
        assertTrue(NavigationActivity.getCurrentFragment() instanceof TimelineFragment);
        assertFalse(home.isFinishing());
    }
}
