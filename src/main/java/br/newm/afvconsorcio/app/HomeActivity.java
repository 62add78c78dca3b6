/*
 * Hosts the signed-in app. It shows NavigationActivity's fragment stack beside a side menu whose
 * rows map, by label, to screens or dialogs. It also drives automatic sync with a Handler timer
 * that re-posts itself while the activity lives. Stored preference flags decide whether auto sync
 * runs, whether it is a full sync, whether the sync dialog opens at start, and which name heads
 * the menu. The home button serves the partner-area back stack, the navigator's back mode and the
 * drawer, checked in that order.
 */
package br.newm.afvconsorcio.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import adapter.HomeMenuAdapter;
import app.client.AceitesFragment;
import app.client.ClientesFragment;
import app.client.PartnerAreaFragment;
import app.client.PortfolioFragment;
import app.client.ProductSelectFragment;
import app.client.ReportFragment;
import app.client.SalesFragment;
import app.client.TimelineFragment;
import app.dialog2.SyncDialog;
import app.dialog2.AboutDialog;
import app.dialog2.ExitConfirmDialog;
import app.dialog2.SalesPointDialog;
import app.dialog2.UpdateDialog;
import app.sync.ResultCallback;
import app.sync.SyncManager;
import app.ui.ToastUtils;
import app.util.AppHelper;
import br.newm.afvconsorcio.R;

/**
 * Main screen after login: the fragment stack of NavigationActivity in content_frame and a side
 * menu. The action bar's home button opens the menu, or goes back while more than one screen is
 * stacked or a partner-area screen is shown.
 */
