/*
 * Declares ServiceCallbacks, an interface with no methods.
 */
package com.branovex.playmaker.app.a;

public interface ServiceCallbacks {

}
