package app.ads;

/**
 * Playback events of a VideoPlayerView.
 */
public interface PlayerListener {
    void onError();

    void onEnded();

    void onPlay();

    void onPause();

    void onResume();
}
