/*
 * Handles the CMS service binding for ServiceBindings. On connect it stores the local binder,
 * registers the shared login listener and, if already logged in, runs onLogin at once, as
 * LoginListener does on a later login.
 */
package com.branovex.playmaker.app.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.branovex.playmaker.app.data.CmsService;

class CmsConnection implements ServiceConnection {
    final ServiceBindings bindings;

    CmsConnection(ServiceBindings serviceBindings) {
        this.bindings = serviceBindings;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        bindings.cmsService = (CmsService.Local) iBinder;
        bindings.cmsService.addListener(bindings.cmsListener);
        if (bindings.cmsService.isLoggedIn()) {
            bindings.onLogin();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // A CMS disconnect tears down both bindings, not just the CMS one.
        bindings.unbind();
    }
}
