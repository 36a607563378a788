/*
 * Bridges the map module to the app. It hands out the MapView, schedules UI work through
 * AppCmm.postTaskAction, forwards compass and popup calls, and supplies the config location, font
 * scale and icon table for map points. postUITask turns a numeric task id plus a float into a
 * deferred BaseLayout call, so map code can change the zoom button or compass without touching the
 * layout.
 */
package jp.co.draralor.sharedModuleIF;

import android.content.Context;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class MapModuleIF
{
    /**
     * Pairs a point type character and a sub-type number with the drawable resource drawn for that
     * point.
     */
    public static class IconRes
    {
        public char type;
        public int typeex;
        public int imgId;

        public IconRes(char t, int te, int img)
        {
            this.type = t;
            this.typeex = te;
            this.imgId = img;
        }
    }

    public static jp.co.draralor.map.MapView getMapView()
	{
		return AppCmm.getMapView();
	}

    public static final int TASK_UPDATE_ZOOM_BUTTON = 1;
    public static final int TASK_ROTATE_COMPASS_IMAGE = 2;

    public static void postUITask(final int taskid, final float value)
    {
    	AppCmm.postTaskAction(new Runnable()
    	{
			@Override
			public void run()
			{
				// Exceptions are caught and logged inside the runnable, so a failed layout update
				// stays within the posted task. Ids other than the two constants do nothing.
				try
				{
					switch (taskid)
					{
					case TASK_UPDATE_ZOOM_BUTTON:
						BaseLayout.updateZoomButton(value);
						break;
					case TASK_ROTATE_COMPASS_IMAGE:
						// The float is truncated toward zero, e.g. 45.7 becomes 45 degrees.
						BaseLayout.rotateMapCompassImage((int) value);
						break;
					default:
						break;
					}
				}
				catch (Exception e)
				{
					LogEx.putAppErrorLogF("err: %s", e.toString());
				}
			}
    	});
    }

    public static void postTaskAction(Runnable callback)
    {
    	AppCmm.postTaskAction(callback);
    }

    public static void dismissPoiPopup(boolean flag)
    {
    	AppCmm.dismissPoiPopup(false);
    }

    public static void rotateMapCompassImage(int degrees)
    {
    	BaseLayout.rotateMapCompassImage(degrees);
    }

	public static void cancelAutoCompassMapMode()
	{
		AppCmm.cancelAutoCompassMapMode();
	}

    public static String getConfigDir(Context context)
    {
    	return Cfg.DIR_MAPCONFIG;
    }

    public static int getMapConfigResource()
    {
    	return R.raw.map_config;
    }

	public static float getFontSizeRatio()
	{
		float fontScale;

		// Preference 0 gives 0.8 and 2 gives 1.5. Value 1 and any unknown value share the default
		// branch and give 1.0.
		switch (AppPrefFile.getFontSize())
		{
		case 0:
			fontScale = 0.8f;
			break;
		default:
		case 1:
			fontScale = 1f;
			break;
		case 2:
			fontScale = 1.5f;
			break;
		}
		return fontScale;
	}

    /** 地図上に表示するアイコン情報 */
    public static IconRes[] getIconResources()
    {
    	return new IconRes[]
        {
            new IconRes('F', 0, R.drawable.mappoint_style01_start),
            new IconRes('F', 1, R.drawable.mappoint_style01_goal),
            new IconRes('F', 4, R.drawable.mappoint_style01_localarea),
            new IconRes('F', 2, R.drawable.mappoint_style01_localpoint),
            new IconRes('F', 5, R.drawable.mappoint_style01_arrow1),
            new IconRes('H', 0, R.drawable.mappoint_style01_hist_dot),
        };
    }
}
