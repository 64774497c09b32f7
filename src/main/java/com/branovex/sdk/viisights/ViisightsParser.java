/*
 * Parses the JSON document into ViisightsData. The top-level hotSpotCategories array is optional
 * while Context.Scences is required; within a scene, contentClasses, each class's attrbitues and
 * classType, and categories are optional and default to empty arrays or null. Any other missing
 * key or wrong type makes org.json throw JSONException, which propagates to the caller. Times
 * arrive in whole seconds and are stored in milliseconds.
 */
package com.branovex.sdk.viisights;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViisightsParser {
  public static ViisightsData parseViisightsData(String json) throws Exception {
    final JSONObject doc = new JSONObject(json);

    // Parse the optional hotspot categories
    HotspotCategory[] hotspotCategories = new HotspotCategory[0];
    if (doc.has("hotSpotCategories")) {
      JSONArray categories = doc.getJSONArray("hotSpotCategories");

      hotspotCategories = new HotspotCategory[categories.length()];

      for (int i = 0; i < hotspotCategories.length; i++) {
        JSONObject category = categories.getJSONObject(i);

        // Hotspot times use the keys ending in Seconds and are scaled by 1000, so 12 becomes
        // 12,000 ms.
        hotspotCategories[i] = new HotspotCategory(category.getString("label"),
            category.getLong("startTimeInSeconds") * 1000,
            category.getLong("endTimeInSeconds") * 1000,
            category.getString("id"),
            category.getString("categoryType"),
            category.getString("name"),
            category.getDouble("score"));
      }
    }

    // Parse the scenes
    final JSONArray jsonScenes = doc.getJSONObject("Context")
        .getJSONArray("Scences");

    Scene[] scenes = new Scene[jsonScenes.length()];
    for (int i = 0; i < scenes.length; i++) {
      JSONObject jScene = jsonScenes.getJSONObject(i);

      ContentClass[] classes = new ContentClass[0];
      if (jScene.has("contentClasses")) {
        JSONArray jClasses = jScene.getJSONArray("contentClasses");

        classes = new ContentClass[jClasses.length()];
        for (int j = 0; j < jClasses.length(); j++) {
          JSONObject classJSON = jClasses.getJSONObject(j);

          Attribute[] attributes = new Attribute[0];
          if (classJSON.has("attrbitues")) {
            JSONArray jAttrs = classJSON.getJSONArray("attrbitues");
            attributes = new Attribute[jAttrs.length()];
            for (int k = 0; k < attributes.length; k++) {
              final JSONObject jAttr = jAttrs.getJSONObject(k);

              attributes[k] = new Attribute(jAttr.getString("classType"),
                  jAttr.getString("name"),
                  jAttr.getString("value"),
                  jAttr.getInt("score"));

            }
          }

          // An absent classType gives the class null rather than an empty string.
          final String classType = (classJSON.has("classType")) ? classJSON.getString("classType") : null;
          classes[j] = new ContentClass(classJSON.getString("name"),
              classJSON.getInt("score"),
              classType,
              attributes);
        }
      }

      // Parse the optional scene categories
      Category[] jsonCategories = new Category[0];
      if (jScene.has("categories")) {
        JSONArray categories = jScene.getJSONArray("categories");
        jsonCategories = new Category[categories.length()];

        for (int j = 0; j < categories.length(); j++) {
          JSONObject category = categories.getJSONObject(j);

          jsonCategories[j] = new Category(category.getString("label"),
              category.getString("id"),
              category.getString("categoryType"),
              category.getString("name"),
              category.getDouble("score"));
        }
      }

      // Scene times use the singular startTimeInSecond and endTimeInSecond keys; the conversion
      // yields the same milliseconds as the multiply above.
      scenes[i] = new Scene(TimeUnit.MILLISECONDS.convert(jScene.getLong("startTimeInSecond"), TimeUnit.SECONDS),
          TimeUnit.MILLISECONDS.convert(jScene.getLong("endTimeInSecond"), TimeUnit.SECONDS),
          classes,
          jsonCategories);
    }

    // The array is still in document order here; the ViisightsData constructor sorts it by start.
    return new ViisightsData(scenes, hotspotCategories);
  }
}
