/*
 * Holds one process-wide SoundPool that preloads four short raw sounds and plays them by app
 * constant code. initialize, or loadSound on the instance, must run before playClickSound, since
 * the stored sound IDs are set only by loading. The pool allows a single stream.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.media.SoundPool;

import com.briretix.hr.worktimemobilelan.R;

public class SoundManager {
    private static SoundManager singleton;
    private int audioNfcSuccess;
    private int audioNfcError;
    private int audioBinSuccess;
    private int audioTimerBeepShort;
    private int audioVader;
    private SoundPool soundPool = new SoundPool.Builder().setMaxStreams(1).build();

    public static void initialize(final Context context) {
        SoundManager soundManager = SoundManager.getInstance();
        soundManager.loadSound(context);
    }

    public static synchronized SoundManager getInstance() {
        // synchronized keeps two first callers from creating separate instances.
        if (singleton == null) {
            singleton = new SoundManager();
        }
        return singleton;
    }

    public void loadSound(final Context context)  {
        audioNfcSuccess = soundPool.load(context, R.raw.nfcsuccess, 1);
        audioNfcError = soundPool.load(context, R.raw.nfcerror, 1);
        audioBinSuccess = soundPool.load(context, R.raw.binsuccessshort, 1);
        audioTimerBeepShort = soundPool.load(context, R.raw.timerbeepshort, 1);
    }

    public void playClickSound(final int audioTrack)  {
        // Codes outside the four cases play nothing.
        switch (audioTrack) {
            case Constants.AUDIO_NFC_SUCCESS:
                // Full volume on both channels, priority 0, no loop, normal rate.
                soundPool.play(audioNfcSuccess, 1, 1, 0, 0, 1);
                break;
            case Constants.AUDIO_NFC_ERROR:
                soundPool.play(audioNfcError, 1, 1, 0, 0, 1);
                break;
            case Constants.AUDIO_BIN_SUCCESS_SHORT:
                soundPool.play(audioBinSuccess, 1, 1, 0, 0, 1);
                break;
            case Constants.AUDIO_TIMER_BEEP_SHORT:
                soundPool.play(audioTimerBeepShort, 1, 1, 0, 0, 1);
                break;
        }
    }
}
