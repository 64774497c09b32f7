/*
 * Implements onClawsChanged as a no-op, so subclasses need not override it.
 */
package com.branovex.sdk.claws;

public abstract class ClawsListenerAdapter implements ClawsListener {

    @Override public void onClawsChanged(ClawsBinder binder) {

    }
}
