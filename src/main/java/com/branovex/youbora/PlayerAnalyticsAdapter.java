/*
 * Feeds playback metrics from a PlayerController to the analytics base class by overriding its
 * getters. Values come from the controller via o() or from fields the listeners fill, and fall
 * back to superclass values. Three inner listeners are registered by y() and removed by z(). They
 * cache bitrates, codecs, measured throughput and dropped frames, and turn state changes and
 * errors into base-class calls. The cached fields persist across state changes until construction
 * or a Finished state calls resetState().
 */
package com.branovex.youbora;

import android.view.Surface;

import c.f.a.a.i_2;

import com.branovex.android.player.LoadEventListener;
import com.branovex.android.player.MediaChunkListener;
import com.branovex.android.player.MediaLoadEventAdapter;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.VideoEventAdapter;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.concurrent.TimeUnit;

class PlayerAnalyticsAdapter extends c.f.a.a.a.d_2<PlayerController> {

  /**
   * Filled by format and load callbacks. i() and Q() report these only while positive, otherwise
   * the superclass defaults.
   */
  private Long videoBitrate;
  private Long audioBitrate;
  private Long measuredBitrate;

  /**
   * Accumulates across FrameListener callbacks and is zeroed only by resetState().
   */
  private int droppedFrames;

  private String videoCodec;
  private String audioCodec;

  private FormatListener formatListener;
  private StateListener stateListener;
  private FrameListener frameListener;

  /**
   * Gates only severity-1 errors in onError. Fatal errors are reported regardless of this flag.
   */
  private final boolean reportErrors;

  @Override
  public String C() {
    return audioCodec;
  }

  public PlayerAnalyticsAdapter(PlayerController controller, boolean reportErrors) {
    super(controller);

    this.reportErrors = reportErrors;

    // Seeds the cached values before y() registers listeners, so the getters have defaults before
    // any callback fires.
    resetState();

    y();
  }

  private void resetState() {
    // Bitrates start from the superclass defaults, which i() and Q() return anyway until a
    // positive value arrives.
    videoBitrate = super.i();
    audioBitrate = super.i();
    measuredBitrate = super.Q();
    droppedFrames = 0;
    audioCodec = null;
    videoCodec = null;
  }


  @Override
  public String p() {
    return "AcmePlayer";
  }


  @Override
  public String w() {
    // Joins a fixed prefix, the q() string and a fixed suffix with hyphens, so the result changes
    // whenever q() does.
    return "6.7.5" + "-" + q() + "-" + "Acme";
  }


  @Override
  public String u() {
    if (o() != null) {
      String url = o().getContentUrl();
      if (url != null) {
        return url;
      }
    }

    return super.u();
  }

  @Override
  public String t() {
    if (o() != null) {
      VideoQuality quality = o().getSelectedVideoQuality();
      if (quality != null) {
        return i_2.a(quality.getWidth(), quality.getHeight(), quality.getBitrate());
      }
    }

    return super.t();
  }


  @Override
  public String q() {
    return "4.2.35-SNAPSHOT";
  }


  @Override
  public Double k() {
    if (o() != null) {
      // Live streams report -1 instead of a duration; this is checked before the duration is read.
      if (H()) {
        return -1d;
      }

      long contentDurationUs = o().getContentDurationUs();
      // Negative durations fall through to super.k(). Conversion truncates, so 90,500,000
      // microseconds gives 90.0.
      if (contentDurationUs >= 0) {
        return (double) TimeUnit.SECONDS.convert(contentDurationUs, TimeUnit.MICROSECONDS);
      }
    }

    return super.k();
  }


  @Override
  public Double r() {
    if (o() != null) {
      return (double) TimeUnit.SECONDS.convert(o().getPositionUs(), TimeUnit.MICROSECONDS);
    }
    return super.r();
  }


  @Override
  public Boolean H() {
    if (o() != null) {
      return o().isLiveStream();
    }
    return super.H();
  }


  @Override
  public Long i() {
    // Video bitrate wins when positive. A zero or negative value falls back to the audio bitrate,
    // then to the default.
    if (videoBitrate != null && videoBitrate > 0) {
      return videoBitrate;
    }

    if (audioBitrate != null && audioBitrate > 0) {
      return audioBitrate;
    }

    return super.i();
  }

  @Override
  public Long Q() {
    if (measuredBitrate != null && measuredBitrate > 0) {
      return measuredBitrate;
    }
    return super.Q();
  }

  @Override
  public Double F() {
    if (o() != null) {
      VideoQuality quality = o().getSelectedVideoQuality();
      // A frame rate of -1 is skipped, so the superclass value is used instead.
      if (quality != null && quality.getFrameRate() != -1) {
        return (double) quality.getFrameRate();
      }
    }

    return super.F();
  }

  @Override
  public String S() {
    return videoCodec;
  }

  @Override
  public Integer E() {
    if (droppedFrames > 0) {
      return droppedFrames;
    }
    return super.E();
  }


  @Override
  public double O() {
    if (o() != null) {
      PlayerController.PlaybackState state = o().getPlaybackState();
      // Pausing reports a speed of 0 whatever the speed setting; every other state reports
      // getPlaybackSpeed().
      if (state == PlayerController.PlaybackState.Pausing) {
        return 0;
      }

      return o().getPlaybackSpeed();
    }

    return super.O();
  }

  @Override
  public Double J() {
    if (o() != null) {
      long liveEdge = o().getLiveEdge(false);
      if (liveEdge != C.TIME_UNSET) {
        // With a live edge of 30,000,000 and a period position of 26,500,000 microseconds, the
        // delay is 3,500,000 and J() returns 3500.0.
        final long liveDelayUs = liveEdge - o().getPeriodPositionUs();
        // microseconds to milliseconds
        return (double) liveDelayUs / 1000.0;
      }
    }

    return super.J();
  }

