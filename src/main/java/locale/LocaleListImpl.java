/*
 * Abstraction over a locale list, exposing its underlying object and indexed lookup.
 */
package locale;

import java.util.Locale;

interface LocaleListImpl {

  Object unwrap();

  Locale get(int position);

}
