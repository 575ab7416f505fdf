/*
 * Callback that receives a message type together with an untyped payload object.
 */
package com.cyveto.mj.sdk.controller;

public interface MjMessageListener {
    public void sendMessage(MjMessageType type, Object obj);
}
