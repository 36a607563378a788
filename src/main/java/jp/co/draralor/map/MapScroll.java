/*
 * Runs fling scrolling on its own thread. startScroll arms it with a speed and direction, and the
 * run loop polls every 10 ms and hands the armed fling to executeScroll. executeScroll moves the
 * map with steady deceleration until the speed drops to 1, the engine refuses a move, or
 * stopScroll or stopThread changes the state. status is volatile, and startScroll and the
 * post-scroll reset both lock the thread object, so a fling started between them is not
 * overwritten.
 */
package jp.co.draralor.map;

import jp.co.draralor.libs.vmap.VMapLib;

//-------------------------------
// スクロール処理スレッドクラス
//-------------------------------
class MapScroll extends Thread {
	private final int STATE_WAITING   = 0;
	private final int STATE_START     = 1;
	private final int STATE_SCROLLING = 2;
	private final int STATE_CLOSE     = 3;
	
	/**
	 * Holds -1 only until the constructor sets STATE_WAITING.
	 */
	private volatile int status = -1;
	private MapView mView = null;
	
	// 2点(p2d-p1d)タッチの始点から終点のベクトル(x軸方向)
	private double dx = 0;
	// 2点(p2d-p1d)タッチの始点から終点のベクトル(y軸方向)
	private double dy = 0;
	// フリック開始速度
	private double startSpeed = 0;
	
	MapScroll(MapView glview) {
		mView  = glview;
		status = STATE_WAITING;
	}

	// 変数解放
	public void end() {
		// executeScroll dereferences mView, so call this only after stopThread has let run return.
		mView = null;
	}
	
	public void run() {
		
		while(status != STATE_CLOSE) {
		
			if(status == STATE_START) {
				// スクロール開始
				status = STATE_SCROLLING;
				executeScroll(startSpeed, dx, dy);
				synchronized(this) {
					// Falls back to waiting only if nothing changed the state during the scroll; a
					// startScroll that followed a stopScroll keeps STATE_START and is picked up on
					// the next pass.
					if(status == STATE_SCROLLING) {
						status = STATE_WAITING;
					}
				}
			}
			
			try {
				sleep(10);
			} catch (Exception e){ }
		}
	}
	
	// 待機中の場合のみスクロールを開始する
	public synchronized boolean startScroll(double startSp, double dx, double dy) {

		boolean retval = false;
		
		if(status == STATE_WAITING) {
			retval = true;
		}
		
		if(retval) {
			startSpeed = startSp;
			this.dx    = dx;
			this.dy    = dy;
			status = STATE_START;
		}
		
		return retval;
	}
	
	public void stopScroll() {
		status = STATE_WAITING;
	}
	
	public void stopThread() {
		status = STATE_CLOSE;
	}
	
	public boolean isScrolling() {
		return (status == STATE_START || 
				status == STATE_SCROLLING);
	}
	
	// 実際のスクロール処理
	private void executeScroll(double start, double dx, double dy) {
		// The speed drops by 0.003 per millisecond; a start capped at 10 stops once t reaches 1,
		// after (10 - 1) / 0.003 = 3000 ms.
		final double g =  0.003f;

		// スクロールスピード上限設定
		if(start > 10.f) {
			start = 10.f; 
		}
		
		float x = 0.f;
		float y = 0.f;
		
		float moveX, moveY;

		// 動かした2点(p2d-p1d)のベクトル
		double length = Math.sqrt(dx * dx + dy * dy);
		// Unit direction vector; the speed and the deceleration are both split along it.
		double distx = dx / length;
		double disty = dy / length;

		// スクロールスタート速度
		double vx = start * distx;
		double vy = start * disty;
		
		// スクロールスロー加速度
		double ax = g * distx;
		double ay = g * disty;
		
		// スクロール時限定でレンダーフラグを変更
		if(start > 5.f) { 
			MapView.renderFlags = 0xFF5FEFCD;
		}

		long time  = System.currentTimeMillis();
		double t   = start;
		
		while(true) {
		
			if(t <= 1.f || status != STATE_SCROLLING) {
				break;
			}
			
			long now = System.currentTimeMillis();
			double max = now - time;
			// Displacement since the fling began, v·t − a·t²/2; the previous displacement is
			// passed too, so moveMap gets both positions.
			moveX = (float) (vx * max - ax * max * max / 2.f);
			moveY = (float) (vy * max - ay * max * max / 2.f);
			t = start - g * (now - time);
			
			if (VMapLib.moveMap(x, y, moveX, moveY) != 0) {
				break;
			}
			
			x = moveX;
			y = moveY;
			mView.requestRender();
			
			try {
				sleep(1);
			} catch (Exception e) {
				break;
			}
		}

		// Restores the default flags however fast the fling was.
		MapView.renderFlags = 0xFF5FFFFF;
		mView.requestRender();
	}
}
