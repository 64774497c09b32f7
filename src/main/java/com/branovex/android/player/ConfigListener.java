package com.branovex.android.player;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Used internally.
 */
interface ConfigListener {
	/**
	 * Called with a DRM configuration.
	 *
	 * @param config the config
	 */
	void onEvent(DrmConfiguration config);
}
