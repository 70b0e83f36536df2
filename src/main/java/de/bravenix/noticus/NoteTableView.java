/*
 * Shows a notebook's note stubs as cards in a RecyclerView, in one linear column or two to three
 * staggered columns. setNoteBook builds the adapter, applies the column layout, attaches
 * swipe-left handling and reloads; until it is called, tableAdapter is null and nothing shows. A
 * tap on a card opens the note read-only; a tap on the small hamburger icon or a long press opens
 * a popup whose actions go to recycle, archive, restoreNote, the done toggles or share. Each
 * action changes the notebook and then refreshes through reload or notifyRemove, which both report
 * onReload to the listener. Editor intents are built here but only handed to the listener, never
 * started directly.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class NoteTableView extends RecyclerView {

    /**
     * Set only by setNoteBook; the adapter reads it afresh on every bind and item count, so
     * changes to the notebook show after the next refresh.
     */
    private NoteBook noteBook = null;
    private Context context = null;
    /**
     * Stays null until setNoteBook, so reload and notifyRemove do nothing before then.
     */
    private RecyclerView.Adapter tableAdapter = null;
    private NoteTableViewListener listener = null;
    /**
     * Read by the swipe callback on each gesture, so toggling it takes effect without rebuilding
     * the adapter.
     */
    private boolean swipeToDeleteEnabled = false;

    /**
     * Kept so setNoteBook can reapply the layout to its new adapter; setColumns stores 1 for any
     * value outside 2 to 3.
     */
    private int columns = 1;
    private boolean showChangeDate = false;
    /**
     * Fetched lazily from NtcGlobal on the first bind and reused afterwards.
     */
    private ReminderManager reminderManager = null;

    /**
     * Lets the anonymous listeners pass the view itself, since this inside them means the listener
     * object.
     */
    public NoteTableView thisView = this;

    /**
     * Full refresh: every visible card is rebound, then the listener hears about it.
     */
    public void reload(){
        if (tableAdapter != null) {
            tableAdapter.notifyDataSetChanged();
            if (getListener() != null) getListener().onReload();
        }
    }

    public void notifyRemove(int index){
        // An index of -1 falls back to a full refresh instead of a positional removal animation.
        if (index == -1) reload();
        else if (tableAdapter != null) {
            tableAdapter.notifyItemRemoved(index);
            if (getListener() != null) getListener().onReload();
        }
    }

    public NoteTableViewListener getListener() {
        return listener;
    }

    public void setListener(NoteTableViewListener listener) {
        this.listener = listener;
    }

    /**
     * Menu entries depend on the notebook type: the trash bin relabels trash as permanent delete,
     * the archive hides archive, the notebook hides restore. Other types keep every entry visible.
     */
    public void showPopupMenu(final NoteTableView tableView, final NViewHolder vh, final NoteBook notebook){
        // The popup is anchored to the card's hamburger icon.
        final PopupMenu popup = new PopupMenu(tableView.context, vh.hamburger);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.small_hamburger, popup.getMenu());
        if (notebook.getType() == NoteBook.TYPE_TRASH_BIN){
            popup.getMenu().findItem(R.id.action_trash).setTitle(tableView.context.getResources().getString(R.string.deletePermanently));
        }
        else if (notebook.getType() == NoteBook.TYPE_ARCHIVE){
            popup.getMenu().findItem(R.id.action_archive).setVisible(false);
        }else if (notebook.getType() == NoteBook.TYPE_NOTEBOOK){
            popup.getMenu().findItem(R.id.action_restore).setVisible(false);
        }

        // Exactly one of done and not-done is shown, the one that flips the stub's current state.
        if (vh.noteStub.isDone()) {
            popup.getMenu().findItem(R.id.action_done).setVisible(false);
        }else {
            popup.getMenu().findItem(R.id.action_notdone).setVisible(false);
        }
        popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The stub is read at click time, so a holder recycled for another note acts on
                // the note it now shows.
                final NoteStub noteStub = vh.noteStub;
                if (noteStub != null) {
                    if (item.getItemId() == R.id.action_trash) {
                        tableView.recycle(vh.noteStub);

                    } else if (item.getItemId() == R.id.action_archive) {
                        tableView.archive(vh.noteStub);
                    } else if (item.getItemId() == R.id.action_restore) {
                        tableView.restoreNote(vh.noteStub);
                    } else if (item.getItemId() == R.id.action_done) {
                        // Loads the full note by its save key and saves the new flag; only if that
                        // succeeds is the cached stub updated, the notebook saved so the stub's
                        // flag persists, and the icon changed at once without waiting for a
                        // rebind.
                        TextNote note = new TextNote(vh.noteStub.getNoteSaveKey());
                        note.setDone(true);
                        if (note.save()){
                            vh.noteStub.setDone(true);
                            notebook.save();
                            vh.hamburger.setImageResource(R.drawable.hamburgersmall_ticked);
                            vh.iconspacer.setVisibility(VISIBLE);
                        }
                    } else if (item.getItemId() == R.id.action_notdone) {

                        TextNote note = new TextNote(vh.noteStub.getNoteSaveKey());
                        note.setDone(false);
                        if (note.save()){
                            vh.noteStub.setDone(false);
                            notebook.save();
                            vh.hamburger.setImageResource(R.drawable.hamburgersmall_gray);
                            vh.iconspacer.setVisibility(GONE);
                        }
                    }
                    else if (item.getItemId() == R.id.action_share) {
                        TextNote theNote = new TextNote(vh.noteStub.getNoteSaveKey());
                        theNote.shareAsText(thisView, context);
                    }
                }
                // Every click is reported as handled, including items that matched no branch.
                return true;
            }
        });
        popup.show();

    }
    /**
     * Caches a card's child views; noteStub is filled in by onBindViewHolder and is how the click
     * handlers know which note the card shows.
     */
    public class NViewHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public TextView text;
        public TextView changeDate;
        public CardView mainView;
        public ImageView hamburger;
        public ImageView bell;
        public View iconspacer;
        public NoteStub noteStub = null;


        public NViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            text = (TextView)itemView.findViewById(R.id.text);
            hamburger = (ImageView) itemView.findViewById(R.id.hamburger);
            changeDate = (TextView)itemView.findViewById(R.id.changedate);
            // The cell layout's root must be a CardView, otherwise this cast fails.
            mainView = (CardView)itemView;
            bell = (ImageView)itemView.findViewById(R.id.bell);
            iconspacer = itemView.findViewById(R.id.iconspacer);
        }
    }

    public NoteBook getNoteBook() {
        return noteBook;
    }

    /**
     * Builds a new adapter bound to this notebook, applies the current column count, adds swipe
     * handling and refreshes.
     */
    public void setNoteBook(final NoteBook notebook) {
        this.noteBook = notebook;
        tableAdapter = new RecyclerView.Adapter() {

            @Override
            public NViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with the parent for layout parameters but not attached, since the
                // RecyclerView attaches cells itself.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.note_table_view_cell, parent, false);
                final NViewHolder vh = new NViewHolder(v);
                // Listeners are set once per holder at creation and look up vh.noteStub when
                // clicked, so they stay correct after the holder is rebound.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (vh.noteStub != null) {
                            // Opens read-only, not as a fresh note and not in unsaved mode.
                            launchEditor(vh.noteStub, true, false, false);
                        }
                    }
                });
                vh.hamburger.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // notebook is the one passed to setNoteBook, captured by this adapter.
                        showPopupMenu(thisView, vh, notebook);
                    }
                });

                vh.mainView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showPopupMenu(thisView, vh,notebook);
                        // Consumed, so releasing the long press does not also open the note.
                        return true;
                    }
                });

                return vh;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
                NViewHolder vh = (NViewHolder)holder;



                // If no stub comes back, the holder keeps whatever it showed before, including its
                // old noteStub.
                NoteStub currentStub = noteBook.getNoteStub(index);
                if (currentStub != null) {
                    // An empty title hides the title view instead of showing a blank line.
                    if (currentStub.getTitle().length() > 0){
                        vh.title.setText(currentStub.getTitle());
                        vh.title.setVisibility(VISIBLE);
                    }else{

                        vh.title.setVisibility(GONE);
                    }

                    if (currentStub.getBrief().length() > 0){
                        vh.text.setText(currentStub.getBrief());
                    }else{
                        // With no brief, the noContent string is shown wrapped in dashes.
                        vh.text.setText("- " + getResources().getString(R.string.noContent) + " -");
                    }

                    try {
                        long date = currentStub.getChangeDate();
                        // A change date of 0 counts as absent; otherwise it is taken as seconds
                        // and scaled to milliseconds, so 90 becomes 90000.
                        if (showChangeDate && date != 0) {


                            String dateString = DateUtils.formatDateTime(context, currentStub.getChangeDate() * 1000L,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                            vh.changeDate.setText(dateString);
                            vh.changeDate.setVisibility(VISIBLE);

                       } else {
                            vh.changeDate.setText("");
                            vh.changeDate.setVisibility(GONE);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        vh.changeDate.setVisibility(GONE);
                    }
                    // The card colour is derived from the stub's colour string.
                    vh.mainView.setBackgroundColor(NtcGlobal.colorByString(currentStub.getColor()));
                    vh.noteStub = currentStub;

                    // Same icon and spacer states the popup's done toggles set, so a rebind agrees
                    // with an earlier toggle.
                    if (currentStub.isDone())
                    {
                        vh.hamburger.setImageResource(R.drawable.hamburgersmall_ticked);
                        vh.iconspacer.setVisibility(VISIBLE);
                    }else{
                        vh.hamburger.setImageResource(R.drawable.hamburgersmall_gray);
                        vh.iconspacer.setVisibility(GONE);
                    }

                    if (reminderManager == null)
                    {
                        reminderManager = NtcGlobal.getInstance().getReminderManager();
                    }

                    // Reminders are looked up by the note's save key; the bell shows only for a
                    // reminder that exists and is enabled.
                    Reminder reminderItem = reminderManager.getReminderById(currentStub.getNoteSaveKey());
                    if (reminderItem == null)
                    {
                        vh.bell.setVisibility(GONE);
                    }
                    else if (reminderItem.isEnabled())
                    {
                        vh.bell.setVisibility(VISIBLE);
                    }
                    else{
                        vh.bell.setVisibility(GONE);
                    }

                }
            }

            @Override
            public int getItemCount() {
                // Count comes straight from the notebook at each call.
                return noteBook.getSize();
            }
        };
        // setColumns also attaches the freshly built adapter together with the layout manager.
        setColumns(columns);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback(){

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only a left swipe is allowed, and only while the flag is set; 0 disables both
                // drag and swipe.
                if (swipeToDeleteEnabled) {
                    return makeMovementFlags(0, ItemTouchHelper.LEFT);
                }else {
                    return 0;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Swiping left is treated like the trash menu entry, so in the trash bin it still
                // asks for confirmation first.
                if (direction == ItemTouchHelper.LEFT){
                    NViewHolder vh = (NViewHolder) viewHolder;
                    if (vh.noteStub != null) {
                        recycle(vh.noteStub);
                    }
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging to reorder is not supported.
                return false;
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(this);
        reload();
    }

    /**
     * 2 or 3 give a vertical staggered grid; any other value, such as 0, 1 or 4, gives one linear
     * column and stores 1, so setColumns(4) leaves columns at 1.
     */
    public void setColumns(int ncolumns){
        if (ncolumns > 1 && ncolumns <= 3) {
            setLayoutManager(new StaggeredGridLayoutManager(ncolumns, StaggeredGridLayoutManager.VERTICAL));
            setAdapter(tableAdapter);
            columns = ncolumns;
        }
        else{
            LinearLayoutManager llm = new LinearLayoutManager(context);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            setLayoutManager(llm);
            setAdapter(tableAdapter);
            columns = 1;
        }
    }

    public void setShowChangeDate(boolean showChangeDate) {
        // Refreshes only when the value actually changes, since every card must be rebound to show
        // or hide dates.
        boolean oldValue = this.showChangeDate;
        this.showChangeDate = showChangeDate;
        if (oldValue != showChangeDate) {
            reload();
        }
    }

    /**
     * In the trash bin this asks for confirmation and then deletes permanently, with no undo.
     * In any other notebook it moves the note to the trash at once and offers undo from a
     * snackbar.
     */
    public void recycle(final NoteStub stub) {
        if (stub != null){
            if (getNoteBook().getType() == NoteBook.TYPE_TRASH_BIN){
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.askDeleteTitle).setMessage(R.string.askDeleteText);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        di.dismiss();

                        // The position is read before deleting, because afterwards the stub can no
                        // longer be found in the notebook.
                        int index = noteBook.getIndex(stub);
                        if (noteBook.delete(stub)) {
                            notifyRemove(index);
                        }
                        else{
                            reload();
                        }
                        reload();
                        // The note's reminder is removed along with it, and the notebook is saved
                        // after the list update.
                        stub.deleteReminder(true);
                        noteBook.save();
                        NtcGlobal.getInstance().snack(thisView, getResources().getString(R.string.deletedPermanently), Snackbar.LENGTH_LONG).show();

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        di.dismiss();
                        reload();
                    }
                }).show();
            }
            else {
                // Save key and reminder are captured before recycling so the undo action can find
                // the note in the trash and re-register its reminder.
                final String recycledSaveKey = stub.getNoteSaveKey();

                int index = noteBook.getIndex(stub);
                final Reminder reminder = stub.getReminder();
                if (noteBook.recycle(stub)) {
                    notifyRemove(index);
                } else {
                    reload();
                }


                Snackbar snack = NtcGlobal.getInstance().snack(thisView, getResources().getString(R.string.moveToTrash), Snackbar.LENGTH_LONG);
                snack.setAction(getResources().getString(R.string.undo), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo loads the trash bin afresh from the file manager and finds the note
                        // by its save key; a missing note or failed restore shows an error.
                        NoteBook realTrashbinBook = NtcFileManager.getInstance().getCurrentRootDataObject().loadTrashbin();
                        NoteStub trashedStub = realTrashbinBook.getNoteStubBySaveKey(recycledSaveKey);
                        if (trashedStub != null) {

                            if (!realTrashbinBook.restore(trashedStub)) {
                                NtcGlobal.getInstance().snack(thisView, getResources().getString(R.string.restoreError), Snackbar.LENGTH_LONG).show();
                            } else {
                                if (reminder != null) {
                                    reminderManager.add(reminder);
                                    reminderManager.save();
                                }
                                // The notebook is reloaded and resorted so the restored note
                                // reappears at its sorted place.
                                notifyNotebookChange();
                            }
                        } else {
                            NtcGlobal.getInstance().snack(thisView, getResources().getString(R.string.restoreError), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                snack.show();
            }

        }
    }

    public void archive(NoteStub stub){
        if (stub!= null){
            // The list is refreshed whether or not archiving succeeded; the outcome only picks the
            // snackbar message.
            boolean archived = noteBook.archive(stub);
            reload();
            NtcGlobal.getInstance().snack(thisView, getResources().getString(archived ? R.string.movedToArchive : R.string.error), Snackbar.LENGTH_LONG).show();
        }
    }

    public void restoreNote(NoteStub stub){
        if (stub != null){
            // As with archive, the list refreshes either way and the message reflects the result.
            boolean restored = noteBook.restore(stub);
            reload();
            NtcGlobal.getInstance().snack(thisView, getResources().getString(restored ? R.string.noteRestored : R.string.restoreError), Snackbar.LENGTH_LONG).show();
        }
    }

    public void launchEditor(NoteStub stub, boolean readOnly, boolean isFresh, boolean unsaved)
    {
        if (stub != null)
        {
            // Only stubs typed textnote or checklist can be opened; others get an unsupported
            // message.
            if (stub.getType().equals("textnote") || stub.getType().equals("checklist")) {
                Intent i = new Intent(context, TextNoteEditorActivity.class);
                i.putExtra("saveKey", stub.getNoteSaveKey());
                i.putExtra("noteBookSaveKey", noteBook.getSaveKey());
                i.putExtra("writeProtected", readOnly);
                i.putExtra("editorType", noteBook.getType());
                i.putExtra("unsaved", unsaved);
                i.putExtra("fresh", isFresh);
                // The intent is only handed to the listener, so with no listener set nothing
                // opens.
                if (listener != null) listener.onEditorIntent(i, stub, readOnly, isFresh);
            } else{
                NtcGlobal.getInstance().snack(thisView, getResources().getString(R.string.noteUnsupported),Snackbar.LENGTH_SHORT ).show();
            }
        }
        else{
            NtcGlobal.getInstance().snack(thisView, getResources().getString(R.string.noteLoadError),Snackbar.LENGTH_SHORT ).show();
        }
    }

    /**
     * Reloads the notebook from storage and sorts it before rebinding, unlike reload, which only
     * redraws current data.
     */
    public void notifyNotebookChange(){
      if (noteBook != null){
          noteBook.reload();
          noteBook.sort();
          reload();
      }
    }

    /**
     * Only text notes and checklists are handled; any other type does nothing. A passed-in note
     * opens in unsaved mode, while a newly created one does not.
     */
    public void insertAndEdit(int noteType, TextNote theNote){
        // Text notes and checklists share one path; other types match no case and nothing happens.
        switch (noteType) {
            case Note.TYPE_TEXTNOTE:
            case Note.TYPE_CHECKLIST:
                try {
                    boolean unsavedMode = true;


                    if (theNote == null) {
                        // A new note gets a generated save key with the n_ prefix and, unlike a
                        // passed-in note, is not opened in unsaved mode.
                        theNote = new TextNote(NtcFileManager.getSaveKey("n_"), noteType);
                        unsavedMode = false;
                    }

                    // The stub is added to the notebook, then note and notebook are saved, and
                    // only then is the editor opened writable and marked fresh.
                    NoteStub stub = theNote.createNoteStub();
                    noteBook.add(stub);
                    theNote.save();
                    noteBook.save();
                    launchEditor(stub, false, true, unsavedMode);
                    // On an exception the break is skipped, the catch shows a toast, and the
                    // switch ends anyway.
                    break;
                }catch (Exception e) {
                  NtcGlobal.getInstance().toast(context, getResources().getString(R.string.noteCreateError));
                }
        }
    }

    /**
     * Shortcut that always creates a new note of the given type.
     */
    public void insertAndEdit(int noteType){
        insertAndEdit(noteType, null);
    }




    public NoteTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context is kept for inflating cells, building dialogs, popups and intents.
        this.context = context;
        bootstrap(null);
    }

    public NoteTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        bootstrap(null);
    }

    public NoteTableView(Context context) {
        super(context);
        this.context = context;
        bootstrap(null);
    }

    public NoteTableView(Context context, NoteBook theNoteBook){
        super(context);
        this.context = context;
        bootstrap(theNoteBook);
    }

    /**
     * Takes effect on the next gesture, because the swipe callback reads the field each time.
     */
    public void setSwipeToDeleteEnabled(boolean swipeToDeleteEnabled) {
        this.swipeToDeleteEnabled = swipeToDeleteEnabled;
    }

    private void bootstrap(NoteBook theNoteBook) {

    }
}
