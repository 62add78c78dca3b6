package app.span;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Define uma ação de clique que repassa o identificador do span ao handler
 */
public final class ActionSpan extends ClickableSpan {
    // handler de ações
    private final AccessibilityNodeInfoCompat handler;
    // identificador da ação
    private final int actionCode;
    // identificador único
    private final int spanId;

    /**
     * Cria a ação
     *
     * @param id     identificador
     * @param handler handler
     */
    public ActionSpan(int id, AccessibilityNodeInfoCompat handler, int actionCode) {
        this.spanId=id;
        this.handler = handler;
        this.actionCode = actionCode;
    }

    @Override
    public void onClick(View widget) {
        // The span id travels in the Bundle under a fixed key, so the handler can tell which span
        // was clicked when several share one action code.
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID",spanId);
        handler.performAction(actionCode, args);
    }

}