  /**
   * Maps playback state changes onto base-class lifecycle calls and forwards severe errors.
   */
  class StateListener extends PlaybackEventAdapter {

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState state) {
      Logger.debug("AcmeAdapter", "onStateChanged: " + state);

      switch (state) {
        case Preparing:
          // Inside this listener an unqualified g() resolves to its own private g(), not the outer
          // one, so these calls act only when auto-play is on.
          g();
          break;
        case Buffering:
          g();

          b();
          break;
        case Playing:
          // Qualified with PlayerAnalyticsAdapter.this, so Playing calls the outer g()
          // unconditionally, unlike the other states.
          PlayerAnalyticsAdapter.this.g();
          d();

          B();
          c();
          f();

          break;
        case Pausing:
          g();
          B();
          c();

          e();
          break;
        case Finished:
          h();
          // Clears bitrates, codecs and dropped frames after h(), so the next playback does not
          // inherit them.
          resetState();
          break;
      }
    }

    @Override
    public void onSeekTo(long positionUs) {
    }

    @Override
    public void onError(BranovexPlayerException error) {
      Logger.debug("AcmeAdapter", "onError: " + error);
      if (error.getSeverity() != 1) {
        // Only grave errors are to be reported here.
        return;
      }
      if (reportErrors) {
        String details = BranovexPlayerException.typeString(error.getType());
        a(details, Integer.toString(error.getType()), error.getCauseMessage(), error);
      }
    }

    @Override
    public void onFatalError(BranovexPlayerException error) {
      Logger.debug("AcmeAdapter", "onFatalErrorOccurred: " + error);
      if (error.getSeverity() != 2) {
        // Only fatal errors are to be reported here.
        return;
      }
      // Fatal errors of types 20 and 21 are dropped without being reported.
      if (error.getType() == 21 || error.getType() == 20) {
        return;
      }
      String details = BranovexPlayerException.typeString(error.getType());
      b(details, Integer.toString(error.getType()), error.getCauseMessage(), error);
    }

    @Override
    public void onPositionChanged(long positionMs) {
      // Every position update calls d(), the same call Playing makes.
      d();
    }

    private void g() {
      // Requires o() to be non-null. When auto-play is off, neither s().g() nor the outer g()
      // runs.
      if (o().isAutoPlayEnabled()) {
        s().g();
        PlayerAnalyticsAdapter.this.g();
      }
    }
  }

  class FrameListener extends VideoEventAdapter {

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
      Logger.debug("AcmeAdapter", "onDroppedFrames: " + count);
      // Counts add up over the whole playback, and E() reports the total once it exceeds zero.
      droppedFrames += count;
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
      Logger.debug("AcmeAdapter", "onRenderedFirstFrame");
    }
  }

  /**
   * Registered under both listener interfaces, so y() and z() cast it to each type to add and
   * remove it twice.
   */
  class FormatListener extends MediaLoadEventAdapter implements MediaChunkListener {

    @Override
    public void onFormatChunk(Format format, int trackSelectionReason, long mediaStartTimeMs) {
      Logger.debug("AcmeAdapter", "onAudioFormatChange");
      // Stored as given, even when negative; i() then skips it.
      audioBitrate = (long) format.bitrate;
      audioCodec = format.codecs;
    }

    @Override
    public void onFormatChunkWithData(Format format, int trackSelectionReason, long mediaStartTimeMs,
        VideoQuality videoQuality) {
      // Only this callback updates videoBitrate and videoCodec. Audio values come from
      // onFormatChunk.
      Logger.debug("AcmeAdapter", "onVideoFormatChange");

      // handle unknown format
      videoBitrate = format.width == 0 && format.height == 0
          ? PlayerAnalyticsAdapter.super.i() : Long.valueOf(format.bitrate);
      videoCodec = format.codecs;
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format,
        long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs,
        int currentAttempt, int maxAttempts) {
      if (trackType == 0 && dataType == 1) {
        // Bits per second of the completed load: 250,000 bytes in 500 ms give 8 * 250,000 / 0.5 =
        // 4,000,000. A zero duration casts to Long.MAX_VALUE, or to 0 when no bytes were loaded.
        measuredBitrate = (long) (8L * bytesLoaded / ((double) loadDurationMs / 1000.0));
      }
    }
  }

  @Override
  public void y() {
    super.y();

    // Each listener is created and registered only when its field is null. Calling y() again adds
    // no duplicates, and y() after z() registers fresh ones.
    if (formatListener == null) {
      formatListener = new FormatListener();
      o().addListener((LoadEventListener) formatListener);
      o().addListener((MediaChunkListener) formatListener);
    }

    if (stateListener == null) {
      stateListener = new StateListener();
      o().addListener(stateListener);
    }

    if (frameListener == null) {
      frameListener = new FrameListener();
      o().addListener(frameListener);
    }
  }

  @Override
  public void z() {
    super.z();

    // Without a controller the listener fields stay set, so a later y() will not register them
    // again.
    if (o() != null) {
      if (formatListener != null) {
        o().removeListener((LoadEventListener) formatListener);
        o().removeListener((MediaChunkListener) formatListener);
        formatListener = null;
      }

      if (stateListener != null) {
        o().removeListener(stateListener);
        stateListener = null;
      }

      if (frameListener != null) {
        o().removeListener(frameListener);
        frameListener = null;
      }
    }
  }
}
