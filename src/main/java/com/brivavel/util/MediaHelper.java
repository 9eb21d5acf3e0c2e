package com.brivavel.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

public class MediaHelper {


    /**
     * Easiest way play a sound in app
     * @param ctx context
     * @param rawSound raw sound id. i.e. R.raw.sound_clock
     * @param looping should loop or not
     * @return MediaPlayer object is returned to allow to stop call after this time and cleanup resources (important)
     */
    public static MediaPlayer playMp3Sound(Context ctx, int rawSound, boolean looping){
        // create() returns a player that is already prepared, so start() can be called directly.
        MediaPlayer mMediaPlayer = MediaPlayer.create(ctx, rawSound);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(looping);
        mMediaPlayer.start();
        // The caller owns the returned player and must stop and release it.
        return mMediaPlayer;
    }


    /**
     * Easiest way play a sound in app
     * @param ctx context
     * @param rawSound raw sound id. i.e. R.raw.sound_clock
     * @param seconds number of seconds to play audio
     */
    public static void playMp3Sound( Context ctx, int rawSound, int seconds){
        // Looping keeps the sound going until the delayed stop, which also releases the player.
        // For example, 5 seconds gives a 5000 ms delay.
        final MediaPlayer mMediaPlayer = playMp3Sound( ctx, rawSound, true);
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        }, seconds*1000 );
    }
}
