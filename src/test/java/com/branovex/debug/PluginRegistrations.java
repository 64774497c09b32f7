package com.branovex.debug;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.HttpDataSourceCreator;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * PlayerSDK keeps its plug-in registries and its HTTP source creator in statics that outlive one
 * test: a test that registers a plug-in takes it out again here, so later tests get a player
 * without it.
 */
public final class PluginRegistrations {

    private final HttpDataSourceCreator eventSink = PlayerSDK.eventSink;

    /** Remembers the HTTP source creator in force now. */
    public PluginRegistrations() {
    }

    /** Drops every registration of the given classes and puts the HTTP source creator back. */
    public void restore(Class<?>... types) throws ReflectiveOperationException {
        for (String name : new String[] {"playerViewPlugins", "playerControllerPlugins"}) {
            Collection<?> list = (Collection<?>) field(name);
            list.removeIf(entry -> isOneOf(entry.getClass(), types));
        }
        Map<?, ?> plugins = (Map<?, ?>) field("pluginsByClass");
        plugins.keySet().removeIf(type -> isOneOf((Class<?>) type, types));
        PlayerSDK.eventSink = eventSink;
    }

    private static boolean isOneOf(Class<?> type, Class<?>[] types) {
        for (Class<?> t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    private static Object field(String name) throws ReflectiveOperationException {
        Field field = PlayerSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
