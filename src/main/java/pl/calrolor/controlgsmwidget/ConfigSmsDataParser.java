package pl.calrolor.controlgsmwidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the configuration that the controller sends by SMS into widget entries.
 *
 * The reply's lines are separated by "\n"; a line that fits none of these forms is skipped:
 * - "PASSWORD=text": the password of every entry ("" when absent);
 * - "ADMIN=1": every entry is for an admin; absent or another value: not;
 * - "OUT1=name" ... "OUT4=name", "IN1=name" ... "IN3=name": a channel the user may use, with its
 *   name (may be empty). It gives one entry per function its channel offers, in this order:
 *   OUT1 and OUT2 give on, off and status; OUT3 and OUT4 give on; IN1 to IN3 give status.
 * Example: "PASSWORD=1234\nADMIN=1\nOUT1=Gate\nOUT3=Light\nIN2=Door" gives Gate on, Gate off,
 * Gate status (OUT1), Light on (OUT3) and Door status (IN2), all with password 1234 and admin.
 */
public class ConfigSmsDataParser {

    private List<WidgetConfigData> widgetData = new ArrayList<>();

    /**
     * Returns true and keeps the entries when the reply holds at least one channel line, else
     * false, keeping the entries of the last successful parse.
     */
    public boolean parseData(String text) {
        String password = "";
        boolean isAdmin = false;
        List<String[]> channels = new ArrayList<>();
        for (String line : text.split("\n")) {
            int ind = line.indexOf("=");
            if (ind < 0) continue;
            String key = line.substring(0, ind);
            String value = line.substring(ind + 1);
            if (key.equals("PASSWORD")) {
                password = value;
            } else if (key.equals("ADMIN")) {
                isAdmin = value.equals("1");
            } else if (functionsOf(key).length > 0) {
                channels.add(new String[]{key, value});
            }
        }
        if (channels.isEmpty()) return false;

        List<WidgetConfigData> parsed = new ArrayList<>();
        for (String[] channel : channels) {
            for (String function : functionsOf(channel[0])) {
                WidgetConfigData data = new WidgetConfigData();
                data.friendlyName = channel[1];
                data.techFunction = function;
                data.channel = channel[0];
                data.password = password;
                data.isAdmin = isAdmin;
                parsed.add(data);
            }
        }
        widgetData = parsed;
        return true;
    }

    public List<WidgetConfigData> getWidgetData() {
        return widgetData;
    }

    private static String[] functionsOf(String channel) {
        switch (channel) {
            case "OUT1":
            case "OUT2":
                return new String[]{"on", "off", "status"};
            case "OUT3":
            case "OUT4":
                return new String[]{"on"};
            case "IN1":
            case "IN2":
            case "IN3":
                return new String[]{"status"};
            default:
                return new String[0];
        }
    }
}
