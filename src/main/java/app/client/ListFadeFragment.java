package app.client;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;

import app.util.UiUtils;

/**
 * ListFragment with the same fade mechanism as BaseFragment. setListShown is routed through it.
 */
public class ListFadeFragment extends ListFragment implements View.OnTouchListener, FadeHost {

    public static Context appContext;
    public static SharedPreferences preferences;
    protected String tag;
    public Handler handler;

    /**
     * Estado atual do esmaecimento: {@code true} quando a {@link #fadeView} está visível e o
     * {@link #contentView} escondido. O valor inicial é {@code true}.
     *
     * @see ListFragment#setListShown(boolean)
     */
    public boolean fadeShown = true;

    /**
     * Wrapper view que contém o conteúdo principal.
     */

    public View contentView;

    /**
     * View usada para esmaecer a background.
     */
    public View fadeView;

    @Override
    public boolean isFadeEnabled() {
        return true;
    }

    /**
     * Define o esmaecimento, sincronizando a direção do efeito com o estado {@link #fadeShown}
     * atual; não faz nada se o estado pedido já for o atual.
     * <ol>
     * <li>Quando {@code fadeView} está <em>com fade</em>, {@code contentView} <b>desbota</b>
     * enquanto {@code fadeView} <b>revela</b>.
     * <li>Da mesma forma, quando {@code fadeView} está <em>sem fade</em>, {@code contentView}
     * <b>revela</b>, enquanto {@code fadeView} <b>fades</b>.
     * </ol>
     *
     * @param fadeView true para esconder o conteúdo e mostrar a view de esmaecimento; false para
     *                 mostrar o conteúdo.
     * @param animate  true para animar a alteração.
     */
    public void applyFade(boolean fadeView, boolean animate) {
        // fadeShown starts true, so the first setListShown(true) is a no-op.
        if (fadeShown == fadeView) {
            return;
        }
        fadeShown = fadeView;

        if (fadeView) {
            if (animate) {
                contentView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                this.fadeView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            contentView.setVisibility(View.GONE);
            this.fadeView.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                contentView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                this.fadeView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            contentView.setVisibility(View.VISIBLE);
            this.fadeView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = getClass().getSimpleName();
        appContext = getActivity();
        preferences = AFVApplication.getPreferences();
        handler = new Handler();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return UiUtils.applyAlphaFeedback(v, event);
    }

    @Override
    public void setEmptyText(CharSequence text) {
        View root = getView();
        if (root != null) {
            // id interno da view vazia criada pelo ListFragment
            TextView tv = root.findViewById(0x00ff0001);
            if (tv == null) {
                tv = root.findViewById(br.newm.afvconsorcio.R.id.internalEmpty);
            }
            if (tv != null) {
                tv.setText(text);
            } else {
                Log.e(getClass().getSimpleName(), "setEmptyText: findViewById INTERNAL_EMPTY_ID ou R" +
                        ".id.internalEmpty não encontrados!");
            }
        }
    }

    /**
     * The shown parameter goes straight to applyFade, so true shows fadeView and hides
     * contentView. That is the reverse of ListFragment's meaning.
     */
    @Override
    public void setListShown(boolean shown) {
        applyFade(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        applyFade(shown, false);
    }
}
