/*
 * Watches system settings changes and reports music-stream volume changes to a single listener.
 * registerVolumeListener builds an observer that remembers the current volume and registers it for
 * the system settings URI and its descendants. The observer's onChange forwards a value only when
 * it differs from the remembered one. unregisterVolumeListener detaches the observer and clears
 * the field.
 */
package com.unity3d.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

final class AudioManagerWapper {
    private final Context context;
    private AudioVolumeChangeContentObserver audioVolumeChangeContentObserver;

    private final AudioManager audioManager;

    public AudioManagerWapper(Context context) {
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public interface IAudioVolumeChangeListener {
        void onAudioVolumeChanged(int newVolume);
    }

    private class AudioVolumeChangeContentObserver extends ContentObserver {

        private final AudioManager audioManager;
        private final int streamType;
        private final IAudioVolumeChangeListener audioVolumeChangeListener;
        private int lastVolume;

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public AudioVolumeChangeContentObserver(
            Handler handler,
            AudioManager audioManager,
            final int streamType,
            IAudioVolumeChangeListener audioVolumeChangeListener)
        {
            super(handler);

            this.audioManager = audioManager;
            this.streamType = AudioManager.STREAM_MUSIC;
            this.audioVolumeChangeListener = audioVolumeChangeListener;
            // Seeding with the current volume means a settings change that leaves the volume as it
            // was, including the first one, raises no callback.
            lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (audioManager == null || audioVolumeChangeListener == null)
                return;
            int volume = audioManager.getStreamVolume(streamType);
            // Settings changes unrelated to volume also land here, so comparing against lastVolume
            // filters them out; e.g. last 5, now 5 gives nothing, while now 7 stores 7 and passes
            // 7 to the listener.
            if (volume != lastVolume) {
                lastVolume = volume;
                audioVolumeChangeListener.onAudioVolumeChanged(volume);
            }
        }
    }

    public final void registerVolumeListener(IAudioVolumeChangeListener audioVolumeChangeListener) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, and onChange then runs on that thread.
        Handler handler = new Handler();
        audioVolumeChangeContentObserver = new AudioVolumeChangeContentObserver(
            handler,
            audioManager,
            AudioManager.STREAM_MUSIC,
            audioVolumeChangeListener);
        ContentResolver contentResolver = context.getContentResolver();
        // Passing true also delivers changes for any URI below the system settings URI.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, audioVolumeChangeContentObserver);
    }

    public final void unregisterVolumeListener() {
        if (audioVolumeChangeContentObserver != null) {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.unregisterContentObserver(audioVolumeChangeContentObserver);
            // Clearing the field makes a second unregister call a no-op.
            audioVolumeChangeContentObserver = null;
        }
    }

}
