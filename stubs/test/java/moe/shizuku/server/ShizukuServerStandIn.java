/*
 * Stand-in for the Shizuku server, not the server itself. The real one is a host program (the
 * Shizuku app, which runs user services with shell rights in their own process); this one answers
 * the API in the app's own process. Tests and the start run hand it over as Shizuku does:
 * Shizuku.onBinderReceived(new ShizukuServerStandIn(true), packageName).
 * It answers the attach (version, uid, permission), and adds and removes user services: adding
 * creates the named service class here and hands its binder to the connection, removing sends the
 * service the destroy transaction. Members that nothing calls throw UnsupportedOperationException.
 */
package moe.shizuku.server;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class ShizukuServerStandIn extends IShizukuService.Stub {

    private static final int VERSION = 13;
    private static final int SHELL_UID = 2000;
    private static final int USER_SERVICE_TRANSACTION_DESTROY = 16777115;

    private final boolean permissionGranted;
    private final Map<ComponentName, IBinder> userServices = new HashMap<>();

    public ShizukuServerStandIn(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-version", VERSION);
        reply.putInt("shizuku:attach-reply-uid", SHELL_UID);
        reply.putBoolean("shizuku:attach-reply-permission-granted", permissionGranted);
        application.bindApplication(reply);
    }

    @Override public int getVersion() { return VERSION; }
    @Override public int getUid() { return SHELL_UID; }
    @Override public boolean checkSelfPermission() { return permissionGranted; }

    /** The real server asks the user; nobody answers here, so the permission stays as it is. */
    @Override public void requestPermission(int requestCode) {}

    @Override
    public synchronized int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
        IBinder service = userServices.get(component);
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No user service " + component, e);
            }
            userServices.put(component, service);
        }
        connection.connected(service);
        return 0;
    }

    @Override
    public synchronized int removeUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        IBinder service = userServices.remove((ComponentName) args.getParcelable("shizuku:user-service-arg-component"));
        if (service == null) return 0;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(service.getInterfaceDescriptor());
            service.transact(USER_SERVICE_TRANSACTION_DESTROY, data, reply, 0);
        } finally { reply.recycle(); data.recycle(); }
        return 0;
    }

    @Override public int checkPermission(String permission) { throw new UnsupportedOperationException(); }
    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { throw new UnsupportedOperationException(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw new UnsupportedOperationException(); }
    @Override public void setSystemProperty(String name, String value) { throw new UnsupportedOperationException(); }
    @Override public boolean shouldShowRequestPermissionRationale() { throw new UnsupportedOperationException(); }
    @Override public void exit() { throw new UnsupportedOperationException(); }
    @Override public void attachUserService(IBinder binder, Bundle options) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPackageChanged(Intent intent) { throw new UnsupportedOperationException(); }
    @Override public boolean isHidden(int uid) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { throw new UnsupportedOperationException(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw new UnsupportedOperationException(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw new UnsupportedOperationException(); }
}
