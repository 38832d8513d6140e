/*
 * Keeps a single static AudioTrack that streams 8 kHz mono 16-bit PCM on the music stream. init
 * builds the track once and starts it. start and stop toggle playback after checking the current
 * play state, playWithData queues PCM, and release flushes, stops and frees the track. Every other
 * call logs and returns while no track exists, so init must come first and must run again after
 * release.
 */
package com.syrerix.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.syrerix.SyrerixLog;

public class SyrerixAudioPlayer {
    private final static String TAG="SyreRix";

    private static AudioTrack audioTrack;

    public static void init() {
        // Repeated init calls keep the existing track.
        if (null != audioTrack) return;
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(SyrerixAudioConst.SAMPLE_RATE_HERTZ,
                    SyrerixAudioConst.CHANNEL_CONFIG_PLAYER,
                    SyrerixAudioConst.AUDIO_FORMAT);
            SyrerixLog.d(TAG,"audio AudioTrack min buffer size:" + minBufferSize);
            // The buffer is four times the reported minimum, which leaves room for more queued
            // audio before write blocks.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SyrerixAudioConst.SAMPLE_RATE_HERTZ,
                    SyrerixAudioConst.CHANNEL_CONFIG_PLAYER,
                    SyrerixAudioConst.AUDIO_FORMAT,
                    minBufferSize * 4,
                    AudioTrack.MODE_STREAM
            );
            audioTrack.play();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG,"audio init() " + e.getMessage());
            // A track that cannot play is dropped, so a later init() builds a new one.
            release();
        }
    }

    public static void release() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG,"audio AudioTrack instance null");
            return;
        }
        try {
            // Pending data is flushed before stop. The track is released and the field cleared
            // even when stop fails, so init() can then build a new track.
            audioTrack.flush();
            audioTrack.stop();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG,"audio release() " + e.getMessage());
        } finally {
            audioTrack.release();
            audioTrack = null;
        }
    }

    public static void start() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG,"audio AudioTrack instance null");
            return;
        }

        // play is skipped when the track is already playing, so repeated start calls only log.
        if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
            SyrerixLog.d(TAG,"audio AudioTrack already playing");
            return;
        }

        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG,"audio start() " + e.getMessage());
        }
    }

    public static void stop() {
        if (null == audioTrack) {
            SyrerixLog.d(TAG,"audio AudioTrack instance null");
            return;
        }

        if (AudioTrack.PLAYSTATE_STOPPED == audioTrack.getPlayState()) {
            SyrerixLog.d(TAG,"audio AudioTrack already stopped");
            return;
        }

        try {
            audioTrack.stop();
        } catch (IllegalStateException e) {
            SyrerixLog.e(TAG,"audio stop() " + e.getMessage());
        }
    }

    public static void playWithData(byte[] data, int offset, int len) {
        if (null == audioTrack) {
            SyrerixLog.d(TAG,"audio AudioTrack instance null");
            return;
        }
        // flush drops written but unplayed data, which AudioTrack does only while the track is
        // stopped or paused. write then queues len bytes starting at offset and, in stream mode,
        // blocks until they fit.
        audioTrack.flush();
        audioTrack.write(data, offset, len);
    }
}
