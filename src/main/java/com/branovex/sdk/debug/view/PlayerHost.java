/*
 * Activity contract: supplies the player through PlayerControllerProvider and accepts fragment
 * listeners.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.ui.PlayerControllerProvider;

public interface PlayerHost extends PlayerControllerProvider {

    interface FragmentListener {
    }

    void addFragmentListener(FragmentListener l);
}
