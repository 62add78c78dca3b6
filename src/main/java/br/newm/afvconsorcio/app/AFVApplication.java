/*
 * Sets up process-wide state at startup: it keeps the application context in a static field and
 * sets the default locale to Brazilian Portuguese.
 */
package br.newm.afvconsorcio.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class AFVApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        AFVApplication.context = getApplicationContext();
        Locale.setDefault(new Locale("pt", "BR"));
        
        initSettings();
        initServices();

    }

    private void initSettings(){

    }

    public void initServices() {
       
    }

    public static Context getContext() {
        return AFVApplication.context;
    }

    public static SharedPreferences getPreferences() {
        // Builds a new wrapper over the private "PREFS" file on every call; onCreate must have run
        // first, because the context is null before that.
        return new PrefsWrapper(getContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE));
    }
}
