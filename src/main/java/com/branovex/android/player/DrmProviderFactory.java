/*
 * Registers PlayReady support as a player component: each createFactory call returns a new
 * PlayReadyDrmProvider.
 */
package com.branovex.android.player;

class DrmProviderFactory implements PlayerComponent {

    @Override
    public ComponentFactory createFactory() {
        return new PlayReadyDrmProvider();
    }
}
