/*
 * Checks the audio module's init and speaker calls, how its results reach the callback kept by
 * init, and that both WeChat callback activities start. Some tests go through host script lines
 * and read the page. Others build the module directly on a chosen context and collect JSCallback
 * answers in a local list. Each answer is tagged invoke or keep, so a one-shot answer can be told
 * apart from one sent with invokeAndKeepAlive.
 */
package com.syrerix;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;

import com.syrerix.uniplugin.SyrerixAudioModule;
import com.syrerix.xiaofang.wxapi.WXEntryActivity;
import com.syrerix.xiaofang.wxapi.WXPayEntryActivity;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plugin start, the audio module's init, speaker and results, and the WeChat callback activities. */
public class PluginStartTest extends PluginPage {
    /**
     * Filled by the recorder callbacks in call order. It is empty at the start of each test
     * because JUnit makes a new instance for every test method.
     */
    private final List<String> answers = new ArrayList<>();

    private AudioManager audioManager() {
        return (AudioManager) host.getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The audio module as the runtime creates it, on the given page context. */
    private SyrerixAudioModule audioModule(Context context) {
        SyrerixAudioModule module = new SyrerixAudioModule();
        // Both instance fields get the same UniSDKInstance, so the module sees the given context
        // whichever field it reads.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(context);
        return module;
    }

    private JSCallback recorder() {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add("invoke " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add("keep " + data);
            }
        };
    }

    @Test
    public void startReadiesTheManagersForTheAudioModule() throws Exception {
        run("Syrerix-AudioModule.init");
        assertEquals("callback Syrerix-AudioModule.init: {\"code\":0}", page.get(0));
        assertTrue(audioManager().isSpeakerphoneOn());

        // soundTouchVersion is private, so reflection reads it from a fresh module. The pattern
        // asks for two dot-separated digit groups at the start, with anything after them.
        Field version = SyrerixAudioModule.class.getDeclaredField("soundTouchVersion");
        version.setAccessible(true);
        assertTrue(((String) version.get(new SyrerixAudioModule())).matches("\\d+\\.\\d+.*"));
    }

    @Test
    public void audioModuleAnswersMinusOneWithoutAnAudioService() {
        Context noAudio = new ContextWrapper(host.getActivity()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.AUDIO_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        SyrerixAudioModule module = audioModule(noAudio);
        module.init(recorder());
        module.speakerPhoneOn(true, recorder());
        // Without the audio service, both calls answer code -1 as a one-shot invoke.
        assertEquals("[invoke {\"code\":-1}, invoke {\"code\":-1}]", answers.toString());
    }

    @Test
    public void speakerPhoneThroughBothModules() throws Exception {
        run("Syrerix-AVModule.speakerPhoneOn false");
        assertFalse(audioManager().isSpeakerphoneOn());
        // Switching the speaker off through the AV module also puts the audio mode in
        // communication. The audio module's true call below returns it to normal mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager().getMode());

        run("Syrerix-AudioModule.speakerPhoneOn true");
        assertTrue(audioManager().isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());

        run("Syrerix-AudioModule.speakerPhoneOn false");
        assertFalse(audioManager().isSpeakerphoneOn());
        assertEquals("[callback Syrerix-AVModule.speakerPhoneOn: {\"code\":0}, callback Syrerix-AudioModule.speakerPhoneOn: {\"code\":0}, "
                + "callback Syrerix-AudioModule.speakerPhoneOn: {\"code\":0}]", page.toString());
    }

    @Test
    public void resultsReachTheCallbackKeptByInit() {
        SyrerixAudioModule module = audioModule(host.getActivity());
        module.init(recorder());
        module.onResult(3, "first");
        module.onResult(4, "second");
        // Idling the main looper runs the work posted to it. After that, the two results appear as
        // keep answers that carry only their codes 3 and 4, not the message strings.
        ShadowLooper.idleMainLooper();
        assertEquals("[invoke {\"code\":0}, keep {\"code\":3}, keep {\"code\":4}]", answers.toString());
    }

    @Test
    public void weChatCallbackActivitiesStart() {
        // setup drives each activity up to visible, so an attached decor view shows it opened
        // without throwing.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().getWindow().getDecorView().isAttachedToWindow());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().getWindow().getDecorView().isAttachedToWindow());
    }
}
