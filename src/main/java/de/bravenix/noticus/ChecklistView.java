/*
 * Shows an editable checklist as a vertical RecyclerView whose rows each pair a check box with an
 * NtcEditText bound to one ChecklistItem from the shared items list. Enter, Next or Done splits
 * the row text at the cursor and inserts a new item below it, while losing focus on an empty row
 * or swiping it left removes it. Structural changes store a target position in focusAfterReload,
 * onBindViewHolder turns that into the EditText to focus, and a global layout listener then
 * appends any carried-over textPiece, focuses the field and shows the keyboard. Edits and checks
 * are written back into the items and reported to the optional ChecklistViewListener, gated by
 * writeProtected and checkingEnabled.
 */
package de.bravenix.noticus;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Keeps at least one item in the list: setItems adds a blank item to an empty list, and removeItem
 * appends one when the last item goes.
 */
public class ChecklistView extends RecyclerView {
    /**
     * Caches one row's text field, check box and root layout. item stays null while the row is
     * being rebound, so listeners fired by setText and setChecked during binding do not write back
     * into the model.
     */
    public class NViewHolder extends RecyclerView.ViewHolder {
        public ChecklistItem item = null;
        public NtcEditText text;
        public RelativeLayout mainView;
        public CheckBox checkBox = null;

        public NViewHolder(View itemView) {
            super(itemView);
            this.text = itemView.findViewById(R.id.text);
            this.checkBox = itemView.findViewById(R.id.checkbox);
            // The root view of checklist_view_cell is cast to RelativeLayout, so the layout's root
            // must be one.
            this.mainView = (RelativeLayout)itemView;
        }
    }

    // Items that are in here
    private ArrayList items = null;
    // Reference to context
    private Context context = null;
    // The table adapter that populates the list of items
    private RecyclerView.Adapter tableAdapter = null;
    // last focused item - items are focused after refresh of the table using this index
    private int focusAfterReload = -1;
    // the edit text view that is to be re-focused after reload
    private EditText focusItemAfterReload = null;
    // write protection
    private boolean writeProtected = false;
    // Listener
    private ChecklistViewListener listener = null;
    // If the ENTER was hit the remaining text of the old item is re-inserted into the new item
    private String textPiece = "";
    // Checking enabled
    private boolean checkingEnabled = true;



    public ChecklistView(Context context) {
        super(context);
        this.context = context;
        this.bootstrap();
    }

