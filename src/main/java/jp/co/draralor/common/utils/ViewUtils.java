/*
 * Turns the right edge of an EditText into a clear button: the drawable is shown as the right
 * compound drawable, and a touch listener empties the text when a press lands in the right-hand 32
 * dp strip.
 */
package jp.co.draralor.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * ビュー関連の共通処理
 */
public class ViewUtils {
    public static void setupClearTextButton(EditText inputText, Drawable clearTextButton) {
        inputText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    Context context = v.getContext();
                    int width = v.getWidth();
                    // The strip is 32 dp measured with scaledDensity; for example, a width of 1080
                    // px at a scaledDensity of 3 gives a limit of 984, so only touches with x
                    // above 984 clear the text.
                    int rightLimit = width - (int) (32f * context.getResources().getDisplayMetrics().scaledDensity);
                    int x = (int) event.getX();
                    // 右端のクリアボタン領域をタッチした場合は入力をクリア.
                    if (x > rightLimit) {
                        Log.i("TOUCH", "Event: " + event.getActionMasked());
                        EditText et = (EditText) v;
                        et.setText("");
                    }
                }
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places its cursor as usual.
                return false;
            }
        });

        // setCompoundDrawables draws at the drawable's existing bounds, so clearTextButton needs
        // bounds set first, as ContextUtils.getDrawable with sizes does.
        inputText.setCompoundDrawables(null, null, clearTextButton, null);
    }
}
