/*
 * Carries the URLs of the viisights, scenes, thumbnails and hotspots tracks, read from the tracks
 * object of a JSON string and passed between components as a Parcelable. parse fills each URL
 * through its own helper, and the getters turn a stored relative URL into an absolute one against
 * a caller's base URL. ViisightsDownloadResolver reads the tracks back from a Bundle and uses
 * those getters to build download targets.
 */
package com.branovex.sdk.viisights;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ViisightsTracks implements Parcelable {

  public String viisightsUrl;
  public String hotspotsUrl;
  public String scenesUrl;
  public String thumbsUrl;

  protected ViisightsTracks() {
    // Use parse()
  }

  /** @param data JSON data */
  public static ViisightsTracks parse(String data) {
    // Null or empty input or a parse error returns null instead of throwing.
    if (data != null && !data.isEmpty()) {
      try {
        // A missing tracks object throws JSONException, which the catch below turns into null.
        final JSONObject jsonTracks = new JSONObject(data).getJSONObject("tracks");

        if (jsonTracks != null) {
          final ViisightsTracks tracks = new ViisightsTracks();

          // Each helper catches its own errors, so one malformed track leaves only its field null
          // while the others still load.
          tracks.parseViisights(jsonTracks);
          tracks.parseScenes(jsonTracks);
          tracks.parseHotspots(jsonTracks);

          return tracks;
        }
      } catch (JSONException e) {
        Logger.error("ViisightData", "Error while loading tracks data: " + e.getMessage());
      }
    }

    return null;
  }

  private void parseHotspots(JSONObject jsonTracks) {
    if (jsonTracks.has("viisights_hotspots")) {
      try {
        hotspotsUrl = jsonTracks.getJSONObject("viisights_hotspots").getString("url");
      } catch (JSONException e) {
        Logger.error("ViisightData", "Error while loading hotspots data: " + e.getMessage());
      }
    }
  }

  private void parseScenes(JSONObject jsonTracks) {
    if (jsonTracks.has("viisights_scenes")) {
      try {
        final JSONObject data = jsonTracks.getJSONObject("viisights_scenes");
        scenesUrl = data.getString("url");
        // scenesUrl is assigned first, so a scenes entry without thumbs keeps its url and leaves
        // thumbsUrl null.
        thumbsUrl = data.getString("thumbs");
      } catch (JSONException e) {
        Logger.error("ViisightData", "Error while loading scenes data: " + e.getMessage());
      }
    }
  }

  private void parseViisights(JSONObject jsonTracks) {
    if (jsonTracks.has("viisights")) {
      try {
        viisightsUrl = jsonTracks.getJSONObject("viisights").getString("url");
      } catch (JSONException e) {
        Logger.error("ViisightData", "Error while loading viisights data: " + e.getMessage());
      }
    }
  }

  /** Takes a relative url and transforms in an absolute based on the provided baseUrl */
  String resolveUrl(String url, String baseUrl) {
    if (url != null) {

      final Uri uri = Uri.parse(url);

      // Example: base media/v1/index.json and url scenes.json give media/v1/scenes.json; a URL
      // with a scheme is returned unchanged. baseUrl must be non-null and contain a slash here, or
      // substring throws.
      if (uri.getScheme() == null || uri.isRelative()) {
        final String dir = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        url = dir + "/" + url;
      }
    }

    return url;
  }

  public Uri getHotspotsUri(String baseUrl) {
    if (hotspotsUrl != null)
      return Uri.parse(resolveUrl(hotspotsUrl, baseUrl));

    return null;
  }

  /**
   * Unlike the other getters this returns a String, and a null thumbsUrl passes through as null.
   */
  public String getThumbsUri(String baseUrl) {
    return resolveUrl(thumbsUrl, baseUrl);
  }

  public Uri getScenesUri(String baseUrl) {
    if (scenesUrl != null)
      return Uri.parse(resolveUrl(scenesUrl, baseUrl));

    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public Uri getViisightsUri(String baseUrl) {
    if (viisightsUrl != null)
      return Uri.parse(resolveUrl(viisightsUrl, baseUrl));

    return null;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the read order in the Parcel constructor.
    dest.writeString(viisightsUrl);
    dest.writeString(hotspotsUrl);
    dest.writeString(scenesUrl);
    dest.writeString(thumbsUrl);
  }

  public static final Parcelable.Creator<ViisightsTracks> CREATOR = new TracksCreator();

  protected ViisightsTracks(Parcel in) {
    viisightsUrl = in.readString();
    hotspotsUrl = in.readString();
    scenesUrl = in.readString();
    thumbsUrl = in.readString();
  }
}
