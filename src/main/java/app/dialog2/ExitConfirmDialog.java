/*
 * Modal yes/no dialog that asks whether to leave the app. Back presses and outside touches are
 * disabled, so one of its two buttons must be chosen. The dialog is itself the click listener for
 * both buttons and routes by view id. Yes clears legacy preferences, opens a sign-out page in a
 * custom tab and, after a delay, starts the splash screen and closes. No puts the timeline back in
 * the navigation content and closes.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.app.SplashActivity;

import app.client.TimelineFragment;
import app.util.AppHelper;

public class ExitConfirmDialog extends Dialog implements View.OnClickListener {
    private SharedPreferences prefs;
    private Context context;
    public ExitConfirmDialog(Context context) {
        super(context, R.style.customDialog);

        prefs = AFVApplication.getPreferences();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both flags are off, so the dialog can only be left through one of its buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setContentView(R.layout.dialog_sim_nao);

        Button btnYes = findViewById(R.id.dialog_sim_nao_btn_sim);
        Button btnNo = findViewById(R.id.dialog_sim_nao_btn_nao);
        TextView txtTitle = findViewById(R.id.dialog_sim_nao_txt_titulo);

        txtTitle.setText("Tem certeza de que deseja sair do aplicativo?");

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Routing by id lets one listener serve both buttons; any other id matches no case and
        // does nothing.
        switch (v.getId())
        {
            case R.id.dialog_sim_nao_btn_sim :
                AppHelper.clearLegacyPrefs();

                // Constructing the launcher is all that is needed here, and the instance is not
                // kept.
                new CustomTabLauncher(this.getContext(), "https://transaction.retailer.example/AutenticacaoApiRocket/Sair", true);

                // Gives the custom tab 3.6 seconds to handle sign-out, without blocking the UI
                // thread, then opens the splash screen.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), SplashActivity.class);
                        getContext().startActivity(intent);

                        // The dismiss comes after the splash start, so the dialog stays on screen
                        // for the whole 3.6 s wait.
                        dismiss();
                    }
                }, 3600);

                break;
            case R.id.dialog_sim_nao_btn_nao:

                // No leaves the app running and returns the navigation content to the timeline
                // before closing.
                NavigationActivity.replaceFragment(new TimelineFragment());

                this.dismiss();
                break;
        }
    }
}
