/*
 * Base screen for editing a single note. onCreate loads the layout and toolbar, reads the
 * "writeprotect" preference and the intent extras, and forces write protection for trash and
 * archive. Edits mark the note changed through notifyChange, usually by the watcher from
 * createWatcher. onPause, or switching write protection on, then calls save, which here only shows
 * a toast and clears the flag. A touch handler removes focus from a focused EditText when a tap
 * ends outside it. mainView, mainFrame and menu start as null; until they are assigned, blurring
 * skips the view tree, and the snackbars have no mainFrame to anchor to.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Basisklasse für alle Einzelansichten von Notizen.
 */
public class NoteActivity extends AppCompatActivity {
    protected Toolbar toolbar=null;
    protected String saveKey=null;
    /**
     * Unsaved-edits flag: set by notifyChange or the "unsaved" extra, cleared by save.
     */
    protected boolean hasChanged=false;
    protected boolean writeProtected=false;
    protected Menu menu=null;
    protected String noteBookSaveKey=null;
    protected CardView mainView=null;
    /**
     * When true, save skips its "saved" toast.
     */
    protected boolean skipSaveNotification=false;
    protected int editorType=NoteBook.TYPE_NOTEBOOK;
    protected boolean isFresh=false;
    protected RelativeLayout mainFrame=null;
    /**
     * The user's "writeprotect" preference, default true; writeProtected is the current state of
     * the screen.
     */
    protected boolean useWriteProtection=false;
    /**
     * Takes focus in clearAllFocus so that no editor keeps it.
     */
    protected View focusDummy=null;
    protected NestedScrollView scrollView=null;

    /**
     * When false, setWriteProtected always stores true and turning protection off only shows a
     * "can't edit" message.
     */
    protected boolean editable=true;

