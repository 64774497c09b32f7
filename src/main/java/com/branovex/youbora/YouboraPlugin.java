package com.branovex.youbora;

import android.content.Context;

import c.f.a.a.g.a_2;
import c.f.a.a.g.q;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.utils.Logger;

/**
 * Plugin to provide Youbora tracking.
 *
 * You'll need an account code to authenticate.
 */
public class YouboraPlugin extends PluginBase {

  private final String accountCode;
  private boolean enabled = true;
  private boolean reportErrors = false;
  /**
   * Static and process-wide. False blocks offline session starts and every flush, including the
   * one in init().
   */
  public static boolean offlineEnabled = true;

  public YouboraPlugin(String accountCode) {
    this.accountCode = accountCode;
  }

  /**
   * Helper method to initialize analytics initialization options.
   *
   * @param analyticsOnly Specify whether to start an Analytics-only Session or not
   * @param accountCode   The Youbora account code
   * @param options       Specific Youbora Session options if present
   * @return Creates a default options object
   */
  public static AnalyticsMeta buildOptions(boolean analyticsOnly, String accountCode, a_2 options) {
    AnalyticsMeta adaptedOptions = new AnalyticsMeta(analyticsOnly, accountCode);
    // Null options leave the extras as the constructor made them.
    if (options != null) {
      adaptedOptions.extra.putAll(options.rb());
    }
    return adaptedOptions;
  }

  @Override
  public String getName() {
    return "YouboraPlugin";
  }

  @Override
  public void init(Context context) {
    // Passes no session, so flushEvents builds a temporary one from the account code.
    flushEvents(context, accountCode, null);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  protected void onRegister() {
    // enabled is read only here, so setEnabled must be called before components are registered.
    if (!enabled) {
      // Analytics disabled
      return;
    }
    Logger.info("YouboraPlugin", "Youbora Plugin registered");
    PlayerSDK.registerPlayerControllerPlugin(new YouboraSessionFactory(accountCode, reportErrors));
  }

  // Helper method to flush the stored Youbora events.
  static void flushEvents(Context context, String accountCode, q session) {
    if (!offlineEnabled) {
      Logger.info("YouboraPlugin", "Preventing Youbora events flush, offline analytics disabled");
      return;
    }

    // create a Session if none is given
    q newSession;
    // The temporary session is built from the account code alone, with i(false) as start() passes
    // for online playback.
    if (session == null) {
      a_2 options = new a_2();
      options.a(accountCode);
      options.i(false);
      newSession = new q(options, context);
    } else {
      // use provided
      newSession = session;
    }

    if (newSession.Q() == null) {
      newSession.a(context);
    }
    newSession.h();
  }
}
