/*
 * Records 16-bit PCM into test.wav on external storage. testOpenWavRecordFile truncates the file
 * and writes a 44-byte zero placeholder. testWriteWavFile appends samples little-endian and adds
 * their byte count to writeLen. testCloseWavRecordFile closes the stream and overwrites the
 * placeholder with a RIFF/WAVE header built from writeLen and the shared audio constants. Calls
 * must run in the order open, write, close, and writes without an open stream are ignored.
 */
package com.syrerix.audio;

import android.os.Environment;

import com.syrerix.SyrerixLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TeatAudio {
    private final static String TAG="SyreRix";

    private static final String TEST_WAV_FILE_NAME = "test.wav";
    private static File recordFile;

    private static FileOutputStream testFileOutputStream;
    private static int writeLen;
    private static final String WAVE = "WAVE";
    private static final String FMT = "fmt ";
    private static final String DATA = "data";
    private static final int HEADER_SIZE = 44;
    private static final String RIFF = "RIFF";
    public static void testOpenWavRecordFile() {
        // A second open while a stream exists is refused, so the current recording is not
        // truncated.
        if (null != testFileOutputStream) {
            SyrerixLog.e(TAG,"tcp local file handle has been created!");
            return;
        }
        writeLen = 0;
        try {
            recordFile = new File(Environment.getExternalStorageDirectory(), TEST_WAV_FILE_NAME);
            testFileOutputStream = new FileOutputStream(recordFile, false);
            // Zeros reserve the header space, since the data length is only known at close.
            byte[] header = new byte[HEADER_SIZE];
            testFileOutputStream.write(header);
        } catch (IOException e) {
            SyrerixLog.e(TAG,"tcp " + e.getMessage());
        }
    }

    public static void testWriteWavFile(short[] data) {
        if (null == testFileOutputStream) {
            return;
        }

        byte bytes_pkg[] = new byte[data.length * 2]; // 16bit < 2byte>
        for (int i = 0; i < data.length; i++) {
            // The low byte goes first, as WAV expects, so 0x1234 is stored as 0x34, 0x12.
            bytes_pkg[i * 2] = (byte) (data[i] & 0xFF);// make a 16bit short to 2 byte
            bytes_pkg[i * 2 + 1] = (byte) ((data[i]  & 0xFF00) >> 8);
        }

        try {
            testFileOutputStream.write(bytes_pkg);
            writeLen += bytes_pkg.length;
        } catch (IOException e) {
            SyrerixLog.e(TAG,"tcp " + e.getMessage());
        }
    }

    public static void testCloseWavRecordFile() {
        if (null == testFileOutputStream) {
            return;
        }

        try {
            testFileOutputStream.close();
            testFileOutputStream = null;
            // The stream is closed first so all sample bytes are in the file before
            // RandomAccessFile rewrites the first 44 bytes.
            RandomAccessFile randomAccessFile = new RandomAccessFile(recordFile, "rw");
            randomAccessFile.seek(0);
            // 写wav文件头
            randomAccessFile.write(createWavHeaderBytes(SyrerixAudioConst.SAMPLE_RATE_HERTZ,
                    SyrerixAudioConst.CHANNEL_NUM, SyrerixAudioConst.BITS_PER_SAMPLE, SyrerixAudioConst.BITS_PER_BYTE));
            randomAccessFile.close();
        } catch (IOException e) {
            SyrerixLog.e(TAG,"tcp " + e.getMessage());
        }finally {
            // writeLen is cleared even on failure, so the next recording counts from zero.
            writeLen = 0;
        }
    }

    private static byte[] createWavHeaderBytes(int sampleRate, short channelCount, short bitsPerSample, int bitsPerByte) {
        byte[] RIFF_bytes = RIFF.getBytes();
        byte[] WAVE_bytes = WAVE.getBytes();
        byte[] fmt_bytes = FMT.getBytes();
        byte[] DATA_bytes = DATA.getBytes();

        // With the shared constants, blockAlign is 16 * 1 / 8 = 2 bytes per frame and byteRate is
        // 2 * 8000 = 16000.
        short blockAlign = (short) (bitsPerSample * channelCount / bitsPerByte);
        int byteRate = blockAlign * sampleRate;

        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);

        header.put(RIFF_bytes);// 4 大写意为[资源交换文件标志]
        // One second of audio, 16000 data bytes, gives 16036 here.
        header.putInt(writeLen + HEADER_SIZE - 8);// 4 文件总长度减去FileHeader长度的大小即pcm大小+ 36(44 - 8)
        header.put(WAVE_bytes);// 4 为[wave]格式标志
        header.put(fmt_bytes);// 4 最后一位空格。为[波形格式标志]
        header.putInt(16);// 4 描述该子区块的字节数，除去该字段本身占用的8个字节
        // Format tag 1 marks uncompressed PCM.
        header.putShort((short) 1);// 2 音频格式
        header.putShort(channelCount);// 2 通道数
        header.putInt(sampleRate);// 4 采样率
        header.putInt(byteRate);// 4 传输速率
        header.putShort(blockAlign);// 2
        header.putShort(bitsPerSample);// 2 pcm位宽
        header.put(DATA_bytes);// 4 数据标志
        header.putInt(writeLen);// 4 该子区块包含的音频数据的字节数
        return header.array();
    }
}
