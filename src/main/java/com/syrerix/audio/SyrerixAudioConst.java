/*
 * Fixes the format shared by the player and the WAV header writer: 8 kHz, mono, 16-bit PCM, with
 * matching Android channel masks for input and output.
 */
package com.syrerix.audio;

import android.media.AudioFormat;

public final class SyrerixAudioConst {

    public static final int BITS_PER_BYTE = 8;
    public static final short CHANNEL_NUM = 1; // 音频通道数量
    public static final short BITS_PER_SAMPLE = 16; // 采样位数（每次采样的数据大小）
    public static final int SAMPLE_RATE_HERTZ = 8000; // 采样率
    public static final int SAMPLE_BUF_SIZE = 1280;
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int CHANNEL_CONFIG_RECORDER = AudioFormat.CHANNEL_IN_MONO;
    public static final int CHANNEL_CONFIG_PLAYER = AudioFormat.CHANNEL_OUT_MONO;
}
