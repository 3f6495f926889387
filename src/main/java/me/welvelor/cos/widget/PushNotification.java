/*
 * Posts a system notification for one push payload and routes taps back to MainActivity. notify
 * picks a path by platform level. On Android O and later it registers a notification channel first
 * and posts only if the NotificationManager is available. Earlier versions use the compat builder
 * and also post only when that manager is available. Both paths use handleMessage to turn the JSON
 * payload into a title and text. Each path attaches the raw message and the channelId as intent
 * extras for MainActivity to read.
 */
package me.welvelor.cos.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import me.welvelor.cos.R;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.support.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class PushNotification {
    private static final String TAG = PushNotification.class.getSimpleName();

    public static void notify(Context context, String channelId, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is always registered under id "1", and the builder below uses that id.
            // The channelId parameter only travels to MainActivity as an intent extra. Creating a
            // channel that already exists does not add a second one, so repeated pushes reuse it.
            NotificationChannel channel = new NotificationChannel("1", context.getString(R.string.app_name) + "_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, "1");
                builder.setContentIntent(getDefaultIntent(context, Notification.FLAG_AUTO_CANCEL));
                builder.setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                        .setWhen(System.currentTimeMillis())
                        .setNumber(3)
                        .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                // The pair from handleMessage replaces the app-name title set above. When the
                // payload yields no usable title, the title becomes "" and the text holds the
                // whole raw message.
                Pair<String, String> msg = handleMessage(message);
                LogUtil.d(TAG, msg.toString());
                builder.setContentTitle(msg.first);
                builder.setContentText(msg.second);
                Intent intent = new Intent(context, MainActivity.class);
                // Both the raw payload and the channel id ride along, so MainActivity can handle
                // the push itself and not just the displayed text.
                intent.putExtra("Message", message);
                intent.putExtra("Channel", channelId);
                // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives the intent
                // through onNewIntent instead of being stacked again. Activities above it are
                // cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
                // negative. Two pushes in the same millisecond share an id, and the second
                // replaces the first notification and its PendingIntent.
                int id = (int) System.currentTimeMillis();
                // The id as request code gives each notification its own PendingIntent, so a tapped
                // notification carries the extras of its own push.
                builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                // The same id is used as notification id and request code, so each push shows as a
                // separate entry.
                nm.notify(id, builder.build());
            }
        } else {
            // Before Android O, notifications carry no channel, so the compat builder is created
            // from the context alone and priority is set on each notification instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(getDefaultIntent(context, Notification.FLAG_AUTO_CANCEL));
            builder.setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)//设置该通知优先级
                    .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            Pair<String, String> msg = handleMessage(message);
            LogUtil.d(TAG, msg.toString());
            builder.setContentTitle(msg.first);
            builder.setContentText(msg.second);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("Message", message);
            intent.putExtra("Channel", channelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int id = (int) System.currentTimeMillis();
            // FLAG_UPDATE_CURRENT means a PendingIntent already matching this request code and
            // intent has its extras replaced by this push's message.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(id, builder.build());
            }
        }
    }

    /**
     * Returns (title, message) only when the payload has a pushType and non-empty title and
     * message fields. Every other case returns ("", raw message). For example,
     * {"pushType":"X","title":"T","message":"M"} gives ("T","M"), while the same object without
     * pushType gives ("", whole JSON text).
     */
    private static Pair<String, String> handleMessage(String message) {
        LogUtil.d(TAG, "Receive notification data: " + message);
        try {
            JSONObject object = NBSJSONObjectInstrumentation.init(message);
            if (object.has("pushType")){
                // The listed push types and the default branch apply the same check, so the type
                // value does not change the result today.
                switch (object.getString("pushType")){
                    case "DEVICE_ALERT":
                    case "CONSOLE_PUSH":
                    case "REVERSE_AUTHORIZATION":
                    case "REVERSE_AUTHORIZATION_RESULT":
                    case "DEVICE_FORCEBIND":
                        // Both fields must exist and be non-empty. A payload with a title but an
                        // empty message falls through to the fallback pair.
                        if (!object.has("message") || !object.has("title") || TextUtils.isEmpty(object.getString("title")) || TextUtils.isEmpty(object.getString("message")))
                        {
                            LogUtil.e(TAG, "Push message has not title or message");
                        } else {
                            String title = object.getString("title");
                            String body = object.getString("message");
                            return new Pair<>(title, body);
                        }
                        break;

                    default:
                        if (!object.has("message") || !object.has("title") || TextUtils.isEmpty(object.getString("title")) || TextUtils.isEmpty(object.getString("message")))
                        {
                            LogUtil.e(TAG, "Push message has not title or message");
                        } else {
                            String title = object.getString("title");
                            String body = object.getString("message");
                            return new Pair<>(title, body);
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            // Non-JSON text, such as a plain sentence, ends up here and is still shown, as the
            // notification text with an empty title.
            LogUtil.e(TAG, "Push message body does not meet the requirements:" + message);
            e.printStackTrace();
        }
        return new Pair<>("", message);
    }

    private static PendingIntent getDefaultIntent(Context context, int flags) {
        // Empty intent under request code 1, kept apart from the intents used for MainActivity.
        return PendingIntent.getActivity(context, 1, new Intent(), flags);
    }
}
