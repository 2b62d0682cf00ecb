/*
 * Small chat helpers: a network check, an external-storage check, and a one-line preview of a chat
 * message built from string resources according to its type.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.jalrarex.chufaba.R;

public class ChatUtils {

    /**
     * False for a null context or when there is no active network; otherwise the active network's
     * isAvailable flag.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Received locations format the sender's id into location_recv and return at once, sent
     * locations use the bare prefix, media and file messages use a fixed label, and text messages
     * show their own text.
     */
    public static String getMessageDigest(EMMessage message, Context context) {
        String digest = "";
        switch (message.getType()) {
            case LOCATION: // 位置消息
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    digest = String.format(getString(context,R.string.location_recv), message.getFrom());
                    return digest;
                } else {
                    digest = getString(context,R.string.location_prefix);
                }
                break;
            case IMAGE: // 图片消息
                digest = getString(context,R.string.picture);
                break;
            case VOICE:// 语音消息
                digest = getString(context,R.string.voice);
                break;
            case VIDEO: // 视频消息
                digest = getString(context,R.string.video);
                break;
            case TXT: // 文本消息
                // Text messages with a true is_voice_call attribute get the voice_call label in
                // front of their text; a missing attribute counts as false.
                if(!message.getBooleanAttribute("is_voice_call", false)){
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                }else{
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = getString(context,R.string.voice_call) + txtBody.getMessage();
                }
                break;
            case FILE: // 普通文件消息
                digest = getString(context,R.string.file);;
                break;
            // Any other type, such as a command message, is logged to stderr and yields an empty
            // string.
            default:
                System.err.println("error, unknow type");
        }

        return digest;
    }
    /**
     * Package-private; resolves a resource id through the given context's resources.
     */
    static String getString(Context context, int resId){
        return context.getResources().getString(resId);
    }
}
