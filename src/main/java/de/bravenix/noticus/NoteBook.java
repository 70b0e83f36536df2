/*
 * Keeps the note stubs of one notebook in memory and stores them as a JSON index through the file
 * manager, under the name "NoteIndex" and this notebook's save key. reload() rebuilds the list
 * from that index, and save() writes the attributes and every stub back. add, remove and sort
 * change only the in-memory list, so callers must call save() afterwards to persist. move() saves
 * the target first and removes the stub from this notebook only if that save succeeds. recycle,
 * restore and archive send a stub to the trash bin, the default notebook or the archive of the
 * current root data object.
 */
package de.bravenix.noticus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteBook {
	/**
	 * Holds NoteStub objects; reload() replaces it with a new list, so any reference to the
	 * previous list stops reflecting this notebook.
	 */
	private ArrayList noteStubs = null;
	/**
	 * An empty key makes the notebook unsaveable: save() returns false and reload() leaves the
	 * list empty.
	 */
	private String saveKey = "";
	/**
	 * setItemOrder keeps this within ITEMORDER_ALPHABET..ITEMORDER_OLDEST_FIRST; sort() switches
	 * on it.
	 */
	private int itemOrder = ITEMORDER_ALPHABET;
	private String title = "";
	
	/**
	 * getType() derives these from the save key; they are not stored in the index.
	 */
	public static final int TYPE_NOTEBOOK = 0;
	public static final int TYPE_ARCHIVE = 1;
	public static final int TYPE_TRASH_BIN = 2;
	
	public static final int ITEMORDER_ALPHABET = 1;
	public static final int ITEMORDER_NEWEST_FIRST = 2;
	public static final int ITEMORDER_OLDEST_FIRST = 3;
	
	/**
	 * Loads at once; a null key becomes "" and yields an empty notebook that save() refuses to
	 * write.
	 */
	public NoteBook(String saveKey) {
		this.setSaveKey(saveKey);
		this.reload();
	}
	
	/**
	 * Returns false for an empty key or a JSON error, otherwise whatever the file manager reports
	 * for the write.
	 */
	public boolean save() {
		if (getSaveKey().length() == 0) {
			return false;
		}
		
		try {
			JSONObject object = new JSONObject();
			JSONObject objAttrib = new JSONObject();
			objAttrib.put("itemOrder", this.getItemOrder());
			objAttrib.put("title", this.getTitle());
			object.put("attrib", objAttrib);
			JSONArray array = new JSONArray();
			for (int i = 0; i < noteStubs.size(); i++) {
				NoteStub dn = (NoteStub) noteStubs.get(i);
				JSONObject item = new JSONObject();
				// Written only when set, so stubs that were never trashed reload with trashDate 0.
				if (dn.getTrashDate() != 0) {
					item.put("trashDate", dn.getTrashDate());
				}
				item.put("changeDate", dn.getChangeDate());
				item.put("color", dn.getColor());
				item.put("creationDate", dn.getCreationDate());
				item.put("done", dn.isDone());
				item.put("noteKey", dn.getNoteSaveKey());
				item.put("priority", dn.getPriority());
				item.put("sortKey", dn.getSortKey());
				// The brief goes under "text" and the save key under "noteKey", the same names
				// reload() reads.
				item.put("text", dn.getBrief());
				item.put("title", dn.getTitle());
				item.put("type", dn.getType());
				array.put(item);
			}
			object.put("items", array);
			NtcFileManager fm = NtcFileManager.getInstance();
			return fm.saveObjectToFile(object, this.getSaveKey(), "NoteIndex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A failure anywhere is swallowed by the outer catch, leaving the stubs parsed so far.
	 * itemOrder and title are not reset first, so they keep earlier values when the file lacks
	 * them.
	 */
	public void reload() {
		noteStubs = new ArrayList();
		if (getSaveKey().length() > 0) {
			try {
				NtcFileManager fm = NtcFileManager.getInstance();
				JSONObject object = (JSONObject) fm.loadObjectFromFile(this.getSaveKey(), "NoteIndex");
				if (object != null) {
					// An index without "attrib" is read as the older format, whose briefs hold
					// HTML entities. save() always writes "attrib", so the conversion runs at most
					// once per index.
					boolean isLegacyFormat = true;
					if (object.has("attrib")) {
						isLegacyFormat = false;
						try {
							JSONObject objAttrib = object.getJSONObject("attrib");
							if (objAttrib.has("itemOrder")) {
								this.setItemOrder(objAttrib.getInt("itemOrder"));
							}
							if (objAttrib.has("title")) {
								this.setTitle(objAttrib.getString("title"));
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (object.has("items")) {
						JSONArray array = object.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							NoteStub stub = new NoteStub();
							if (item.has("title")) {
								stub.setTitle(item.getString("title"));
							}
							if (item.has("text")) {
								String text = item.getString("text");
								// Example: the legacy brief "Milk &bull;Eggs" becomes "Milk", a
								// newline, then "•Eggs".
								if (isLegacyFormat) {
									// Order matters: " &bull;" must be replaced before the bare
									// "&bull;", otherwise the space-preceded form would never get
									// its line break.
									text = text.replaceAll("&nbsp;", Character.toString((char) 160));
									text = text.replaceAll(" &bull;", "\n" + Character.toString((char) 8226));  // bullet preceded by a space starts a new line
									text = text.replaceAll("&bull;", Character.toString((char) 8226));  // other occurrences
								}
								stub.setBrief(text);
							}
							if (item.has("done")) {
								stub.setDone(item.getBoolean("done"));
							}
							if (item.has("color")) {
								stub.setColor(item.getString("color"));
							}
							if (item.has("noteKey")) {
								stub.setNoteSaveKey(item.getString("noteKey"));
							}
							if (item.has("priority")) {
								stub.setPriority(item.getInt("priority"));
							}
							if (item.has("sortKey")) {
								stub.setSortKey(item.getString("sortKey"));
							}
							if (item.has("changeDate")) {
								stub.setChangeDate(item.getLong("changeDate"));
							}
							if (item.has("trashDate")) {
								stub.setTrashDate(item.getLong("trashDate"));
							}
							if (item.has("creationDate")) {
								stub.setCreationDate(item.getLong("creationDate"));
							}
							if (item.has("type")) {
								stub.setType(item.getString("type"));
							}
							noteStubs.add(stub);
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * NoteStub does not override equals, so only this very instance is removed; nothing is saved.
	 */
	public void remove(NoteStub ds) {
		if (ds != null) {
			noteStubs.remove(ds);
		}
	}
	
	/**
	 * Scans from the end and returns the last stub whose key matches, or null. The key setter
	 * never stores null, so equals is always called on a string.
	 */
	public NoteStub getNoteStubBySaveKey(String noteSaveKey) {
		NoteStub ret = null;
		if (noteSaveKey != null) {
			for (int i = noteStubs.size() - 1; i >= 0; i--) {
				NoteStub stub = (NoteStub) noteStubs.get(i);
				if (stub.getNoteSaveKey().equals(noteSaveKey)) {
					ret = stub;
					break;
				}
			}
		}
		return ret;
	}
 	
	/**
	 * Stubs that are null or have no key are ignored. A stub with the same key is replaced, and
	 * the new one is appended at the end, so call sort() to restore the order.
	 */
	public void add(NoteStub ds) {
		if (ds != null && ds.getNoteSaveKey().length() != 0) {
			NoteStub old = getNoteStubBySaveKey(ds.getNoteSaveKey());
			if (old != null) {
				// remove stub if already existing
				noteStubs.remove(old);
			}
			noteStubs.add(ds);
		}
	}
	
	/**
	 * If the target cannot be saved, the stub stays in this notebook and false is returned.
	 * Otherwise the result is that of saving this notebook.
	 */
	public boolean move(NoteStub ds, NoteBook toNoteBook) {
		if (toNoteBook != null) {
			toNoteBook.add(ds);
			toNoteBook.sort();
			if (toNoteBook.save()) {
				remove(ds);
				return this.save();
			}
		}
		return false;
	}
	
	/**
	 * Returns -1 when the stub is not in the list.
	 */
	public int getIndex(NoteStub ds) {
		return noteStubs.indexOf(ds);
	}
	
	/**
	 * Each pass deletes the first stub, and delete() takes it out of the list, so the loop ends
	 * when the list is empty. Note files are removed, but the index is not saved.
	 */
	public void deleteAll() {
		while (noteStubs.size() > 0) {
			try {
				NoteStub ds = (NoteStub) noteStubs.get(0);
				delete(ds);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Empty notes are purged from the trash bin first. The trash date is set in seconds since the
	 * epoch, which deleteTrashedOlderThanSeconds compares against.
	 */
	public boolean recycle(NoteStub ds) {
		NtcFileManager fm = NtcFileManager.getInstance();
		NoteBook tb = fm.getCurrentRootDataObject().loadTrashbin();
		// delete old empty notes
		tb.deleteEmptyNotes();
		// set trash date
		ds.setTrashDate(System.currentTimeMillis() / 1000);
		// delete possibly existing reminders
		ds.deleteReminder(true);
		return this.move(ds, tb);
	}
	
	/**
	 * The trash date is left as it is, and only empty notes in the default notebook are purged
	 * before the move.
	 */
	public boolean restore(NoteStub ds) {
		NtcFileManager fm = NtcFileManager.getInstance();
		NoteBook db = fm.getCurrentRootDataObject().loadDefaultNoteBook();
		// delete old empty notes
		db.deleteEmptyNotes();
		return this.move(ds, db);
	}
	
	public boolean archive(NoteStub ds) {
		NtcFileManager fm = NtcFileManager.getInstance();
		NoteBook arch = fm.getCurrentRootDataObject().loadArchive();
		// delete old empty notes
		arch.deleteEmptyNotes();
		// delete possible reminders
		ds.deleteReminder(true);
		return this.move(ds, arch);
	}
	
	public int getSize() {
		return noteStubs.size();
	}
	
	/**
	 * Returns null for an index outside 0..size-1 instead of throwing.
	 */
	public NoteStub getNoteStub(int index) {
		NoteStub ds = null;
		if (index >= 0 && index < getSize()) {
			ds = (NoteStub) noteStubs.get(index);
		}
		return ds;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes on either side affect both.
	 */
	public void setNoteStubs(ArrayList noteStubs) {
		this.noteStubs = noteStubs;
	}

	public String getSaveKey() {
		return saveKey;
	}

	public void setSaveKey(String saveKey) {
		if (saveKey == null) {
			saveKey = "";
		}
		this.saveKey = saveKey;
	}

	/**
	 * Falls back to ITEMORDER_ALPHABET if the field holds a value outside the valid range.
	 */
	public int getItemOrder() {
		int ret = ITEMORDER_ALPHABET;
		if (itemOrder >= ITEMORDER_ALPHABET && itemOrder <= ITEMORDER_OLDEST_FIRST) {
			ret = itemOrder;
		}
		return ret;
	}

	/**
	 * For example, 0 or 4 is stored as ITEMORDER_ALPHABET.
	 */
	public void setItemOrder(int itemOrder) {
		if (itemOrder >= ITEMORDER_ALPHABET && itemOrder <= ITEMORDER_OLDEST_FIRST) {
			this.itemOrder = itemOrder;
		} else {
			this.itemOrder = ITEMORDER_ALPHABET;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		if (title == null) {
			title = "";
		}
		this.title = title;
	}
	
	/**
	 * Removes the stub from the list, removes its reminder and saves the reminders, then deletes
	 * the note's file. It returns the result of deleting the file and does not save the index.
	 */
	public boolean delete(NoteStub ns) {
		remove(ns);
		ns.deleteReminder(true);
		NtcFileManager fm = NtcFileManager.getInstance();
		return fm.deleteFile(ns.getNoteSaveKey());
	}
	
	/**
	 * Walks backwards because delete() removes entries, and a forward walk would skip the element
	 * after each removal. Returns the number deleted.
	 */
	public int deleteEmptyNotes() {
		int ret = 0;
		for (int i = noteStubs.size() - 1; i >= 0; i--) {
			NoteStub ns = (NoteStub) noteStubs.get(i);
			if (ns.isEmpty()) {
				delete(ns);
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * Sorts in place; Collections.sort is stable, so equal keys keep their current order. The
	 * default case compares title plus sort key, ignoring case, so "apple" comes before "Banana".
	 */
	public void sort() {
		switch (itemOrder) {
			case ITEMORDER_OLDEST_FIRST:
				Collections.sort(noteStubs, new Comparator<NoteStub>() {
					@Override
					public int compare(NoteStub ns1, NoteStub ns2) {
						if (ns1.getChangeDate() > ns2.getChangeDate()) {
							return 1;
						} else if (ns1.getChangeDate() < ns2.getChangeDate()) {
							return -1;
						}
						return 0;
					}
				});
				break;
			case ITEMORDER_NEWEST_FIRST:
				Collections.sort(noteStubs, new Comparator<NoteStub>() {
					@Override
					public int compare(NoteStub ns1, NoteStub ns2) {
						if (ns1.getChangeDate() > ns2.getChangeDate()) {
							return -1;
						} else if (ns1.getChangeDate() < ns2.getChangeDate()) {
							return 1;
						}
						return 0;
					}
				});
				break;
			default:
				Collections.sort(noteStubs, new Comparator<NoteStub>() {
					@Override
					public int compare(NoteStub ns1, NoteStub ns2) {
						return ns1.getSort().compareToIgnoreCase(ns2.getSort());
					}
				});				
				break;
		}
	}
	
	/**
	 * Compares against the root data object's trash bin and archive keys on every call; any other
	 * key counts as a notebook.
	 */
	public int getType() {
		if (saveKey.equals(NtcFileManager.getInstance().getCurrentRootDataObject().getDefaultTrashbinSaveKey())) {
			return TYPE_TRASH_BIN;
		} else if (saveKey.equals(NtcFileManager.getInstance().getCurrentRootDataObject().getDefaultArchiveSaveKey())) {
			return TYPE_ARCHIVE;
		}
		return TYPE_NOTEBOOK;
	}
	
	/**
	 * Converts days to seconds; for example, 30 days gives 2,592,000 seconds.
	 */
	public int deleteOlderThanDays(long days) {
		return deleteOlderThanSeconds(days * 60 * 60 * 24);
	}

	/**
	 * Compares change dates in seconds with the current time. A change date of 0 is never deleted,
	 * and a note exactly `seconds` old is kept because the test is strict.
	 */
	public int deleteOlderThanSeconds(long seconds) {
		int ret = 0;
		long dt = System.currentTimeMillis() / 1000;
		for (int i = noteStubs.size() - 1; i >= 0; i--) {
			NoteStub stub = (NoteStub) noteStubs.get(i);
			if (stub.getChangeDate() != 0 && (dt - stub.getChangeDate()) > seconds) {
				delete(stub);
				ret++;
			}
		}
		return ret;
	}
	
	public int deleteTrashedOlderThanDays(long days) {
		return deleteTrashedOlderThanSeconds(days * 60 * 60 * 24);
	}

	/**
	 * Works like deleteOlderThanSeconds but tests trashDate, so stubs that were never trashed (0)
	 * are skipped.
	 */
	public int deleteTrashedOlderThanSeconds(long seconds) {
		int ret = 0;
		long dt = System.currentTimeMillis() / 1000;
		for (int i = noteStubs.size() - 1; i >= 0; i--) {
			NoteStub stub = (NoteStub) noteStubs.get(i);
			if (stub.getTrashDate() != 0 && (dt - stub.getTrashDate()) > seconds) {
				delete(stub);
				ret++;
			}
		}
		return ret;
	}
}
