/*
 * Wraps one Baidu speech "asr" event manager. The constructor registers the listener; start, stop
 * and cancel send the matching commands; release cancels any session before unregistering. The
 * context must be a JqmqActivity, because start reads its cloudEnabled flag.
 */
package com.brilanor.jqmq;

import android.content.Context;
import android.os.Handler;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

/**
 * 语音识别：通过百度语音SDK的事件管理器开始、停止、取消识别，结果回调给listener
 */
public class SpeechRecognizer {
    private final Context context;
    private final EventListener listener;
    private final EventManager asr;

    public SpeechRecognizer(Context context, Handler handler, EventListener listener) {
        this.context = context;
        this.listener = listener;
        asr = EventManagerFactory.create(context, "asr");
        asr.registerListener(listener);
    }

    // 按设置使用在线识别（decoder 0）或离线识别（decoder 2）
    public void startRecognition() {
        int decoder = ((JqmqActivity) context).cloudEnabled ? 0 : 2;
        // The start parameters turn volume events off and pick the decoder.
        asr.send("asr.start", "{\"accept-audio-volume\":false,\"decoder\":" + decoder + "}", null, 0, 0);
    }

    public void stopRecognition() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    public void cancelRecognition() {
        asr.send("asr.cancel", null, null, 0, 0);
    }

    public void release() {
        cancelRecognition();
        asr.unregisterListener(listener);
    }
}
