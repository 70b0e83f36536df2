/*
 * Runs the main note list screen. A drawer switches the table between the default notebook, the
 * archive and the trash bin, and the options menu adds notes, changes the sort order or empties
 * the trash. currentNoteBook is the state every handler works on; loadDefaultNoteBook and the
 * drawer swap it into the table, refresh the menu and set the title. onResume sets up the banner
 * and reschedules reminders once per instance, then applies preferences, purges empty notes, sorts
 * and reloads, and onPause saves. A share intent becomes a new text note and the activity then
 * finishes, while a SHOW_NOTE intent opens a stored note in the editor.
 */
package de.bravenix.noticus;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private NoteTableView tableView = null;
    private RootDataObject rootDataObject = null;
    private NoteBook currentNoteBook = null;
    /**
     * Lets the anonymous listeners below refer to the activity.
     */
    private MainActivity thisActivity = this;
    private TextView emptyNoteView = null;
    /**
     * Non-null once the delayed banner setup has been posted, so it is posted only once per
     * activity instance.
     */
    private Handler handler = null;
    /**
     * Reminders are rescheduled on the first resume only, not on every return to the screen.
     */
    private boolean hasRescheduled = false;
    /**
     * In-house fallback shown when the banner fails to load; null while no fallback is on screen.
     */
    private LSFakeAdView fakeAdWebView = null;
    /**
     * Last orientation seen. onConfigurationChanged compares against it to ignore changes that
     * keep the orientation.
     */
    private int currentOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Global setup runs before the file manager is asked for the root data below.
        NtcGlobal.initApplication(this);

        rootDataObject = NtcFileManager.getInstance().getCurrentRootDataObject();

        tableView = (NoteTableView)findViewById(R.id.list);
        // After each reload the empty-state text follows the notebook size. Editor requests go
        // through launchEditor, so their result comes back to onActivityResult.
        tableView.setListener(new NoteTableViewListener() {
            @Override
            public void onReload() {
                if (currentNoteBook != null) {
                    if (currentNoteBook.getSize() > 0) {
                        emptyNoteView.setVisibility(View.GONE);
                    } else {
                        emptyNoteView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onEditorIntent(Intent intent, NoteStub noteStub, boolean readOnly, boolean isFresh){
                launchEditor(noteStub, intent, readOnly);
            }
        });
        emptyNoteView = (TextView)findViewById(R.id.emptyNote);

        // A handled share intent finishes the activity right after its note is created.
        if(processIncomingIntent(getIntent())){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the archive and the trash return to the
        // default notebook, and any other notebook type lets the activity handle back as usual.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // trash bin or archive go back to the default notebook
            if(currentNoteBook.getType() == NoteBook.TYPE_TRASH_BIN || currentNoteBook.getType() == NoteBook.TYPE_ARCHIVE) {
                loadDefaultNoteBook();
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // invalidateOptionsMenu after each notebook switch reruns this method, so the visible
        // actions follow the notebook type; with no notebook loaded, both actions are hidden.
        if(currentNoteBook != null) {
            int type = currentNoteBook.getType();

            // Empty trash is offered only in the trash bin; new notes can be added only
            // in the default notebook.
            if (type != NoteBook.TYPE_TRASH_BIN) {
                menu.findItem(R.id.action_emptytrash).setVisible(false);
            }

            if (type != NoteBook.TYPE_NOTEBOOK) {
                menu.findItem(R.id.action_insertnote).setVisible(false);
            }
        }else{
            menu.findItem(R.id.action_insertnote).setVisible(false);
            menu.findItem(R.id.action_emptytrash).setVisible(false);
        }

        return true;
    }

    /**
     * Returns true only for ACTION_SEND, whether or not parsing worked, which tells the caller to
     * finish. SHOW_NOTE and all other actions return false.
     */
    protected boolean processIncomingIntent(Intent intent){
        if(intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SEND)) {
                IntentSoupParser isp = new IntentSoupParser(thisActivity);
                if(isp.parse(intent)) {
                    // The shared text goes into the default notebook, whichever notebook was open.
                    loadDefaultNoteBook();
                    // The "n_" prefix is passed to getSaveKey for the save key; the type is the
                    // text note type used in the add-note menu.
                    TextNote note = new TextNote(NtcFileManager.getSaveKey("n_"), Note.TYPE_TEXTNOTE);
                    note.setTitle(isp.getTitle());
                    note.setText(isp.getText());
                    tableView.insertAndEdit(note.getType(), note);
                    // Cleared so the next onResume loads the default notebook again.
                    currentNoteBook = null;
                }else{
                    NtcGlobal.getInstance().toast(this, getResources().getString(R.string.error));
                }
                return true;
            } else if(intent.getAction().equals("SHOW_NOTE")){
                // Both extras must be present, though only id is read; it is used as the note's
                // save key.
                if(intent.hasExtra("id") && intent.hasExtra("type")) {
                    String id = intent.getStringExtra("id");
                    // Loading the default notebook first means the lookup searches that notebook.
                    loadDefaultNoteBook();
                    NoteStub note = currentNoteBook.getNoteStubBySaveKey(id);
                    if(note != null) {
                        // Returns false so the activity is not finished.
                        tableView.launchEditor(note, true, false, false);
                        return false;
                    }else{
                        NtcGlobal.getInstance().toast(this, getResources().getString(R.string.errorNoteNotFound));
                        return false;
                    }
                }
                // Reached when the extras are missing.
                NtcGlobal.getInstance().toast(this, getResources().getString(R.string.error));
            }
        }

        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Recorded so later configuration changes can be compared against it.
        currentOrientation = getResources().getConfiguration().orientation;

        final LinearLayout ad = (LinearLayout)findViewById(R.id.adView);

        if (handler == null) {
            handler = new Handler();
            // The banner setup runs 100 ms later rather than inline, and any exception in it is
            // only logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        LSSharedBannerView.getInstance().setAdId("ca-app-pub-0000000000000000~0000000000");
                        LSSharedBannerView.getInstance().setUnitId("ca-app-pub-0000000000000000/0000000000");
                        LSSharedBannerView.getInstance().setPubId("pub-0000000000000000");
                        LSSharedBannerView.getInstance().setPrivacyPolicyURL("https://www.vendor.example/privacy_app.php?app=noticus_free&lang=" + getResources().getString(R.string.country));
                        LSSharedBannerView.getInstance().setContext(thisActivity);
                        // onDeny and onUserWantsAdFree both end the app's own process, the second
                        // after presenting the pro version. Grant and error do nothing here.
                        LSSharedBannerView.getInstance().setDSGVOListener(new LSDSGVOListener() {
                            @Override
                            public void onGrant(boolean personalized) {

                            }

                            @Override
                            public void onDeny() {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }

                            @Override
                            public void onUserWantsAdFree() {
                                NtcGlobal.presentProVersion(MainActivity.this);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }

                            @Override
                            public void onError() {

                            }
                        });
                        LSSharedBannerView.getInstance().addToLayout(ad);
                        LSSharedBannerView.getInstance().setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // A loaded ad replaces the fallback. The fallback is removed from
                                // its parent and the field cleared, so a later failure can add a
                                // new one.
                                if(fakeAdWebView != null){
                                    try {
                                        ((ViewManager) fakeAdWebView.getParent()).removeView(fakeAdWebView);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    fakeAdWebView = null;
                                }
                                ad.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // The null check keeps repeated failures from stacking several
                                // fallback views in the container.
                                if (fakeAdWebView == null) {
                                    fakeAdWebView = new LSFakeAdView(thisActivity);
                                    // The height is 48 passed through NtcGlobal.dpToPx for this
                                    // context.
                                    fakeAdWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NtcGlobal.dpToPx(48, thisActivity)));
                                    fakeAdWebView.setOnAdClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            NtcGlobal.presentProVersion(MainActivity.this);
                                        }
                                    });
                                    ad.addView(fakeAdWebView);
                                    // The asset name includes the country string, so each
                                    // localization loads its own page.
                                    fakeAdWebView.loadAdAsset("inhousead_ntc_" + getResources().getString(R.string.country) + ".html");
                                }
                                ad.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdClosed() {

                            }

                            @Override
                            public void onAdLeftApplication() {

                            }

                            @Override
                            public void onAdOpened() {

                            }
                        });
                        LSSharedBannerView.getInstance().requestAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }

        // The notification channel is set up before every reminder is scheduled.
        if(!hasRescheduled){
            hasRescheduled = true;
            ReminderManager.initNotificationChannel(this);
            NtcGlobal.getInstance().getReminderManager().scheduleAll();
        }

        // The notebook is null on the first resume, after a share and after a CLEAR_TOP intent;
        // each of these leads to the default notebook.
        if(currentNoteBook == null){
            loadDefaultNoteBook();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        tableView.setSwipeToDeleteEnabled(prefs.getBoolean("swipetodelete", true));
        // The column count is stored as a string and parsed here; the default is 1.
        tableView.setColumns(Integer.parseInt(prefs.getString("preferredviewcolumns", "1")));
        tableView.setShowChangeDate(prefs.getBoolean("showchangedate", false));

        // Empty notes are removed on every resume. The count picks the singular or plural message,
        // and the notebook is saved only when something was deleted, so 0 deleted means no toast
        // and no save.
        int deleted = currentNoteBook.deleteEmptyNotes();
        if(deleted == 1){
            NtcGlobal.getInstance().toast(this, getResources().getString(R.string.deletedEmptyNote));
            currentNoteBook.save();
        }else if(deleted > 1){
            NtcGlobal.getInstance().toast(this, getResources().getString(R.string.deletedEmptyNotes));
            currentNoteBook.save();
        }

        // Sorting before reload makes the table show the notebook's chosen order.
        currentNoteBook.sort();
        tableView.reload();

        LSSharedBannerView.getInstance().onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Saving on every pause keeps changes made while the screen was showing.
        currentNoteBook.save();
        LSSharedBannerView.getInstance().onPause();
    }

    @Override
    protected void onNewIntent(Intent intent){
        // CLEAR_TOP clears the notebook so the next onResume reloads the default one.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0){
            currentNoteBook = null;
        }

        super.onNewIntent(intent);

        // Only intents that do not finish the activity can show the review prompt, and only with
        // at least 5 notes. After CLEAR_TOP the notebook is null here unless SHOW_NOTE loaded it,
        // so the prompt is skipped.
        if(!processIncomingIntent(intent)) {
            try
            {
                if(currentNoteBook != null && currentNoteBook.getSize() >= 5){
                    new LSReview(this, 7L, 120L, 20, "com.bravenix.noticus").trigger();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_insertnote) {
            // The chooser offers two note types: text note and checklist.
            final ArrayList<Integer> items = new ArrayList<>();
            items.add(Note.TYPE_TEXTNOTE);
            items.add(Note.TYPE_CHECKLIST);

            ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.file_chooser, R.id.text, items){
                // Each row's text from the adapter is replaced by an icon and a label chosen by
                // type; an unknown type keeps the default row.
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);

                    TextView tv = (TextView) v.findViewById(R.id.text);
                    ImageView img = (ImageView)v.findViewById(R.id.image);

                    switch(items.get(position)){
                        case Note.TYPE_TEXTNOTE:
                            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.iconnote_colored));
                            tv.setText(getResources().getString(R.string.textnote));
                            break;
                        case Note.TYPE_CHECKLIST:
                            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.iconchecklist_colored));
                            tv.setText(getResources().getString(R.string.checklist));
                            break;
                        default:
                            break;
                    }


                    return v;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.addNote));

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The index of the tapped row selects the type to insert and open for editing.
                    tableView.insertAndEdit(items.get(i));
                }
            });

            // create alert dialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;
        }else if (id == R.id.sortalphabetic) {
            // Sorting and saving before reload keep the list and storage in step.
            currentNoteBook.setItemOrder(NoteBook.ITEMORDER_ALPHABET);
            currentNoteBook.sort();
            currentNoteBook.save();
            this.invalidateOptionsMenu();
            tableView.reload();
        }else if (id == R.id.sortnewest) {
            currentNoteBook.setItemOrder(NoteBook.ITEMORDER_NEWEST_FIRST);
            currentNoteBook.sort();
            currentNoteBook.save();
            this.invalidateOptionsMenu();
            tableView.reload();
        }else if(id == R.id.sortoldest){
            currentNoteBook.setItemOrder(NoteBook.ITEMORDER_OLDEST_FIRST);
            currentNoteBook.sort();
            currentNoteBook.save();
            this.invalidateOptionsMenu();
            tableView.reload();
        } else if (id == R.id.action_emptytrash) {
            AlertDialog.Builder delete = new AlertDialog.Builder(this);
            delete.setTitle(getResources().getString(R.string.emptyTrash));
            delete.setMessage(getResources().getString(R.string.emptyTrashExplain));
            delete.setPositiveButton(getResources().getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs only after confirmation: all trashed notes are deleted and saved, and
                    // the table is reloaded before the message.
                    currentNoteBook.deleteAll();
                    currentNoteBook.save();
                    tableView.reload();

                    NtcGlobal.getInstance().snack(tableView, getResources().getString(R.string.trashEmptied), Snackbar.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });
            delete.setNegativeButton(getResources().getString(R.string.no).toUpperCase(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = delete.create();
            alert.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the table to the default notebook. The menu refresh shows the add-note action,
     * which is hidden for the other notebook types.
     */
    public void loadDefaultNoteBook(){
        currentNoteBook = rootDataObject.loadDefaultNoteBook();
        tableView.setNoteBook(currentNoteBook);
        tableView.reload();
        this.invalidateOptionsMenu();
        setTitle(getResources().getString(R.string.titleDefaultNoteBook));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an actual orientation change triggers a new banner request, and only once consent
        // has been given.
        if(currentOrientation != newConfig.orientation) {
            if(LSSharedBannerView.getInstance().isHadOneConsent()) {
                LSSharedBannerView.getInstance().requestAd();
            }

            currentOrientation = newConfig.orientation;
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_default) {
            loadDefaultNoteBook();
        } else if (id == R.id.nav_archive) {
            currentNoteBook = rootDataObject.loadArchive();
            tableView.setNoteBook(currentNoteBook);
            tableView.reload();
            this.invalidateOptionsMenu();
            setTitle(getResources().getString(R.string.titleArchive));
        } else if (id == R.id.nav_trashbin) {
            currentNoteBook = rootDataObject.loadTrashbin();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // trashpurge holds a number of days as a string, and 0, the default, turns purging
            // off. With 30, notes trashed more than 30 days ago are deleted, and the trash is
            // saved only if any were.
            int autoJanitorDays = Integer.parseInt(prefs.getString("trashpurge", "0"));
            if(autoJanitorDays > 0){
                if(currentNoteBook.deleteTrashedOlderThanDays(autoJanitorDays) > 0) currentNoteBook.save();
            }

            tableView.setNoteBook(currentNoteBook);
            tableView.reload();
            this.invalidateOptionsMenu();
            setTitle(getResources().getString(R.string.titleTrashBin));
        } else if (id == R.id.nav_manage) {
            // Settings and About open their own screens without changing the current notebook.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every choice.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void launchEditor(NoteStub note, Intent intent, boolean readOnly){
        // Request code 1 is matched in onActivityResult; the note and readOnly arguments are not
        // used.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Any return from the editor, whatever the result code, tells the table its
                // notebook may have changed.
                tableView.notifyNotebookChange();
                break;
        }
    }
}
