/*
 * Loads the registered native libraries, gnustl_shared first, then runs post-load actions in list
 * order. librariesLoaded turns later loadLibraries calls into no-ops once loading has succeeded,
 * and loadingEnabled lets callers skip loading entirely.
 */
package com.branovex.android.player;

import com.branovex.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeLibraryLoader {
    private static final String TAG = "r";
    private static final List<String> requiredLibraries = Collections.singletonList("gnustl_shared");
    private static final List<String> librariesToLoad = new ArrayList<String>(requiredLibraries);
    private static final List<PostLoadAction> postLoadActions = new ArrayList<>();
    private static boolean librariesLoaded = false;
    public static boolean loadingEnabled = true;

    public static void loadLibraries() {
        if (librariesLoaded || !loadingEnabled) {
            return;
        }
        // Iterates a copy, so registerLibrary called during loading cannot disturb the loop. If
        // System.loadLibrary throws, the flag stays false and the next call retries from the first
        // library.
        for (String library : new ArrayList<>(librariesToLoad)) {
            Logger.debug(TAG, "Loading library: " + library);
            System.loadLibrary(library);
        }
        librariesLoaded = true;
        for (PostLoadAction postLoadAction : postLoadActions) {
            Logger.debug(TAG, "Executing post load action: " + postLoadAction);
            postLoadAction.execute();
        }
    }

    public static void registerLibrary(String libName) {
        Logger.debug(TAG, "Registering library:" + libName);
        if (librariesLoaded && librariesToLoad.contains(libName)) {
            Logger.warning(TAG, "Libraries are already loaded, unable to add " + libName);
        }
        // Duplicates are skipped; a name added after loading finished is stored but never loaded,
        // because loadLibraries returns early.
        if (!librariesToLoad.contains(libName)) {
            librariesToLoad.add(libName);
        }
    }

    public interface PostLoadAction {
        void execute();
    }
}
