/*
 * Partner-area menu of three bordered buttons handled by a single touch listener. A press
 * highlights the button and records its bounds. A release restores the look and acts only when the
 * release point lies inside those bounds. The password button opens a dialog; the other two
 * replace the content frame with the fragment that highlightButton stored in pendingFragment. In
 * debug mode the password button is hidden.
 */
package app.client;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;

import app.util.AppHelper;
import androidx.core.content.ContextCompat;

public class PartnerAreaFragment extends BaseFragment {
    private LinearLayout updatePasswordButton;
    private LinearLayout settingsButton;
    private LinearLayout assembleiasButton;
    private TextView updatePasswordText;
    private TextView settingsText;
    private TextView assembleiasText;
    private ImageView updatePasswordIcon;
    private ImageView settingsIcon;
    private ImageView assembleiasIcon;

    /**
     * Set at ACTION_DOWN in the parent's coordinates and read at ACTION_UP, so each release is
     * compared against the bounds from its own press.
     */
    private Rect touchBounds;
    /**
     * Written by highlightButton for the settings and assemblies buttons on both press and
     * release, so the instance committed in onTouch is the one made at release.
     */
    private Fragment pendingFragment = null;

    public PartnerAreaFragment() {
        super();
    }

    public void highlightButton(View v, boolean state) {
        // state true gives the pressed look: white icon and text on the click background. false
        // restores blue on the normal border.
        int bgResId = state ? R.drawable.shape_area_parceiro_border_click : R.drawable.shape_area_parceiro_border;
        int colorId = state ? ContextCompat.getColor(getActivity(), R.color.font_white_color) : ContextCompat.getColor(getActivity(), R.color.font_blue_color);
        int textColorId = state ? ContextCompat.getColor(getActivity(), R.color.font_white_color) : ContextCompat.getColor(getActivity(), R.color.font_blue_color);

        // The password button sets no pendingFragment; onTouch opens its dialog directly.
        if (v == updatePasswordButton) {
            updatePasswordButton.setBackgroundResource(bgResId);
            updatePasswordIcon.setColorFilter(colorId);
            updatePasswordText.setTextColor(textColorId);
        }
        else if (v == settingsButton) {
            settingsButton.setBackgroundResource(bgResId);
            settingsIcon.setColorFilter(colorId);
            settingsText.setTextColor(textColorId);
            pendingFragment = new ConfiguracoesFragment();
        }
        else if (v == assembleiasButton) {
            assembleiasButton.setBackgroundResource(bgResId);
            assembleiasIcon.setColorFilter(colorId);
            assembleiasText.setTextColor(textColorId);
            pendingFragment = new AssembleiaFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area_parceiro, null);

        updatePasswordButton = view.findViewById(R.id.ln_botao_area_parceiro_atualizar_senha);
        settingsButton = view.findViewById(R.id.ln_botao_area_parceiro_configuracoes);
        assembleiasButton = view.findViewById(R.id.ln_botao_area_parceiro_assembleias);
        updatePasswordText = view.findViewById(R.id.txt_area_parceiro_atualizar_senha);
        settingsText = view.findViewById(R.id.txt_area_parceiro_configuracoes);
        assembleiasText = view.findViewById(R.id.txt_area_parceiro_assembleias);
        updatePasswordIcon = view.findViewById(R.id.img_area_parceiro_atualizar_senha);
        settingsIcon = view.findViewById(R.id.img_area_parceiro_configuracoes);
        assembleiasIcon = view.findViewById(R.id.img_area_parceiro_assembleias);
        
        // onTouch below overrides BaseFragment's handler and receives the events of all three
        // buttons.
        updatePasswordButton.setOnTouchListener(this);
        settingsButton.setOnTouchListener(this);
        assembleiasButton.setOnTouchListener(this);
        
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getActivity().getActionBar() != null) getActivity().getActionBar().setTitle("Área do Parceiro");

        if (AppHelper.isDebugMode()) {
            updatePasswordButton.setVisibility(View.GONE);
        }
        
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer-index bits, so a single-finger DOWN or UP matches these
        // cases; all other actions fall through unhandled.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                highlightButton(v, true);
                break;
            case MotionEvent.ACTION_UP:
                highlightButton(v, false);
                // event.getX/getY are relative to the button, so adding its left and top gives
                // parent coordinates. A button at left 20 and top 100, released at (50, 10), gives
                // (70, 110), inside a Rect from (20, 100) to (220, 160). Rect.contains includes
                // the left and top edges but not the right and bottom.
                int posX = v.getLeft() + (int) event.getX();
                int posY = v.getTop() + (int) event.getY();
                
                if (touchBounds.contains(posX, posY)) {
                    if (v == updatePasswordButton) {
                        AppHelper.showChangePasswordDialog(appContext);
                    }
                    else if (pendingFragment != null && !pendingFragment.isVisible()) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, pendingFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
                break;
        }

        // Returning true consumes every event, so the button keeps receiving the gesture through
        // its ACTION_UP.
        return true;
    }
}
