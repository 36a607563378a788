/*
 * Drives the native map engine through VMapLib and VMapJNILib for one MapView. It loads the screen
 * settings and config, uploads symbol and icon bitmaps, places start, goal and current-position
 * flags, colours route segments, rotates the map, and pans so that a coordinate lands at the home
 * position. Screen size, home position, info-pin ids and the route, icon and animation flags are
 * static, so every instance shares them. setScreenSize and setHomeposition must run before
 * resetMapView and moveMapByLLAtHomePosition read those fields. Icon reloads requested by
 * updateIcons wait until the next renderMapEx.
 */
package jp.co.draralor.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.vmap.VMapJNILib;
import jp.co.draralor.libs.vmap.VMapLib;

public class MapRender {

	private MapView mapView;
	private Context context;
	
    /**
     * Read by loadMapConfig in resetMapView(Context); since it is static, setConfigDirectory must
     * be called before that reset for it to take effect.
     */
    private static String configDirectory = null;

    public static void setConfigDirectory(String directory) {
        configDirectory = directory;
    }
	
	public MapRender(MapView mapView, Context context) {
		super();
		this.mapView = mapView;
		this.context = context;
	}
	
	/**
	 * Stored in static fields shared by every MapRender; both reset methods pass them to
	 * setViewport, and moveMapByLLAtHomePosition measures from them.
	 */
	protected void setScreenSize(int w, int h) {
		screenW = w;
		screenH = h;
	}
	
	/**
	 * Offsets counted in from the right and bottom edges, because moveMapByLLAtHomePosition
	 * subtracts them from screenW and screenH.
	 */
	protected static void setHomeposition(int x, int y) {
		homeposX = x;
		homeposY = y;
	}
	
	private void requestRender() {
		this.mapView.requestRender();
	}
	
	/**
	 * setMapIconsの呼び出しをフラグによりrenderMapExまで遅延させる
	 */
	private static boolean needIconUpdate = false;
	public void updateIcons() {
		needIconUpdate = true;
	}
	
	/**
	 * VMapLib.renderMapEx()をコールするラッパー
	 * @param x
	 * @param y
	 */
	public void renderMapEx(int x, int y) {
	    // The flag is cleared before setMapIcons, so each updateIcons call leads to exactly one
	    // upload, done on the thread that renders.
	    if(needIconUpdate) {
	        needIconUpdate = false;
	        setMapIcons();
	    }
        VMapLib.renderMapEx(x, y);
	}
	
	/**
	 * マップ表示の初期化
	 * @param context
	 */
	protected void resetMapView(Context context) {

	    // screenW and screenH are 0 until setScreenSize has been called, and that is what the
	    // engine would receive here.
	    VMapLib.setScreen(screenW, screenH, this.mapView.displayMetrics.densityDpi);
	    VMapLib.loadMapConfig(context, R.raw.map_config, configDirectory, 2);
	    
	    VMapLib.setViewport(0, 0, screenW, screenH);
	    
	    // テクスチャ設定
	    setMapSymbols();
	    setMapIcons();
	    updateFontSize();
	}

	private void setMapSymbols() {
		// Tries symbol numbers 1 to 255 under a zero-padded name; for example, i = 7 looks up
		// mapsymbol_style01_007. getIdentifier returns 0 for a missing name and setIcon skips 0,
		// so gaps in the numbering are tolerated.
		for (int i = 1; i < 256; i++) {
			String filename = String.format("mapsymbol_style01_%03d", i);
			int rid = this.context.getResources().getIdentifier(filename,
					"drawable", this.context.getPackageName());
			setIcon(this.context, 'M', i, rid);
		}
	}
	
	private void setMapIcons() {
		
		// infoPin
		if(infoPinResIds != null) {
			for (int i=0; i<infoPinResIds.length; i++) {
			    setIcon(this.context, 'I', i, infoPinResIds[i]);
			}
		}
		
		// event icons
		for (IconRes icon : getIconResources()) {
		    setIcon(this.context, icon.type, icon.typeex, icon.imgId);
		}
	}
	
	/**
	 * Fixed table of flag icons ('F') and the history dot ('H'); a new array is built on each
	 * call.
	 */
	private static IconRes[] getIconResources() {
		return new IconRes[] {
			// start
			new IconRes('F', 0, R.drawable.mappoint_style01_start),
			// goal
			new IconRes('F', 1, R.drawable.mappoint_style01_goal),
			// local area
			new IconRes('F', 4, R.drawable.mappoint_style01_localarea),
			// local point
			new IconRes('F', 2, R.drawable.mappoint_style01_localpoint),
			// arrow
			new IconRes('F', 5, R.drawable.mappoint_style01_arrow1),
			// history
			new IconRes('H', 0, R.drawable.mappoint_style01_hist_dot),
		};
	}
	
