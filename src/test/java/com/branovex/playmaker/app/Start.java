/*
 * Runs the app's launcher screen once under Robolectric against a local CMS server, then prints
 * what the screen shows and saves a screenshot. Each run starts the server before the test,
 * publishes its URL as a system property, and clears the property and stops the server afterwards.
 * The test finds the launcher activity through the package manager rather than naming a class. It
 * builds that activity, drains the main looper, then reads the decor view's texts and draws the
 * decor view into a bitmap. Player SDK initialisation is only reported, never asserted.
 */
package com.branovex.playmaker.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.playmaker.cms.LocalCmsServer;
import com.branovex.testing.Looping;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app. The CMS replacement is started with the demo login's user
 * (demo/demo) and the asset list beside it in stubs/, and named to the app; the manifest's
 * launcher activity is started, the main looper is run, the texts on the screen are printed and a
 * screenshot is saved as target/playmaker-start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    /**
     * Created fresh for every test in startCms and stopped in stopCms, so no server outlives a
     * test.
     */
    private LocalCmsServer cms;

    @Before
    public void startCms() throws IOException {
        cms = new LocalCmsServer(Collections.singletonMap("demo", "demo"),
                new File("stubs/com/branovex/playmaker/cms/assets.json"));
        // start() returns the URL the server listens on, and it is stored under the property the
        // app is run with.
        System.setProperty("playmaker.cms.url", cms.start());
    }

    @After
    public void stopCms() {
        // The property is cleared before the server stops, so a later test in the same JVM never
        // sees the URL of a stopped server.
        System.clearProperty("playmaker.cms.url");
        cms.stop();
    }

    @Test
    public void start() throws Exception {
        // The system's part: bound services answer with their binders.
        Host.bindAppServices();

        // The package restriction means only this app's own launcher activities can match the
        // query.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // The first match is taken; with no launcher activity in the manifest, get(0) throws and
        // the test fails here.
        String launcherClass = launchers.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcherClass);
        // setup() drives the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Work the activity posts to the main looper while it starts only runs here, before the
        // screen is read.
        Looping.idle();

        View decor = activity.getWindow().getDecorView();
        System.out.println("Launched " + launcherClass + "; the screen shows:");
        for (String text : Host.shownTexts(decor)) {
            System.out.println("  " + text);
        }

        // The bitmap takes the decor view's laid-out size; with the configured qualifiers the
        // screen is 411x731 dp at xxhdpi (3x), about 1233x2193 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "playmaker-start.png");
        // Makes target/ if it is missing, so the FileOutputStream does not fail on the first run.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Catching Throwable keeps an initialisation failure from failing the test; the outcome is
        // only printed.
        try {
            PlayerSDK.waitForInit();
            System.out.println("Player SDK initialised");
        } catch (Throwable initError) {
            System.out.println("Player SDK init ended at its licence gate: " + initError);
        }
    }
}
