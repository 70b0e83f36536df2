/*
 * Hosts the editor screen for one note that is either free text or a checklist. It loads a
 * TextNote by the inherited save key and mirrors it into the headline, editor and checklist views.
 * Edits set the inherited hasChanged flag, and save() copies the visible views back into the
 * TextNote, stores it, then refreshes the note's stub in the owning NoteBook. Menu actions convert
 * between text and checklist, purge checked items, recolour the card, share, and move the note
 * between notebook, archive and trash; most call save(false) first so the stored note matches the
 * screen. A reminder card, refreshed in onResume and after each reminder change, shows the
 * Reminder kept under the same save key.
 */
package de.bravenix.noticus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;

import java.util.ArrayList;

/**
 * Fields such as saveKey, editorType, isFresh, writeProtected, hasChanged, editable, mainFrame,
 * mainView, noteBookSaveKey and skipSaveNotification come from NoteActivity, and the overrides
 * below chain to its save and write-protection logic.
 */
public class TextNoteEditorActivity extends NoteActivity
{
    private NtcEditText editor = null; // text note editor
    private NtcEditText headline = null; // edit text for the headline of the current text note

    private ChecklistView chklstView = null; // view for the checklist
    private TextNote textNote = null; // this is the data base for the current note

    /**
     * Cleared in onResume after first use, so focus and the soft keyboard are requested only once
     * and not on every resume.
     */
    private View focusOnStartup = null; // view that needs focus-triggering on startup
    private TextView changeDateView = null; // textview where the last change date is shown

    private LinearLayout addChecklistItemButton = null; // button to add items to the checklist

    /**
     * Reference for the anonymous listeners that need the activity as a Context; same object as
     * TextNoteEditorActivity.this.
     */
    private TextNoteEditorActivity thisActivity = this;
    /**
     * Done toggle; its image follows textNote.isDone() through updateDone.
     */
    private ImageView doneView = null;

    /**
     * Reminder card; updateReminderView hides it when the note has no reminder, and switches the
     * bell and trash icons by the reminder's enabled state.
     */
    private CardView reminderView = null;
    private TextView reminderTextView = null;
    private View reminderBell = null;
    private ImageView reminderTrashView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base runs first and saveKey, editorType, isFresh and writeProtected are only read
        // after it. No setContentView appears here, so the findViewById lookups below depend on
        // the base having set the layout.
        super.onCreate(savedInstanceState);

        // find views and widgets
        editor = (NtcEditText)findViewById(R.id.editor);
        headline = (NtcEditText)findViewById(R.id.headline);
        chklstView = (ChecklistView)findViewById(R.id.checklist);
        changeDateView = (TextView)findViewById(R.id.changedate);
        // mainFrame is the anchor for every snackbar in this class; mainView is the card whose
        // background carries the note colour.
        mainFrame = (RelativeLayout)findViewById(R.id.mainview);
        mainView = (CardView)findViewById(R.id.card);
        addChecklistItemButton = (LinearLayout)findViewById(R.id.additembutton);
        reminderView = (CardView)findViewById(R.id.bellView);
        reminderTextView = (TextView)findViewById(R.id.bellTextView);
        reminderBell = findViewById(R.id.bell);
        reminderTrashView = (ImageView)findViewById(R.id.bellTrash);

        // check for save key
        if(saveKey == null)
        {
            // cannot find the note => this activity is useless => close it
            finish();
            // The return is needed because finish() does not end onCreate; without it the TextNote
            // below would be built from a null key.
            return;
        }

        // load and lay note
        this.textNote = new TextNote(saveKey);

        // fill the layout
        if(textNote.getTitle().length() > 0) headline.setText(textNote.getTitle());
        // Empty title or text is skipped, so the views stay as inflated instead of being set to an
        // empty string.
        if(textNote.getText().length() > 0) editor.setText(textNote.getText());

        // set card background color
        int bgColor = NtcGlobal.colorByString(textNote.getColor());
        // The note stores its colour as a name such as "red"; colorByString turns it into a colour
        // int, and the colour picker below does the same conversion after a pick.
        mainView.setBackgroundColor(bgColor);

        // prevent line-breaks inside headline
        headline.setHorizontallyScrolling(false);
        // With horizontal scrolling off the headline wraps its text, and the effectively unlimited
        // line count lets it grow downward instead of scrolling sideways.
        headline.setMaxLines(Integer.MAX_VALUE); // settings to one line to a high value to make no effect

