/*
 * Binder that the bound ClawsService hands to clients; each of its methods passes straight through
 * to that same service instance, so clients read items and register listeners without holding the
 * service itself.
 */
package com.branovex.sdk.claws;

import android.os.Binder;

import java.util.List;

public class ClawsBinder extends Binder {

    private final ClawsService service;

    public ClawsBinder(ClawsService clawsService) {
        this.service = clawsService;
    }

    public List<Object> getItems() {
        return service.getItems();
    }

    public void addListener(ClawsListener listener) {
        service.addListener(listener);
    }

    public void removeListener(ClawsListener listener) {
        service.removeListener(listener);
    }
}
