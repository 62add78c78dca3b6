/*
 * Names ErrorCallback within this package without adding any members.
 */
package app.sync;

import app.util.ErrorCallback;

public interface ResultCallback<T> extends ErrorCallback<T> {
}
