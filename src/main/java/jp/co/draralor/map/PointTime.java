/*
 * A touch point paired with its sampling time in milliseconds.
 */
package jp.co.draralor.map;

import android.graphics.PointF;

class PointTime {
	PointF poi;
	long tm;
}
