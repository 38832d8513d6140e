/*
 * Holds one process-wide wrapper around the Android AudioManager. Init must succeed first, because
 * setSpeakerphoneOn reads the stored manager and returns false while it is null. setSpeakerphoneOn
 * switches between loudspeaker output in normal mode and earpiece output in a call mode.
 * amplifyPCMData scales 16-bit little-endian PCM in place without using the manager, and the
 * audioEffect flag is only stored and returned.
 */
package com.syrerix.audio;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.syrerix.SyrerixLog;

public class SyrerixAudioManager {
    private final static String TAG="SyreRix";

    private static final int db = 8;
    private boolean audioEffect;
    /**
     * The clamp bounds are 0x7F00 and its negation, just inside the short range, so boosted peaks
     * stop below full scale.
     */
    private final short SHORT_MAX = 32512;
    private final short SHORT_MIN = -32512;
    private AudioManager audioManager;
    private static SyrerixAudioManager mInstance;


    public static SyrerixAudioManager instance()
    {
        if (mInstance==null)
        {
            synchronized (SyrerixAudioManager.class)
            {
                // The second check, made under the lock, stops a thread that waited for the lock
                // from building another instance.
                if(mInstance == null)
                {
                    mInstance =new SyrerixAudioManager();
                }
            }
        }
        return mInstance;
    }


    /**
     * If the audio service cannot be obtained, audioManager stays null, this returns false, and
     * every later call logs and returns.
     */
    public boolean Init(Context ctx) {

        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            SyrerixLog.e(TAG, "get audio manager fail");
            return false;
        }

        final IntentFilter audioFilter = new IntentFilter();
        audioFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        audioFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        return true;
    }

    /**
     * 切换到扬声器播放
     */
    public boolean setSpeakerphoneOn(boolean bOn) {

        if (audioManager == null) {
            SyrerixLog.e(TAG, "audio manager null");
            return false;
        }

        if (bOn) {
            audioManager.setSpeakerphoneOn(true);                           //扬声器播放
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Loudspeaker output also raises the voice-call stream to its maximum; flags 0 shows
            // no volume UI.
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);

        } else {
            audioManager.setSpeakerphoneOn(false);                          //不使用扬声器播放
            // MODE_IN_COMMUNICATION exists from Honeycomb on, so older releases fall back to
            // MODE_IN_CALL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
        return true;
    }

    public void setAudioEffect(boolean audioEffect) {
        this.audioEffect = audioEffect;
    }

    public boolean isAudioEffect() {
        return audioEffect;
    }

    /**
     * Multiplies each sample by 1.5 and clamps it: 20000 becomes 30000, while 30000 would give
     * 45000 and is clamped to 32512, written back as 0x00, 0x7F. The array length must be even, or
     * reading the last pair goes out of bounds.
     */
    public void amplifyPCMData(byte[] audioData) {
        for (int a = 0; a < audioData.length; a += 2) {
            int inValue = getShort(audioData, a);

            float out = (float) (inValue * 1.5);

            // clamp before narrowing so loud samples do not wrap around
            if (out < SHORT_MIN)
                out = SHORT_MIN;
            if (out > SHORT_MAX)
                out = SHORT_MAX;
            short outValue = (short) out;
            audioData[a] = (byte) (outValue & 0xff);
            audioData[a + 1] = (byte) ((outValue >> 8) & 0xff);
        }
    }

    private short getShort(byte[] array, int offset) {
        // The low byte is masked so its sign does not spread, and the high byte's sign carries the
        // sample's sign.
        return (short) ((array[offset] & 0xff) | (array[offset + 1] << 8));
    }
}
