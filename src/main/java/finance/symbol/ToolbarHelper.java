package finance.symbol;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorrilix.yourstock.R;

/**
 * Paints a screen's header bar, a Toolbar or any layout, and the status bar in the colour of the
 * current theme.
 */
public abstract class ToolbarHelper {
    /**
     * The theme the next setup or applyTheme paints with: themeLight, or anything else for dark.
     */
    public static int currentTheme = QuoteConstants.themeLight;

    public static void setupToolbar(Activity activity, int viewId) {
        View bar = activity.findViewById(viewId);
        if (bar != null) {
            bar.setBackgroundColor(barColor(activity));
        }
        applyTheme(activity);
    }

    public static void applyTheme(Activity activity) {
        activity.getWindow().setStatusBarColor(barColor(activity));
    }

    private static int barColor(Activity activity) {
        return ContextCompat.getColor(activity,
                currentTheme == QuoteConstants.themeLight ? R.color.colorPrimary : R.color.toolbar_bg);
    }
}
