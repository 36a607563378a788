/*
 * Renders a route list held by a RecyclerView into one tall bitmap, and saves bitmaps as JPEG
 * files that other apps can open. createBitmap builds a fresh view holder for every adapter item
 * whose view type is not excluded. It measures each holder at a fixed width, draws it to its own
 * bitmap, and then stacks those bitmaps top to bottom, with an optional map image at the bottom.
 * saveInstance writes a bitmap to a WalkNavi folder in the public Pictures directory, asks the
 * media scanner to index it, and returns a content URI from the app's FileProvider.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.draralor.walknavi.vmap.R;

/**
 * 経路画面のスクリーンショットを作成する
 */

class Screenshot {

    private static final String TAG = "Screenshot";

    private static final String SCREENSHOT_PATH = "/WalkNavi";
    private static final String SCREENSHOT_PREFIX = "/screenshot-";
    private static final String SCREENSHOT_EXTENSION = ".jpg";

    /**
     * Returns null when the RecyclerView has no adapter, and the adapter must be a
     * RouteBlockAdapter or the cast throws. Every part bitmap is recycled after it is copied, and
     * attachedMap is recycled too, so the caller must not use attachedMap afterwards.
     */
    static Bitmap createBitmap(RecyclerView view, int[] excludeViewTypes, Bitmap attachedMap) {
        RouteBlockAdapter adapter = (RouteBlockAdapter) view.getAdapter();
        if (adapter == null) {
            return null;
        }

        // With a map, the map's width sets the width of every row so the rows line up with it.
        // Otherwise the list's current on-screen width is used.
        int screenWidth = (attachedMap != null) ? attachedMap.getWidth() : view.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY);
        // An UNSPECIFIED height lets each row take its full natural height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        ArrayList<Bitmap> bitmapList = new ArrayList<>();

        int totalHeight = 0;
        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; ++i) {
            int itemViewType = adapter.getItemViewType(i);
            if (excludeViewTypes != null) {
                boolean excluded = false;
                for (int viewType : excludeViewTypes) {
                    if (itemViewType == viewType) {
                        excluded = true;
                        break;
                    }
                }
                if (excluded) continue;
            }

            // Holders are created and bound directly rather than taken from the list, so rows that
            // are not on screen are drawn as well and the visible list is left untouched.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, itemViewType);
            adapter.onBindViewHolder(holder, i);

            View itemView = holder.itemView;
            itemView.measure(widthSpec, heightSpec);
            int width = itemView.getMeasuredWidth();
            int height = itemView.getMeasuredHeight();
            itemView.layout(0, 0, width, height);

            // The walk-route and bus-location buttons are hidden on route rows before drawing, so
            // they do not appear in the image.
            if (holder instanceof PathViewHolder) {
                itemView.findViewById(R.id.route_search_btn_walk_route).setVisibility(View.GONE);
                itemView.findViewById(R.id.btn_bus_location).setVisibility(View.GONE);
            }

            Bitmap itemBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(itemBitmap);
            itemView.draw(canvas);

            bitmapList.add(itemBitmap);
            totalHeight += itemBitmap.getHeight();
        }

        if (attachedMap != null) {
            bitmapList.add(attachedMap);
            totalHeight += attachedMap.getHeight();
        }

        // Example: two rows of 300 and 500 px plus an 800 px map give a result 1600 px tall. The
        // light gray fill shows through any transparent pixels of the stacked parts.
        Bitmap result = Bitmap.createBitmap(screenWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.parseColor("#FFFAFAFA"));
        int offsetTop = 0;
        for (Bitmap bitmap : bitmapList) {
            canvas.drawBitmap(bitmap, 0, offsetTop, null);
            offsetTop += bitmap.getHeight();
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Returns null when external storage is not mounted, when the folder cannot be created, or
     * when writing throws. Otherwise it returns a URI whose authority is the package name plus
     * ".provider".
     */
    static Uri saveInstance(Context context, Bitmap bitmap) {
        if (!Screenshot.isExternalStorageWritable()) {
            return null;
        }

        File path = getScreenshotPath();
        if (path == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        //noinspection StringFormatMatches
        String dateTimeString = String.format(Locale.ROOT, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", cal);
        File file = new File(path, SCREENSHOT_PREFIX + dateTimeString + SCREENSHOT_EXTENSION);

        try {
            // If a file with the same name already exists, as with two saves in the same second,
            // createNewFile returns false and nothing is written. The existing file's URI is then
            // returned below.
            if (file.createNewFile()) {
                try (FileOutputStream output = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "saveInstance: Failed to save screenshot");
            return null;
        }

        if (file.exists()) {
            // The scan runs asynchronously with no callback, so the URI is returned without
            // waiting for indexing.
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{file.getAbsolutePath()},
                    new String[]{"image/jpg"},
                    null
            );
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }

        return null;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static File getScreenshotPath() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File screenshotPath = new File(path, SCREENSHOT_PATH);
        // A folder that already exists is reused. The method returns null only when the folder is
        // missing and mkdirs fails.
        if (!screenshotPath.exists() && !screenshotPath.mkdirs()) {
            return null;
        }
        return screenshotPath;
    }
}
