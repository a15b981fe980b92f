package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the start command and the screen tests share: let a screen settle, read its texts, save it
 * as a picture.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper for the given time, so that replies of background fetches land.
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the screen is busy (a load's progress showing), at most 20 s. */
    public static void settleWhile(BooleanSupplier busy) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && busy.getAsBoolean(); i++) {
            settle(100);
        }
    }

    /** Runs the main looper until the view (a load's progress bar) is gone, at most 20 s. */
    public static void settleWhileShown(View progress) throws InterruptedException {
        settleWhile(() -> progress.getVisibility() == View.VISIBLE);
        if (progress.getVisibility() == View.VISIBLE) {
            throw new AssertionError("still loading after 20 s");
        }
    }

    /** Clicks the view that opens a popup menu, then picks the item as a tap on it would. */
    public static void pickMenuItem(View opener, int itemId) {
        opener.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /** The texts of the visible text views, in the order a reader meets them. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void savePng(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
