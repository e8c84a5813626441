/*
 * Drives Android audio state through a SIP call's ringing, answered and ended phases, and plays
 * the default ringtone and vibration while ringing. The constructor registers a ringer-mode
 * broadcast receiver that re-runs the inner ringtone controller, so a change to vibrate mode
 * mid-ring starts or stops the vibrator at once. startRinging, answerCall and cleanup each set
 * speakerphone, audio mode, microphone mute and ringtone playback together. destroy() is the only
 * place that unregisters the receiver.
 */
package org.pjsip.pjsua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioController implements AudioManager.OnAudioFocusChangeListener {
    private Context context;
    private static final String TAG = "AudioController";

    /**
     * Matches each system ringer-mode change; the receiver below hands the new mode to the
     * ringtone controller.
     */
    private IntentFilter ringModeChangedIntentFilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
    private BroadcastReceiver ringModeChangedReceiver;
    RingtoneController ringtoneController = new RingtoneController();
    private AudioManager audioManager;
    public AudioController(Context contextIn) {
        this.context = contextIn;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ringModeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as normal mode, which turns vibration off while the
                // ringtone keeps playing.
                ringtoneController.update(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
            }
        };
        context.registerReceiver(ringModeChangedReceiver, ringModeChangedIntentFilter);
    }
    public void startRinging(){
        // The microphone stays muted while ringing; answerCall() or cleanup() unmutes it.
        this.audioManager.setMicrophoneMute(true);

        this.audioManager.setSpeakerphoneOn(true);
        // cleanup() abandons this transient exclusive focus; answerCall() keeps holding it.
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        this.audioManager.setMode(AudioManager.MODE_RINGTONE);
        this.ringtoneController.play(true);
    }
    public void answerCall(){
        // Stops both ringtone and vibrator before switching to in-communication mode.
        this.ringtoneController.play(false);
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        this.audioManager.setSpeakerphoneOn(true);
        this.audioManager.setMicrophoneMute(false);

    }
    public void cleanup(){
        this.audioManager.setSpeakerphoneOn(false);
        this.audioManager.abandonAudioFocus(this);
        this.ringtoneController.play(false);
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        this.audioManager.setMicrophoneMute(false);
    }
    public void destroy(){
        this.cleanup();
        // A second destroy() makes unregisterReceiver throw; the exception is swallowed after
        // cleanup() has already run.
        try{
            this.context.unregisterReceiver(ringModeChangedReceiver);
        }catch(Exception e){}
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Audio Focus Changed: " + focusChange);

    }

    /**
     * isPlaying is the wanted state and update() brings the player and vibrator in line with it,
     * so repeated calls with the same state leave running devices alone.
     */
    class RingtoneController {
        private Vibrator vibrator;
        private MediaPlayer mRingerPlayer;

        private boolean isPlaying = false;

        private void runVibrator(boolean playing) {
            if (vibrator == null && playing) {
                // Waits 500 ms, vibrates 1250 ms, pauses 750 ms; repeat index 0 loops the whole
                // pattern until cancel().
                long[] vibratePattern = { 500, 1250, 750 };
                vibrator = (Vibrator) AudioController.this.context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(vibratePattern, 0);
            } else if (vibrator != null && !playing) {
                vibrator.cancel();
                vibrator = null;
            }
        }

        private void runRingtone(boolean playing) {
            if (mRingerPlayer == null && playing) {
                mRingerPlayer = new MediaPlayer();
                mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                try {
                    String ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();

                    try {
                        // Content URIs resolve through the context; any other string is opened as
                        // a file path.
                        if( ringtoneUri.startsWith("content://") ) {
                            mRingerPlayer.setDataSource(AudioController.this.context, Uri.parse(ringtoneUri));
                        } else {
                            try (FileInputStream fip = new FileInputStream(ringtoneUri)) {
                                mRingerPlayer.setDataSource(fip.getFD());
                            }
                        }
                    } catch (IOException e) {
                        // Only logged here; prepare() on a player with no data source then throws,
                        // and the outer catch releases it.
                        Log.e(TAG, "Cannot set ringtone", e);
                    }

                    mRingerPlayer.prepare();
                    mRingerPlayer.setLooping(true);
                    mRingerPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot handle incoming call", e);
                    mRingerPlayer.release();
                    // Clearing the field lets a later update() with isPlaying set try to create a
                    // player again.
                    mRingerPlayer = null;
                }

            } else if (mRingerPlayer != null && !playing) {
                mRingerPlayer.stop();
                mRingerPlayer.release();
                mRingerPlayer = null;
            }
        }

        public void update(int ringMode) {
            Log.d(TAG,"Updating Ringer, Mode: " + ringMode + " volume: " + AudioController.this.audioManager.getStreamVolume(AudioManager.STREAM_RING) + " playing: " + isPlaying );

            // The ringtone follows isPlaying alone; the ringer mode decides only the vibrator.
            runRingtone( isPlaying );

            // Vibration needs both ringing and vibrate mode, e.g. switching to normal mid-ring
            // cancels it.
            runVibrator( isPlaying && ringMode == AudioManager.RINGER_MODE_VIBRATE );
        }

        public void play(boolean playing) {
            isPlaying = playing;
            // Reads the current ringer mode so vibration matches it when play is called.
            update(AudioController.this.audioManager.getRingerMode());
        }
    }
}
