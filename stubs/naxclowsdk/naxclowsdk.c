/*
 * Stand-in for the maker's native library naxclowsdk.
 * SoundTouch goes through Debian's libsoundtouch (C interface SoundTouchDLL.h),
 * noise suppression through Debian's libspeexdsp (speex preprocessor), and the
 * renderer is a plain stand-in that only counts JPEG frames.
 * Only the natives listed below are provided; others stay unimplemented.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>
#include <SoundTouchDLL.h>

#define NS_FRAME 160   /* samples per speex frame */
#define NS_RATE 8000

/* ---- helpers: explicit little-endian 16-bit PCM ---- */

static short le16(const jbyte *p)
{
    return (short)(uint16_t)((uint8_t)p[0] | ((uint16_t)(uint8_t)p[1] << 8));
}

static void put_le16(jbyte *p, short v)
{
    uint16_t u = (uint16_t)v;
    p[0] = (jbyte)(u & 0xff);
    p[1] = (jbyte)(u >> 8);
}

/* ---- noise suppression ---- */

JNIEXPORT jlong JNICALL
Java_com_syrerix_SyrerixJni_initNoiseSuppress(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    SpeexPreprocessState *st = speex_preprocess_state_init(NS_FRAME, NS_RATE);
    if (st) {
        spx_int32_t on = 1;
        speex_preprocess_ctl(st, SPEEX_PREPROCESS_SET_DENOISE, &on);
    }
    return (jlong)(intptr_t)st;
}

