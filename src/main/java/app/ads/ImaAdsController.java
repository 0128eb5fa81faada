/*
 * Plays IMA ads on a custom VideoPlayerView and coordinates them with a content player through an
 * AdBreakListener. The constructor turns the view's player events into calls on every registered
 * SDK callback. initialize wraps the view in a VideoAdPlayer and creates the AdsLoader, so it must
 * run before requestAds. requestAds sends a tag with placeholders filled in; onAdsManagerLoaded
 * inits the returned manager, its LOADED event starts it, and onAdEvent then tracks adPlaying and
 * reports pauses, resumes and completion. The shared adStarted flag gates event forwarding and ad
 * and content progress, while a 250 ms timer pushes ad progress during playback.
 */
package app.ads;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class ImaAdsController implements
        AdsLoader.AdsLoadedListener,
        AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener {
    private VideoPlayerView videoView;
    private ContentPlayer contentPlayer;
    boolean adPlaying = false;
    AdBreakListener listener;
    AdDisplayContainer adDisplayContainer;
    Context context;
    private AdsManager adsManager;
    private ImaSdkFactory sdkFactory;
    private VideoAdPlayer adPlayer;
    private AdsLoader adsLoader;
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks =
            new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);
    private boolean adStarted = false;
    private AdMediaInfo currentAd;
    boolean adPaused = false;

    /**
     * Fills URL-encoded brace placeholders: random gets the current millisecond clock, device
     * "android", idtype "adid", referrer_url empty, uuid the device ANDROID_ID, and streaming_type
     * "live" or "vod" from the content player. For example, "c=%7Brandom%7D" with a clock reading
     * of 12345 becomes "c=12345". The context must already be set, which the constructor
     * guarantees.
     */
    private String buildAdTag(String adTagUrl) {
        long timestamp = System.currentTimeMillis();
        String uuid = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        System.out.println("transformToAdTag:  " + timestamp);

        adTagUrl = adTagUrl
                .replace("%7Brandom%7D", timestamp + "")
                .replaceAll("%7Bdevice%7D", "android")
                .replace("%7Bidtype%7D", "adid")
                .replace("%7Breferrer_url%7D", "")
                .replace("%7Buuid%7D", uuid)
                .replace("%7Buuid%7D", uuid)
                .replaceAll("%7Bstreaming_type%7D", contentPlayer.isLive()?"live":"vod");
        System.out.println("add ADS: " + adTagUrl);
        Log.d("transformToAdTag", adTagUrl);
        return adTagUrl;
    }

    ImaAdsController(Context context, AdBreakListener listener, ContentPlayer contentPlayer) {
        sdkFactory = ImaSdkFactory.getInstance();
        this.context = context;
        this.listener = listener;
        this.contentPlayer = contentPlayer;
        videoView = new VideoPlayerView(context);
        // Each view event goes to all SDK callbacks with currentAd, but only once adStarted is
        // set. View events during loadAd preparation, before playAd, are not reported.
        videoView.setPlayerListener(new PlayerListener() {

            @Override
            public void onError() {
                if (adStarted) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onError(currentAd);
                    }
                }
            }

            @Override
            public void onEnded() {
                if (adStarted) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onEnded(currentAd);
                    }
                }
            }

            @Override
            public void onPlay() {
                if (adStarted) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onPlay(currentAd);
                    }
                }
            }

            @Override
            public void onPause() {
                if (adStarted) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onPause(currentAd);
                    }
                }
            }

            @Override
            public void onResume() {
                if (adStarted) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onResume(currentAd);
                    }
                }
            }

        });
    }

    public void initialize(ViewGroup adUiContainer) {
        ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        // All view control for the SDK passes through this player, and its callbacks list is the
        // same one used by the view listener and the progress timer.
        adPlayer = new VideoAdPlayer() {
            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.add(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // A null view means the controller's release has run. Until playAd marks the ad started and a
                // duration is known, the SDK gets not-ready instead of zero progress.
                if (videoView != null) {
                    if (adStarted && videoView.getDuration() > 0) {
                        // Each successful poll records the ad position, so resumeForContent can
                        // seek back to it.
                        savedPosition = videoView.getCurrentPosition();
                        System.out.println("AD POSITION: " + videoView.getCurrentPosition() + "/" + videoView.getDuration());
                        return new VideoProgressUpdate(videoView.getCurrentPosition(), videoView.getDuration());
                    }
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return null;
            }

            @Override
            public int getVolume() {
                return videoView.getVolume();
            }

            @Override
            public void loadAd(AdMediaInfo mediaInfo, AdPodInfo adPodInfo) {
                // Resetting adStarted makes the next playAd start playback from the beginning
                // rather than resume.
                currentAd = mediaInfo;
                adStarted = false;
                videoView.setVideoPath(mediaInfo.getUrl());
                System.out.println("add ADS: " + mediaInfo.getUrl());
            }

            @Override
            public void pauseAd(AdMediaInfo mediaInfo) {
                stopProgressTimer();
                videoView.pause();
            }

            @Override
            public void playAd(AdMediaInfo mediaInfo) {
                // startProgressTimer does nothing if the timer is already running. The first
                // playAd after loadAd starts playback, and later calls, for example after pauseAd,
                // resume it.
                startProgressTimer();
                listener.onContentPauseRequested();
                if (adStarted) {
                    videoView.resume();
                } else {
                    adStarted = true;
                    videoView.startPlayback();
                }
            }

            @Override
            public void release() {
                // The SDK release clears the current ad and reports completion to the listener.
                currentAd = null;
                listener.onAdsCompleted();
                Log.i("VideoAdPlayer release", "release: ");
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public void stopAd(AdMediaInfo mediaInfo) {
                // Stopping the timer first ends progress pushes before the view stops; content is
                // then asked to resume.
                stopProgressTimer();
                videoView.stopPlayback();
                listener.onContentResumeRequested();
            }

        };

        adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(adUiContainer, adPlayer);

        adsLoader = sdkFactory.createAdsLoader(context, settings, adDisplayContainer);

        // Load failures and loaded managers both come back to this controller.
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    void release() {
        // The progress timer stops and the ads manager is destroyed, so nothing drives the
        // released player. The view is nulled before the releases, so a progress tick still
        // running afterwards gets null from getAdProgress. The adPlayer release also reports
        // completion to the listener.
        stopProgressTimer();
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        videoView = null;
        if (adPlayer != null) {
            adPlayer.release();
        }
        if (adsLoader != null) {
            adsLoader.release();
        }
    }

    /**
     * Returns the live list, so changes to it affect event forwarding and progress pushes.
     */
    List<VideoAdPlayer.VideoAdPlayerCallback> getCallbacks() {
        return callbacks;
    }

    VideoPlayerView getVideoView() {
        return videoView;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Handle the error logging.
        System.out.println("ADS Error: " + adErrorEvent.getError().toString());
        // Reports the error and then resumes content, so content is not left paused after a failed
        // ad.
        listener.onAdsError();
        listener.onContentResumeRequested();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // AD_PROGRESS is left out of the log, but every event still reaches the switch.
        if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS) {
            System.out.println("Event: " + adEvent.getType());
        }

        switch (adEvent.getType()) {
            case LOADED:
                // Ads are ready to be played.
                adsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // Fired immediately before a video ad is played.
                listener.onContentPauseRequested();
                adPlaying = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // Fired when the ad is completed and content should start playing.
                listener.onContentResumeRequested();
                adPlaying = false;
                break;
            case PAUSED:
                // Fired when the ad is paused.
                adPlaying = false;
                break;
            case RESUMED:
                // Fired when the ad is resumed.
                adPlaying = true;
                break;
            case TAPPED:
                // Fired when the ad is tapped: toggles the ad between playing and paused.
                if (!adPlaying) {
                    adsManager.resume();
                    adPlaying = true;
                } else {
                    adsManager.pause();
                    adPlaying = false;
                }
                break;
            case ALL_ADS_COMPLETED:
                // Fired when all the ads are completed.
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                listener.onAdsCompleted();
                adsLoader.release();
                break;
            case AD_BREAK_FETCH_ERROR:
                // Same cleanup as completion, but the listener is told of an error instead.
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                listener.onAdsError();
                adsLoader.release();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Listeners are attached before init, so the LOADED event that starts the manager is
        // caught.
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        AdsRenderingSettings adsRenderingSettings =
                ImaSdkFactory.getInstance().createAdsRenderingSettings();
        adsRenderingSettings.setPlayAdsAfterTime(-1);
        adsManager.init(adsRenderingSettings);
    }

    boolean isAdStarted() {
        return adStarted;
    }

    /**
     * Pauses only a started ad that is not already paused. adPaused stops a double pause and pairs
     * with resumeForContent.
     */
    void pauseForContent() {
        if (adStarted) {
            if (!adPaused) {
                if (adsManager != null) {
                    adsManager.pause();
                }
                adPaused = true;
            }
        }
    }

    /**
     * Milliseconds between progress pushes; the first push also waits one period.
     */
    public static final int TIMER_PERIOD = 250;
    private Timer progressTimer;

    private void startProgressTimer() {
        // Only one timer exists, so repeated playAd calls do not stack progress tasks.
        if (progressTimer != null) {
            return;
        }

        progressTimer = new Timer();
        TimerTask updateProgressTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and polls getAdProgress once for each callback.
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onAdProgress(currentAd, adPlayer.getAdProgress());
                }
            }
        };
        progressTimer.schedule(updateProgressTask, TIMER_PERIOD, TIMER_PERIOD);
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            // A cancelled java.util.Timer cannot be rescheduled, so the field is nulled and the
            // next start creates a new one.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void requestAds(String adTagUrl) {
        // An earlier manager is destroyed before a new request replaces it through
        // onAdsManagerLoaded.
        if (adsManager != null) {
            adsManager.destroy();
        }

        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(buildAdTag(adTagUrl));
        System.out.println("CONTENT POSITION: " + contentPlayer.getCurrentPosition() + "/" + contentPlayer.getDuration());

        // The SDK polls this provider to place ad breaks against the content position.
        request.setContentProgressProvider(() -> getContentProgress());

        adsLoader.requestAds(request);
    }

    private VideoProgressUpdate getContentProgress() {
        // Content time is reported as not ready while an ad is started, or while duration is zero
        // or negative, as before content is prepared.
        if (adStarted || contentPlayer.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(contentPlayer.getCurrentPosition(), contentPlayer.getDuration());
    }

    /**
     * The last ad position seen by getAdProgress, in the view's own units.
     */
    private int savedPosition = 0;

    public void seekToSavedPosition() {
        videoView.seekTo(savedPosition);
    }

    /**
     * Mirrors pauseForContent: a paused, started ad seeks back to the saved position before the
     * manager resumes.
     */
    void resumeForContent() {
        if (adStarted) {
            if (adPaused) {
                seekToSavedPosition();
                if (adsManager != null) {
                    adsManager.resume();
                }
                adPaused = false;
            }
        }
    }

    /**
     * Showing the view also marks the ad started. Passing false hides it and stops forwarding and
     * progress reporting.
     */
    void setPlaying(boolean play) {
        videoView.setVisibility(play ? View.VISIBLE : View.GONE);
        adStarted = play;
    }
}
