package br.newm.afvconsorcio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.service.AutoLogoffService;

import app.license.LicenseApiClient;
import app.util.AppHelper;
import app.util.ProgressTask;
import app.util.TaskCallback;
import app.util.UiUtils;

public class BaseActivity extends FragmentActivity implements View.OnTouchListener {
    /**
     * Read once when the activity is constructed, so every subclass shares the application-wide
     * preferences object.
     */
    protected SharedPreferences prefs = AFVApplication.getPreferences();
    protected Context activity;
    protected String className;

    public void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Brings an existing instance of the target to the top and closes this one, so back navigation
     * does not return here.
     */
    public void openActivityClearTop(Class<?> classe)
    {
        Intent intent = new Intent(this, classe);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        finish();
    }

    /**
     * Always returns true, so callers can return it straight from event handlers; the task itself
     * runs asynchronously with the "aguarde" progress message.
     */
    public boolean executeTask(TaskCallback taskCallback)
    {
        new ProgressTask(this, taskCallback, R.string.aguarde).execute();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        className = getClass().getSimpleName();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return UiUtils.applyPressFeedback(view, motionEvent);
    }

    /**
     * Any touch or key event on any screen restarts the auto-logoff idle countdown.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        AutoLogoffService.resetIdleTimer();
    }

    /**
     * Blocking; call from a task's doWork. Finds which of the licence's client server addresses
     * answers and stores it for WebService. Returns "" when one does, else the message to show.
     */
    public String checkClientServer(LicenseModel license) {
        return AppHelper.checkServerAvailable(license) ? "" : "Servidor do cliente não foi encontrado";
    }

    /**
     * Blocking; call from a task's doWork. Releases the licence held by this device on the
     * licence server. Returns "" when the server accepted it, else the message to show.
     */
    public String releaseLicense(LicenseModel license, String deviceId) {
        return new LicenseApiClient("", deviceId).releaseLicense(license.getId_licenca()) ? "" : "Não foi possível liberar a licença";
    }

    /**
     * Cast is valid only after onCreate has set activity to this.
     */
    public BaseActivity currentActivity() {
        return (BaseActivity) activity;
    }
}
