/*
 * Public wrapper over an Android LocaleList held through LocaleListImpl. Its get, equals, hashCode
 * and toString all delegate to that impl.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListWrapper {

  private LocaleListImpl impl;

  /**
   * An empty list, built by of() with no locales.
   */
  private static final LocaleListWrapper EMPTY = of();

  private LocaleListWrapper(LocaleListImpl impl) {
    this.impl = impl;
  }

  public static LocaleListWrapper of(Locale... locales) {
    return wrap(new LocaleList(locales));
  }

  public static LocaleListWrapper wrap(LocaleList list) {
    return new LocaleListWrapper(new PlatformLocaleList(list));
  }

  public Locale get(int position) {
    return impl.get(position);
  }

  @Override
  public boolean equals(Object obj) {
    // It is equal only to another wrapper whose impl compares equal.
    return (obj instanceof LocaleListWrapper) && impl.equals(((LocaleListWrapper) obj).impl);
  }

  @Override
  public int hashCode() {
    return impl.hashCode();
  }

  @Override
  public String toString() {
    return impl.toString();
  }

}
