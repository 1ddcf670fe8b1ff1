package com.cynorio.socket;

/**
 * Events that the socket client and the http requests post on the app's EventBus.
 */
public class SocketEvents {

    /**
     * Posted sticky, and only when the state changes: 3 = connecting, 4 = connected.
     */
    public static class ConnectionStateEvent {
        /**
         * The last sticky event holds the current state, so subscribers that register later still
         * receive it.
         */
        public final int state;

        public ConnectionStateEvent(int state) {
            this.state = state;
        }
    }

    /**
     * Posted when the connection fails; the client then retries after a short delay.
     */
    public static class ExceptionEvent {
    }

    /**
     * Posted sticky: true while a request or a packet that needs a reply waits for its answer.
     */
    public static class PendingResponseEvent {
        /**
         * Sticky as well, so a screen opened mid-request learns that an answer is still
         * outstanding.
         */
        public final boolean pending;

        public PendingResponseEvent(boolean pending) {
            this.pending = pending;
        }
    }
}
