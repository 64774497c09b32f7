/*
 * Calls the presenter makes on the main screen: version, preferences, login state, navigation
 * refresh and the shown fragment.
 */
package com.branovex.playmaker.app;

import androidx.fragment.app.Fragment;

public interface MainView {

    void setVersion(String version);

    void setPreference(int preference, Object value);

    void showDeviceInfo();

    void showSettings();

    void setLoggedIn(boolean loggedIn);

    void refreshNavigation();

    void showFragment(Fragment fragment);
}
