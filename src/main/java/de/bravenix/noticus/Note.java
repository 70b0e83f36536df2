/*
 * Holds the fields shared by every kind of note: a type code, title, save key, color, creation and
 * change times in seconds, priority and a done flag. The string setters turn null into a default:
 * empty title and key, "white" color. createNoteStub copies these into a lighter NoteStub, using
 * the shortened preview title, the preview text and the type name in place of the full content.
 * toText, getPreviewText and getSortKey return empty strings here; a subclass can override them to
 * feed the stub and text sharing.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Eine komplette Notiz.
 */
public class Note {
    /**
     * getTypeString maps 1 and 2 to names; any other value, including 0, gives "unknown".
     */
    public static final int TYPE_UNKNOWN=0;
    public static final int TYPE_TEXTNOTE=1;
    public static final int TYPE_CHECKLIST=2;

    /**
     * TITLELIMIT is the bound getPreviewTitle passes to NtcGlobal.limit.
     */
    public static final int TITLELIMIT=128;
    public static final int TEXTLIMIT=1000000;
    public static final int CHECKLISTITEMLIMIT=512;

    protected int type=TYPE_UNKNOWN;
    protected String title="";
    protected String saveKey="";
    protected String color="white";
    /**
     * Zero marks a note that was never stamped; updateTimestamp fills creationDate only while it
     * is still zero.
     */
    protected long creationDate=0;
    protected long changeDate=0;
    protected int priority=0;
    protected boolean done=false;

    public Note() {}

    public String getPreviewTitle() {
        // Only the preview is shortened; getTitle still returns the full stored title.
        return NtcGlobal.limit(title, TITLELIMIT);
    }

    public void setTitle(String title) {
        this.title = (title==null?"":title);
    }

    public String getTitle() {
        return this.title;
    }

    public String getSaveKey() {
        return saveKey;
    }

    public void setSaveKey(String saveKey) {
        this.saveKey = (saveKey==null?"":saveKey);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = (color==null?"white":color);
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(long changeDate) {
        this.changeDate = changeDate;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * The stub carries the preview title and text, not the full note body.
     */
    public NoteStub createNoteStub() {
        NoteStub s=new NoteStub();
        s.setNoteSaveKey(this.getSaveKey());
        s.setPriority(this.getPriority());
        s.setTitle(this.getPreviewTitle());
        s.setCreationDate(this.getCreationDate());
        s.setChangeDate(this.getChangeDate());
        s.setBrief(this.getPreviewText());
        s.setColor(this.getColor());
        s.setDone(this.isDone());
        s.setType(this.getTypeString());
        s.setSortKey(this.getSortKey());
        return s;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type=type;
    }

    public String getTypeString() {
        if (this.type==TYPE_TEXTNOTE) return "textnote";
        else if (this.type==TYPE_CHECKLIST) return "checklist";
        else return "unknown";
    }

    public void updateTimestamp() {
        // Whole seconds, e.g. 5,432 ms becomes 5; the first call also copies this into
        // creationDate, later calls move only changeDate.
        this.changeDate=System.currentTimeMillis()/1000L;
        if (this.creationDate==0) this.creationDate=this.changeDate;
    }

    /**
     * Sends toText() as plain text through ACTION_SEND. If no app accepts it, startActivity throws
     * and a long snackbar on the given parent view reports it. The base toText() is empty.
     */
    public void shareAsText(View parent,Context c) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.toText());
            shareIntent.setType("text/plain");
            c.startActivity(shareIntent);
        } catch (Exception e) {
            NtcGlobal.getInstance().snack(parent,c.getResources().getString(R.string.noTextShareApplications), Snackbar.LENGTH_LONG).show();
        }
    }

    protected String toText() {
        return "";
    }

    public String getPreviewText() {
        return "";
    }
    public String getSortKey() { return ""; }
}
