package com.branovex.android.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide list of ad handler factories, kept in registration order.
 */
public class AdsHandlerRegistry {
    private static List<AdsHandlerFactory> factories = new ArrayList<>();

    public static List<AdsHandlerFactory> getFactories() {
        // A read-only view that still shows factories registered later.
        return Collections.unmodifiableList(factories);
    }

    /**
     * Registers an {@link AdsHandlerFactory} with the SDK, unless it is already registered.
     *
     * @param factory of the AdsHandler you want to use
     */
    public static void register(AdsHandlerFactory factory) {
        // Duplicates are judged by equals, so registering the same factory twice keeps one entry.
        if (!factories.contains(factory)) {
            factories.add(factory);
        }
    }
}
