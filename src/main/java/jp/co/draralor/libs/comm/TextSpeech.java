/*
 * Keeps one shared TextToSpeech engine, chooses the engine by language, and vibrates with each
 * spoken message. initTTS builds the engine once. re_initTTS shuts any old engine down and starts
 * a new one whose listener checks the locale and, on success, sets utteranceId, which enabled and
 * ttsSpeak treat as the ready flag. Speech requested before that point is kept in pendingMsg and
 * spoken when init finishes. All state is static, so every caller shares the engine, the mute flag
 * and the vibration pattern.
 */
package jp.co.draralor.libs.comm;

import android.content.Context;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.draralor.common.utils.LogEx;

public class TextSpeech {
	private static final String DEFAULT_LANG = "jp";
	public static final String TTS_GOOGLE = "com.google.android.tts";
	/**
	 * Holds only the latest text requested before init, and a later request replaces it.
	 */
	private static  String pendingMsg;
	private static  String utteranceId;
	private static  TextToSpeech tts;
	private static String curEngineName;
	private static String curLang;
	private static String initEngineName;
	private static Vibrator vibrator;
	private static int logId;
	private static boolean isMute;
	protected static long[] vibratorPattern;
	protected static int vibratorRepeat;
	private static long lastTTSSpeakTime;

	public static void setLogId(int _logId) {
		logId = _logId;
	}

	/* 初期化 */
	public static void initTTS(Context context, String engineName) {
		initTTS(context, engineName, DEFAULT_LANG);
	}
	
	public static void initTTS(Context context, String engineName, String lang) {
		if(tts == null) {
			re_initTTS(context, engineName, lang);
			// Saved as the engine that setTTSLanguage returns to for "jp"; with no name given it
			// becomes the device default engine.
			initEngineName = (engineName != null)? engineName : tts.getDefaultEngine();
			// 利用可能なエンジンのリストを取得 (デバッグ用)
			List<TextToSpeech.EngineInfo> engines = tts.getEngines();
			for(Iterator<EngineInfo> itr = engines.iterator(); itr.hasNext();) {
				EngineInfo info = itr.next();
				LogEx.putLogF(logId, "TTS: EngineInfo: name=%s label=%s %s", info.name, info.label, info.name.equals(tts.getDefaultEngine()) ? "[default]" : "");
			}
		}
	}

