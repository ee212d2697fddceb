/*
 * The caller sets the path, the welcome flag and the listeners through setters before the dialog
 * is shown. onCreateView reads them only once, so a setter called after that does not change the
 * current view. onResume seeks to the saved position and starts playback, and onPause records the
 * position and pauses, so playback continues where it stopped. Dismissing the dialog is forwarded
 * to the caller's listener.
 */
package com.sollezo.fragments;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sollezo.R;
import com.sollezo.main.BaseFragment;

/**
 * Plays a video file or stream full screen, as a dialog. The welcome video plays without
 * controls; other videos get the media controls.
 */
public class VideoFragment extends BaseFragment {

    public VideoView videoView;
    public String videoPath;
    /**
     * When true, no media controller is attached, so the user cannot pause or seek.
     */
    public boolean welcomeVideo = false;
    /**
     * Position in milliseconds, written in onPause and read in onResume. It starts at 0, so the
     * first resume plays from the beginning.
     */
    public int playbackPosition = 0;
    public DialogInterface.OnDismissListener onDismissListener;
    public MediaPlayer.OnCompletionListener onCompletionListener;

    public static VideoFragment newInstance(String title) {
        VideoFragment videoFragment = new VideoFragment();
        videoFragment.setTitle(title);
        return videoFragment;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setWelcomeVideo(boolean welcomeVideo) {
        this.welcomeVideo = welcomeVideo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown as a full-screen dialog with no title bar.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_fragment, container, false);

        videoView = rootView.findViewById(R.id.video_view);
        if (!welcomeVideo) {
            MediaController mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        }
        if (onCompletionListener != null) {
            // The listener is attached only if it was supplied before the view was created.
            videoView.setOnCompletionListener(onCompletionListener);
        }
        // A file that cannot be played closes the player instead of showing the system error.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            // Allowing state loss lets the dismiss run even after the state has been saved.
            // Returning true marks the error as handled.
            dismissAllowingStateLoss();
            return true;
        });
        // With no path the view stays empty, and the start call in onResume has nothing to play.
        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.seekTo(playbackPosition);
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            playbackPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            // Stops playback, and nulls the field so the null checks in onResume and onPause skip
            // it afterwards.
            videoView.stopPlayback();
            videoView = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
