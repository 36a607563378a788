/*
 * Shows one status line in the layout and text view given to init, and hides it on request or
 * after five seconds. Callers store the text in static fields and post a task through
 * AppCmm.postTaskAction. The task runs showMsg or hideMsg, which read that text and track whether
 * the line is shown, shown with auto close, or hidden. init must run before any posted task runs,
 * or the task fails and only the error is logged.
 */
package jp.co.draralor.libs.comm;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.walknavi.AppCmm;

public class StatusMsg {

	/*----------------------------------------------------------
	  ステータス表示
	----------------------------------------------------------*/
	private static int msgId;
	/**
	 * Holds the text waiting to be shown; showMsg clears it after use, so a repeated show task
	 * without new text does nothing.
	 */
	private static String msgStr;
	private static int msgStatus;
	
	private static LinearLayout messageLayout;
	private static TextView messageText;
	private static Timer autoCloseTimer;
	
	private static final int MSG_DISP = 0;				// Messageを表示中
	private static final int MSG_DISP_AUTO_CLOSE = 1;	// Messageを自動で消すモードで表示中
	private static final int MSG_CLOSE = 2;				// Messageを非表示中
	
	private static final int TASK_SHOW_FLUSH_MESSAGE = 1;	// メッセージ表示(仕切り直し)
	private static final int TASK_HIDE_MESSAGE = 2;			// メッセージ非表示
	private static final int TASK_SHOW_NO_FLUSH_MESSAGE = 3;// メッセージ表示
	private static final int TASK_AUTO_HIDE_MESSAGE = 4;	// メッセージ非表示(自動クローズ)

	static {
		msgStatus = MSG_CLOSE;
	}
	
	public static void init(LinearLayout layout, TextView text) {
		messageLayout = layout;
		messageText = text;
	}
	
	private static void postUITask(final int task) {
		AppCmm.postTaskAction(new Runnable() {
			@Override
			public void run() {
				try {
					switch (task) {
					case TASK_SHOW_NO_FLUSH_MESSAGE:
						showMsg(false);
						break;
					case TASK_SHOW_FLUSH_MESSAGE:
						showMsg(true);
						break;
					case TASK_HIDE_MESSAGE:
						hideMsg(true);
						break;
					case TASK_AUTO_HIDE_MESSAGE:
						hideMsg(false);
						break;
					}
				} catch (Exception e) {
					LogEx.putAppErrorLogF("err: %s", e.toString());
				}
			}
		});
	}

	/*---------------------------------------
			メッセージの設定
	---------------------------------------*/
	public static void putFlushMessage(String msg) {
		msgId = 0;
		msgStr = msg;
		postUITask(TASK_SHOW_FLUSH_MESSAGE);
	}
	public static void putFlushMessage(int resId) {
		msgId = resId;
		msgStr = AppCmm.getString(resId);
		postUITask(TASK_SHOW_FLUSH_MESSAGE);
	}
	public static void putMessage(String msg) {
		msgId = 0;
		msgStr = msg;
		postUITask(TASK_SHOW_NO_FLUSH_MESSAGE);
	}
	public static void putMessage(int resId) {
		msgId = resId;
		msgStr = AppCmm.getString(resId);
		postUITask(TASK_SHOW_NO_FLUSH_MESSAGE);
	}
	
	/**
	 * true hides at once whatever is shown, while false hides only a message that is still in
	 * auto-close mode.
	 */
	public static void hideMessage(boolean actionFlush) {
		msgId = -1;
		postUITask(actionFlush ? TASK_HIDE_MESSAGE : TASK_AUTO_HIDE_MESSAGE);
	}
	/**
	 * msgId is 0 for literal text, the resource id for resource text, and -1 after a hide request.
	 */
	public static int getMessageId() {
		return msgId;
	}
	
	/*---------------------------------------
		メッセージの表示
	---------------------------------------*/
	private static void showMsg(boolean immediate) {
		// 表示するメッセージがなければ何もしない
		if(msgStr == null) return;
		// 表示中の場合はいったんクローズする
		hideMsg(true);
		
		// Here immediate means the message closes itself after 5000 ms.
		if(immediate) {
			msgStatus = MSG_DISP_AUTO_CLOSE;
		} else {
			msgStatus = MSG_DISP;
		}
		messageText.setText(msgStr);
		msgStr = null;
		messageLayout.setVisibility(View.VISIBLE);
		
		// Cancelling the previous timer keeps an older flush message from hiding this one.
		if(autoCloseTimer != null) {
			autoCloseTimer.cancel();
			autoCloseTimer = null;
		}
		// 自動クローズの場合、タイマーをセット
		if(immediate) {
			autoCloseTimer = new Timer();
			autoCloseTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					postUITask(TASK_AUTO_HIDE_MESSAGE);
				}
			}, 5000);
		}
	}
	/*---------------------------------------
			メッセージの非表示
	---------------------------------------*/
	private static void hideMsg(boolean immediate) {
		// 自動クローズのタイマーから起動されたときは
		// すでに非表示中の場合は何もしない
		if(immediate == false && msgStatus != MSG_DISP_AUTO_CLOSE) {
			// A stale timer task is harmless: if putMessage has replaced a flush message, status
			// is MSG_DISP and this returns without hiding it.
			return;
		}
		
		messageText.setText("");
		messageLayout.setVisibility(View.INVISIBLE);
		msgStatus = MSG_CLOSE;
	}
}
