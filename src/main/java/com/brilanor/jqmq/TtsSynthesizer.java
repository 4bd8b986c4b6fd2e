/*
 * Speaks text through the platform TextToSpeech engine and coordinates with recognition through
 * the shared handler. speak sends message 3 before queuing the text, and the progress listener
 * sends the activity's msgAsrExit when an utterance finishes or fails. Speaker and volume settings
 * persist in the engine's pitch and in the params bundle used by later speak calls.
 */
package com.brilanor.jqmq;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * 语音合成：用Android的TextToSpeech播报中文，播报时暂停语音识别，播完恢复
 */
public class TtsSynthesizer implements TextToSpeech.OnInitListener {
    private static final float[] PITCHES = {1.0f, 0.7f, 1.5f}; // 发音人：女声、男声、童声
    private final Handler handler;
    private final TextToSpeech tts;
    private final Bundle params = new Bundle();

    public TtsSynthesizer(Context context, final Handler handler) {
        this.handler = handler;
        final int msgAsrExit = ((JqmqActivity) context).msgAsrExit; // 恢复识别
        tts = new TextToSpeech(context, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String utteranceId) {
            }

            public void onDone(String utteranceId) {
                handler.sendEmptyMessage(msgAsrExit);
            }

            public void onError(String utteranceId) {
                handler.sendEmptyMessage(msgAsrExit);
            }
        });
    }

    @Override
    public void onInit(int status) {
        // Chinese is selected only once the engine reports a successful init.
        if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.CHINESE);
    }

    public void setSpeaker(String speaker) {
        // The speaker string is an index 0..2 into PITCHES; any other value throws.
        tts.setPitch(PITCHES[Integer.parseInt(speaker)]);
    }

    // 音量 0..9
    public void setVolume(String volume) {
        // "9" gives full volume 1.0, and "3" gives about 0.33.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(volume) / 9f);
    }

    public void speak(String text) {
        handler.sendEmptyMessage(3); // 播报时暂停识别
        // QUEUE_ADD plays this text after any pending utterance, and the text doubles as the
        // utterance id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, params, text);
    }

    public void releaseSynthesizer() {
        tts.shutdown();
    }
}