    /**
     * Screen position of a pending ACTION_DOWN; Short.MIN_VALUE in both means none is pending.
     */
    private int touchX = Short.MIN_VALUE, touchY = Short.MIN_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_note_editor);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // getSupportActionBar() can return null; the resulting exception is caught and logged,
            // and the screen opens without the up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        focusDummy=findViewById(R.id.focusdummy);
        scrollView=((NestedScrollView)findViewById(R.id.scrollView));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        useWriteProtection=sharedPref.getBoolean("writeprotect", true);
        hasChanged=false;
        Intent intent = getIntent();
        saveKey = intent.getStringExtra("saveKey");
        writeProtected=intent.getBooleanExtra("writeProtected",false);
        noteBookSaveKey=intent.getStringExtra("noteBookSaveKey");
        editorType=intent.getIntExtra("editorType",NoteBook.TYPE_NOTEBOOK);
        isFresh=intent.getBooleanExtra("fresh",false);
        // A note passed in as unsaved counts as changed, so the next pause saves it even with no
        // edits.
        if (intent.getBooleanExtra("unsaved",false)) hasChanged=true;


        // Archive and trash are always write protected, whatever the preference says, and
        // show a notice explaining why.
        if ((editorType==NoteBook.TYPE_TRASH_BIN) || (editorType==NoteBook.TYPE_ARCHIVE)) {
            useWriteProtection=true;
            writeProtected=true;
            TextView notification = (TextView) findViewById(R.id.notification);
            if (editorType==NoteBook.TYPE_TRASH_BIN) notification.setText(getResources().getString(R.string.cantEditTrash));
            else notification.setText(getResources().getString(R.string.cantEditarchive));
            notification.setVisibility(View.VISIBLE);
        } else if (!useWriteProtection) {
            writeProtected=false;
        }

    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus, since there is no window token to hide the keyboard
        // from.
        if (imm!=null) {
            View currentFocus=getCurrentFocus();
            if (currentFocus!=null) imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // Clears the focus when a tap ends outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views get the event first, and their result is returned unchanged, so this tracking
        // never consumes a touch.
        boolean ret = super.dispatchTouchEvent(ev);

        View currentFocus = getCurrentFocus();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // Tracking runs only while an EditText has focus. Any action other than DOWN or CANCEL
        // resets the pending touch, so a MOVE between down and up cancels the blur. DOWN, MOVE,
        // UP: the MOVE resets, and the UP finds no pending touch. DOWN, UP: the UP is checked
        // against the field's rectangle.
        if (currentFocus instanceof EditText) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = x;
                touchY = y;
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                touchX = Short.MIN_VALUE;
                touchY = Short.MIN_VALUE;
            } else if (touchX != Short.MIN_VALUE && touchY != Short.MIN_VALUE) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    Rect outRect = getLocationOnScreen(currentFocus);
                    if (!outRect.contains(x, y)) {
                        blur();
                    }
                }
                touchX=Short.MIN_VALUE;
                touchY=Short.MIN_VALUE;
            }
        }
        return ret;
    }

    protected Rect getLocationOnScreen(View mEditText) {
        // Screen position plus size: a view at (40,200) that is 300 wide and 80 high gives the
        // rectangle (40,200) to (340,280).
        Rect mRect = new Rect();
        int[] location = new int[2];

        mEditText.getLocationOnScreen(location);

        mRect.left = location[0];
        mRect.top = location[1];
        mRect.right = location[0] + mEditText.getWidth();
        mRect.bottom = location[1] + mEditText.getHeight();

        return mRect;
    }

    protected void blur() {
        if (mainView!=null) clearAllFocus(mainView);
        hideKeyboard();
    }

    protected void setWriteProtected(boolean writeProtected) {
        // A note that is not editable can never leave protection, whatever is passed in.
        if (editable==false) writeProtected=true;
        if (menu!=null) invalidateOptionsMenu();
        // Only switching protection on drops focus and hides the keyboard.
        if ((mainView!=null) && (writeProtected==true)) {
            blur();
        }
        this.writeProtected = writeProtected;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_writeprotecton) {
            setWriteProtected(true);
            if (hasChanged) {
                // Pending edits are saved, which shows the saved toast, and the view scrolls to
                // the top; with nothing changed, only the edit-mode-off snackbar appears.
                save(true);
                scrollView.smoothScrollTo(0,0);
            } else {
                Snackbar snack=Snackbar.make(mainFrame,getResources().getString(R.string.editModeOff),Snackbar.LENGTH_SHORT);
                snack.show();
            }
            return true;
        } else if (id == R.id.action_writeprotectoff) {
            if (editable==true) {
                // For archive and trash, only the explanation is shown, and protection stays on.
                switch(editorType) {
                    case NoteBook.TYPE_ARCHIVE: {
                        Snackbar snack=Snackbar.make(mainFrame,getResources().getString(R.string.cantEditarchive),Snackbar.LENGTH_LONG);
                        snack.show();
                        break;
                    }
                    case NoteBook.TYPE_TRASH_BIN: {
                        Snackbar snack=Snackbar.make(mainFrame,getResources().getString(R.string.cantEditTrash),Snackbar.LENGTH_LONG);
                        snack.show();
                        break;
                    }
                    default: {
                        setWriteProtected(false);
                        Snackbar snack=Snackbar.make(mainFrame,getResources().getString(R.string.editModeOn),Snackbar.LENGTH_SHORT);
                        snack.show();
                        break;
                    }
                }
            } else {
                Snackbar snack=Snackbar.make(mainFrame,getResources().getString(R.string.cantEditNote),Snackbar.LENGTH_LONG);
                snack.show();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets all four interaction flags together, so a view is either fully usable or fully inert.
     */
    protected void enableView(View target,boolean enable) {
        target.setFocusable(enable);
        target.setFocusableInTouchMode(enable);
        target.setClickable(enable);
        target.setLongClickable(enable);
    }

    protected void notifyChange() {
        hasChanged=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves only when something changed, so merely viewing a note never triggers a save.
        if (hasChanged) {
            save(true);
        }
    }

    /**
     * Shows a toast unless skipped, clears the change flag and reports success; nothing is written
     * here.
     */
    protected boolean save(boolean showToast) {
        if ((showToast==true) && (skipSaveNotification==false)) NtcGlobal.getInstance().toast(this, getResources().getString(R.string.noteSaved));
        hasChanged=false;
        return true;
    }

    protected TextWatcher createWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit to a watched field, including text set from code, so
                // loading text into such a field marks the note changed.
                notifyChange();
            }
        };
    }

    protected void clearAllFocus(ViewGroup p) {
        // Walks the tree depth-first, clearing focus on each EditText. The keyboard hide and the
        // focusDummy request run at the end of every call, once per nested group as well as at the
        // top.
        for(int i=0;i<p.getChildCount();i++) {
            View c=p.getChildAt(i);
            if (c instanceof EditText) {
                ((EditText)c).clearFocus();
            } else if (c instanceof ViewGroup) {
                clearAllFocus((ViewGroup)c);
            }
        }
        hideKeyboard();
        focusDummy.requestFocus();
    }

}
