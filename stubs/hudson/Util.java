// Stand-in for the Jenkins API: time strings.
package hudson;

public final class Util {

    private Util() {
    }

    public static String getTimeSpanString(long duration) {
        long seconds = Math.abs(duration) / 1000;
        // Unlike Jenkins, this stub gives no years, months, plural days or sub-second units.
        if (seconds >= 86400) {
            return seconds / 86400 + " day " + seconds % 86400 / 3600 + " hr";
        }
        if (seconds >= 3600) {
            return seconds / 3600 + " hr " + seconds % 3600 / 60 + " min";
        }
        if (seconds >= 60) {
            return seconds / 60 + " min " + seconds % 60 + " sec";
        }
        return seconds + " sec";
    }

    public static String getPastTimeString(long duration) {
        return getTimeSpanString(duration) + " ago";
    }
}
