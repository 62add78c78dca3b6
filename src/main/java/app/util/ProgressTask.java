/*
 * Runs a callback's work off the main thread behind a progress dialog. onPreExecute shows the
 * dialog, and doInBackground calls doWork and closes the dialog whatever the outcome.
 * onPostExecute then calls onSuccess or shows a connection-failure message. Any Throwable from
 * doWork counts as failure.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class ProgressTask extends AsyncTask<Void, Void, Boolean> {

    private final Context c;
    private final TaskCallback callback;
    private int messageId;
    private ProgressDialog progressDialog;
     private Throwable error;

    public ProgressTask(Context c, TaskCallback callback, int messageId) {
        this.c = c;
        this.callback = callback;
        this.messageId = messageId;
    }


    public void showProgress() {
        try {
            // If the dialog cannot be shown, the error is only logged, the field stays null and
            // dismissProgress does nothing.
            progressDialog = ProgressDialog.show(c, "", c.getString(messageId));
        } catch (Throwable e) {
            Log.e("livroandroid", e.getMessage(), e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            callback.doWork();
            return true;
        } catch (Throwable e) {
            Log.e("livroandroid", e.getMessage(), e);
            // Kept so onPostExecute can log its message.
            error = e;
            return false;
        } finally {
            try {
                dismissProgress();
            } catch (Exception e) {
                Log.e("livroandroid", e.getMessage(), e);
            }
        }
    }

    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            Log.e("livroandroid", e.getMessage(), e);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            callback.onSuccess();
        } else {

            UiUtils.showMessageDialog(c, "Falha de conexão");
            // String.valueOf writes the text null when the error carries no message.
            Log.e("erro", String.valueOf(error.getMessage()));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
    }
}
