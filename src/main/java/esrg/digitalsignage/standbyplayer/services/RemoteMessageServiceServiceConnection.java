/*
 * Keeps one process-wide binding to a message service in another package and forwards text to it
 * through the IRemoteMessage AIDL interface. safelyQueryMessage stores the message and either
 * sends it at once or starts an asynchronous bind. When the bind completes, onServiceConnected
 * sends the stored message. The service field acts as the connection flag for connect, disconnect
 * and query. The single instance comes from getInstance and holds the application context.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.manager.IRemoteMessage;

public class RemoteMessageServiceServiceConnection implements ServiceConnection {

    // Package of the AIDL Message Service.
    private static final String AIDL_MESSAGE_SERVICE_PACKAGE = "esrg.digitalsignage.standbyplayer.manager";
    // Class of the AIDL Message Service, relative to its package.
    private static final String AIDL_MESSAGE_SERVICE_CLASS = ".services.AIDLMessageService";

    private static final String LOG_TAG = RemoteMessageServiceServiceConnection.class.getCanonicalName();

    /**
     * Holds the last message given to safelyQueryMessage and is sent again in onServiceConnected,
     * so a message set before binding still reaches the service. It starts empty, so a bind with
     * no query sends an empty string.
     */
    private String message = "";

    private IRemoteMessage service;

    private final Context mParent;

    private static RemoteMessageServiceServiceConnection remoteMessageServiceServiceConnection;

    // Custom action used to bind the AIDL Message Service.
    private static final String APPSOLUT_INTENT_ACTION_BIND_MESSAGE_SERVICE = "appsolut.intent.action.bindMessageService";

    private RemoteMessageServiceServiceConnection(Context mParent) {
        this.mParent = mParent;
    }

    public static RemoteMessageServiceServiceConnection getInstance(Context mParent) {
        if (remoteMessageServiceServiceConnection == null) {
            // Stores the application context instead of the caller's, so the static instance does
            // not keep an activity reachable.
            remoteMessageServiceServiceConnection = new RemoteMessageServiceServiceConnection(mParent.getApplicationContext());
        }
        return remoteMessageServiceServiceConnection;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(LOG_TAG, "The service is now connected!");
        // asInterface wraps the binder; for a service in another process it returns a proxy whose
        // calls can throw RemoteException.
        this.service = IRemoteMessage.Stub.asInterface(iBinder);
        Log.d(LOG_TAG, "Querying the message...");
        try {
            service.setMessage(message);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "An errorMsg occured during the call.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(LOG_TAG, "The connection to the service got disconnected unexpectedly!");
        // Clearing service makes the next safelyQueryMessage start a new bind.
        this.service = null;
    }

    /**
     * This method safely connects the Service.
     */
    public void safelyConnectTheService() {

        // service stays null between bindService and onServiceConnected, so a second call in that
        // window issues bindService again with this same connection.
        if (this.service == null) {
            final Intent intent = new Intent(
                    APPSOLUT_INTENT_ACTION_BIND_MESSAGE_SERVICE);
            // The package plus the relative class name gives the explicit component
            // esrg.digitalsignage.standbyplayer.manager.services.AIDLMessageService.
            intent.setClassName(AIDL_MESSAGE_SERVICE_PACKAGE,
                    AIDL_MESSAGE_SERVICE_PACKAGE + AIDL_MESSAGE_SERVICE_CLASS);
            try {
                // BIND_AUTO_CREATE starts the remote service if it is not running. The boolean
                // result is not checked, and an exception is only logged.
                mParent.bindService(intent, this,
                        Context.BIND_AUTO_CREATE);
            } catch(Exception e) {
                Log.d(LOG_TAG, "Already binded!");
            }
            Log.d(LOG_TAG, "The Service will be connected soon (asynchronus call)!");
        }
    }

    /**
     * This method safely disconnects the Service.
     */
    public void safelyDisconnectTheService() {
        // Unbinds only when service is set, so a bind that is still pending is not undone here.
        if (this.service != null) {
            this.service = null;
            mParent.unbindService(this);
            Log.d(LOG_TAG, "The connection to the service was closed.!");
        }
    }

    /**
     * This method safely queries the message from the Service.
     */
    public void safelyQueryMessage(String message) {

        this.message = message;

        Log.d(LOG_TAG, "Trying to query the message from the Service.");

        // When not connected, the message is delivered later by onServiceConnected from the stored
        // field, not by this method.
        if (this.service == null) {
            Log.d(LOG_TAG, "The service was not connected -> connecting.");
            this.safelyConnectTheService();
        } else {
            Log.d(LOG_TAG, "The Service is already connected -> querying the message.");
            // The Service is already connected, so we just query the message from
            // the Service.
            try {
                this.service.setMessage(message);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "An errorMsg occured during the call.");
            }
        }
    }
}
