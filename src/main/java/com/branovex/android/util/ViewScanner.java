/*
 * Looks up one view by id under a parent and checks its class. It returns an empty list when the
 * id is not found, and a one-element list of (id, view) when the view matches. It throws
 * IllegalArgumentException when the view has another class. At most one pair is ever returned.
 */
package com.branovex.android.util;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.branovex.utils.Logger;

import java.util.Collection;
import java.util.Collections;

/**
 * Allows to search for a certain view with a given class
 */
public class ViewScanner {

    public static <T extends View> Collection<Pair<Integer, View>> scanForView(ViewGroup parent, int id, Class<T> viewClass) {
        final View view = parent.findViewById(id);
        if (view == null) {
            Logger.debug("ViewScanner", viewClass.getSimpleName() + " not found");
            return Collections.emptyList();
        }
        // isInstance also accepts subclasses of viewClass, so a subtype of the requested view
        // counts as a match.
        if (viewClass.isInstance(view)) {
            Logger.debug("ViewScanner", "Found " + view.getClass().getSimpleName() + ": " + view);
            return Collections.singletonList(new Pair<>(id, view));
        }
        throw new IllegalArgumentException("ViewScanner: Expected View with id " + id + " to be a " + viewClass.getSimpleName());
    }
}
