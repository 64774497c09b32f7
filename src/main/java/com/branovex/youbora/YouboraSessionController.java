/*
 * Starts and updates one session object per controller instance. startSession builds options with
 * createSessionOptions and decides whether playback is offline. It then creates the session or
 * reuses it, attaching the adapter and ad tracker only on creation. Ad-break, seek and stop
 * callbacks are relayed to the session when it exists.
 */
package com.branovex.youbora;

import android.os.Bundle;

import c.f.a.a.g.a_2;
import c.f.a.a.g.q;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.analytics.AnalyticsPlugin;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.Logger;

/**
 * Controller Component which creates new Sessions and updates their status.
 *
 */
public class YouboraSessionController implements AnalyticsPlugin {

  private final String accountCode;
  private q session;
  private final boolean reportErrors;

  YouboraSessionController(String accountCode, boolean reportErrors) {
    this.accountCode = accountCode;
    this.reportErrors = reportErrors;
  }

  @Override
  public void startSession(PlayerController controller, AnalyticsMeta options) {
    // Starting for a different controller while one is still attached throws. The same controller,
    // or none attached, passes.
    PlayerController controllerAttachedPlayer = getAttachedPlayer();
    if (controllerAttachedPlayer != null && controllerAttachedPlayer != controller) {
      throw new IllegalStateException("Cannot start session while being attached to another PlayerController. " +
          "Missing detachFromController() call?");
    }

    final a_2 options1 = createSessionOptions(controller, options);

    String contentUrl = controller.getContentUrl();

    boolean offline = options1.lb() || contentUrl != null && contentUrl.startsWith("file:");
    options1.i(offline);

    // Offline starts are skipped entirely when offline analytics are switched off globally,
    // leaving any existing session untouched.
    if (offline && !YouboraPlugin.offlineEnabled) {
      Logger.info("YouboraAnalyticsSession", "Preventing Youbora session start, offline analytics disabled");
      return;
    }

    // create the Session or reuse the existing one
    boolean createNew = session == null;
    if (createNew) {
      session = new q(options1, PlayerSDK.getContext());
    } else {
      session.a(options1);
    }

    // flush Youbora Session if new current playback session is not offline
    if (!offline) {
      // Only online starts flush stored events. This session is passed in, so flushEvents does not
      // build its own.
      YouboraPlugin.flushEvents(controller.getContext(),
          accountCode, session);
    }

    // The adapter and ad tracker are attached only once, when the session is created.
    if (createNew) {
      session.a(new PlayerAnalyticsAdapter(controller, reportErrors));

      session.a(new AdPositionTracker());

      if (controller.isAutoPlayEnabled()) {
        session.g();
      }
    }
    // session is reused, attach the controller to its adapter
    else if (controllerAttachedPlayer == null) {
      // On reuse with no controller attached, the new controller goes to session.L(). Reuse with
      // the same controller does nothing here.
      session.L().a(controller);
    }
  }

  private a_2 createSessionOptions(PlayerController controller, AnalyticsMeta options) {
    // Starts from the caller's extras, then passes the account code, viewer id and analyticsOnly
    // flag to the options object.
    a_2 options1 = new a_2(options.extra);
    options1.a(accountCode);
    options1.Ia(options.viewerId);
    options1.a(Boolean.valueOf(options.analyticsOnly));

    Bundle yExtra = options1.qa();
    // propagate the content id if not provided using extra
    if (!yExtra.containsKey("content_id")) {
      yExtra.putString("content_id", options.contentId);
      options1.d(yExtra);
    }
    // The initial bitrate applies only if ba() returned null and options.initialBitrate is
    // nonzero.
    if (options1.ba() == null && options.initialBitrate != 0) {
      options1.a(Double.valueOf(options.initialBitrate));
    }

    // use the content URL as default URL
    if (options1.wa() == null) {
      // When wa() returns null, the controller's content URL is passed to ha().
      options1.ha(controller.getContentUrl());
    }

    return options1;
  }

  @Override
  public void onPlaybackConfigured(PlayerController controller, MediaItemConfig config) {

  }

  @Override
  public void onPlayerDestroyed(PlayerController controller) {

  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {
    PlayerController attachedController = getAttachedPlayer();
    if (attachedController != null && session != null && session.L() != null) {
      session.L().h();
    }
  }

  @Override
  public void onRestoreState(PlayerController controller, Bundle bundle) {

  }

  @Override
  public void onAdBreakStarted(int positionDiscontinuityReason, int timelineChangeReason, int windowIdx) {
    // The cast needs M() to return an AdPositionTracker, or a ClassCastException is thrown. A
    // windowIdx of 0, 1 or 2 becomes PRE, MID or POST.
    if (session != null && session.M() != null) {
      session.g();
      ((AdPositionTracker) session.M()).setPosition(windowIdx);
    }
  }

  @Override
  public void onAdBreakFinished() {
    if (session != null && session.M() != null) {
      session.M().h();
    }
  }

  @Override
  public void onSeekStarted(long position) {
    if (session != null && session.L() != null) {
      session.L().A();
    }
  }

  private PlayerController getAttachedPlayer() {
    // Null unless the session, L() and L().o() are all non-null; otherwise L().o() is cast to
    // PlayerController.
    return session != null && session.L() != null && session.L().o() != null
        ? ((PlayerController) session.L().o()) : null;
  }

  @Override
  public void onSeekCompleted() {
  }

  @Override
  public Class id() {
    return YouboraSessionController.class;
  }
}
