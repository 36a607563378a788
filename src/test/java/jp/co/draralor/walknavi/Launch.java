package jp.co.draralor.walknavi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.map.MapUtil;

/**
 * The README's start command (mvn -Pstart test): starts the app from the launcher with the stand-in
 * server, writes a screenshot of the main screen to target/main-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        AppStart.idle(1500);
        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File(System.getProperty("launch.screenshot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen (" + root.getWidth() + "x" + root.getHeight() + "), screenshot: "
                + file.getAbsolutePath());
        System.out.println("Map at " + MapUtil.tokyo2itrf(AppCmm.getMapView().getLatLngAtHomePosition())
                + " (WGS84), current position " + MapUtil.tokyo2itrf(GPSLib.getLastLoc()));
        System.out.println(AppStart.describe(root));
    }
}
