/*
 * LocaleListImpl backed by an Android LocaleList, delegating each call to it.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

final class PlatformLocaleList implements LocaleListImpl {

  private final LocaleList list;

  PlatformLocaleList(LocaleList list) {
    this.list = list;
  }

  @Override
  public Object unwrap() {
    return list;
  }

  @Override
  public boolean equals(Object obj) {
    return list.equals(((LocaleListImpl) obj).unwrap());
  }

  @Override
  public Locale get(int position) {
    return list.get(position);
  }

  @Override
  public int hashCode() {
    return list.hashCode();
  }

  @Override
  public String toString() {
    return list.toString();
  }

}
