/*
 * Holds one widget's settings for ControlWidget.updateAppWidget. The constructor gives "" and
 * 0/false defaults, so an unfilled phoneNumber makes the widget be skipped.
 */
package pl.calrolor.controlgsmwidget;

public class WidgetConfigData {

    String friendlyName;
    String techFunction;
    String channel;
    String phoneNumber;
    String password;

    int colorId;
    int iconId;
    int backColorId;
    boolean isActive;
    boolean isAdmin;
    /**
     * 0 selects the off image; any other value selects the on image, and an "ON" reply stores 1.
     */
    int state;

    public WidgetConfigData()
    {
        friendlyName = "";
        techFunction = "";
        channel = "";
        phoneNumber = "";
        password = "";
        colorId = 0;
        iconId = 0;
        backColorId = 0;
        isActive = false;
        isAdmin = false;
        state = 0;
    }

}
