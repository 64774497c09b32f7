/*
 * Player controls view that lets an installed key handler intercept key events before the base
 * PlayerControlsView handles them.
 */
package com.branovex.playmaker.app.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.branovex.sdk.playerui.PlayerControlsView;

public class CustomControllerView extends PlayerControlsView {

    public interface KeyEventHandler {
        boolean handleKey(KeyEvent event);
    }

    private CustomControllerView.KeyEventHandler keyHandler;

    public CustomControllerView(Context context) {
        super(context);
    }

    public CustomControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A handler that returns true consumes the event. If it returns false, or no handler is set,
     * the event goes on to the base class dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyHandler != null) {
            boolean handled = keyHandler.handleKey(event);
            if (handled) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passing null removes the handler, so every key event then goes straight to the base class.
     */
    void setKeyHandler(CustomControllerView.KeyEventHandler keyHandler) {
        this.keyHandler = keyHandler;
    }
}
