/*
 * Starts the platform speech recognizer in free-form mode and pulls the recognized text back out
 * of the result Intent. start launches the recognizer through startActivityForResult, so the
 * Intent the activity later receives for that request code is the one getText expects.
 */
package jp.co.draralor.libs.comm;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.List;

import jp.co.draralor.common.utils.LogEx;

public class SpeechInput {
	private static int logId;
	
	public static void setLogId(int _logId) {
		logId = _logId;
	}

	
	/* 音声入力 */
	public static void start(Activity activity, int requestCode, String prompt) {
		try {
			LogEx.putLogF(logId, "音声入力開始 reqCode=%d", requestCode);
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			LogEx.putErrorLogF(logId, "ERROR: 音声入力");
		}
	}
	/* 音声入力結果取得 */
	public static String getText(Intent data) {
		if(data == null) return "";
		List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Null data, no results list or an empty list all give an empty string; otherwise every
		// candidate is logged and the first is returned.
		if(results == null || results.size() < 1) return "";
		for(int i=0; i<results.size(); i++) {
			LogEx.putLogF(logId, "音声入力[%d]=%s", i, results.get(i));
		}
		return results.get(0);
	}
	
}
