/*
 * Callback that receives the ClawsBinder when claws data changes.
 */
package com.branovex.sdk.claws;

public interface ClawsListener {

    void onClawsChanged(ClawsBinder service);

}
