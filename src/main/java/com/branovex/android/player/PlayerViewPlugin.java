/*
 * Plugin contract for adding views to a PlayerView. A plugin creates one PlayerViewComponent;
 * PlayerViewComponentRegistry uses the component's id class to drop duplicates, and the
 * component's createViews builds and attaches the views. BasePlayerViewComponent covers the
 * single-view case: it creates the view lazily, stamps it with the provided id and hands it to
 * attachView.
 */
package com.branovex.android.player;

import android.view.View;

import com.branovex.utils.Logger;

import java.util.Collection;
import java.util.Collections;

/**
 * Plugin API for the PlayerView
 */
public interface PlayerViewPlugin {

    /**
     * Creates the view component of this plugin
     *
     * @return the component, or null
     */
    PlayerViewComponent createComponent();

    interface PlayerViewComponent {

        /**
         * Compared with equals by the registry to drop duplicates; a null id is never treated as a
         * duplicate.
         */
        Class id();

        /**
         * Supplies the view id of this component
         *
         * @return view id
         */
        int getViewId();

        /**
         * Creates and attaches the views to the given parent view.
         *
         * @param parentView the parent view
         * @return the created views
         */
        Collection<? extends View> createViews(PlayerView parentView);
    }

    /**
     * Base view component implementation that creates and manages the view instance for you.
     *
     * @param <ViewType> the type of the managed view
     */
    abstract class BasePlayerViewComponent<ViewType extends View> implements PlayerViewComponent {

        // the view instance
        private ViewType view;

        /**
         * Returns the name of the generic type for better error messages
         *
         * @return the type parameter name
         */
        private String getViewTypeName() {
            // getTypeParameters lists only type variables declared by the runtime class itself, so
            // a concrete subclass such as one extending BasePlayerViewComponent<TextView> yields
            // "view".
            return this.getClass().getTypeParameters().length > 0
                    ? this.getClass().getTypeParameters()[0].getName() : "view";
        }

        @Override
        public Collection<? extends View> createViews(PlayerView parentView) {
            // The view is created only once and then reused, so later calls set the id again and
            // attach the same instance again.
            if (this.view == null) {
                this.view = createView(parentView);
            }

            // A null from createView is not cached, so the next call tries to create the view
            // again.
            if (this.view == null) {
                Logger.warn(this.getClass().getSimpleName(), "Could not create " + getViewTypeName());
                return Collections.emptyList();
            }

            // Runs after createView, which is why an id set there is overwritten.
            this.view.setId(provideViewId());
            attachView(parentView, this.view);

            return Collections.singletonList(this.view);
        }

        /**
         * Called after the view was created and its id was set.
         *
         * @param parentView the parent view
         * @param view the view instance
         */
        protected abstract void attachView(PlayerView parentView, ViewType view);

        /**
         * Provides access to the view instance for the lifecycle implementations
         *
         * @return the view
         */
        public ViewType getView() {
            return view;
        }

        /**
         * Creates the view instance. The view can be freely configured, but its id
         * will be overwritten by {@code provideViewId()}.
         *
         * @param parentView The parent view
         * @return the view instance
         */
        protected abstract ViewType createView(PlayerView parentView);


        /**
         * Returns the id that is set on the created view.
         *
         * @return the view id
         */
        protected abstract int provideViewId();

        @Override
        public Class id() {
            // Returns the runtime subclass, so two instances of the same subclass count as
            // duplicates in the registry.
            return getClass();
        }
    }

}
