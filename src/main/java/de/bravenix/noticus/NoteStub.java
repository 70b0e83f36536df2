/*
 * Holds the summary of one note as stored in a notebook index: title, brief, color, dates,
 * priority, done flag, type and the save key of the note's own file. The string setters turn null
 * into a default, so the getters never return null. The save key also identifies the note's
 * reminder in the reminder manager.
 */
package de.bravenix.noticus;

public class NoteStub {

	private String title = "";
	private String brief = "";
	private String color = "white";
	private String sortKey = "";
	private long creationDate = 0;
	private int priority = 0;
	/**
	 * NoteBook compares these dates against seconds since the epoch, and 0 means the date is not
	 * set.
	 */
	private long changeDate = 0;
	private long trashDate = 0;
	private boolean done = false;
	/**
	 * Stays "" until setType is called; setType itself stores "textnote" for null or empty input.
	 */
	private String type = "";
	private String noteSaveKey = "";
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		if (title == null) {
			title = "";
		}
		this.title = title;
	}
	
	public String getBrief() {
		return brief;
	}
	
	public void setBrief(String brief) {
		if (brief == null) {
			brief = "";
		}
		this.brief = brief;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		if (type == null) {
			type = "";
		}
		if (type.length() == 0) {
			type = "textnote";
		}
		this.type = type;
	}
	
	public String getColor() {
		return color;
	}
	
	/**
	 * Null and empty input both become "white", the same as the field's initial value.
	 */
	public void setColor(String color) {
		if (color == null) {
			color = "white";
		}
		if (color.length() == 0) {
			color = "white";
		}
		this.color = color;
	}
	
	public String getNoteSaveKey() {
		return noteSaveKey;
	}
	
	public void setNoteSaveKey(String noteSaveKey) {
		if (noteSaveKey == null) {
			noteSaveKey = "";
		}
		this.noteSaveKey = noteSaveKey;
	}
	
	public String getSortKey() {
		return sortKey;
	}
	
	public void setSortKey(String sortKey) {
		if (sortKey == null) {
			sortKey = "";
		}
		this.sortKey = sortKey;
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
	 * True only when both brief and title are empty after NtcGlobal.clean.
	 */
	public boolean isEmpty() {
		return (NtcGlobal.clean(this.getBrief()).length() == 0) && (NtcGlobal.clean(this.getTitle()).length() == 0);
	}
	
	/**
	 * For example, title "Shop" with sort key "01" gives "Shop01"; NoteBook's alphabetical order
	 * compares this value.
	 */
	public String getSort() {
		return this.getTitle() + this.getSortKey();
	}
	
	public long getTrashDate() {
		return trashDate;
	}

	public void setTrashDate(long trashDate) {
		this.trashDate = trashDate;
	}
	
	/**
	 * Does nothing without a save key. The reminder manager is saved only when autoSave is set and
	 * removeById reports that something was removed.
	 */
	public void deleteReminder(boolean autoSave) {
		if (noteSaveKey == null || noteSaveKey.length() == 0) {
			return;
		}
		ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
		boolean doSave = rm.removeById(noteSaveKey);
		if (autoSave && doSave) {
			rm.save();
		}
	}
	
	/**
	 * Returns null without a save key, otherwise the manager's lookup by the note's key.
	 */
	public Reminder getReminder() {
		if (noteSaveKey == null || noteSaveKey.length() == 0) {
			return null;
		}
		ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
		return rm.getReminderById(noteSaveKey);
	}
}
