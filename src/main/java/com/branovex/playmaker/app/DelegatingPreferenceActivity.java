/*
 * Gives a framework PreferenceActivity AppCompat support by routing content-view, menu, title and
 * lifecycle calls through one AppCompatDelegate. The delegate is created on first use and reused
 * afterwards, so every override talks to the same instance. The lifecycle overrides call the
 * framework method first and then the delegate. onCreate is the exception: it prepares the
 * delegate before super.onCreate.
 */
package com.branovex.playmaker.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Lazy creation means whichever override runs first creates the delegate. Passing a null
     * callback means the delegate has no AppCompatCallback.
     */
    private AppCompatDelegate ensureDelegate() {
        if (delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }

        return this.delegate;
    }

    public ActionBar getSupportActionBar() {
        return this.ensureDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.ensureDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.ensureDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.ensureDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.ensureDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate can inflate anything; otherwise
        // inflated widgets would not be swapped for their AppCompat versions.
        this.ensureDelegate().installViewFactory();
        this.ensureDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.ensureDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.ensureDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.ensureDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.ensureDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the framework title on to the delegate so the AppCompat action bar shows it too.
        this.ensureDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        this.ensureDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        this.ensureDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.ensureDelegate().setContentView(view, params);
    }
}
