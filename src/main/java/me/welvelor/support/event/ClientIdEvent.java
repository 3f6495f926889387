/*
 * Immutable holder of a push client ID and its channel; PushReceiver posts it sticky on EventBus
 * for later subscribers.
 */
package me.welvelor.support.event;

/**
 * 推送渠道发来的 Client ID
 */
public class ClientIdEvent {

    private final String clientId;
    private final String channel;

    public ClientIdEvent(String clientId, String channel) {
        this.clientId = clientId;
        this.channel = channel;
    }

    public String getClientId() {
        return clientId;
    }

    public String getChannel() {
        return channel;
    }
}
