/*
 * Asks for the notification permission on API level 33 and up and, when the user refuses it for
 * good, offers a dialog that opens the app's settings page. The static methods forward to one
 * shared helper instance. The activity should call requestPermission and then pass its permission
 * results to onPermissionResult. Both use the same request code, so results with any other code
 * are ignored. Below API 33 both calls do nothing.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dialog2.MessageDialog;

public final class NotificationPermission {

    /**
     * The single shared instance; its constructor is private, so only this class creates it.
     */
    static public final PermissionHelper helper = new PermissionHelper();
    /**
     * Ties a request made here to the result handled in handlePermissionResult.
     */
    private static final int REQUEST_CODE = 1;

    public static int getRequestCode() {
        return REQUEST_CODE;
    }


    public static void requestPermission(Activity activity) {
        helper.requestNotificationPermission(activity);
    }

    public static void onPermissionResult(int requestCode, int[] grantResults, Activity activity) {
        helper.handlePermissionResult(requestCode, grantResults, activity);
    }

    public static final class PermissionHelper {

        private PermissionHelper() {
        }

        private void openAppSettings(Activity activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // Settings opens in a new task, apart from the app's own back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }

        /**
         * Confirming the dialog opens the settings page; the dialog does not request the
         * permission again.
         */
        private void showPermissionDialog(Activity activity) {
            MessageDialog msgDialog = new MessageDialog(
                    activity,
                    "Permissão Necessária",
                    "Esta aplicação precisa da permissão para notificações para funcionar corretamente. Por favor, ative-a nas configurações.") {
                @Override
                protected void onConfirm() {
                    openAppSettings(activity);
                }
            };

            // Replaces the default OK text with a label that names the action.
            msgDialog.getOkButton().setText("CONCEDER PERMISSÃO");
            msgDialog.show();
        }

        /**
         * Below SDK 33 this does nothing. The request is sent only when the permission is missing
         * and no rationale is due.
         */
        public void requestNotificationPermission(Activity activity) {
            if (android.os.Build.VERSION.SDK_INT >= 33) { // Verifica se a versão do SDK é 33 (Android 13) ou superior
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                    String[] permission = {Manifest.permission.POST_NOTIFICATIONS};

                    // When the system wants a rationale shown, no request is made and nothing else
                    // is shown either.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission[0])) {
                        ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
                    }
                }
            }
        }

        /**
         * The dialog appears only for a non-empty result whose first entry is a denial, and only
         * when no rationale is due. An empty result array, as after a cancelled request,
         * shows nothing.
         */
        public void handlePermissionResult(int requestCode, int[] grantResults, Activity activity) {

            if (android.os.Build.VERSION.SDK_INT >= 33) {
                if (requestCode == REQUEST_CODE) {
                    if (grantResults.length != 0
                            && grantResults[0] != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                        showPermissionDialog(activity);
                    }
                }
            }
        }
    }


}
