package com.branovex.playmaker.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovex.playmaker.app.data.CmsService;
import com.branovex.playmaker.cms.LocalCmsServer;
import com.branovex.sdk.claws.ClawsService;
import com.branovex.sdk.downloader.DownloadService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's part around the app under Robolectric: the app's bound services answer bindService
 * with their real binders, the CMS stand-in is started and named to the app, and the main looper
 * is run while background work finishes.
 */
final class Host {

    private Host() {
    }

    /** Creates CmsService, DownloadService and ClawsService; returns the CMS binder. */
    static CmsService.Local bindAppServices() {
        bindService(DownloadService.class);
        bindService(ClawsService.class);
        return (CmsService.Local) bindService(CmsService.class);
    }

    private static IBinder bindService(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), binder);
        return binder;
    }

    /** Starts the CMS stand-in with user demo/demo and the given asset list, and points the app at it. */
    static LocalCmsServer startCms(File assetsFile, String assetsJson) throws IOException {
        writeAssets(assetsFile, assetsJson);
        LocalCmsServer server = new LocalCmsServer(Collections.singletonMap("demo", "demo"), assetsFile);
        System.setProperty("playmaker.cms.url", server.start());
        return server;
    }

    static void writeAssets(File assetsFile, String assetsJson) throws IOException {
        Files.write(assetsFile.toPath(), assetsJson.getBytes(StandardCharsets.UTF_8));
    }

    static void stopCms(LocalCmsServer server) {
        System.clearProperty("playmaker.cms.url");
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the TextViews that are shown, in view-tree order. */
    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    static boolean shows(Activity activity, String text) {
        return shownTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The shown view whose text is the given one, or null. */
    static TextView findText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the shown text. */
    static void click(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No shown text " + text + " in " + shownTexts(activity.getWindow().getDecorView()));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
