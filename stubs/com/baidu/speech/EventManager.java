/*
 * Stand-in for Baidu's speech SDK (com.baidu.speech), which no registry here serves: not the SDK.
 * An event manager takes commands such as asr.start and answers through its listeners.
 */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
