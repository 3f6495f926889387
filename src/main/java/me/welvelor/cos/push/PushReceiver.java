/*
 * Handles two broadcast actions from the push service. A token broadcast becomes a sticky
 * ClientIdEvent on the default EventBus. A message broadcast is converted by PushUtil and shown
 * through PushNotification. Both carry a "channel" extra, and any other action is ignored.
 */
package me.welvelor.cos.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.welvelor.cos.utils.PushUtil;
import me.welvelor.cos.widget.PushNotification;
import me.welvelor.support.event.ClientIdEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 推送服务的入口：收到 token 时发出 ClientIdEvent，收到透传消息时弹出通知。
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "me.welvelor.cos.PUSH_TOKEN";
    public static final String ACTION_MESSAGE = "me.welvelor.cos.PUSH_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String channel = intent.getStringExtra("channel");
        if (ACTION_TOKEN.equals(intent.getAction())) {
            // Posting sticky keeps the latest event on the bus, so a subscriber that registers
            // after this broadcast still receives the token.
            EventBus.getDefault().postSticky(new ClientIdEvent(intent.getStringExtra("token"), channel));
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            String message = PushUtil.HuaWeiMsg(intent.getStringExtra("message")).toString();
            PushNotification.notify(context, channel, message);
        }
    }
}
