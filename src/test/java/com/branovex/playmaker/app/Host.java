/*
 * Holds helpers shared by the app tests. bindAppServices creates the app's bound services through
 * SdkHost. The Cms rule runs a local CMS server on a temporary asset file and publishes its URL
 * through a system property, which it clears after each test. The view helpers walk the activity's
 * decor view depth first and consider only shown views: they read texts, find a TextView by exact
 * text, and click or long-click the nearest ancestor that handles it, idling the main looper after
 * each click.
 */
package com.branovex.playmaker.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovex.playmaker.app.data.CmsService;
import com.branovex.playmaker.cms.LocalCmsServer;
import com.branovex.sdk.claws.ClawsService;
import com.branovex.sdk.downloader.DownloadService;
import com.branovex.testing.Looping;
import com.branovex.testing.SdkHost;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The system's part around the app under Robolectric: the app's bound services answer bindService
 * with their real binders, the CMS stand-in is started and named to the app, and the main looper
 * is run while background work finishes.
 */
public final class Host {

    private Host() {
    }

    /** Creates CmsService, DownloadService and ClawsService; returns the CMS binder. */
    public static CmsService.Local bindAppServices() {
        // The download and claws services are created for their side effects, and only the CMS
        // binder is handed back.
        SdkHost.bindService(DownloadService.class);
        SdkHost.bindService(ClawsService.class);
        // onBind gets a null intent, so the binder it returns must not depend on the intent.
        return (CmsService.Local) SdkHost.bindService(CmsService.class).onBind(null);
    }

    /**
     * The CMS stand-in as a rule: {@link #start} runs it with user demo/demo and the given asset
     * list and names it to the app; it stops after the test.
     */
    static final class Cms extends ExternalResource {
        private File assets;
        private LocalCmsServer server;

        void start(String assetsJson) throws IOException {
            // Each start makes a new empty temporary file, which write then fills.
            assets = File.createTempFile("assets", ".json");
            write(assetsJson);
            server = new LocalCmsServer(Collections.singletonMap("demo", "demo"), assets);
            // The URL must be in place before the app's services are bound; startAndLogIn ensures
            // this by calling start first.
            System.setProperty("playmaker.cms.url", server.start());
        }

        /** Starts it with the asset list, binds the app's services and logs in as demo; returns the CMS binder. */
        CmsService.Local startAndLogIn(String assetsJson) throws IOException {
            start(assetsJson);
            CmsService.Local service = bindAppServices();
            service.login("demo", "demo");
            // The login finishes in the background, so the main looper is run until the service
            // reports it.
            Looping.runUntil("the login", service::isLoggedIn);
            return service;
        }

        /** Replaces the asset list the CMS serves. */
        void write(String assetsJson) throws IOException {
            // Files.write truncates the file first, so a later call replaces the list the running
            // server reads from the same path.
            Files.write(assets.toPath(), assetsJson.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected void after() {
            // The property is cleared even when start never ran. The server and file exist only
            // after start, hence the null check.
            System.clearProperty("playmaker.cms.url");
            if (server != null) {
                server.stop();
                assets.delete();
            }
        }
    }

    /** The texts of the TextViews that are shown, in view-tree order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk stops there instead of visiting
        // children that can't be shown.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so containers with blank labels don't add "" entries.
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

    /**
     * Compares whole texts for equality, not substrings; "Sintel" would not match a view showing
     * "2 Sintel".
     */
    public static boolean shows(Activity activity, String text) {
        return shownTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The shown view whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first match in depth-first order wins, so duplicate texts resolve to the
                // earliest in the tree.
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the shown text. */
    public static void click(Activity activity, String text) {
        // hasOnClickListeners stands for clickability here, which skips plain labels that are
        // merely marked clickable.
        around(activity, text, View::hasOnClickListeners).performClick();
        Looping.idle();
    }

    /** Long-clicks the nearest long-clickable view around the shown text. */
    public static void longClick(Activity activity, String text) {
        around(activity, text, View::isLongClickable).performLongClick();
        Looping.idle();
    }

    /** The shown text's view or the nearest of its parents that has the property. */
    private static View around(Activity activity, String text, Predicate<View> property) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No shown text " + text + " in " + shownTexts(activity.getWindow().getDecorView()));
        }
        // The text must lie inside a view that has the property, since this climb has no stop at
        // the root.
        while (!property.test(view)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
