/*
 * Holds one CMS asset: its identity, DRM settings, media flags and local play statistics. Gson
 * reads it using the JSON keys named in the SerializedName annotations, and get loads one by id
 * through a DBFlow SQLite query. Metadata lives as JSON text in metaData and is exposed as a
 * lazily parsed map, which getPlaylistPosition reads from. Two nested converters turn list fields
 * into JSON text and back, one for SideloadedTrack lists and one for plain lists. Equality and
 * hashing use only the numeric id.
 */
package com.branovex.playmaker.app.data;

import android.util.Log;

import c.g.a.a.b.f_2;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import c.g.a.a.f.c_2;

import com.branovex.android.drm.DrmScheme;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The representation of a CMS asset. */
public class Asset extends c_2 {
    private static final String TAG = "Asset";
    public long id;
    public Date created;
    public Date updated;
    @SerializedName(value = "asset_id")
    public String assetId;
    public String name;
    public String byline;
    public String project;
    public String notes;
    public String extra;
    public String metaData;
    public boolean live;
    public String merchant;
    public String customer;
    @SerializedName(value = "type")
    public String contentType;
    public String hoster;
    public String manifest;
    @SerializedName(value = "drm_environment")
    public String drmEnvironment;
    @SerializedName(value = "c_wv")
    public String customWidevineUrl;
    @SerializedName(value = "c_pr")
    public String customPlayreadyUrl;
    @SerializedName(value = "c_oma")
    public String customOmaUrl;
    @SerializedName(value = "dt_ob")
    public boolean drmtodayOnboard;
    public String issueLinks;
    public String poster;
    public String thumb;
    public boolean subtitles;
    public boolean multiAudio;
    public boolean threesixty;
    public String codec;
    public boolean fariplay;
    @SerializedName(value = "user_id")
    public String userId;
    @SerializedName(value = "session_id")
    public String sessionId;
    @SerializedName(value = "auth_token")
    public String authToken;
    @SerializedName(value = "variant_id")
    public String variantId;
    public List subtitleTracks;
    public List audioCodecs;
    public String customHoster;

    public long playCount;
    public Date lastPlayed;

    public boolean disableTypeDetection;


    /**
     * Cache of the parsed metaData text. The first getMetaData call builds it and setMetaData
     * replaces it. Assigning the metaData string directly does not reset it.
     */
    private Map<String, String> metaDataMap;

