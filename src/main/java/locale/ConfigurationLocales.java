/*
 * Wraps the locale list of a Configuration in a LocaleListWrapper.
 */
package locale;

import android.content.res.Configuration;
import android.os.LocaleList;

public final class ConfigurationLocales {

  public static LocaleListWrapper fromConfiguration(Configuration configuration) {
    LocaleList list = configuration.getLocales();
    return LocaleListWrapper.wrap(list);
  }

}
