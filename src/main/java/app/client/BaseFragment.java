package app.client;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import br.newm.afvconsorcio.app.AFVApplication;

import app.util.UiUtils;

import java.text.SimpleDateFormat;

/**
 * Base fragment with shared context, preferences and date formats, plus fade switching between
 * contentView and fadeView.
 */
public abstract class BaseFragment extends Fragment implements View.OnTouchListener, FadeHost
{
    /**
     * Static, so every fragment shares these and the last created one overwrites them.
     */
    public static Context          appContext;
    public static SharedPreferences preferences;
    protected     String            tag;
    public Handler handler;

    public SimpleDateFormat isoDateFormat;
    public SimpleDateFormat brDateFormat;

    /**
     * Estado atual do esmaecimento: {@code true} quando a {@link #fadeView} está visível e o
     * {@link #contentView} escondido.
     */
    public boolean fadeShown;

    /**
     * Wrapper view que contém o conteúdo principal.
     */
    public View contentView;

    /**
     * View usada para esmaecer a background.
     */
    public View fadeView;

    @Override
    public boolean isFadeEnabled()
    {
        return true;
    }

    /**
     * Define o esmaecimento, sincronizando a direção do efeito com o estado {@link #fadeShown}
     * atual; não faz nada se o estado pedido já for o atual.
     * <OL>
     * <LI>Quando {@code fadeView} está <em>com fade</em>, o {@code contentView} <b>desbota</b>
     * enquanto o {@code fadeView} <b>revela</b>.</LI>
     * <LI>Da mesma forma, quando {@code fadeView} está <em>sem fade</em>, o {@code contentView
     * } <b>revela</b>
     * enquanto o {@code fadeView} <b>fades</b></LI>
     * </OL>
     *
     * @param isFaded      true para esconder o conteúdo e mostrar a {@code fadeView}; false para
     *                     mostrar o conteúdo e esconder a {@code fadeView}
     * @param allowAnimate true para animar a alteração
     */
    public void applyFade(boolean isFaded, boolean allowAnimate)
    {
        // Returning early stops repeated calls from starting the animations again.
        if (fadeShown == isFaded) {
            return;
        }
        fadeShown = isFaded;

        if (isFaded) {
            if (allowAnimate) {
                contentView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                fadeView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            // Visibility is set right after the animation starts, so the view still plays fade_out
            // while GONE. Content is removed from layout (GONE), and fadeView only becomes
            // INVISIBLE, keeping its space.
            contentView.setVisibility(View.GONE);
            fadeView.setVisibility(View.VISIBLE);
        }
        else {
            if (allowAnimate) {
                contentView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                fadeView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            contentView.setVisibility(View.VISIBLE);
            fadeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Define (animado) se a {@code fadeView} ficará visível ou se o {@code contentView}
     * aparecerá.
     *
     * @param isFaded {@code true} para esconder o conteúdo e mostrar a {@code fadeView};
     *                {@code false} para mostrar o conteúdo e ocultar a {@code fadeView}
     */
    public void setFaded(boolean isFaded)
    {
        applyFade(isFaded, true);
    }

    /**
     * Define (não animado) se a {@code fadeView} ficará visível ou se o {@code contentView}
     * aparecerá.
     *
     * @param isFaded {@code true} para esconder o conteúdo e mostrar a {@code fadeView};
     *                {@code false} para mostrar o conteúdo e ocultar a {@code fadeView}
     */
    public void setFadedInstant(boolean isFaded)
    {
        applyFade(isFaded, false);
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName();
        // Requires being attached. getActivity is null before that.
        appContext = getActivity();
        preferences =  AFVApplication.getPreferences();
        handler = new Handler();

        // Pattern only, with the default locale. SimpleDateFormat is not thread-safe, so each
        // instance is for this fragment's own thread.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        brDateFormat  = new SimpleDateFormat("dd/MM/yyyy");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return UiUtils.applyAlphaFeedback(view, event);
    }
}