    public ChecklistView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.bootstrap();
    }

    public ChecklistView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.bootstrap();
    }

    private void bootstrap()
    {
        interfaceStuff();
    }

    /**
     * Called once from every constructor through bootstrap. It builds the adapter, the
     * focus-after-layout listener, the layout manager and the swipe helper, all closing over this
     * view's fields.
     */
    private void interfaceStuff() {
        // Keeps up to eight off-screen rows bound so scrolling back does not rebind them.
        this.setItemViewCacheSize(8);
        this.items = new ArrayList();
        this.tableAdapter = new RecyclerView.Adapter<NViewHolder>() {
            @Override
            public NViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflates from the stored context. If no inflater is available, no holder is
                // created and null is returned.
                LayoutInflater myInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                if (myInflater != null)
                {
                    View myInflatedView = myInflater.inflate(R.layout.checklist_view_cell, parent, false);
                    final NViewHolder vh = new NViewHolder(myInflatedView);
                    // New rows start non-focusable and non-clickable under write protection.
                    // onBindViewHolder applies this again so recycled rows follow later changes.
                    enableView(vh.text, !writeProtected);
                    // Long text wraps over any number of lines instead of scrolling sideways.
                    vh.text.setHorizontallyScrolling(false);
                    vh.text.setMaxLines(Integer.MAX_VALUE);
                    vh.text.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            //If the keyevent is a key-down event on the "enter" button
                            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                                // Only the key-down event on a non-empty row splits it. An ENTER
                                // on an empty row, or its key-up, is still consumed, so no line
                                // break gets in and no extra blank row is added.
                                if (event.getAction() == KeyEvent.ACTION_DOWN && vh.text.getText().length() > 0)
                                {
                                    // The piece is taken only while textPiece is empty, so a
                                    // second event before the layout listener consumes it cannot
                                    // overwrite the pending piece. The new row receives it in
                                    // onGlobalLayout.
                                    if (textPiece.length() == 0) textPiece = vh.text.chopTextRightFromCursor();
                                    addItemAfter(vh.item, true);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    // The keyboard's Next and Done actions behave exactly like ENTER in the key
                    // listener above.
                    vh.text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                            switch (actionId) {
                                case EditorInfo.IME_ACTION_NEXT:
                                    if (vh.text.getText().length() > 0)
                                    {
                                        if (textPiece.length() == 0) textPiece = vh.text.chopTextRightFromCursor();
                                        addItemAfter(vh.item, true);
                                    }
                                    return true;
                                case EditorInfo.IME_ACTION_DONE:
                                    if (vh.text.getText().length() > 0)
                                    {
                                        if (textPiece.length() == 0) textPiece = vh.text.chopTextRightFromCursor();
                                        addItemAfter(vh.item, true);
                                    }
                                    return true;
                                default:
                                    break;
                            }
                            // Any other action falls through to the default handling.
                            return false;
                        }
                    });
                    vh.text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Skipped during binding, because vh.item is null then, so filling a
                            // row does not mark the note as changed.
                            if (vh.item != null)
                            {
                                vh.item.setText(vh.text.getText().toString());
                                if (listener != null) {
                                    listener.onNoteChange();
                                }
                            }
                        }
                    });
                    vh.text.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                // Empty items are dropped when they lose focus
                                if (v == vh.text && items.size() > 1 && vh.text.getText().length() == 0) {
                                    // Skipped while only one item remains, so focus loss never
                                    // empties the list. Unlike a swipe, this removal does not call
                                    // onNoteChange.
                                    removeItem(vh.item, false);
                                }
                            }
                        }
                    });
                    vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (vh.item != null) {
                                // With checking disabled, a tap is undone by restoring the stored
                                // state. That reset re-enters this listener with matching values,
                                // so the nested call does nothing.
                                if (checkingEnabled) {
                                    vh.item.setChecked(isChecked);
                                    if (listener != null) listener.onCheckStateChange();
                                } else {
                                    if (isChecked != vh.item.isChecked()) vh.checkBox.setChecked(vh.item.isChecked());
                                }

                            }
                        }
                    });
                    return vh;
                }
                return null;
            }

            @Override
            public void onBindViewHolder(NViewHolder vh, int position) {
                // items is a raw list whose entries are cast to ChecklistItem. A null entry leaves
                // the row showing its previous content, with vh.item null.
                ChecklistItem item = (ChecklistItem)items.get(position);
                // Cleared before any view is touched, so the text and check listeners ignore the
                // changes made below.
                vh.item = null;
                if (item != null) {
                    if (item.getText().length() == 0)
                        vh.text.getText().clear();
                    else
                        vh.text.setText(item.getText());
                    vh.checkBox.setChecked(item.isChecked());
                    vh.item = item;
                    enableView(vh.text, !writeProtected);
                    // Only the row at the pending position is handed to the layout listener, and
                    // the index is reset so a later bind does not grab focus again. For example,
                    // addItemAfter(2, true) sets it to 3, so binding row 3 stores that row's
                    // field.
                    if (position == focusAfterReload)
                    {
                        focusItemAfterReload = vh.text;
                        focusAfterReload = -1;
                    }
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };

        //the magic: Selects the edit text that was supposed to be selected and does NOT blow up in a thousand pieces!
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after every layout pass but acts only when a bind has stored a field to
                // focus.
                if (ChecklistView.this.focusItemAfterReload != null) {
                    // The text split off the previous row is appended to the new row's content,
                    // which is empty for a fresh item. It is then cleared so it is used once.
                    // setText also fires afterTextChanged, which stores the text in the item.
                    if (textPiece.length() > 0) {
                        focusItemAfterReload.setText(focusItemAfterReload.getText().toString() + textPiece);
                        textPiece = "";
                    }
                    focusItemAfterReload.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(focusItemAfterReload, InputMethodManager.SHOW_IMPLICIT);
                    }
                    // Cleared so focusing and showing the keyboard happen once per stored field.
                    focusItemAfterReload = null;
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(this.context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        this.setLayoutManager(llm);
        this.setAdapter(this.tableAdapter);

        // Enables swipe-to-delete only; rows cannot be dragged.
        ItemTouchHelper.Callback swipeTouchHelperCallback = new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag moves are refused, and getMovementFlags grants no drag directions either.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                NViewHolder vh = (NViewHolder)viewHolder;
                // Only a left swipe deletes. removeItem does not notify the listener, so
                // onNoteChange is called here.
                if (direction == ItemTouchHelper.LEFT) {
                    removeItem(vh.item,  false);
                    if (listener != null) listener.onNoteChange();
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                boolean editTextFocused = false;
                // Swiping is blocked while the activity's focused view is an NtcEditText, or under
                // write protection. If the context is not an Activity, no field counts as focused.
                if (context instanceof Activity && ((Activity)context).getCurrentFocus() instanceof NtcEditText) editTextFocused = true;
                if (!writeProtected && !editTextFocused)
                    return makeMovementFlags(0, ItemTouchHelper.LEFT);
                return makeMovementFlags(0, 0);
            }
        };
        ItemTouchHelper ith = new ItemTouchHelper(swipeTouchHelperCallback);
        ith.attachToRecyclerView(this);
    }

    public void reload() {
        // Rebinds every row, which also reapplies write protection and the pending focus index.
        if (this.tableAdapter != null) this.tableAdapter.notifyDataSetChanged();
    }

    public ChecklistViewListener getListener() {
        return this.listener;
    }

    public void setListener(ChecklistViewListener listener) {
        this.listener = listener;
    }

    public boolean isCheckingEnabled() {
        return this.checkingEnabled;
    }

    public void setCheckingEnabled(boolean checkingEnabled) {
        this.checkingEnabled = checkingEnabled;
    }

    /**
     * Returns the live backing list. Changes made through it show only after reload.
     */
    public ArrayList getItems()
    {
        return this.items;
    }

    /**
     * Adopts the given list as the backing list rather than copying it. null becomes a new list,
     * and an empty list gets one blank item so there is always a row to type into.
     */
    public void setItems(ArrayList items)
    {
        this.items = items;
        if (this.items == null) this.items = new ArrayList();
        if (this.items.size() == 0) this.items.add(new ChecklistItem());
        this.reload();
    }

    /**
     * Walks backwards so removals do not shift indexes not yet visited. Text counts as empty after
     * removing tabs and trimming. The focused index is moved down for every removed item at or
     * before it: with ["a", "", "b"] and focused 2, index 1 goes and 1 is returned. A single-item
     * list is left alone and 0 is returned.
     */
    public int removeEmptyItems(int focused) {
        int size = this.items.size();
        if (size == 1) return 0;
        for (int i = size - 1; i >= 0; i--) {
            ChecklistItem item = (ChecklistItem)this.items.get(i);
            String t = item.getText().toString();
            t = t.replaceAll("\\t", "").trim();
            if (t.length() == 0) {
                this.removeItem(item,false);
                if (i <= focused) focused--;
            }
        }
        return focused;
    }

    /**
     * Finds the item by indexOf and does nothing if it is not in the list.
     */
    public void addItemAfter(ChecklistItem item,  boolean focus) {
        int i = items.indexOf(item);
        if (i > -1)
            addItemAfter(i,  focus);
    }

    /**
     * Empty items are cleaned up first, and the new item goes right after the adjusted index. For
     * example, ["a", "", "b"] with index 2 becomes ["a", "b"] with index 1, so the new item lands
     * at 2. Binding happens on the next layout pass, so setting focusAfterReload after the insert
     * notification still reaches onBindViewHolder.
     */
    public void addItemAfter(int index,  boolean focus) {
        this.focusAfterReload = -1;
        index = this.removeEmptyItems(index);
        index++;
        this.items.add(index, new ChecklistItem());
        this.tableAdapter.notifyItemInserted(index);
        if (focus) this.focusAfterReload = index;
    }

    /**
     * After cleanup, a trailing empty item is reused and every row is rebound instead of adding a
     * second blank. Otherwise a new item is appended. With focus, the pending index is the last
     * position.
     */
    public void appendItem(boolean focus) {
        if (this.items == null) return;
        this.focusAfterReload = -1;
        this.removeEmptyItems(0);
        if (this.items.size() > 0) {
            ChecklistItem lastItem = (ChecklistItem)this.items.get(this.items.size() - 1);
            if (lastItem.getText() == null || lastItem.getText().length() == 0) {
                this.tableAdapter.notifyDataSetChanged();
            } else {
                this.items.add(new ChecklistItem());
                this.tableAdapter.notifyItemInserted(this.items.size()-1);
            }
        } else {
            this.items.add(new ChecklistItem());
            this.tableAdapter.notifyItemInserted(this.items.size()-1);
        }
        if (focus) {
            this.focusAfterReload = this.items.size() - 1;
        }
    }

    public void removeItem(ChecklistItem item, boolean moveFocus) {
        int i = this.items.indexOf(item);
        if (i > -1) removeItem(i,  moveFocus);
    }

    /**
     * With moveFocus, the target is the preceding row. Removing index 0 gives -1, which matches no
     * position. An emptied list gets a fresh blank item without focus.
     */
    public void removeItem(int index, boolean moveFocus) {
        this.focusAfterReload = -1;
        this.items.remove(index);
        this.tableAdapter.notifyItemRemoved(index);
        if (moveFocus) this.focusAfterReload = index - 1;
        if (this.items.size() == 0) appendItem( false);
    }

    /**
     * Focus, touch focus, click and long click are toggled together, leaving the text itself
     * untouched.
     */
    protected void enableView(EditText e, boolean enabled) {
        e.setFocusable(enabled);
        e.setFocusableInTouchMode(enabled);
        e.setClickable(enabled);
        e.setLongClickable(enabled);
    }

    /**
     * Recurses through every descendant but changes only EditTexts. Rows created later take their
     * state from the adapter.
     */
    protected void enableAll(ViewGroup vg, boolean enabled) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof EditText) enableView((EditText)child, enabled);
            else if (child instanceof ViewGroup) {
                enableAll((ViewGroup)child, enabled);
            }
        }
    }

    /**
     * Empty items are dropped and at least one item kept before the currently attached rows are
     * enabled or disabled.
     */
    public void setWriteProtected(boolean writeProtected) {
        this.writeProtected = writeProtected;
        if (this.items != null)
        {
            this.removeEmptyItems(0);
            if (this.items.size() == 0) this.appendItem(false);
        }
        if (this.writeProtected != writeProtected) this.textPiece = "";
        this.enableAll(this, !writeProtected);
    }

}
