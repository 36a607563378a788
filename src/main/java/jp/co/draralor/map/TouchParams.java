/*
 * Keeps a three-slot ring buffer of touch points with timestamps. init fills every slot with the
 * down point, and addPointTime writes the next slot only when more than 100 ms have passed since
 * the newest sample. getPointTime returns the oldest slot once the buffer has wrapped.
 */
package jp.co.draralor.map;

import android.graphics.PointF;

// タッチ情報更新用クラス
class TouchParams {

	// トラッキング処理フィルタ間隔
	final int samplingInterval = 100; // msec
	// フィルタリングサンプリング回数
	final int smaplingCount = 3;

	PointTime[] touchHist = new PointTime[smaplingCount];
	// リングバッファのインデックス
	int touchHistIndex = 0;
	// バッファにヒストリーが溜まったかのチェック用
	// TouchDown直後からの呼び出し回数
	int touchHistCounter;

	// Down時の処理
	public void init(PointF p) {
		touchHistIndex = 0;
		long time = System.currentTimeMillis();
		for (int i = 0; i < smaplingCount; i++) {
			touchHist[i].poi = p;
			touchHist[i].tm = time;
		}
		touchHistCounter = 0;
	}

	// トラッキング時の処理
	public void addPointTime(PointF p) {
		// フィルタリング処理のサンプリング時間を超えたら
		// データを書き換える
		long time = System.currentTimeMillis();
		// Compares against the newest sample, so moves arriving within 100 ms of it are dropped.
		if (time - touchHist[touchHistIndex].tm > samplingInterval) {
			touchHistIndex = (touchHistIndex + 1) % smaplingCount;
			touchHist[touchHistIndex].poi = p;
			touchHist[touchHistIndex].tm = time;
			touchHistCounter++;
		}
	}
	
	// バッファに溜まっている中で最も古いデータを返す
	// バッファが埋まっていない場合は先頭のデータを返す
	public PointTime getPointTime(){
		
		int latestIndex = 0;
		
		// Once the counter passes 2, every slot holds a post-down sample, and index + 1 is the
		// oldest; before that, slot 0 still holds the down point.
		if(touchHistCounter > 2) {
			latestIndex = (touchHistIndex + 1) % smaplingCount;
		}
		return touchHist[latestIndex];
	}

	public int getTouchHistCount(){
		return touchHistCounter;
	}
	
	public TouchParams(){
		for (int i = 0; i < smaplingCount; i++) {
			touchHist[i] = new PointTime();
		}
		touchHistIndex = 0;
	}
}
