/* Stand-in for Google VR's Controller (not the real library): only the members this app calls. */
package com.google.vr.sdk.controller;

public class Controller {

    public static final class ConnectionStates {

        private ConnectionStates() {
        }

        public static String toString(int state) {
            switch (state) {
                case 0:
                    return "disconnected";
                case 1:
                    return "scanning";
                case 2:
                    return "connecting";
                case 3:
                    return "connected";
                default:
                    return "unknown";
            }
        }
    }
}