public class HomeActivity extends NavigationActivity implements AdapterView.OnItemClickListener {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Set by setUpIndicatorMode. When true, the home button acts as Back instead of toggling the
     * drawer.
     */
    private boolean backMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.home_drawer_layout);
        drawerList = findViewById(R.id.home_drawer_list);
        drawerList.setOnItemClickListener(this);

        setupDrawerMenu();

        // NavigationActivity starts with no saved state, so the stack always begins at the news
        // portal.
        NavigationActivity.replaceFragment(new TimelineFragment());

        // This first call starts the repeating cycle. Auto sync needs the flag read second in the
        // condition below (default false) to be set, and the dialog needs it clear, so at most one
        // of them runs here.
        autoSync();
        // A first sync that auto sync does not run is received through the sync dialog, which then
        // offers receiving only.
        if (prefs.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true) && !prefs.getBoolean("578d856bdebc4b40dd7557b2309cc518", false)) {
            new SyncDialog(this).show();
        }
    }

    /**
     * Auto sync, when the server's configuration enables it, starts here and is tried again every
     * configured number of minutes (the task itself skips a run that is not due yet). A pending
     * first sync or a stale-data block makes it a full sync.
     */
    private void autoSync() {
        // The timer keeps re-posting after the activity closes; this check ends the chain once the
        // activity is destroyed.
        if (isDestroyed()) {
            return;
        }
        if (prefs.getBoolean("578d856bdebc4b40dd7557b2309cc518", false)) {
            // A full sync is requested when either flag is set; the first one defaults to true.
            SyncManager.startAutoSync(this, prefs.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true)
                    || prefs.getBoolean("866230210021225ee9a0ad70849a37db", false), new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    setupDrawerMenu();
                }

                @Override
                public void onError(String message) {
                    ToastUtils.show(HomeActivity.this, message);
                }
            });
        }
        // Posted on this thread's looper, the main one when first called from onCreate. An
        // interval of 0 or less is raised to 1 minute (60,000 ms); 15 minutes waits 900,000 ms.
        // The post also happens when auto sync is off, so enabling it later takes effect at the
        // next tick.
        new Handler().postDelayed(this::autoSync, Math.max(1, AppHelper.getSyncIntervalMinutes()) * 60000L);
    }

    /**
     * News, partner and document notifications bring this activity back to the front; they open
     * the start screen, the news portal.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent() returns it instead of the one that first
        // started the activity.
        setIntent(intent);

        NavigationActivity.replaceFragment(new TimelineFragment());
    }

    /**
     * Rebuilds the menu. The first row, when a sales point or representative name is stored,
     * shows that name and opens the sales point choice.
     */
    public void setupDrawerMenu() {
        List<String> labels = new ArrayList<>();
        String salesPoint = prefs.getString("a7ccdd5192493935292d1c39d41c629e", "");
        // A blank name adds no row and shifts every position by one. onItemClick therefore matches
        // labels, not positions.
        if (!AppHelper.isBlank(salesPoint)) {
            labels.add(salesPoint);
        }
        labels.add("Portal de Notícias");
        labels.add("Planos");
        labels.add("Vendas");
        labels.add("Clientes");
        labels.add("Aceites");
        labels.add("Gestão da carteira");
        labels.add("Área do Parceiro");
        labels.add("Relatório");
        labels.add("Atualização");
        labels.add("Sobre o AFV");
        labels.add("Sair");

        // A new adapter is set each time, so the rows reflect the current preferences. The method
        // runs again after each successful auto sync.
        drawerList.setAdapter(new HomeMenuAdapter(this, labels));
    }

    /**
     * True shows the back arrow (more than one screen stacked), false shows the app's small icon,
     * which opens the menu. Called before the menu exists, from NavigationActivity.onCreate.
     */
    public void setUpIndicatorMode(boolean backMode) {
        this.backMode = backMode;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 0 makes the action bar use the theme's default up arrow.
            actionBar.setHomeAsUpIndicator(backMode ? 0 : R.drawable.icon_afv_notification);
        }
    }

    /**
     * Opens the update screen once the user agreed to update. With checkNow the check for the new
     * version starts at once, so its download can be started from there.
     */
    public void showAuthDialog(boolean checkNow) {
        UpdateDialog dialog = new UpdateDialog(this, result -> { });
        dialog.show();
        if (checkNow) {
            // Clicking that image runs the same handler as a user's tap on it.
            dialog.findViewById(R.id.dialog_atualizacoes_img_afv).performClick();
        }
    }

    /** The action bar's one item of its own opens the sync dialog, to send and receive at will. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sincronizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The partner area opens its screens with FragmentTransaction.replace and the fragment manager's
     * back stack, beside the navigator's own stack: such a screen is popped first. False when none
     * is shown.
     */
    private boolean popPartnerScreen() {
        FragmentManager fragmentManager = getFragmentManager();
        // Nothing is popped when the back stack is empty, or when the fragment in content_frame is
        // the navigator's own current screen, because that one belongs to the navigator's stack.
        if (fragmentManager.getBackStackEntryCount() == 0
                || fragmentManager.findFragmentById(R.id.content_frame) == getCurrentFragment()) {
            return false;
        }
        fragmentManager.popBackStack();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Partner screens are popped first; NavigationActivity handles Back only when none is
        // left.
        if (!popPartnerScreen()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sincronizar) {
            new SyncDialog(this).show();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            if (popPartnerScreen()) {
                return true;
            } else if (backMode) {
                // In back mode the arrow behaves exactly like the device Back key.
                onBackPressed();
            } else if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer closes first, so it slides away while the chosen screen or dialog opens.
        drawerLayout.closeDrawer(drawerList);

        String label = (String) parent.getItemAtPosition(position);
        Fragment screen = null;
        switch (label) {
            case "Portal de Notícias":
                screen = new TimelineFragment();
                break;
            case "Planos":
                screen = new ProductSelectFragment();
                break;
            case "Vendas":
                screen = new SalesFragment();
                break;
            case "Clientes":
                screen = new ClientesFragment();
                break;
            case "Aceites":
                screen = new AceitesFragment();
                break;
            case "Gestão da carteira":
                screen = new PortfolioFragment();
                break;
            case "Área do Parceiro":
                screen = new PartnerAreaFragment();
                break;
            case "Relatório":
                screen = new ReportFragment();
                break;
            case "Atualização":
                // Dialog rows leave screen null, so the stack and the title stay as they are.
                new UpdateDialog(this, result -> { }).show();
                break;
            case "Sobre o AFV":
                new AboutDialog(this).show();
                break;
            case "Sair":
                new ExitConfirmDialog(this).show();
                break;
            default:
                // A label that matches no case, normally the sales point row, opens the sales
                // point choice. A stored name equal to a menu label would open that screen
                // instead.
                new SalesPointDialog(this, true).show();
                break;
        }
        // The menu label is the screen's title until the screen sets its own.
        if (screen != null && NavigationActivity.replaceFragment(screen) != null) {
            getActionBar().setTitle(label);
        }
    }
}
