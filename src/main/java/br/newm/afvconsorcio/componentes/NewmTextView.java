/*
 * Plain TextView subclass that adds no behavior beyond its two-argument inflation constructor.
 */
package br.newm.afvconsorcio.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NewmTextView extends TextView {
    public NewmTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }
}