        // register text changed listeners
        headline.addTextChangedListener(createWatcher());
        // Each view gets its own watcher from the inherited createWatcher().
        editor.addTextChangedListener(createWatcher());

        // disable scolling for the checklist => the whole note shall be scrolled
        chklstView.setNestedScrollingEnabled(false);

        // Archived and deleted notes open read-only; their checkboxes cannot be
        // toggled.
        if(editorType == NoteBook.TYPE_TRASH_BIN || editorType == NoteBook.TYPE_ARCHIVE)
        {
            chklstView.setCheckingEnabled(false); // you cannot look into the contents of archived or deleted notes
        }

        // The add button only appears for unprotected checklists, as set in setWriteProtected.
        addChecklistItemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chklstView.appendItem(true); // append new item and set the focus on it
            }
        });

        // register listener on checklist view
        chklstView.setListener(new ChecklistViewListener()
        {
            // A checkbox toggle is stored at once through hiddenSave, so it persists without an
            // explicit save; hasChanged gets its earlier value back unless the note is
            // write-protected.
            @Override
            public void onCheckStateChange()
            {
                // save note when a checkbox is checked
                hiddenSave();
            }

            // Other checklist edits only mark the note dirty and are written by a later save.
            @Override
            public void onNoteChange()
            {
                // check for save
                hasChanged = true;
            }
        });

        // watch "done" button
        doneView = (ImageView)findViewById(R.id.done);
        doneView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the flag, redraws the icon, then stores the note without touching
                // hasChanged or the change date.
                textNote.setDone(! textNote.isDone());

                updateDone();

                hiddenSave();
            }
        });
        // Sets the icon from the loaded note before any click.
        updateDone();

        // listeners for reminder-interface
        LinearLayout reminderViewSub = (LinearLayout)findViewById(R.id.bellViewSub);
        // Tapping the card opens the time picker, prefilled from the existing reminder.
        reminderViewSub.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                promptSetReminder();
            }
        });
        reminderTrashView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Guard for a missing key, though onCreate already closes the activity in that
                // case.
                if(saveKey == null) return;
                final ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
                final Reminder r = rm.getReminderById(saveKey);
                if(r != null)
                {
                    // An enabled reminder needs confirmation before removal; a disabled one, for
                    // example one disabled in onResume because its time had passed, is removed
                    // without asking.
                    if(r.isEnabled())
                    {
                        new AlertDialog.Builder(thisActivity)
                                .setTitle(R.string.askRemoveReminderTitle)
                                .setMessage(R.string.askRemoveReminderText)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();

                                        // The reminder is removed in memory first, then rm.save()
                                        // stores the whole reminder list; the snackbar reports
                                        // which outcome occurred.
                                        rm.remove(r);
                                        if(rm.save())
                                        {
                                            NtcGlobal.getInstance().snack(mainFrame, getResources().getString(R.string.reminderDeleted), Snackbar.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            NtcGlobal.getInstance().snack(mainFrame, getResources().getString(R.string.errorReminder), Snackbar.LENGTH_SHORT).show();
                                        }

                                        // Redraws the card from the manager's current state so it
                                        // reflects the removal.
                                        updateReminderView();
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    }
                    else
                    {
                        // remove disabled reminder
                        rm.remove(r);
                        // Only a failed save is reported here.
                        if(! rm.save()) // no notification to user on success; this action isn't very important
                        {
                            NtcGlobal.getInstance().snack(mainFrame, getResources().getString(R.string.errorReminder), Snackbar.LENGTH_SHORT).show();
                        }

                        updateReminderView();
                    }
                }
            }
        });

        // configure UI-elements
        setupView();

        // A new note has no stored change date yet, so the label stays empty until the first
        // successful save calls updateChangeDateView.
        if(! isFresh)
        {
            // show last change date only if this note isn't new
            updateChangeDateView();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // The note is loaded only in onCreate, so a new intent is handled by finishing this
        // instance and starting a fresh one with that intent instead of reloading in place.
        finish(); // finish this instance of the note activity
        startActivity(newIntent); // create a new instance to load the intent
    }

    /**
     * Shows either the editor or the checklist by note type and reapplies write protection; it
     * runs again after each type conversion and each undo of one.
     */
    private void setupView()
    {
        // configure UI-elements

        if(textNote.getType() == Note.TYPE_TEXTNOTE)
        {
            // A text note never fills the editor here; onCreate and the checklist-to-text
            // conversion set its text directly.
            chklstView.setVisibility(View.GONE);
            editor.setVisibility(View.VISIBLE);
        }
        else if(textNote.getType() == Note.TYPE_CHECKLIST)
        {
            editor.setVisibility(View.GONE);
            chklstView.setVisibility(View.VISIBLE);

            // Items are pushed into the view; save() reads them back with getItems().
            chklstView.setItems(textNote.getItems());
        }
        else if(textNote.getType() == Note.TYPE_UNKNOWN) // corrupted note
        {
            // An unknown type hides every editing control and puts a message in the editor
            // instead. Clearing hasChanged marks that placeholder as no user edit, and editable is
            // switched off.
            headline.setVisibility(View.GONE);
            chklstView.setVisibility(View.GONE);
            addChecklistItemButton.setVisibility(View.GONE);
            doneView.setVisibility(View.GONE);

            editor.setText("\n" + getResources().getString(R.string.corrupted));
            this.hasChanged = false;
            this.editable = false;
        }

        // Reapplied on each call because setWriteProtected sets the add-item button by the type
        // that was just shown.
        setWriteProtected(writeProtected); // inherited config

        // specify where to set the focus on startup
        if(!writeProtected && isFresh)
        {
            // for fresh notes set focus to headline
            focusOnStartup = headline;
        }
    }

    /**
     * Starts from the full menu and hides what does not fit the current state.
     * invalidateOptionsMenu after saves and conversions reruns this, so the menu follows isFresh,
     * note type and protection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.text_note, menu);

        this.menu = menu;
        // Write protection can be toggled only for normal notes (TYPE_NOTEBOOK) and only when the
        // feature is in use.
        if(useWriteProtection && editorType != NoteBook.TYPE_ARCHIVE && editorType != NoteBook.TYPE_TRASH_BIN)
        {
            // Exactly one of the two items is visible: the one that switches to the other state.
            menu.findItem(R.id.action_writeprotecton).setVisible(! writeProtected);
            menu.findItem(R.id.action_writeprotectoff).setVisible(writeProtected);
        }
        else
        {
            menu.findItem(R.id.action_writeprotecton).setVisible(false);
            menu.findItem(R.id.action_writeprotectoff).setVisible(false);
        }
        // The colour can only be changed while the note is editable.
        menu.findItem(R.id.action_bgcolor).setVisible(! writeProtected);

        // Each move action is hidden when the note is already in that list; restore is hidden for
        // notes in the normal notebook.
        if(editorType == NoteBook.TYPE_TRASH_BIN) menu.findItem(R.id.action_trash).setVisible(false);
        if(editorType == NoteBook.TYPE_ARCHIVE) menu.findItem(R.id.action_archive).setVisible(false);
        if(editorType == NoteBook.TYPE_NOTEBOOK) menu.findItem(R.id.action_restore).setVisible(false);

        // Purging checked items is offered for checklists in the normal notebook, whatever the
        // protection state.
        if(! (textNote.type == Note.TYPE_CHECKLIST && editorType == NoteBook.TYPE_NOTEBOOK)) menu.findItem(R.id.action_purgeDone).setVisible(false);

        // A conversion needs an unprotected note of the opposite type in the normal notebook; for
        // example, a checklist shows only "convert to text note".
        if(! (textNote.type == Note.TYPE_CHECKLIST && editorType == NoteBook.TYPE_NOTEBOOK && ! writeProtected)) menu.findItem(R.id.action_converttotextnote).setVisible(false);
        if(! (textNote.type == Note.TYPE_TEXTNOTE && editorType == NoteBook.TYPE_NOTEBOOK && ! writeProtected)) menu.findItem(R.id.action_converttochecklist).setVisible(false);

        if(isFresh)
        {
            // shows only "discard" (note needn't to disappear from the database since it never had been in there)
            menu.findItem(R.id.action_trash).setVisible(false);
            menu.findItem(R.id.action_archive).setVisible(false);
        }
        else
        {
            // A stored note leaves through trash or archive, so discard is hidden.
            menu.findItem(R.id.action_discard).setVisible(false);
        }

        // allow only normal notes to have reminders
        if(editorType != NoteBook.TYPE_NOTEBOOK) menu.findItem(R.id.action_reminder).setVisible(false);

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs once after onCreate set the field for a fresh, unprotected note.
        if(focusOnStartup != null)
        {
            // Focus is requested first because showSoftInput targets a focused view; SHOW_IMPLICIT
            // lets the system decline to show the keyboard.
            focusOnStartup.requestFocus();
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(focusOnStartup, InputMethodManager.SHOW_IMPLICIT);
            focusOnStartup = null;
        }

        // check for past reminders
        ReminderManager reminderManager = NtcGlobal.getInstance().getReminderManager();
        Reminder reminder = reminderManager.getReminderById(saveKey);
        // A reminder whose time has passed is disabled and stored. The card then shows the
        // disabled label, and the trash icon removes it without a dialog.
        if(reminder != null && reminder.isExactlyInPast())
        {
            // disable past reminder
            reminderManager.disableReminder(reminder);
            reminderManager.save();
        }
        // Refreshed on every resume, not only after disabling, so the card follows the stored
        // reminder list.
        updateReminderView();
    }

    /**
     * Replaces the text with the given items and switches the type in memory only. Nothing is
     * saved here; hasChanged is set so a later save writes the checklist.
     */
    private void convertToCheckList(ArrayList<ChecklistItem> aItems)
    {
        textNote.setItems(aItems);
        // The old text is emptied so the note keeps only the checklist.
        textNote.setText("");
        textNote.setType(Note.TYPE_CHECKLIST);
        this.hasChanged = true;

        updateChangeDateView();
        // setupView hands the new items to the checklist view and hides the editor.
        setupView(); // refresh view

        Snackbar.make(mainFrame, getResources().getString(R.string.checkboxesOn), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Undo reloads the stored note, which still holds the text version because
                        // the caller saved right before converting.
                        textNote.reload();
                        TextNoteEditorActivity.this.setupView();
                        TextNoteEditorActivity.this.setWriteProtected(writeProtected);
                        invalidateOptionsMenu();
                    }
                }).show();

        // Protection and menu are refreshed so the add button and the convert items match the new
        // type.
        setWriteProtected(writeProtected);
        invalidateOptionsMenu();
    }

    /**
     * Every branch is a separate if, but the item IDs are distinct, so only the branch for the
     * chosen ID can run. The method ends with the base handler in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Handle user interactions
        if(id == R.id.action_reminder)
        {
            promptSetReminder();
        }
        if(id == R.id.action_archive)
        {
            archive(true);
        }
        if(id == R.id.action_trash) // called "Trash" from the user perspective
        {
            // move note to deleted notes
            recycle(true);
        }
        if(id == R.id.action_discard)
        {
            // (finally) delete note
            discard(true);
        }
        if(id == R.id.action_restore)
        {
            restore(true);
        }
        if(id == R.id.action_purgeDone)
        {
            // save if not already saved
            textNote.updateTimestamp();
            // Items are removed only after the current state is saved, so undo's reload gets the
            // list with the checked items still present.
            if(save(false))
            {
                // remove every checked item
                for(int i = textNote.items.size() - 1; i >= 0; --i)
                {
                    // Checked states are read from textNote.items, which save() has just filled
                    // from the view, so the indices line up. The loop runs from the end so each
                    // removal leaves lower indices unchanged; for example [a checked, b, c
                    // checked] removes index 2, then 0.
                    if(((ChecklistItem) textNote.items.get(i)).isChecked()) chklstView.removeItem(i, false);
                }

                // The purge is left unsaved; only the dirty flag is set.
                this.hasChanged = true;

                // One reload after the loop redraws the view.
                chklstView.reload();

                Snackbar.make(mainFrame, getResources().getString(R.string.removedChecked), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.undo), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Undo restores the items saved just before the purge.
                                textNote.reload();
                                chklstView.setItems(textNote.getItems());
                            }
                        }).show();
            }
        }
        // Because && short-circuits, save(false) runs only for this item and a text note, and
        // conversion goes ahead only if that save succeeded; undo later relies on that saved text.
        if(id == R.id.action_converttochecklist && textNote.type == Note.TYPE_TEXTNOTE && save(false))
        {
            // Splits on CRLF, LF or CR. CRLF is listed first so it counts as one break, not two.
            // Trailing empty lines are dropped by split.
            String[] lines = textNote.getText().split("\\r\\n|\\n|\\r");
            final ArrayList<ChecklistItem> aItems = new ArrayList<>();
            boolean necessaryWarning = false;

            for(int i = 0; i < lines.length; ++i)
            {
                // item texts are limited to 512 characters
                String text = NtcGlobal.limit(lines[i], Note.CHECKLISTITEMLIMIT);
                // Flags the line when the limited text differs from the cleaned line, meaning
                // limiting altered it.
                if(! NtcGlobal.clean(lines[i]).equals(text)) necessaryWarning = true;

                boolean checked = false;

                // Lines longer than 2 characters lose a leading "x ", "o " or "- ", in any case;
                // "x " also checks the item. For example "X Buy milk" becomes a checked "Buy milk"
                // and "- eggs" an unchecked "eggs".
                if(text.length() > 2)
                {
                    String leadStr = text.substring(0, 2).toLowerCase();

                    if(leadStr.equals("x "))
                    {
                        checked = true;
                        text = text.substring(2).trim();
                    }
                    else if(leadStr.equals("o ") || leadStr.equals("- "))
                    {
                        text = text.substring(2).trim();
                    }
                }

                // Blank lines are skipped, as are marker lines whose rest trims to nothing, such
                // as "x  ".
                if(text.length() > 0)
                {
                    ChecklistItem checkItem = new ChecklistItem();
                    checkItem.setText(text);
                    checkItem.setChecked(checked);
                    aItems.add(checkItem);
                }
            }

            // The dialog appears only when some line was altered; answering "no" leaves the note
            // as text.
            if(necessaryWarning)
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.askConvertChecklistTitle)
                        .setMessage(R.string.askConvertChecklistDesc)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                                convertToCheckList(aItems);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
            else convertToCheckList(aItems);
        }
        // The reverse conversion writes one line per item and prefixes checked items with "x ",
        // which the opposite conversion reads back as checked. For example [checked milk, eggs]
        // becomes "x milk" and "eggs" on two lines.
        if(id == R.id.action_converttotextnote && textNote.type == Note.TYPE_CHECKLIST && save(false))
        {
            // prepare for insertion
            String text = "";
            ArrayList<ChecklistItem> aItems = textNote.getItems();
            for(int i = 0; i < aItems.size(); i++)
            {
                ChecklistItem checkItem = aItems.get(i);

                // enter new lines
                if(i > 0) text += System.lineSeparator();

                // insert text
                if(checkItem.isChecked()) text += "x ";
                text += checkItem.getText();
            }

            // insert into text note
            textNote.setItems(new ArrayList<ChecklistItem>());
            // The item list is emptied first, so the note keeps only the text.
            textNote.setText(text);
            textNote.setType(Note.TYPE_TEXTNOTE);
            // The editor is filled here because setupView only switches visibility for text notes.
            editor.setText(textNote.getText());
            this.hasChanged = true;

            // refresh view
            updateChangeDateView();
            setupView();

            Snackbar.make(mainFrame, getResources().getString(R.string.checkboxesOff), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.undo), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Undo reloads the checklist that save(false) stored in the condition
                            // above.
                            textNote.reload();
                            TextNoteEditorActivity.this.setupView();
                            TextNoteEditorActivity.this.setWriteProtected(writeProtected);
                            invalidateOptionsMenu();
                        }
                    }).show();
            setWriteProtected(writeProtected);
            invalidateOptionsMenu();
        }
        if(id == R.id.action_bgcolor)
        {
            ColorPickerDialog cpd = new ColorPickerDialog();
            // cols and colIds are parallel: index j in one matches index j in the other. The note
            // stores the name, not the colour int.
            final int[] cols = new int[] {
                    thisActivity.getResources().getColor(R.color.ntcwhite),
                    thisActivity.getResources().getColor(R.color.ntcgray),
                    thisActivity.getResources().getColor(R.color.ntcred),
                    thisActivity.getResources().getColor(R.color.ntcbrown),
                    thisActivity.getResources().getColor(R.color.ntcorange),
                    thisActivity.getResources().getColor(R.color.ntcyellow),
                    thisActivity.getResources().getColor(R.color.ntcgreen),
                    thisActivity.getResources().getColor(R.color.ntccyan),
                    thisActivity.getResources().getColor(R.color.ntcblue),
                    thisActivity.getResources().getColor(R.color.ntcpink)
            };
            final ArrayList<String> colIds = new ArrayList<>();
            colIds.add("white");
            colIds.add("gray");
            colIds.add("red");
            colIds.add("brown");
            colIds.add("orange");
            colIds.add("yellow");
            colIds.add("green");
            colIds.add("cyan");
            colIds.add("blue");
            colIds.add("pink");
            // Stays 0 when the note has no colour or a name missing from colIds; otherwise it is
            // the int of the stored name.
            int selCol = 0;
            if(textNote.getColor() != null)
            {
                int idx = colIds.indexOf(textNote.getColor());
                if(idx != -1) selCol = cols[idx];
            }
            cpd.initialize(R.string.bgcolortitle, cols, selCol, 2, cols.length);
            cpd.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener()
            {
                @Override
                public void onColorSelected(int i)
                {
                    // The chosen int is mapped back to its name by position, then applied to the
                    // card and stored at once.
                    for(int j = 0; j < cols.length; j++)
                    {
                        if(cols[j] == i)
                        {
                            textNote.setColor(colIds.get(j));
                            int bgColor = NtcGlobal.colorByString(textNote.getColor());
                            mainView.setBackgroundColor(bgColor);

                            hiddenSave(); // save automatically
                        }
                    }
                }
            });
            cpd.show(thisActivity.getFragmentManager(), "");
        }
        if(id == R.id.action_share)
        {
            // Sharing happens only after a successful save.
            if(save(false))
            {
                textNote.shareAsText(mainView, thisActivity);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the note without a change-date update. hasChanged is put back to its earlier value
     * afterwards unless the note is write-protected; when protected, the value after save stays.
     * The toggle, done and colour actions use this path.
     */
    protected boolean hiddenSave()
    {
        // saves note without notification + without change of "hasChanged"
        boolean chgbkp = hasChanged;
        // The result is returned to callers but is ignored by the toggle, done and colour
        // handlers.
        boolean saveSuccess = save(false);
        if(! writeProtected) hasChanged = chgbkp;

        return saveSuccess;
    }

    @Override
    protected boolean save(boolean updateChangeDate)
    {
        // Only true updates the timestamp, so the silent saves in this class keep the old change
        // date.
        if(updateChangeDate) textNote.updateTimestamp();

        // fill database
        textNote.setTitle(headline.getText().toString());
        // Only visible views are copied, because a hidden one can hold stale content. After a
        // conversion to a checklist, for example, the hidden editor still holds the old text.
        if(editor.getVisibility() != View.GONE)
        {
            textNote.setText(editor.getText().toString());
        }
        if(chklstView.getVisibility() != View.GONE)
        {
            textNote.setItems(chklstView.getItems());
        }

        // After the note itself, its stub in the owning notebook is refreshed through add(). The
        // result of notebook.save() does not affect the value returned.
        if(textNote.save()) // save database in backstorage
        {
            // update noteBook
            if(this.noteBookSaveKey != null)
            {
                NoteStub ns = textNote.createNoteStub();
                if(ns != null)
                {
                    NoteBook notebook = new NoteBook(this.noteBookSaveKey);
                    notebook.add(ns);
                    notebook.save();
                }
            }

            super.save(updateChangeDate);
            updateChangeDateView();

            // The first successful save turns a fresh note into a stored one; the rebuilt menu
            // then shows trash and archive and hides discard.
            if(isFresh) // capture first save() call
            {
                isFresh = false;

                invalidateOptionsMenu(); // refresh menu, show previously hidden menu items
            }

            return true;
        }
        else
        {
            // No toast appears once archive, recycle or restore has set skipSaveNotification.
            if(! skipSaveNotification) NtcGlobal.getInstance().toast(this, getResources().getString(R.string.saveError));

            return false;
        }
    }

    /**
     * After confirmation, saves the note, adds its stub to the notebook, moves it to the archive
     * and stores the notebook. The activity closes only if both the move and the save succeed;
     * withNotification controls only the success toast.
     */
    protected void archive(final boolean withNotification)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.askArchiveTitle)
                .setMessage(R.string.askArchiveText)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();

                        // finally save
                        save(false);

                        NoteStub ns = textNote.createNoteStub();

                        // move note in the noteBook-database
                        if(TextNoteEditorActivity.this.noteBookSaveKey != null && ns != null)
                        {
                            NoteBook notebook = new NoteBook(noteBookSaveKey);
                            notebook.add(ns);
                            // && runs notebook.save() only after a successful archive move.
                            if(notebook.archive(ns) && notebook.save())
                            {
                                if(withNotification) NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.noteArchived));
                                // Set before finish, so any later save failure in this activity
                                // shows no toast.
                                skipSaveNotification = true; // skip save notification for this activity
                                finish();
                            }
                            else
                            {
                                NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.archiveError));
                            }
                        }
                        else
                        {
                            NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.archiveError));
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Offered only while the note is fresh. After confirmation it saves, then deletes the
     * just-saved stub from the notebook along with its reminder and closes. With no notebook key
     * the dialog simply closes and the activity stays open.
     */
    protected void discard(final boolean withNotification)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.askDiscardTitle)
                .setMessage(R.string.askDiscardText)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();

                        // finally save-prevent by abort on editor
                        save(false);

                        // delete note in noteBook
                        if(noteBookSaveKey != null)
                        {
                            NoteBook noteBook = new NoteBook(noteBookSaveKey);
                            // The stub is looked up by save key; if none is found the notebook is
                            // left unchanged, but the activity still closes.
                            NoteStub noteStub = noteBook.getNoteStubBySaveKey(textNote.getSaveKey());
                            if(noteStub != null)
                            {
                                noteBook.delete(noteStub);
                                noteBook.save();
                                noteStub.deleteReminder(true); // update reminder list through NoteStub
                            }

                            // Cleared after deletion, so no pending edit is marked for this note.
                            hasChanged = false; // note shall be discarded => no necessity in save

                            NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.noteDiscarded));
                            finish();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Same order as archive, but the stub is moved to the trash and a generic error is shown on
     * failure.
     */
    protected void recycle(final boolean withNotification)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.askRecycleTitle)
                .setMessage(R.string.askRecycleText)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();

                        // finally save
                        save(false);

                        NoteStub ns = textNote.createNoteStub();

                        // move note in the noteBook-database
                        if(TextNoteEditorActivity.this.noteBookSaveKey != null && ns != null)
                        {
                            NoteBook notebook = new NoteBook(noteBookSaveKey);
                            notebook.add(ns);
                            // && runs notebook.save() only after a successful move to the trash.
                            if(notebook.recycle(ns) && notebook.save())
                            {
                                if(withNotification) NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.movedToTrash));
                                skipSaveNotification = true; // skip save notification for this activity
                                finish();
                            }
                            else
                            {
                                NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.error));
                            }
                        }
                        else
                        {
                            NtcGlobal.getInstance().toast(thisActivity, getResources().getString(R.string.error));
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Unlike archive and recycle, restore asks nothing: it saves, moves the stub back and closes
     * on success.
     */
    protected void restore(final boolean withNotification)
    {
        // finally save
        save(false);

        NoteStub ns = textNote.createNoteStub();

        // move note in the noteBook-database
        if(TextNoteEditorActivity.this.noteBookSaveKey != null && ns != null)
        {
            NoteBook notebook = new NoteBook(noteBookSaveKey);
            notebook.add(ns);
            if(notebook.restore(ns) && notebook.save())
            {
                if(withNotification) NtcGlobal.getInstance().toast(this, getResources().getString(R.string.noteRestored));
                skipSaveNotification = true; // skip save notification for this activity
                finish();
            }
            else NtcGlobal.getInstance().toast(this, getResources().getString(R.string.error));
        }
        else NtcGlobal.getInstance().toast(this, getResources().getString(R.string.error));
    }

    @Override
    protected void setWriteProtected(boolean newProtectionState)
    {
        // The base handles its shared state first; then the text fields are enabled or disabled
        // and the checklist gets the same state.
        super.setWriteProtected(newProtectionState);

        // change editable state of editor views
        enableView(headline, ! newProtectionState);
        enableView(editor, ! newProtectionState);
        chklstView.setWriteProtected(newProtectionState);

        // The add button shows only for an unprotected checklist, so it is hidden for text notes
        // whatever the protection state.
        if(! newProtectionState && textNote.getType() == Note.TYPE_CHECKLIST) addChecklistItemButton.setVisibility(View.VISIBLE); // allow adding of new checklist items
        else addChecklistItemButton.setVisibility(View.GONE);
    }

    private void updateChangeDateView()
    {
        // Zero means no change date is stored, so the label is emptied.
        if(textNote.getChangeDate() != 0)
        {
            // The change date is in seconds and DateUtils takes milliseconds, hence ×1000; for
            // example 60 becomes 60000.
            String dateStr = DateUtils.formatDateTime(this, textNote.getChangeDate() * 1000,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
            // An empty formatted string leaves the previous label in place.
            if(dateStr.length() > 0) changeDateView.setText(getResources().getString(R.string.lastChange) + ": " + dateStr);
        }
        else
        {
            changeDateView.setText("");
        }
    }

    private void updateDone()
    {
        if(textNote.isDone())
        {
            doneView.setImageResource(R.drawable.icondone);
        }
        else
        {
            doneView.setImageResource(R.drawable.iconnotdone);
        }
    }

    @Override
    public void clearAllFocus(ViewGroup vg)
    {
        super.clearAllFocus(vg);

        // Runs after the base clears focus, so items added with the button but left blank are
        // dropped once editing stops.
        chklstView.removeEmptyItems(0); // remove all items without text from checklist
    }

    private void updateReminderView()
    {
        // With no save key the card keeps its inflated state.
        if(saveKey != null)
        {
            Reminder r = NtcGlobal.getInstance().getReminderManager().getReminderById(saveKey);
            if(r == null)
            {
                reminderView.setVisibility(View.GONE); // there is no reminder for this note, so hide the reminderView
            }
            else
            {
                // The reminder timestamp is passed unchanged, unlike the change date, so it is
                // used as milliseconds.
                String dateStr = DateUtils.formatDateTime(this, r.getTimestamp(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);

                String label;
                if(r.isEnabled()) label = getResources().getString(R.string.reminderLabel);
                else label = getResources().getString(R.string.reminderDisabledLabel);

                reminderTextView.setText(label + ":\n" + dateStr);
                reminderView.setVisibility(View.VISIBLE);
                // The bell shows only for an enabled reminder; the trash icon switches images by
                // the same state.
                reminderBell.setVisibility(r.isEnabled() ? View.VISIBLE : View.GONE);
                reminderTrashView.setImageDrawable((r.isEnabled() ? getDrawable(R.drawable.trashgray) : getDrawable(R.drawable.card_discard)));
            }
        }
    }

    /**
     * Opens the time picker, subject to a limit. When any reminder is active, only a note whose
     * own reminder is enabled may pick a new time; every other note gets a dialog offering the pro
     * version. For example, with one active reminder elsewhere and this note's reminder disabled,
     * the picker never opens.
     */
    private void promptSetReminder()
    {
        if(saveKey == null) return;

        // check limitations for reminders
        final ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
        Reminder r = rm.getReminderById(saveKey);
        if(rm.countActiveReminders() > 0) // you have active reminders, so you don't have more rights
        {
            if(r == null || ! r.isEnabled()) // this is not a renewal of an existing active reminder => break
            {
                // free version doesn't allow more reminders
                new AlertDialog.Builder(thisActivity)
                        .setMessage(R.string.freeLimitReminder)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                                NtcGlobal.presentProVersion(thisActivity);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                }).show();

                return;
            }
        }

        // The picker is prefilled from the existing reminder, enabled or not.
        final LSTimePicker tp = new LSTimePicker(thisActivity);
        tp.setListener(new LSTimePickerListener()
        {
            @Override
            public void onPick(LSTimePicker source)
            {
                // The note is saved first, and a reminder is created only if that save succeeds.
                if(save(false))
                {
                    // A new enabled Reminder keyed by this note's save key is built from the
                    // picked fields and handed to the manager, which then stores its list.
                    Reminder r = new Reminder();
                    r.setType(1); // reminder for a note
                    r.setId(saveKey);
                    r.setYear(source.getYear());
                    r.setMonth(source.getMonth());
                    r.setDay(source.getDay());
                    r.setHour(source.getHour());
                    r.setMinute(source.getMinute());
                    r.setEnabled(true);

                    ReminderManager rm = NtcGlobal.getInstance().getReminderManager();
                    rm.add(r);
                    if(rm.save())
                    {
                        NtcGlobal.getInstance().snack(mainFrame, getResources().getString(R.string.reminderCreated), Snackbar.LENGTH_SHORT).show();
                    }
                    else
                    {
                        NtcGlobal.getInstance().snack(mainFrame, getResources().getString(R.string.errorReminder), Snackbar.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    NtcGlobal.getInstance().snack(mainFrame, getResources().getString(R.string.errorReminder), Snackbar.LENGTH_SHORT).show();
                }

                // Refreshed in every outcome so the card shows what is stored now.
                updateReminderView();
            }

            // Cancelling leaves reminders untouched.
            @Override
            public void onCancel()
            {

            }
        });

        if(r != null)
        {
            tp.setYear(r.getYear());
            tp.setMonth(r.getMonth());
            tp.setDay(r.getDay());
            tp.setHour(r.getHour());
            tp.setMinute(r.getMinute());
        }

        tp.show();
    }
}
