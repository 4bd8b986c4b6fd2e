/*
 * Stand-in for Baidu's speech SDK (com.baidu.speech), which no registry here serves: not the SDK.
 * The listener that the SDK's event manager calls back.
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
