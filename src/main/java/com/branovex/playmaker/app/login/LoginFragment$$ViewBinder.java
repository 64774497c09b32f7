/*
 * Wires the login fragment's views to its fields by resource id and clears them again. bind looks
 * up each view, fails if it is absent, casts it to the field's type and assigns it. unbind sets
 * the same eight fields to null, so the fragment stops holding the views.
 */
package com.branovex.playmaker.app.login;

import android.view.View;

import butterknife.ButterKnife;

import com.branovex.playmaker.app.R;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The text passed with each id names the target field. ButterKnife uses it in the error it
   * raises when a view is missing or has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_login, "field 'buttonLogin'");
    target.buttonLogin = finder.castView(view, R.id.button_login, "field 'buttonLogin'");
    view = finder.findRequiredView(source, R.id.button_login_google, "field 'buttonGoogleLogin'");
    target.buttonGoogleLogin = finder.castView(view, R.id.button_login_google, "field 'buttonGoogleLogin'");
    view = finder.findRequiredView(source, R.id.button_login_demo, "field 'buttonDemoLogin'");
    target.buttonDemoLogin = finder.castView(view, R.id.button_login_demo, "field 'buttonDemoLogin'");
    view = finder.findRequiredView(source, R.id.edittext_username, "field 'textUsername'");
    target.textUsername = finder.castView(view, R.id.edittext_username, "field 'textUsername'");
    view = finder.findRequiredView(source, R.id.edittext_password, "field 'textPassword'");
    target.textPassword = finder.castView(view, R.id.edittext_password, "field 'textPassword'");
    view = finder.findRequiredView(source, R.id.logo, "field 'logo'");
    target.logo = finder.castView(view, R.id.logo, "field 'logo'");
    view = finder.findRequiredView(source, R.id.login_container, "field 'loginContainer'");
    target.loginContainer = finder.castView(view, R.id.login_container, "field 'loginContainer'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
  }

  /**
   * Must clear exactly the fields that bind set; a field that is left out would keep a view alive
   * after unbind.
   */
  @Override public void unbind(T target) {
    target.buttonLogin = null;
    target.buttonGoogleLogin = null;
    target.buttonDemoLogin = null;
    target.textUsername = null;
    target.textPassword = null;
    target.logo = null;
    target.loginContainer = null;
    target.progress = null;
  }
}
