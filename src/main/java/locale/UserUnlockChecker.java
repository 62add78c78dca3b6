/*
 * Reports whether the current user is unlocked, using the system UserManager.
 */
package locale;

import android.content.Context;
import android.os.UserManager;

public class UserUnlockChecker {

  public static boolean isUserUnlocked2(Context context) {
    UserManager userManager = context.getSystemService(UserManager.class);
    return userManager.isUserUnlocked();
  }

}
