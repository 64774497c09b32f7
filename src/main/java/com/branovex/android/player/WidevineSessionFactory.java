/*
 * Supplies a new WidevineDrmSessionProvider on every createFactory call.
 */
package com.branovex.android.player;

class WidevineSessionFactory implements PlayerComponent {


    @Override
    public PlayerComponent.ComponentFactory createFactory() {
        return new WidevineDrmSessionProvider();
    }


}
