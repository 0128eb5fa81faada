package app.ads;

import android.content.Context;
import android.media.AudioManager;
import android.widget.VideoView;

/**
 * Plays one video URL and reports play, pause, resume, end and error to its PlayerListener.
 */
public class VideoPlayerView extends VideoView {
    private PlayerListener playerListener;

    public VideoPlayerView(Context context) {
        super(context);
        setOnCompletionListener(mp -> {
            if (playerListener != null) playerListener.onEnded();
        });
        // Handled here, so VideoView shows no error dialog of its own.
        setOnErrorListener((mp, what, extra) -> {
            if (playerListener != null) playerListener.onError();
            return true;
        });
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * The media volume as a percentage (0-100) of its maximum.
     */
    public int getVolume() {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max > 0 ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max : 0;
    }

    /**
     * Starts the loaded video from its current position.
     */
    public void startPlayback() {
        super.start();
        if (playerListener != null) playerListener.onPlay();
    }

    @Override
    public void pause() {
        super.pause();
        if (playerListener != null) playerListener.onPause();
    }

    /**
     * Continues after pause() from the paused position. VideoView's own resume() reopens the
     * video instead (its counterpart of suspend()).
     */
    @Override
    public void resume() {
        super.start();
        if (playerListener != null) playerListener.onResume();
    }
}