	/**
	 * Static, so ids set through one instance apply to all of them; they are uploaded at the next
	 * setMapIcons, that is, at resetMapView or at renderMapEx after updateIcons.
	 */
	private static int[] infoPinResIds = null;
	protected void setInfoPinResIds(int[] resIds) {
	    infoPinResIds = resIds;
	}

	/**
	 * 画像をマップにセットします
	 * 
	 * @param type
	 * @param typeex
	 * @param context
	 * @param resouceId
	 */
	private void setIcon(Context context, char type, int typeex, int resouceId) {

		// An id of 0 means the lookup found nothing and is skipped; a missing resource is also
		// swallowed, so that slot just gets no icon.
		if (resouceId != 0) {
			try {
				BitmapFactory.Options imgOption = new BitmapFactory.Options();
				// 端末のDPIに合わせたサイズのアイコンを使用する
				imgOption.inScaled = true;
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resouceId, imgOption);
				if (bmp != null) {
				    VMapLib.setIcons(type, typeex, bmp);
					// Recycled right after setIcons, which frees the pixel memory without waiting
					// for garbage collection.
					bmp.recycle();
				}
			} catch (Resources.NotFoundException e) {
				// not found
			}
		}
	}
	
	/**
     * "S"マップポイント表示
     * @param p
     */
    protected void drawFromPoint(LatLon p) {
        if(p != null) {
            // Clearing first keeps a single start flag; a null point leaves any existing flag in
            // place.
            VMapLib.clearFlag(VMapLib.FLAGTYPE_S);
            VMapLib.setFlag(VMapLib.FLAGTYPE_S, 0, p.mslat(), p.mslon());
        }
    }
    
    /**
     * "G"マップポイント表示
     * @param p
     */
    protected void drawToPoint(LatLon p) {
        if(p != null) {
            VMapLib.clearFlag(VMapLib.FLAGTYPE_G);
            VMapLib.setFlag(VMapLib.FLAGTYPE_G, 0, p.mslat(), p.mslon());
        }
    }
    
    /**
     * These values are shared by every setPathAttr call in this class.
     */
    static private int lineWidth     = 0x00000040; // ライン幅
    static private int routeLineColorAll = 0x23;
    static private int routeLineColorCurrent = 0x24;
    static private int routeLineColorNext = 0x25;
    static private int routeLineColorPassed = 0x26;
    
    /**
     * currentBackground[0] is a mode. Mode 0 colours the whole path (index -1) with the all
     * colour. Mode 1 colours segments [0, a[1]) as passed, [a[1], a[2]) as current and [a[2],
     * a[3]) as next. Mode 9 colours everything as passed, and any other mode changes nothing. null
     * acts like mode 0. For example, {1, 3, 5, 9} gives segments 0–2 passed, 3–4 current and 5–8
     * next. Mode 1 needs at least four elements.
     */
    protected void drawNaviRoute(int currentBackground[], boolean requestRender) {
    	if(currentBackground != null) {
	        if (currentBackground[0] == 0) {
	        	VMapLib.setPathAttr(-1, 1, lineWidth, routeLineColorAll);
	        }else if (currentBackground[0] == 1){
	        	int start = 0;
				int end   = currentBackground[1];
				for (int i=start; i<end; i++) {
					VMapLib.setPathAttr(i, 1, lineWidth, routeLineColorPassed);
				}
				start = currentBackground[1];
				end   = currentBackground[2];
				for (int i=start; i<end; i++) {
					VMapLib.setPathAttr(i, 1, lineWidth, routeLineColorCurrent);
				}
				start = currentBackground[2];
				end   = currentBackground[3];
				for (int i=start; i<end; i++) {
					VMapLib.setPathAttr(i, 1, lineWidth, routeLineColorNext);
				}
	        }else if (currentBackground[0] == 9) {
	        	VMapLib.setPathAttr(-1, 1, lineWidth, routeLineColorPassed);
	        }
    	}else {
    		VMapLib.setPathAttr(-1, 1, lineWidth, routeLineColorAll);
    	}

    	if (requestRender) {
    		requestRender();
    	}
    }
    
    /**
     * True between setPath and a clear. It guards clearPath and the reset of
     * MapView.renderNaviNegativeFlags, which setPath sets to 0x40.
     */
    private static boolean pathSetFlag = false; // path描画フラグ
    /** ルート検索消去 */
    protected void clearRouteSearch() {
        // Both flags are removed even when no path is set; the path itself is cleared only if
        // setPath has run since the last clear.
        VMapLib.clearFlag(VMapLib.FLAGTYPE_S);
        VMapLib.clearFlag(VMapLib.FLAGTYPE_G);
        if (pathSetFlag) {
            VMapLib.clearPath();
            pathSetFlag = false;
            MapView.renderNaviNegativeFlags = 0;
        }
    }

    /** スタート消去 */
    protected void clearFrom() {
        VMapLib.clearFlag(VMapLib.FLAGTYPE_S);
        if (pathSetFlag) {
            VMapLib.clearPath();
            pathSetFlag = false;
            MapView.renderNaviNegativeFlags = 0;
        }
    }

    /** ゴール消去 */
    protected void clearTo() {
        VMapLib.clearFlag(VMapLib.FLAGTYPE_G);
        if (pathSetFlag) {
            VMapLib.clearPath();
            pathSetFlag = false;
            MapView.renderNaviNegativeFlags = 0;
        }
    }
    
    /** パス消去 */
    protected void clearRoute() {
        if (pathSetFlag) {
            VMapLib.clearPath();
            pathSetFlag = false;
            MapView.renderNaviNegativeFlags = 0;
        }
    }
    
    /**
     * Sets the angle at once, with no animation, using the same first argument 0 as animaRotaTo.
     */
    protected void rotaTo(float angle) {
        VMapLib.rotateMap(0, angle);
    }

    private static boolean isAnimationRun = false;
    /**
     * アニメーション向き変更
     * @param angle 角度
     */
    protected void animaRotaTo(float angle) {
        // Static guard: a call made while another rotation is animating is dropped, not queued.
        // The method blocks its calling thread until the rotation ends.
        if (isAnimationRun) return;

        float currentAngle = VMapLib.getMapValue(VMapLib.VALUETYPE_ANGLE);

        float odif = angle - currentAngle;
        // 最終的な回転量 (正規化前)
        float totalDif = odif;

        // Folds the difference into -180..180 so the animation turns the shorter way; for example,
        // current 350 and target 10 gives -340, which folds to +20.
        while (odif < -180) {
            odif += 360;
        }
        while (odif > 180) {
            odif -= 360;
        }

        if (odif == 0) return;

        // At 0.1125 degrees per millisecond, a 180-degree turn takes about 1.6 s.
        float rev = 0.1125f;    // 1msecあたりの回転量
        if (!(odif > 0)) rev = -rev;

        odif = Math.abs(odif); // 回転量

        isAnimationRun = true;
        long start = System.currentTimeMillis();

        // アニメーション
        while (true) {
            // The angle grows in step with elapsed time; once it reaches the folded distance, the
            // loop snaps to the target.
            float alfa = (System.currentTimeMillis() - start) * rev; // 回転量

            boolean isEnd = Math.abs(alfa) >= odif;
            if (isEnd) {
                // The last step uses the unfolded difference so the end angle equals the requested
                // one: going from 350 toward 10, the animation climbs from 350 toward 370, then
                // sets 350 + (-340) = 10.
                alfa = totalDif;
            }

            VMapLib.rotateMap(0, currentAngle + alfa);
            this.requestRender();

            if (isEnd) break;

            try {
                // An interrupt ends the loop early and leaves the map at the last intermediate
                // angle; the guard is still reset.
                Thread.sleep(1);
            } catch (Exception e) {
                break;
            }
        }
        isAnimationRun = false;
    }

    /**
     * ルート再描画
     * @param posInfo
     */
    protected void setPath(int[] posInfo) {
        if (posInfo == null) return;
        // Rejected input leaves any earlier path and pathSetFlag untouched.
        if (posInfo.length < 4) return;	// ルートを表示するには緯度経度で始点と終点の2座標分は必要

        VMapLib.setPath(posInfo);
        VMapLib.setPathAttr(-1, 1, lineWidth, routeLineColorAll);
        
        pathSetFlag = true;
        // Marks a route as shown; every clear method resets this to 0 together with pathSetFlag.
        MapView.renderNaviNegativeFlags = 0x00000040;
    }

    /**
     * 現在地移動
     * @param ll
     */
    protected void moveTo(LatLon ll) {
        // A latitude or longitude of 0 is treated as no position, and the call is ignored.
        if (ll == null || 
            ll.mslat() == 0
            || ll.mslon() == 0)
            return;

        moveMapByLLAtHomePosition(ll.mslat(), ll.mslon());
    }

    /**
     * カレント位置を設定する
     * @param ll マップ座標
     * @param radius 未使用
     * @param bCar 車かどうか
     * @param dir 方向 (0-360)
     */
    protected void setCurPoint(LatLon ll, int radius, boolean bCar, int dir) {
    	if (ll == null) return;
    	
    	// For a car, the heading is added to the current map angle and packed with 2<<16 (131072).
    	// For example, dir 30 on a map rotated to 340 gives normalizeAngle(370) = 10, and 131082
    	// is passed. Otherwise the marker gets 0 with no high bits.
    	int typeex = 0;
        if (bCar) {
                dir = normalizeAngle(dir + (int) VMapLib.getMapValue(VMapLib.VALUETYPE_ANGLE));
                typeex = 2<<16;
        } else {
                dir = 0;
        }
        VMapLib.setFlag(VMapLib.FLAGTYPE_C, typeex+dir, ll.mslat(), ll.mslon());
    }
    
	/**
	 * 角度調整
	 * @param dir
	 * @return
	 */
	private int normalizeAngle(int dir) {
		// Adds 360 until the value is non-negative, then takes the remainder, so -30 becomes 330
		// and 725 becomes 5.
		while (dir < 0) {
			dir += 360;
		}
		return dir % 360;
	}
    
    protected void adjustMapToPath(int width, int height, int x, int y, boolean flg) {
        VMapLib.adjustMapToPath(width, height, x, y, flg);
    }
    
    protected void setZoom(float z){
        VMapLib.setZoom(VMapLib.ZOOMTYPE_LEVEL, z);
    }

    /**
     * マップ初期化ソフトウェア内で再利用する
     * @param location
     * @param zoom
     */
    protected void resetMapView(LatLon location, float zoom) {

        // Resets the static animation guard so later animaRotaTo calls are not dropped.
        isAnimationRun = false;
        
        VMapLib.setViewport(0, 0, screenW, screenH);
        VMapLib.setPathAttr(-1, 1, lineWidth, routeLineColorAll);
        VMapLib.setZoom(VMapLib.ZOOMTYPE_LEVEL, zoom);

        if(location != null) {
            moveMapByLLAtHomePosition(location.mslat(), location.mslon());
            setCurPoint(location, 0, false, 0);
        }

        this.requestRender();
        
    }
    
    protected void updateFontSize(){
        VMapLib.setMapFontSize(mapView.getFontSize());
    }
    
    protected void setPointInfo(int[] data) {
        
        // Replaces all 'I' pins. data is read as four ints per pin, so it must be non-null and its
        // length a multiple of four.
        VMapLib.clearPointPins('I');
        
        for(int i = 0; i < data.length; i += 4) {
            VMapLib.setPointPin('I', data[i], data[i + 1], data[i + 2], data[i + 3]);
        }
    }
    
    protected void clearPointInfo() {
        VMapLib.clearPointPins('I');
    }

    /**
     * Unlike moveTo, there is no null or zero check here, so ll must be non-null.
     */
    protected void moveToPoi(LatLon ll) {
        moveMapByLLAtHomePosition(ll.mslat(), ll.mslon());
    }
	
    /**
     * Moves to the point, reads the lat/lon shown at the mirror position (screenW - homeposX,
     * screenH - homeposY), then moves again to that coordinate. The view is therefore offset by
     * the home position instead of resting on the point itself.
     */
    public void moveMapByLLAtHomePosition(int lat, int lon) {
		VMapJNILib.moveMapByLL(lat, lon, 1.f);
        int[] moveBack = new int[2];
        VMapJNILib.getLLPosition(screenW - homeposX, screenH - homeposY, moveBack);
        VMapJNILib.moveMapByLL(moveBack[0], moveBack[1], 1.f);
	}
	
	private static int screenW;
	private static int screenH;
	private static int homeposX;
	private static int homeposY;	
    
	/**
	 * One icon entry: the type letter, the sub-type number and the drawable id, passed as-is to
	 * setIcon.
	 */
	public static class IconRes {
		public char type;
		public int typeex;
		public int imgId;
		public IconRes(char type, int typeex, int imgId) {
			this.type = type;
			this.typeex = typeex;
			this.imgId = imgId;
		}
	}
}
