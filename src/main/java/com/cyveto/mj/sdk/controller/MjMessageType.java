/*
 * Message kinds for app registration, controller connection states, controller events and
 * recentering.
 */
package com.cyveto.mj.sdk.controller;

public enum MjMessageType {
    APP_REGISTER,
    APP_UNREGISTER,
    CONTROLLER_CONNECTING,
    CONTROLLER_CONNECTED,
    CONTROLLER_DISCONNECTED,
    CONTROLLER_EVENT_CHANGED,
    CONTROLLER_RECENTERED,
}
