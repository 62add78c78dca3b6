package app.dialog2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.newm.afvconsorcio.R;

import p.a_2;

public class CustomTabLauncher {

    /**
     * Opens url in a custom tab coloured with the action_bar colour; all the work happens in this
     * constructor.
     */
    public CustomTabLauncher(Context context, String url, boolean newTask){
        Uri uri = Uri.parse(url);

        a_2.a_3 builder = new a_2.a_3(null);

        builder.c(s.a_2.c(context, R.color.action_bar));
        builder.b();

        a_2 customTabIntent = builder.a();
        if (newTask) {
            // With newTask, setFlags replaces any flags already on the intent before CLEAR_TOP is
            // added.
            customTabIntent.a.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        customTabIntent.a(context, uri);
    }

}
