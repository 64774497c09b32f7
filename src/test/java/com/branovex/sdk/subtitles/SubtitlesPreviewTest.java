/*
 * Checks that the style preview hands the chosen style to the subtitles plug-in's view and that
 * the failed native parse is only logged. The test registers the plug-in when it is absent, puts a
 * SubtitlesPreviewView into a fresh activity and sets a style. It then reads the child view's
 * private renderContext by reflection and scans the log under the preview's tag for a
 * LinkageError.
 */
package com.branovex.sdk.subtitles;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.android.subtitles.SubtitlesPreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * The subtitle style preview with the subtitles plug-in: the preview view shows the plug-in's
 * subtitle view with the chosen style. Parsing the sample cue is native; without the library
 * (licence gate) it ends in the preview's own error path, logged, and the view stays.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesPreviewTest {

    @Test
    public void previewShowsTheChosenStyle() throws Exception {
        // The plug-in registry is static and shared across tests, so the plug-in is added only if
        // no test has added it yet.
        if (PlayerSDK.getPlugin(SubtitlesPlugin.class) == null) {
            PlayerSDK.registerPlugin(new SubtitlesPlugin());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SubtitlesPreviewView preview = new SubtitlesPreviewView(activity);
        activity.setContentView(preview);

        SubtitleStyle style = new SubtitleStyle.Builder()
                .setForegroundColor(Color.YELLOW, true)
                .setBackgroundColor(Color.BLUE, true)
                .setFontScale(1.5f)
                .build();
        preview.setSubtitlesStyle(style);

        // The preview's first child must be the bitmap preview view; the field lookup below relies
        // on it being a BitmapSubtitleView.
        View view = preview.getChildAt(0);
        assertTrue(view instanceof BitmapSubtitlesPreviewView);
        // The field is declared on BitmapSubtitleView, so it is looked up on that class even
        // though the child is a BitmapSubtitlesPreviewView; assertSame then checks that the very
        // style object was passed on.
        Field renderContext = BitmapSubtitleView.class.getDeclaredField("renderContext");
        renderContext.setAccessible(true);
        assertSame(style, ((SubtitlesRenderContext) renderContext.get(view)).overrideStyle);

        boolean parseFailureLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SubtitlesPreview")) {
            // One error-level entry whose throwable is a LinkageError is enough; any other entries
            // under the tag do not matter.
            parseFailureLogged |= item.type == Log.ERROR && item.throwable instanceof LinkageError;
        }
        assertTrue(parseFailureLogged);
    }
}
