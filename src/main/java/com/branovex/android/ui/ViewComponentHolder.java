/*
 * Abstract base that binds PlayerViewPlugin.BasePlayerViewComponent to a View subtype T and adds
 * nothing.
 */
package com.branovex.android.ui;

import android.view.View;

import com.branovex.android.player.PlayerViewPlugin;

public abstract class ViewComponentHolder<T extends View> extends PlayerViewPlugin.BasePlayerViewComponent<T> {

}
