/*
 * Holds one configuration's name and message, both fixed when it is built, and a selection flag
 * that setSelection can change later.
 */
package pl.calrolor.controlgsmwidget;

/**
 * One row of the list of configurations received from the controller.
 */
public class ConfigData {

    private final String name;
    private final String message;
    private boolean selected;

    public ConfigData(String name, String message, boolean selected) {
        this.name = name;
        this.message = message;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * This is the only mutable state; a list showing this item picks up the change only when the
     * row is bound again.
     */
    public void setSelection(boolean selected) {
        this.selected = selected;
    }
}