    /**
     * Returns the row whose id matches, or null when no row matches or the query throws. The error
     * is logged, not rethrown.
     */
    public static Asset get(long id) {
        try {
            return SQLite.select().from(Asset.class).where(Asset_Table.id.eq(id)).querySingle();
        } catch (Exception e) {
            Log.e(TAG, "Error while fetching asset with ID " + id + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses metaData once and caches the result, so later calls return the same map object. Edits
     * to that map reach the metaData string only through setMetaData. Values come from getString,
     * so {"playlistPosition":3} gives the text "3". If the text is malformed, an empty map is
     * cached and not parsed again.
     */
    public Map<String, String> getMetaData() {
        if (metaDataMap == null) {
            metaDataMap = new HashMap<>();
            String jsonString = this.metaData;
            if (jsonString != null) {
                try {
                    JSONObject json = new JSONObject(metaData);
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = json.getString(key);
                        metaDataMap.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return metaDataMap;
    }

    /**
     * Keeps the given map as the cache and rewrites metaData as a JSON object of its entries, and
     * null clears both. An entry that put rejects is logged and left out of the text.
     */
    public void setMetaData(Map<String, String> metaData) {
        metaDataMap = metaData;

        if (metaData == null) {
            this.metaData = null;
        } else {
            JSONObject json = new JSONObject();
            for (String key : metaData.keySet()) {
                try {
                    json.put(key, metaData.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.metaData = json.toString();
        }
    }

    /**
     * Returns the playlistPosition metadata as an int. "7" gives 7; "7a" or a missing key gives
     * -1.
     */
    public int getPlaylistPosition() {
        String playListPosition = getMetaData().get("playlistPosition");
        if (playListPosition == null) {
            return -1;
        }
        try {
            return Integer.parseInt(playListPosition);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The match is case-sensitive, so "none" counts as protected.
     */
    public boolean isProtected() {
        return drmEnvironment != null && !drmEnvironment.equals("None");
    }

    /**
     * Case-insensitive through toLowerCase on both sides. Returns false when contentType is null.
     */
    public boolean isType(String type) {
        return contentType != null && contentType.toLowerCase().equals(type.toLowerCase());
    }

    public boolean isVideoCodec(String codec) {
        return this.codec != null && this.codec.toLowerCase().equals(codec.toLowerCase());
    }

    /**
     * Maps the lower-cased DRM environment to a license server. Production, staging and testing
     * each give a fixed host. Custom picks the asset's own URL for the scheme, and any scheme
     * other than the three listed falls back to the Widevine URL. Any other environment, including
     * "None", throws RuntimeException.
     */
    public String resolveDrmUrl(DrmScheme scheme) {
        String drmEnv = drmEnvironment.toLowerCase();
        if (drmEnv.equals("production")) {
            return "https://lic.drmtoday.com";
        } else if (drmEnv.equals("staging")) {
            return "https://lic.staging.drmtoday.com";
        } else if (drmEnv.equals("testing")) {
            return "https://lic.test.drmtoday.com";
        } else if (drmEnv.equals("custom")) {
            switch (scheme) {
                case Widevine:
                    return customWidevineUrl;
                case Playready:
                    return customPlayreadyUrl;
                case Oma:
                    return customOmaUrl;
                default:
                    return customWidevineUrl;
            }
        } else {
            throw new RuntimeException("Can not resolve DRM URL for environment " + drmEnv);
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, for example id 5
        // hashes to 5. This matches equals, which compares only id.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals an Asset.
        if (obj == null || Asset.class != obj.getClass()) {
            return false;
        }
        Asset asset = (Asset) obj;
        return id == asset.id;
    }

    /**
     * Stores a list of tracks as JSON array text and reads it back as SideloadedTrack objects.
     */
    public static class SubtitleListConverter extends f_2<String, List> {

        @Override
        public String getDBValue(List model) {
            JSONArray json = new JSONArray();
            // A null list is written as "[]", so reading it back gives an empty list, not null.
            if (model != null) {
                for (Object o : model) {
                    SideloadedTrack track = null;
                    if (o instanceof SideloadedTrack) {
                        track = (SideloadedTrack) o;
                    } else if (o instanceof Map) {
                        // Map entries are converted into tracks
                        track = new SideloadedTrack((Map) o);
                    }
                    // Elements that are neither tracks nor maps are dropped.
                    if (track != null) {
                        json.put(track.toJSON());
                    }
                }
            }
            return json.toString();
        }

        @Override
        public List<SideloadedTrack> getModelValue(String data) {
            // Null data gives an empty list. Malformed JSON gives whichever tracks were added
            // before the error.
            List<SideloadedTrack> list = new ArrayList<>();
            if (data != null) {
                try {
                    JSONArray json = new JSONArray(data);
                    for (int i = 0; i < json.length(); i++) {
                        list.add(new SideloadedTrack(json.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }
    }

    /**
     * Round-trips a list through Gson JSON text.
     */
    public static class StringListConverter extends f_2<String, List> {
        @Override
        public String getDBValue(List list) {
            Gson g = new GsonBuilder().create();
            return g.toJson(list);
        }

        @Override
        public List<String> getModelValue(String data) {
            Gson g = new GsonBuilder().create();
            // The token is a raw List, so Gson picks each element's type from the JSON itself:
            // strings stay String, while numbers come back as Double.
            return g.fromJson(data, new TypeToken<List>() {
            }.getType());
        }
    }

    /**
     * Value object for one side-loaded track, using the keys src, kind, mimeType, label and
     * language. It can be built from a map or from JSON, and written back to JSON.
     */
    public static final class SideloadedTrack {
        public String src;
        public String kind;
        public String mimeType;
        public String label;
        public String language;

        public SideloadedTrack(String src, String kind, String mimeType, String label, String language) {
            this.src = src;
            this.kind = kind;
            this.mimeType = mimeType;
            this.label = label;
            this.language = language;
        }

        /**
         * A key missing from the map leaves its field null.
         */
        public SideloadedTrack(Map<String, String> map) {
            this.src = map.get("src");
            this.kind = map.get("kind");
            this.mimeType = map.get("mimeType");
            this.label = map.get("label");
            this.language = map.get("language");
        }

        /**
         * optString returns "" for an absent key, so fields read from JSON are "" rather than
         * null. A null object leaves every field null.
         */
        public SideloadedTrack(JSONObject jsonObject) {
            if (jsonObject != null) {
                this.src = jsonObject.optString("src");
                this.kind = jsonObject.optString("kind");
                this.mimeType = jsonObject.optString("mimeType");
                this.label = jsonObject.optString("label");
                this.language = jsonObject.optString("language");
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out. After a
         * round trip such a field reads back as "".
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("src", src);
                json.put("kind", kind);
                json.put("mimeType", mimeType);
                json.put("label", label);
                json.put("language", language);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