	/* 再初期化 */
	public static void re_initTTS(final Context context, String engineName, final String lang) {
		final String engName = (engineName != null)? engineName : "default";
		LogEx.putLogF(logId, "TTS: init  [engine=%s lang=%s]", engName, lang);
		TextToSpeech.OnInitListener listener =  new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Any failure here shuts the engine down and leaves utteranceId null, so enabled
				// stays false.
				if (status != TextToSpeech.SUCCESS) {
					// エンジンが初期化できなかった
					LogEx.putAppErrorLogF("TTS: cannot initialized. [engine=%s lang=%s]", engName, lang);
					shutdown();
					return;
				}
				
				Locale locale = getLocale(lang);

				// 言語が利用可能かチェック
				int isAvailable = tts.isLanguageAvailable(locale);
				if (isAvailable != TextToSpeech.LANG_AVAILABLE) {
					LogEx.putAppErrorLogF("TTS: locale is not available. [engine=%s lang=%s]", engName, lang);
					shutdown();
					return;
				}

				curLang = lang;
				tts.setLanguage(locale);
				LogEx.putLogF(logId, "TTS: init done. [engine=%s lang=%s]", engName, lang);
				// A non-null utteranceId marks the engine as ready and tags every later speak
				// call.
				utteranceId = ""+context.hashCode();
				
				// 未送信のメッセージが残っている場合は送信する
				if(pendingMsg != null) {
					ttsSpeak(pendingMsg);
					pendingMsg = null;
				}
			}
		};

		// 初期化済みの場合はシャットダウン
		shutdown();
		// エンジンの初期化
		if (engineName != null) {
			// The old engine was shut down above, which clears utteranceId, so speech goes to
			// pendingMsg until this engine's listener succeeds.
			tts = new TextToSpeech(context, listener, engineName);
			curEngineName = engineName;
		} else {
			tts = new TextToSpeech(context, listener);
			curEngineName = tts.getDefaultEngine();
		}
	}

	/* 言語を変更 */
	public static void setTTSLanguage(Context context, String lang) {
		// Does nothing unless the engine is ready. Japanese goes back to the engine saved by
		// initTTS and other languages go to the TTS_GOOGLE engine; the engine is rebuilt only when
		// it differs from the current one.
		if(enabled()) {
			curLang = lang;
			if(lang.equals("jp")) {
				// 日本語の場合はデフォルトのTTSエンジンを使用
				if(!curEngineName.equals(initEngineName)) {
					re_initTTS(context, initEngineName, lang);
				} else {
					tts.setLanguage(getLocale(lang));
				}
			} else {
				if(!curEngineName.equals(TTS_GOOGLE)) {
					re_initTTS(context, TTS_GOOGLE, lang);
				} else {
					tts.setLanguage(getLocale(lang));
				}
			}
			LogEx.putLogF(logId, "TTS: setTTSLanguage lang=%s", lang);
		}
	}

	/**
	 * "cn" and "tw" both map to Locale.CHINESE, and any other code, including "jp", falls through
	 * to Japanese.
	 */
	private static Locale getLocale(String lang) {
		Locale locale;
		switch(lang) {
		case "cn": // zh-CN: 簡体中国語
			locale = Locale.CHINESE;
			break;
		case "tw": // zh-TW: 繁体中国語
			locale = Locale.CHINESE;
			break;
		case "kr": // ko-KR: 韓国語
			locale = Locale.KOREAN;
			break;
		case "en": // en-US:
			locale = Locale.ENGLISH;
			break;
		default: // ja-JP:
			locale = Locale.JAPANESE;
			break;
		}
		return locale;
	}
	

	/**
	 * repeat is the Vibrator pattern index to loop from, or -1 to play the pattern once; the
	 * service is fetched only the first time.
	 */
	public static void initVibrator(Context context, long[] pattern, int repeat) {
		if (vibrator == null) {
			vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibratorPattern = pattern;
		vibratorRepeat = repeat;
	}

	/* shatdownすると、次回起動時init()が自動実行されない */
	public static void shutdown() {
		if(tts != null) {
			tts.shutdown();
			tts = null;
			utteranceId = null;
		}
	}
	
	public static boolean enabled() {
		return (tts != null && utteranceId != null);
	}
	
	public static void setMute(boolean mute) {
		isMute = mute;
		if(isMute && isSpeaking()) {
			ttsStop();
		}
	}

	public static void ttsSpeak(String msg) {
		if(!isMute && msg != null) {
			// -2 stays in the log when nothing was sent because the engine was not ready.
			// Vibration still starts even if the text is only stored as pending.
			int result = -2;
			vibratorStart();
			if(tts != null && utteranceId != null) {
				HashMap<String,String> params = new HashMap<String,String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				result = tts.speak(msg , TextToSpeech.QUEUE_FLUSH, params);
				lastTTSSpeakTime = System.currentTimeMillis();
			} else {
				// 未初期化の場合は後で送信するメッセージを記録しておく
				pendingMsg = msg;
			}
			LogEx.putLogF(logId, "TTS: ret=%d msg=%s", result, msg.replace("\n", ""));
		}
	}
	
	public static void ttsStop() {
		if(tts != null) {
			tts.stop();
		}
	}
	
	/* Vibrator */
	public static void vibratorStart(){
		if(vibrator != null && vibratorPattern != null) {
			vibrator.vibrate(vibratorPattern, vibratorRepeat);
		}
	}
	public static void vibratorStop(){
		if(vibrator != null) {
			vibrator.cancel();
		}
	}

	public static boolean isSpeaking() {
		return (tts != null) ? tts.isSpeaking() : false;
	}
	
	/**
	 * Gives whole seconds since the last speech that was sent, so 4500 ms gives 4; before any
	 * speech the start time is 0, so it counts from the epoch.
	 */
	public static int getElapsedSpeaking() {
		return (int)((System.currentTimeMillis() - lastTTSSpeakTime)/1000);
	}
}
