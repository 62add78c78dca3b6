/*
 * Defines a Binder interface with one call, postNotification, which sends a package name, id, tag
 * and notification to a receiver. Stub.asInterface returns the in-process implementation when the
 * binder has one. Otherwise it wraps the binder in Proxy, which writes the arguments into a Parcel
 * and sends them as a one-way transaction. If that transaction returns false, Proxy calls the
 * implementation in defaultImpl, when one is set.
 */
package notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    void postNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;
    abstract class Stub extends Binder implements NotificationSideChannel {
        public static NotificationSideChannel getDefault() {
            return Proxy.defaultImpl;
        }

        /**
         * A null binder gives null.
         */
        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The descriptor has to equal the token written by Proxy, since that token is the
            // interface name both sides use for this call.
            IInterface localInterface = binder.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            if (localInterface == null || !(localInterface instanceof NotificationSideChannel)) {
                return new Proxy(binder);
            }
            return (NotificationSideChannel) localInterface;
        }

        private static class Proxy implements NotificationSideChannel {
            /**
             * The fallback implementation used by getDefault. Nothing in this file assigns it, so
             * it stays null unless set elsewhere.
             */
            public static NotificationSideChannel defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void postNotification(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The write order of token, package, id, tag and then notification is the
                    // order the receiver must read them in.
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // A 1 or 0 flag comes before the notification, so the receiver can tell a null
                    // notification apart from a written one.
                    if (notification != null) {
                        data.writeInt(1);
                        notification.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY: the call does not wait for the receiver and no reply parcel is
                    // used; the default implementation is tried only when transact returns false.
                    if (!this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY) && NotificationSideChannel.Stub.getDefault() != null) {
                        NotificationSideChannel.Stub.getDefault().postNotification(packageName, id, tag, notification);
                    }
                } finally {
                    // Recycling in finally returns the Parcel to its pool even when transact or
                    // the fallback throws.
                    data.recycle();
                }
            }
        }
    }
}
