/*
 * Dialog of per-stream actions: play, fetch or remove an offline DRM license, and start a
 * download. The constructor inflates the layout, binds views, shows the asset's name and manifest,
 * and either preselects the stored DRM scheme or hides the DRM controls for assets without an
 * assetId. The license buttons build a DrmLicenseLoader through createPlayer, passing a listener
 * that receives the progress dialog. The download button goes through DownloadController, which
 * calls back via the DownloadControllerView methods. onStart creates a fresh controller and binds
 * its services, and onStop unbinds them.
 */
package com.branovex.playmaker.app.streamlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.branovex.android.drm.DrmScheme;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.downloads.DownloadTrackSelectionDialog;
import com.branovex.sdk.downloader.Download;

public class StreamActionsDialog extends Dialog implements DownloadController.DownloadControllerView {

    final Activity activity;
    private final Asset asset;
    @Bind(R.id.drm_container) ViewGroup drmSelectionContainer;
    @Bind(R.id.drm_selection) AppCompatSpinner drmSelection;
    @Bind(R.id.buttonDelete) Button delete;
    @Bind(R.id.buttonFetch) Button fetchLicenseBtn;
    @Bind(R.id.buttonDownload) Button downloadBtn;
    /**
     * Replaced in onStart, so onStop unbinds the controller that the latest onStart bound.
     */
    DownloadController presenter;

    public StreamActionsDialog(final Activity context, final Asset asset) {
        super(context);
        this.activity = context;
        this.asset = asset;
        this.presenter = new DownloadController(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stream_actions);

        // Must follow setContentView, since binding looks the views up in the inflated layout.
        ButterKnife.bind(this, this);

        final TextView name = (TextView) findViewById(R.id.text_stream_name);
        name.setText(asset.name);
        final TextView info = (TextView) findViewById(R.id.text_stream_info);
        info.setText(asset.manifest);

        // A null or empty assetId marks a clear asset: its DRM spinner and fetch button are
        // hidden, while the delete button stays visible.
        final boolean isDRMAsset = !(asset.assetId == null || asset.assetId.isEmpty());
        if (isDRMAsset) {
            final String drmName = new AppPreferences(context).getDrmSelection();
            final String[] arr = activity.getResources().getStringArray(R.array.pref_playback_drm_names);
            // Preselects the spinner entry whose name equals the stored preference; with no match
            // the spinner keeps its default selection.
            for (int i = 0; i < arr.length; i++) {
                if (drmName.equals(arr[i])) {
                    drmSelection.setSelection(i);
                    break;
                }
            }
        } else {
            drmSelectionContainer.setVisibility(View.GONE);
            fetchLicenseBtn.setVisibility(View.GONE);
        }

        final Button button = (Button) findViewById(R.id.buttonPlay);
        button.setOnClickListener(new StreamActionsClickListener(this, context, asset));
    }


    /**
     * Maps the spinner text to a scheme: exactly "Widevine" or "OMA" pick those schemes, and any
     * other entry falls back to BestAvailable.
     */
    private DrmLicenseLoader createPlayer(final DrmLicenseLoader.LicenseLoaderListener listener) {
        DrmScheme drmScheme = DrmScheme.BestAvailable;
        final String selection = drmSelection.getSelectedItem().toString();
        if (selection.equals("Widevine")) {
            drmScheme = DrmScheme.Widevine;
        } else if (selection.equals("OMA")) {
            drmScheme = DrmScheme.Oma;
        }

        final AppPreferences prefs = new AppPreferences(getContext());

        // Read drmUser and drmSessionId either from asset, or from prefs
        String user = asset.userId;
        String session = asset.sessionId;
        String token = asset.authToken;
        // A null or blank user or session on the asset falls back to the stored preferences; the
        // token has no fallback and is set only when non-empty.
        user = (user == null || user.trim().isEmpty()) ? prefs.getDrmUser() : user;
        session = (session == null || session.trim().isEmpty()) ? prefs.getDrmSessionId() : session;
        final DrmTodayConfiguration.DrmTodayConfigurationBuilder builder = new DrmTodayConfiguration.DrmTodayConfigurationBuilder(
                asset.resolveDrmUrl(drmScheme), user, session, asset.merchant, asset.assetId, drmScheme
        );

        builder.setLicenseUrl(asset.assetId);
        if (token != null && !token.isEmpty()) {
            builder.setUserToken(token);
        }

        final DrmLicenseLoader player = new DrmLicenseLoader.DrmLicenseLoaderBuilder(
                activity,
                asset.manifest,
                builder.build(),
                listener
        ).build();
        return player;
    }


    @Override
    public ProgressDialog showProgressDialog(final String title, final String msg) {
        // Indeterminate, not cancelable by the user and shown on the activity; it is returned so
        // callers can hand it to the license listener.
        return ProgressDialog.show(activity, title, msg, true, false);
    }

    @Override
    public void onPreparing() {
        // runOnUiThread lets this be called from any thread.
        activity.runOnUiThread(new DismissRunnable(this));
    }

    @Override
    public void onDownloadReady(final Download download) {
        dismiss();
        final DownloadTrackSelectionDialog td = new DownloadTrackSelectionDialog(getContext(), download);
        td.show();
    }

    @Override
    public void showMessage(final String msg) {
        activity.runOnUiThread(new ToastRunnable(this, msg));
    }

    @OnClick(R.id.buttonDelete)
    void delete() {
        onPreparing();
        final String env = asset.drmEnvironment;
        if (env != null && !env.toLowerCase().equals("none")) {
            final ProgressDialog progressDialog = showProgressDialog("Offline License", "Removing offline License");
            createPlayer(new LicenseRemoveListener(this, progressDialog)).requestRemove();
        } else {
            showMessage("No DRM environment for asset");
        }
    }

    @OnClick(R.id.buttonFetch)
    void fetchLicense() {
        // Unlike delete, this makes no drmEnvironment check; the fetch button is hidden for assets
        // without an assetId.
        onPreparing();
        final ProgressDialog progressDialog = showProgressDialog("Offline License", "Fetching offline License");
        createPlayer(new LicenseFetchListener(this, progressDialog)).requestLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start gets a new controller, so a restarted dialog binds services on a fresh
        // instance.
        presenter = new DownloadController(this);
        presenter.bindServices(getContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.unbindServices(getContext());
    }

    @OnClick(R.id.buttonDownload)
    void startDownload() {
        // Any failure starting the download closes the dialog and shows the exception message
        // through showMessage.
        try {
            presenter.startDownload(activity, asset);
        } catch (Exception e) {
            dismiss();
            showMessage(e.getMessage());
        }
    }
}
