/*
 * Empty marker interface; it declares no methods for implementers.
 */
package com.branovex.sdk.debug.view;

public interface DebugFeature {

}
