package app.chart;

/**
 * This state is shared by the task and the marker, and each parse overwrites it.
 */
public abstract class ChartSettings {
    public static int rangeType = 1;
    public static String timeZoneId = "Australia/Sydney";
    public static String dateLabel = "";

    public static float tradingStart = 0;
    public static float tradingEnd = 0;
}
