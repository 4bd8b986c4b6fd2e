/*
 * Stand-in for Baidu's speech SDK (com.baidu.speech), which no registry here serves: not the SDK.
 * The "asr" manager made here plays the recognition service and the microphone: asr.start answers
 * asr.ready; hear(phrase), called by a test or a run, is what the microphone picks up, answered as
 * the service does (asr.partial with a final result, asr.finish, asr.exit) while recognition is
 * started. After asr.stop or asr.cancel, or once a phrase ends the session, it hears nothing.
 */
package com.baidu.speech;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
    private static Recognizer current;

    /**
     * Both arguments are ignored here and every call makes a recognizer that replaces the one hear
     * reaches; Baidu's factory chooses the manager by its name.
     */
    public static EventManager create(Context context, String name) {
        current = new Recognizer();
        return current;
    }

    /** The phrase reaches the newest manager; false when it isn't listening. */
    public static boolean hear(String phrase) {
        return current != null && current.hear(phrase);
    }

    static class Recognizer implements EventManager {
        final List<EventListener> listeners = new ArrayList<>();
        boolean listening;

        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        public void send(String name, String params, byte[] data, int offset, int length) {
            listening = name.equals("asr.start");
            if (listening) emit("asr.ready", null);
        }

        boolean hear(String phrase) {
            if (!listening) return false;
            listening = false;
            emit("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":" + JSONObject.quote(phrase) + "}");
            emit("asr.finish", null);
            emit("asr.exit", null);
            return true;
        }

        void emit(String name, String params) {
            for (EventListener listener : new ArrayList<>(listeners)) listener.onEvent(name, params, null, 0, 0);
        }
    }
}
