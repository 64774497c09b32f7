/*
 * Binds a context to the Claws service and the CMS service and keeps both binders. ServiceBindings
 * is itself the Claws connection, while CmsConnection and LoginListener write the CMS side into
 * its package-visible fields. onLogin can be reached from either connection callback or a later
 * login event, and it checks that both binders and a username are present. bind must come before
 * unbind, which removes listeners and unbinds the services.
 */
package com.branovex.playmaker.app.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.sdk.claws.ClawsService;
import com.branovex.sdk.claws.ClawsBinder;
import com.branovex.sdk.claws.ClawsListener;

public class ServiceBindings implements ServiceConnection {
    protected ClawsBinder clawsService;
    CmsService.Local cmsService;
    CmsService.Listener cmsListener = new LoginListener(this);
    private Context context;
    private ServiceConnection cmsConnection = new CmsConnection(this);
    protected final ClawsListener clawsListener;

    public ServiceBindings(ClawsListener listener) {
        this.clawsListener = listener;
    }

    public void onLogin() {
        if (clawsService != null && cmsService != null && cmsService.getUsername() != null) {
            AppPreferences preferences = new AppPreferences(context);
        }
    }

    /**
     * Bind to the {@link com.branovex.sdk.claws.ClawsService} and {@link CmsService}.
     * <p>
     * {@link #unbind()} must be called for cleanup.
     */
    public void bind(Context context) {
        // Kept because unbind needs the same context to call unbindService.
        this.context = context;
        this.context.bindService(new Intent(context, ClawsService.class), this, Context.BIND_AUTO_CREATE);
        this.context.bindService(new Intent(context, CmsService.class), cmsConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (clawsService != null && clawsListener != null) {
            clawsService.removeListener(clawsListener);
        }
        clawsService = null;
        if (cmsService != null && context != null) {
            // The CMS listener is removed and its connection unbound only once its binder has
            // arrived and a context is still held.
            cmsService.removeListener(cmsListener);
            context.unbindService(cmsConnection);
        }
        if (context != null) {
            context.unbindService(this);
        }
        // With the context cleared, a repeated unbind skips both unbindService calls.
        context = null;
    }

    public ClawsBinder getClawsService() {
        return clawsService;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.i("ClawsServiceConnection", "Claws Android service connected");

        clawsService = (ClawsBinder) iBinder;
        if (clawsListener != null) {
            clawsService.addListener(clawsListener);
            // The listener gets the binder right away, so it sees the current state without
            // waiting for a change event.
            clawsListener.onClawsChanged(clawsService);
        }
        // If CMS connected first and is already logged in, onLogin runs now that the Claws binder
        // exists, so either connection order reaches it.
        if (this.cmsService != null && this.cmsService.isLoggedIn()) {
            onLogin();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.i("ClawsServiceConnection", "Claws Android service disconnected");
        // unbind also releases the CMS binding.
        unbind();
    }
}
