package app.chart;

/**
 * This state is shared by the chart screens, the task, the marker and the fetch thread, and each
 * parse overwrites it. rangeType is the range index of the chart last requested.
 */
public abstract class ChartSettings {
    public static int rangeType = 1;
    public static String timeZoneId = "Australia/Sydney";
    public static String dateLabel = "";

    public static float tradingStart = 0;
    public static float tradingEnd = 0;

    /**
     * When set, the combined chart's first range (today) loads minute data from intraday_url.
     */
    public static boolean intradayMode = true;
}
