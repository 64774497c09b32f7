/*
 * Turns the track URLs in a download request's Bundle into download targets. createSources reads
 * the parcelled ViisightsTracks and, for each of the viisights, scenes and hotspots URLs that is
 * set, resolves the source URI against INTENT_URL and names the file under INTENT_DOWNLOAD_FOLDER,
 * dropping any name that resolves outside that folder.
 */
package com.branovex.sdk.viisights;

import android.os.Bundle;

import com.branovex.android.datasource.DownloadTarget;
import com.branovex.android.datasource.SourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Download resolver for the viisights data files */
public class ViisightsDownloadResolver implements SourceFactory {

  public ViisightsDownloadResolver() {
  }

  /** Returns the file name below the download folder for the given url, or null if it leaves that folder */
  private static String targetName(Bundle params, String url) {
    // A missing folder value concatenates as the text null, giving the prefix null/.
    final String prefix = params.getString("INTENT_DOWNLOAD_FOLDER") + "/";
    final String name = prefix + url;
    try {
      String base = new File(prefix).getCanonicalPath();
      // The trailing separator keeps a sibling such as dl2 from passing the prefix test for folder
      // dl.
      if (!base.endsWith(File.separator)) {
        base += File.separator;
      }
      // Example: folder /data/dl and url ../x resolve to /data/x, which does not start with
      // /data/dl/, so null is returned; a passing name is returned as prefix plus url, not
      // canonicalized.
      if (new File(name).getCanonicalPath().startsWith(base)) {
        return name;
      }
    } catch (IOException e) {
      return null;
    }
    return null;
  }

  private void addViisightsDownload(List<DownloadTarget> targets, ViisightsTracks tracks, Bundle params) {
    if (tracks.viisightsUrl != null) {
      final String name = targetName(params, tracks.viisightsUrl);
      if (name != null) {
        final DownloadTarget t = new DownloadTarget();
        t.uri = tracks.getViisightsUri(params.getString("INTENT_URL"));
        t.name = name;

        targets.add(t);
      }
    }
  }

  private void addHotspotsDownload(List<DownloadTarget> targets, ViisightsTracks tracks, Bundle params) {
    if (tracks.hotspotsUrl != null) {
      final String name = targetName(params, tracks.hotspotsUrl);
      if (name != null) {
        final DownloadTarget t = new DownloadTarget();
        t.uri = tracks.getHotspotsUri(params.getString("INTENT_URL"));
        t.name = name;

        targets.add(t);
      }
    }
  }

  private void addScenesDownload(List<DownloadTarget> targets, ViisightsTracks tracks, Bundle params) {
    if (tracks.scenesUrl != null) {
      final String name = targetName(params, tracks.scenesUrl);
      if (name != null) {
        final DownloadTarget t = new DownloadTarget();
        t.uri = tracks.getScenesUri(params.getString("INTENT_URL"));
        t.name = name;

        targets.add(t);
      }
    }
  }

  @Override
  public DownloadTarget[] createSources(String uri, File folder, Bundle params) {
    // The uri and folder arguments are not read; everything comes from params.
    final ViisightsTracks tracks = (ViisightsTracks) params.getParcelable("INTENT_VIISIGHTS_DATA");

    if (tracks != null) {
      final List<DownloadTarget> targets = new ArrayList<>(0);

      addViisightsDownload(targets, tracks, params);
      addScenesDownload(targets, tracks, params);
      addHotspotsDownload(targets, tracks, params);

      // Returns null rather than an empty array when no tracks are parcelled or no URL passes.
      if (targets.size() != 0) {
        final DownloadTarget[] out = new DownloadTarget[targets.size()];
        targets.toArray(out);
        return out;
      }
    }
    return null;
  }
}
