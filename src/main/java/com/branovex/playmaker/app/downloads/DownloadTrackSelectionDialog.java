/*
 * Shows a downloadable asset's details and lets the user pick a video quality, audio tracks and
 * subtitle tracks before the download is saved. The constructor inflates and binds the layout,
 * fills it from the Asset that matches the download id, and builds one checkbox per audio and
 * subtitle track, tagged with its format index. Changing the quality re-checks the subtitles whose
 * index equals the quality's group index. okClick writes the choices into the Download and hands
 * it to the download service, which is bound in onStart and unbound in onStop.
 */
package com.branovex.playmaker.app.downloads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.utils.StringFormatter;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.sdk.downloader.Download;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadTrackSelectionDialog extends Dialog implements AdapterView.OnItemSelectedListener {

    @Bind(R.id.audioTracksContainer)
    ViewGroup audioTracksContainer;

    @Bind(R.id.audioTracksLabel)
    TextView audioTracksLabel;

    @Bind(R.id.subtitleTracksContainer)
    ViewGroup subtitleTracksContainer;


    @Bind(R.id.subtitleTracksLabel)
    TextView subtitleTracksLabel;

    @Bind(R.id.videoQualityLabel)
    TextView videoQualityLabel;

    @Bind(R.id.videoQualitySpinner)
    Spinner videoQualitySpinner;

    @Bind(R.id.title)
    TextView title;

    @Bind(R.id.byline)
    TextView byline;

    @Bind(R.id.description)
    TextView description;

    @Bind(R.id.thumbImage)
    ImageView thumbsImage;


    /**
     * All checkboxes of one kind share a listener; each checkbox's tag holds its track's format
     * index.
     */
    private final CompoundButton.OnCheckedChangeListener audioTrackListener = new AudioTrackCheckListener(this);
    private final CompoundButton.OnCheckedChangeListener subtitleTrackListener = new SubtitleTrackCheckListener(this);
    private final ServiceConnection serviceConnection = new DownloadServiceConnection(this);

    /**
     * Read by okClick, which skips saving while it is null.
     */
    DownloadBinder downloadService;

    private final Download request;
    /**
     * okClick copies these lists into int arrays in the order their entries were added.
     */
    List<Integer> audioTrackIndices = new ArrayList<>();
    List<Integer> subtitleTrackIndices = new ArrayList<>();

    public DownloadTrackSelectionDialog(Context context, Download request) {
        super(context);
        this.request = request;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_download_track_selection);
        ButterKnife.bind(this, this);
        // The download id is parsed as a long Asset id. A non-numeric id fails in Long.valueOf,
        // and an unknown id aborts construction with a RuntimeException.
        Asset asset = Asset.get(Long.valueOf(request.getDownloadId()));
        if (asset == null) {
            throw new RuntimeException("Asset " + request.getDownloadId() + " not found!");
        }
        title.setText(asset.name);
        byline.setText(asset.byline);
        description.setText(asset.notes);
        // A thumbnail is loaded only for a non-empty URL and is cached on disk in every form.
        if (asset.thumb != null && !asset.thumb.isEmpty()) {
            DrawableTypeRequest<String> req = Glide.with(context).load(asset.thumb);
            req.diskCacheStrategy(DiskCacheStrategy.ALL);
            req.into(thumbsImage);
        }

        // Without video tracks the quality controls are hidden with INVISIBLE, so they still take
        // up layout space.
        if (request.getVideoTracks() != null) {
            final ArrayAdapter<String> adapter = createQualityAdapter(context, request);
            videoQualitySpinner.setAdapter(adapter);
        } else {
            videoQualityLabel.setVisibility(View.INVISIBLE);
            videoQualitySpinner.setVisibility(View.INVISIBLE);
        }

        AudioTrack[] audioTracks = request.getAudioTracks();
        if (audioTracks != null) {
            for (int i = 0; i < audioTracks.length; i++) {
                final AudioTrack audioTrack = audioTracks[i];
                final CheckBox c = new CheckBox(context);
                // Label example: display name English, 2 channels and codec aac give "English 2c
                // aac".
                c.setText(audioTrack.getDisplayName()+" "+audioTrack.getChannelCount() +"c "+ audioTrack.getCodec());
                c.setTag(audioTrack.getFormatIndex());
                c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                c.setOnCheckedChangeListener(audioTrackListener);
                audioTracksContainer.addView(c);
            }
        } else {
            audioTracksLabel.setVisibility(View.INVISIBLE);
        }


        SubtitleTrack[] textTracks = request.getTextTracks();
        if (textTracks != null) {
            for (int i = 0; i < textTracks.length; i++) {
                final SubtitleTrack subtitleTrack = textTracks[i];
                final CheckBox c = new CheckBox(context);
                // Label example: display name English with mime type text/vtt gives
                // "English[text/vtt]".
                c.setText(subtitleTrack.getDisplayName()+"["+subtitleTrack.getMimeType()+"]");
                c.setTag(subtitleTrack.getFormatIndex());
                c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                c.setOnCheckedChangeListener(subtitleTrackListener);
                c.setEnabled(!subtitleTrack.isValid());
                subtitleTracksContainer.addView(c);
            }
        } else {
            subtitleTracksLabel.setVisibility(View.INVISIBLE);
        }
        // Attached last, after all subtitle checkboxes exist, because updateSubtitleChecks looks
        // them up by position.
        videoQualitySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Builds one spinner entry per video track, in track order, so a spinner position doubles as
     * the index given to setVideoTrackIndex.
     */
    private ArrayAdapter<String> createQualityAdapter(Context context, Download request) {
        VideoQuality[] qualities1 = request.getVideoTracks();
        String[] qualities;
        if (qualities1 == null) {
            qualities = new String[0];
        } else {
            qualities = new String[qualities1.length];
            for (int i = 0; i < qualities.length; i++) {
                final VideoQuality quality = qualities1[i];
                // Example: a 1280 by 720 track gives "1280x720@", then the formatted bitrate, then
                // the formatted track size in brackets.
                qualities[i] = StringFormatter.format(Locale.ENGLISH, "%dx%d@%s [%s]", quality.getWidth(), quality.getHeight(), StringFormatter.formatBitrate(quality.getBitrate()), StringFormatter.formatBytes(request.getTrackSize(0, quality.getQualityIndex())));
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, qualities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Checks each valid subtitle whose index equals the group index of the selected quality and
     * unchecks the other valid ones. Checkbox i is taken to belong to text track i, which holds
     * because the constructor adds them in the same order. Example: if the selected quality has
     * group index 1, the subtitle with index 1 becomes checked.
     */
    private void updateSubtitleChecks() {
        // Update the check states
        final int selectedItemPosition = this.videoQualitySpinner.getSelectedItemPosition();
        final VideoQuality[] qualities = request.getVideoTracks();
        // Returns when there are no qualities or the position lies past them. A position of -1,
        // meaning nothing is selected, passes this check and leaves selectedIndex at -1.
        if (qualities == null || qualities.length <= selectedItemPosition) {
            return;
        }
        int selectedIndex = -1;
        if (selectedItemPosition != -1) {
            selectedIndex = qualities[selectedItemPosition].getGroupIndex();
        }
        SubtitleTrack[] textTracks = request.getTextTracks();
        if (textTracks != null) {
            for (int i = 0; i < textTracks.length; i++) {
                final SubtitleTrack track = textTracks[i];
                if (track != null && track.isValid()) {
                    final CheckBox child = (CheckBox) this.subtitleTracksContainer.getChildAt(i);
                    // setChecked notifies the shared subtitle listener whenever the state actually
                    // changes.
                    child.setChecked(track.getIndex() == selectedIndex);
                }
            }
        }
    }


    @OnClick(R.id.cancelBtn)
    void cancelClick() {
        dismiss();
    }

    @OnClick(R.id.okBtn)
    void okClick() {
        // The spinner position is used directly as the video track index, which matches because
        // createQualityAdapter lists tracks in order. With no adapter or no items the position is
        // -1.
        final int selectedItemPosition = this.videoQualitySpinner.getSelectedItemPosition();
        request.setVideoTrackIndex(selectedItemPosition);
        int[] indices = new int[audioTrackIndices.size()];
        for (int i = 0; i < audioTrackIndices.size(); i++) {
            indices[i] = audioTrackIndices.get(i);
        }
        request.setAudioTrackIndices(indices);
        indices = new int[subtitleTrackIndices.size()];
        for (int i = 0; i < subtitleTrackIndices.size(); i++) {
            indices[i] = subtitleTrackIndices.get(i);
        }
        request.setTextTrackIndices(indices);
        // bindService connects asynchronously, so a click before the connection arrives only logs
        // and the download is not saved. The dialog closes either way.
        if (downloadService == null) {
            Log.e("DownloadTrackSelection", "Download service not connected!");
        } else {
            try {
                downloadService.saveDownload(request, true);
            } catch (IOException e) {
                Log.e("DownloadTrackSelection", "Error while creating download: "+e.getMessage(), e);
            }
        }

        dismiss();
    }

    /**
     * Any selection change, including losing the selection, recomputes the subtitle checks.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateSubtitleChecks();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        updateSubtitleChecks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Occupy as much space as possible
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Makes the dialog window fill the screen in both directions.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // After the views are visible, we also connect to the service
        getContext().bindService(new Intent(getContext(), DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Relies on the bind from onStart; unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        getContext().unbindService(serviceConnection);
    }
}
