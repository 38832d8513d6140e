/*
 * Java side of a native library: a lazily created singleton whose wrappers keep native handles for
 * a noise suppressor, a SoundTouch audio processor, an AVI FIFO descriptor and a test WAV writer,
 * and pass them to private native methods. Each resource follows open, use, close: Init before
 * suppressNoise, openSoundTouchHandle before the rate, tempo, pitch, speed and PCM calls,
 * openAviFifo before closeAviFifo, and testNewWavOutFile before writes. Connection setup and
 * teardown, JPEG decoding, surface binding and output files go straight to native code and keep no
 * Java state.
 */
package com.syrerix;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Surface;

public class SyrerixJni {
    private final static String TAG = "SyreRix";
    private static SyrerixJni mInstance = null;

    static {
        // Loading in a static block binds the native methods before any instance exists; if the
        // library cannot be found, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("naxclowsdk");
    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both passed the outer test from creating two instances.
     */
    public static SyrerixJni instance() {
        if (mInstance == null) {
            synchronized (SyrerixJni.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixJni();
                }
            }
        }
        return mInstance;
    }

    private SyrerixJni() {

    }

    /**
     * Zero until Init runs; suppressNoise and Release pass along whatever value it holds.
     */
    private long noiseSuppressHandle;
    public void Init(){
        SyrerixLog.d(TAG, "jni init");
        noiseSuppressHandle = initNoiseSuppress();
    }

    public void Release() {
        releaseNoiseSuppress(noiseSuppressHandle);
    }

    public byte[] suppressNoise(byte[] data) {
        return noiseSuppress(noiseSuppressHandle, data);
    }

    /**
     * Reset to 0 by closeSoundTouchHandle; every SoundTouch wrapper below hands this value to
     * native code, so openSoundTouchHandle must run first.
     */
    private long soundTouchHandle;
    public void openSoundTouchHandle() {
        soundTouchHandle = newSoundTouchInstance();
    }

    public void closeSoundTouchHandle() {
        deleteSoundTouchInstance(soundTouchHandle);
        soundTouchHandle = 0;
    }

    public String getSoundTouchVersion() {
        return getSoundTouchVersionString();
    }

    public void setSampleRate(int rate) {
        // Resolves to the private native overload that takes the handle, not to itself, because
        // the argument lists differ; putPcmData and pullData rely on the same overloading.
        setSampleRate(soundTouchHandle, rate);
    }

    public void setChannels(int ch) {
        setSoundTouchChannels(soundTouchHandle, ch);
    }

    public void setTempo(float tempo) {
        setSoundTouchTempo(soundTouchHandle, tempo);
    }

    public void setPitchSemiTones(float pitch) {
        setSoundTouchPitchSemiTones(soundTouchHandle, pitch);
    }

    public void setSpeed(float speed) {
        setSoundTouchSpeed(soundTouchHandle, speed);
    }

    public void putPcmData(byte[] data) {
        putPcmData(soundTouchHandle, data);
    }

    public byte[] pullData() {
        return pullData(soundTouchHandle);
    }

    /**
     * openAviFifo treats only a positive value as success, so zero or a negative result reports
     * false.
     */
    private int fdAviFifo;
    public boolean openAviFifo(String path){
        fdAviFifo = openNativeAviFifo(path);
        return fdAviFifo > 0;
    }

    public void closeAviFifo(){
        // Stores whatever the native close returns rather than clearing the field itself.
        fdAviFifo = closeNativeAviFifo(fdAviFifo);
    }

    // 新连接
    public void newConnect(String ip, int port, String devId, String devToken, String devForwardId, String sdCardDevForwardId) {
        connect(ip, port, devId, devToken, devForwardId, sdCardDevForwardId);
    }
    // 删除连接
    public void deleteConnect() {
        disconnect();
    }

    private long wavFileHandle;
    public void testNewWavOutFile(int audioChannels, int sampleRate, int bitRate) {
        // Always writes to test.wav at the root of external storage, replacing the handle of any
        // earlier test file.
        String outfilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.wav";
        wavFileHandle = testNewWavFile(outfilename, audioChannels, sampleRate, bitRate);
    }

    public void testDeleteWavOutFile() {
        testDeleteWavFile(wavFileHandle);
        wavFileHandle = 0;
    }

    public void testWriteWavOutFile(byte[] data) {
        testWriteData(wavFileHandle, data);
    }

    // jni接口
    private native void connect(String ip, int port, String devId, String devToken, String devForwardId, String sdCardDevForwardId);
    private native void disconnect();
    private native void read();
    public native void testConvertRgb24ToYuv420(byte[] rgb24, int width, int height, byte[] out);
    public native void testDrawBitmap(Bitmap bitmap);
    public native void bindSurface(Surface surface);
    public native void unbindSurface();
    public native int testGetFps();
    public native void decodeJpeg(byte[] data);
    private void onJpgFrame(byte[] data) {

    }
    private void onPcmFrame(byte[] data) {

    }

    public native void openOutputFile(String outputFile);
    public native void closeOutputFile();

    private native void setSampleRate(long handle, int rate);

    private native long initNoiseSuppress();
    private native void releaseNoiseSuppress(long handle);
    private native byte[] noiseSuppress(long handle, byte[] data);

    private native long newSoundTouchInstance();
    private native void deleteSoundTouchInstance(long handle);
    private native String getSoundTouchVersionString();
    private native String getSoundTouchErrorString();
    private native void setSoundTouchChannels(long handle, int ch);
    private native void setSoundTouchTempo(long handle, float tempo);
    private native void setSoundTouchSpeed(long handle, float speed);
    private native void setSoundTouchPitchSemiTones(long handle, float pitch);

    // native接口，创建avi fifo
    private native int  openNativeAviFifo(String path);
    private native int closeNativeAviFifo(int fdAviFifo);

    private native final byte[] pullData(long handle);
    private native final void putPcmData(long handle, byte[] data);

    private native long testNewWavFile(String filename, int channels, int sampleRateInput, int bitsPerSampleInput);
    private native void testDeleteWavFile(long handle);
    private native void testWriteData(long handle, byte[] data);
}
