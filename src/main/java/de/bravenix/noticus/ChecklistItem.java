package de.bravenix.noticus;

/**
 * One entry of a checklist: its text and whether it is checked. The text is never null.
 */
public class ChecklistItem {

    private String text = "";
    private boolean checked = false;

    public String getText() {
        return this.text;
    }

    /**
     * A null text is stored as empty, so getText never returns null.
     */
    public void setText(String text) {
        this.text = (text == null) ? "" : text;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