JNIEXPORT jbyteArray JNICALL
Java_com_syrerix_SyrerixJni_noiseSuppress(JNIEnv *env, jobject self, jlong handle, jbyteArray data)
{
    (void)self;
    if (data == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *buf = malloc(len > 0 ? (size_t)len : 1);
    if (buf == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, len, buf);

    SpeexPreprocessState *st = (SpeexPreprocessState *)(intptr_t)handle;
    if (st != NULL) {
        spx_int16_t frame[NS_FRAME];
        jsize frameBytes = NS_FRAME * 2;
        for (jsize off = 0; off + frameBytes <= len; off += frameBytes) {
            for (int i = 0; i < NS_FRAME; i++)
                frame[i] = le16(buf + off + 2 * i);
            speex_preprocess_run(st, frame);
            for (int i = 0; i < NS_FRAME; i++)
                put_le16(buf + off + 2 * i, frame[i]);
        }
        /* a tail shorter than one frame stays unchanged */
    }

    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    free(buf);
    return out;
}

/* ---- SoundTouch ---- */

typedef struct {
    HANDLE st;
    int channels;
} Touch;

JNIEXPORT jlong JNICALL
Java_com_syrerix_SyrerixJni_newSoundTouchInstance(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    Touch *t = calloc(1, sizeof *t);
    if (t == NULL)
        return 0;
    t->st = soundtouch_createInstance();
    if (t->st == NULL) {
        free(t);
        return 0;
    }
    /* defaults so that putting samples before any setter does not fail */
    t->channels = 1;
    soundtouch_setChannels(t->st, 1);
    soundtouch_setSampleRate(t->st, NS_RATE);
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_deleteSoundTouchInstance(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self;
    Touch *t = (Touch *)(intptr_t)handle;
    if (t == NULL)
        return;
    soundtouch_destroyInstance(t->st);
    free(t);
}

JNIEXPORT jstring JNICALL
Java_com_syrerix_SyrerixJni_getSoundTouchVersionString(JNIEnv *env, jobject self)
{
    (void)self;
    const char *v = soundtouch_getVersionString();
    return (*env)->NewStringUTF(env, v ? v : "");
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_setSampleRate(JNIEnv *env, jobject self, jlong handle, jint rate)
{
    (void)env; (void)self;
    Touch *t = (Touch *)(intptr_t)handle;
    if (t == NULL || rate <= 0)
        return;
    soundtouch_setSampleRate(t->st, (unsigned int)rate);
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_setSoundTouchChannels(JNIEnv *env, jobject self, jlong handle, jint ch)
{
    (void)env; (void)self;
    Touch *t = (Touch *)(intptr_t)handle;
    if (t == NULL || ch < 1 || ch > 16)
        return;
    if (soundtouch_setChannels(t->st, (unsigned int)ch))
        t->channels = ch;
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_setSoundTouchPitchSemiTones(JNIEnv *env, jobject self, jlong handle, jfloat pitch)
{
    (void)env; (void)self;
    Touch *t = (Touch *)(intptr_t)handle;
    if (t == NULL)
        return;
    soundtouch_setPitchSemiTones(t->st, pitch);
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_putPcmData(JNIEnv *env, jobject self, jlong handle, jbyteArray data)
{
    (void)self;
    Touch *t = (Touch *)(intptr_t)handle;
    if (t == NULL || data == NULL)
        return;
    jsize len = (*env)->GetArrayLength(env, data);
    unsigned int frames = (unsigned int)(len / 2 / t->channels);
    if (frames == 0)
        return;
    size_t count = (size_t)frames * t->channels;
    jbyte *bytes = malloc(count * 2);
    short *samples = malloc(count * sizeof(short));
    if (bytes != NULL && samples != NULL) {
        (*env)->GetByteArrayRegion(env, data, 0, (jsize)(count * 2), bytes);
        for (size_t i = 0; i < count; i++)
            samples[i] = le16(bytes + 2 * i);
        soundtouch_putSamples_i16(t->st, samples, frames);
    }
    free(bytes);
    free(samples);
}

JNIEXPORT jbyteArray JNICALL
Java_com_syrerix_SyrerixJni_pullData(JNIEnv *env, jobject self, jlong handle)
{
    (void)self;
    Touch *t = (Touch *)(intptr_t)handle;
    if (t == NULL)
        return NULL;
    unsigned int ready = soundtouch_numSamples(t->st);
    if (ready == 0)
        return NULL;
    size_t count = (size_t)ready * t->channels;
    short *samples = malloc(count * sizeof(short));
    jbyte *bytes = malloc(count * 2);
    jbyteArray out = NULL;
    if (samples != NULL && bytes != NULL) {
        unsigned int got = 0, n;
        while (got < ready &&
               (n = soundtouch_receiveSamples_i16(t->st, samples + (size_t)got * t->channels,
                                                  ready - got)) > 0)
            got += n;
        size_t total = (size_t)got * t->channels;
        for (size_t i = 0; i < total; i++)
            put_le16(bytes + 2 * i, samples[i]);
        if (total > 0) {
            out = (*env)->NewByteArray(env, (jsize)(total * 2));
            if (out != NULL)
                (*env)->SetByteArrayRegion(env, out, 0, (jsize)(total * 2), bytes);
        }
    }
    free(samples);
    free(bytes);
    return out;
}

/* ---- renderer stand-in: counts JPEG frames while a surface is bound ---- */

static atomic_int surfaceBound;
static atomic_int framesDrawn;

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_bindSurface(JNIEnv *env, jobject self, jobject surface)
{
    (void)env; (void)self; (void)surface;
    atomic_store(&surfaceBound, 1);
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_unbindSurface(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    atomic_store(&surfaceBound, 0);
}

JNIEXPORT void JNICALL
Java_com_syrerix_SyrerixJni_decodeJpeg(JNIEnv *env, jobject self, jbyteArray data)
{
    (void)self;
    if (data == NULL || !atomic_load(&surfaceBound))
        return;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < 4)
        return;
    jbyte head[2], tail[2];
    (*env)->GetByteArrayRegion(env, data, 0, 2, head);
    (*env)->GetByteArrayRegion(env, data, len - 2, 2, tail);
    if ((uint8_t)head[0] == 0xFF && (uint8_t)head[1] == 0xD8 &&
        (uint8_t)tail[0] == 0xFF && (uint8_t)tail[1] == 0xD9)
        atomic_fetch_add(&framesDrawn, 1);
}

JNIEXPORT jint JNICALL
Java_com_syrerix_SyrerixJni_testGetFps(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return atomic_exchange(&framesDrawn, 0);
}
