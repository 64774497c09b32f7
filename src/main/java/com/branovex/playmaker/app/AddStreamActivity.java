/*
 * Form screen that binds CmsService through CmsStreamManager and registers itself for the
 * manager's callbacks. Each callback becomes UI work posted with runOnUiThread.
 */
package com.branovex.playmaker.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.branovex.playmaker.app.data.CmsService;

/**
 * Asks for the title and URL of a stream and hands it to the CMS through CmsStreamManager. The
 * manager's callbacks come back here and are posted to the UI thread as the small tasks of this
 * package.
 */
public class AddStreamActivity extends AppCompatActivity implements CmsStreamManager.StreamManagerListener {

    EditText titleField;
    EditText urlField;
    /**
     * Owns the ServiceConnection used for binding; that same object must be passed to
     * unbindService.
     */
    final CmsStreamManager presenter = new CmsStreamManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stream);
        setTitle(R.string.add_stream_title);
        titleField = (EditText) findViewById(R.id.add_stream_title);
        urlField = (EditText) findViewById(R.id.add_stream_url);
        findViewById(R.id.add_stream_button).setOnClickListener(new AddStreamClickListener(this));
        // Registered before bindService, so the callbacks fired on connection reach this activity.
        presenter.addListener(this);
        bindService(new Intent(this, CmsService.class), presenter.connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first, so no callback lands on an activity that is being
        // destroyed.
        presenter.removeListener(this);
        unbindService(presenter.connection);
        super.onDestroy();
    }

    /**
     * The CMS is connected: the title field takes the focus and the keyboard.
     */
    @Override
    public void onReady() {
        runOnUiThread(new FocusUrlFieldTask(this));
        runOnUiThread(new ShowSoftInputTask(this));
    }

    @Override
    public void onAssetAdded() {
        // Both tasks are queued in order, so the keyboard is hidden before the activity finishes.
        runOnUiThread(new HideSoftInputTask(this));
        runOnUiThread(new FinishActivityTask(this));
    }

    @Override
    public void onError(String reason) {
        // The reason text from the manager is shown unchanged in a snackbar.
        runOnUiThread(new ShowSnackbarTask(this, reason));
    }

    @Override
    public void onDisconnected() {
        // Connection changes are only logged here; onReady is what drives the UI.
        Log.d(CmsStreamManager.TAG, "CMS disconnected");
    }

    @Override
    public void onConnected() {
        Log.d(CmsStreamManager.TAG, "CMS connected");
    }
}
