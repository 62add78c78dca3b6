/*
 * Opens a URL in a Custom Tab whose toolbar uses the app's action bar colour, all inside the
 * constructor, so creating the object is what launches the tab.
 */
package app.dialog2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.newm.afvconsorcio.R;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

public class CustomTabLauncher {

    public CustomTabLauncher(Context context, String url, boolean newTask){
        Uri uri = Uri.parse(url);

        // A null session means the tab is not bound to any Custom Tabs service connection.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);

        builder.setToolbarColor(ContextCompat.getColor(context, R.color.action_bar));
        builder.enableUrlBarHiding();

        CustomTabsIntent customTabIntent = builder.build();
        if (newTask) {
            // setFlags replaces any existing intent flags with NO_HISTORY, and CLEAR_TOP is then
            // added on top.
            customTabIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        customTabIntent.launchUrl(context, uri);
    }

}
