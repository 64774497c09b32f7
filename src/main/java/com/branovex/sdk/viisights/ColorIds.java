/*
 * Holds int resource identifiers as constants; HotspotPlot passes the four viisights_ entries to
 * Resources.getColor to color its paints, and no other entry is read by the code here.
 */
package com.branovex.sdk.viisights;

public final class ColorIds {

  public static final int cl_transparent = 2131099705;
  public static final int cl_white = 2131099710;
  public static final int exo_edit_mode_background_color = 2131099772;
  public static final int exo_error_message_background_color = 2131099773;
  public static final int notification_action_color_filter = 2131099852;
  public static final int notification_icon_bg_color = 2131099853;
  public static final int notification_material_background_media_default_color = 2131099854;
  public static final int primary_text_default_material_dark = 2131099864;
  public static final int ripple_material_light = 2131099871;
  public static final int secondary_text_default_material_dark = 2131099872;
  public static final int secondary_text_default_material_light = 2131099873;

  /**
   * These four are the colors HotspotPlot resolves in its constructors, so a changed color value
   * shows only in views built afterwards.
   */
  public static final int viisights_baseline = 2131099890;
  public static final int viisights_box = 2131099891;
  public static final int viisights_position = 2131099892;
  public static final int viisights_text = 2131099893;

}
