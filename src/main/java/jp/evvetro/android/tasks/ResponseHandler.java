/*
 * Logs how many notices a notice-list response holds and parses a user-info response, each from a
 * body received through FCM.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.evvetro.android.notification.NoticeResult;
import jp.evvetro.android.obfuscated.api.NoticeFetcher;
import jp.evvetro.android.obfuscated.api.UserInfoRequest;

/**
 * Handles notice-list and user-info responses that arrived through FCM.
 */
public final class ResponseHandler {
    public void handleNoticeList(Context context, String body, HashMap<String, Object> requestMap) {
        // A new NoticeFetcher is built on every call, so no parser state carries over from one
        // response to the next.
        NoticeResult result = new NoticeFetcher(context).parseResponse(body);
        // A null notice list is logged as 0 notices.
        Log.i("PPSDK", "notice list: " + (result.getNotices() == null ? 0 : result.getNotices().size()) + " notices");
    }

    public void handleUserInfo(Context context, String body, HashMap<String, Object> requestMap) {
        // The parsed value is not used here, so the call's only effect is whatever parseUserInfo
        // does with the body.
        UserInfoRequest.parseUserInfo(body);
    }
}
