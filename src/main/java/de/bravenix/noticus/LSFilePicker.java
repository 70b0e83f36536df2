/*
 * Shows a full-screen dialog for browsing external storage and choosing one file, optionally
 * limited to given extensions. show builds the dialog from a layout and calls navigateTo.
 * navigateTo lists the readable, non-hidden folders and files of a path into currentPathContent
 * and rebuilds the list adapter. Item clicks either navigate or mark a file selected, and the OK
 * button hands the selection to the listener. isVisible blocks a second dialog while one is open
 * or a permission request is pending, and hide, cancel or the permission answer clear it.
 */
package de.bravenix.noticus;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class LSFilePicker {
    private Dialog overlay = null;
    private File currentPath = null;
    /**
     * Row i of the list shows entry i of this array: an optional parent entry first, then sorted
     * folders, then sorted files.
     */
    private File[] currentPathContent = null;

    private boolean isVisible = false;
    private String[] extensions = null;
    private ListView listView = null;
    private Activity activity = null;
    private String title = null;
    private LSPermissions permissions = null;

    private File selectedFile = null;
    private Button okButton = null;
    private LSFilePickerListener listener = null;

    private TextView pathView = null;

    LSFilePicker(Activity activity) {
        this.activity = activity;
    }


    /**
     * isVisible is set before asking, so repeated calls while the request is pending do nothing;
     * the grant callback clears it again because show returns early while it is set.
     */
    public void requestPermissionAndShow(final File path, final String[] extensions) {
        if (isVisible) return;

        isVisible = true;

        if (permissions == null) permissions = new LSPermissions(activity);
        // Passing null as the explanation makes LSPermissions request directly, with no rationale
        // dialog first.
        permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, new LSPermissionListener() {
            @Override
            public void onGrant() {
                isVisible = false;
                LSFilePicker.this.show(path, extensions);
            }

            @Override
            public void onDeny() {
                isVisible = false;
            }
        }, null);
    }

    public void show(final File path, final String[] extensions) {
        if (isVisible) return;

        // Clearing the previous selection keeps an earlier pick from being confirmed in the new
        // dialog.
        this.selectedFile = null;
        isVisible = true;
        this.extensions = extensions;
        overlay = new Dialog(activity);
        LayoutInflater overlayLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearlayout = new LinearLayout(this.activity);
        LinearLayout.LayoutParams linearlayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearlayout.setLayoutParams(linearlayoutparams);

        // With attachToRoot false, linearlayout only supplies layout params here; it is added as a
        // child of the dialog layout further down.
        RelativeLayout dialogLayout = (RelativeLayout) overlayLayoutInflater.inflate(R.layout.file_chooser_dialog, linearlayout, false);

        listView = (ListView)dialogLayout.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes this array directly, which matches the rows because the
                // adapter's getView and getCount read the same array.
                File f = LSFilePicker.this.currentPathContent[position];

                // a null entry stands for the parent directory
                if (f != null) {
                    if (f.isDirectory()) {
                        LSFilePicker.this.navigateTo(new File(LSFilePicker.this.currentPath, f.getName()));
                    } else {
                        LSFilePicker.this.setSelectedFile(f);
                    }
                } else {
                    // If this yields null or an unreadable folder, navigateTo falls back to the
                    // external storage root.
                    LSFilePicker.this.navigateTo(LSFilePicker.this.currentPath.getParentFile());
                }
            }
        });

        TextView titleTextView = (TextView) dialogLayout.findViewById(R.id.titleView);
        // The title is read only here, so setTitle must come before show to take effect.
        if (this.title != null) {
            titleTextView.setText(this.title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) dialogLayout.findViewById(R.id.buttonCancel);
        this.okButton = (Button) dialogLayout.findViewById(R.id.buttonOk);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LSFilePicker.this.hide();
            }
        });
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does nothing until a file is selected; after onPick the dialog is hidden.
                if (LSFilePicker.this.selectedFile != null) {
                    if (LSFilePicker.this.listener != null) {
                        LSFilePicker.this.listener.onPick(LSFilePicker.this.selectedFile);
                    }
                    LSFilePicker.this.hide();
                }
            }
        });


        pathView = (TextView) dialogLayout.findViewById(R.id.pathView);

        dialogLayout.addView(linearlayout);

        // A back press or an outside tap cancels the dialog without going through hide, so the
        // flag is reset here.
        overlay.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LSFilePicker.this.isVisible = false;
                if(LSFilePicker.this.listener != null){
                    LSFilePicker.this.listener.onCancel();
                }
            }
        });
        // requestWindowFeature must precede setContentView, otherwise Android throws.
        overlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlay.setContentView(dialogLayout);
        overlay.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // navigateTo uses listView, okButton and pathView, so it runs only after they are assigned
        // above.
        this.navigateTo(path);
        overlay.show();
    }

    /**
     * Drops the view references so the next show starts fresh; listener.onCancel runs whenever an
     * open dialog is dismissed here, including right after a pick via OK.
     */
    public void hide() {
        if (overlay != null) {
            overlay.dismiss();

            overlay = null;
            pathView = null;

            listView = null;
            okButton = null;
            if (listener != null) {
                listener.onCancel();
            }
        }
        isVisible = false;
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;

        // okButton exists only while the dialog is shown, so the button is touched only when
        // isVisible.
        if (isVisible) {
            if (this.selectedFile == null) {
                this.okButton.setEnabled(false);
            } else {
                this.okButton.setEnabled(true);
            }
        }
    }


    public void navigateTo(File path) {
        // A null or unreadable path, e.g. a deleted folder, falls back to the external storage
        // root.
        if (path != null && path.canRead()) {
            this.currentPath = path;
        } else {
            this.currentPath = Environment.getExternalStorageDirectory();
        }


        // listFiles returns null when the path can't be listed; the null checks below then use an
        // empty array.
        File[] dirsf = this.currentPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (pathname.isDirectory() && pathname.canRead() && !pathname.isHidden());
            }
        });
        File[] filesf = this.currentPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) return false;
                if (!pathname.canRead() || pathname.isHidden()) return false;

                // A null or empty extension list accepts every readable, visible file.
                if (LSFilePicker.this.extensions == null || LSFilePicker.this.extensions.length == 0) return true;

                // Matching uses the lowercased name plus a leading dot, so extensions must be
                // lowercase without a dot: "pdf" matches "Report.PDF", but ".pdf" or "PDF" match
                // nothing.
                String lcname = pathname.getName().toLowerCase();

                for (String extension : LSFilePicker.this.extensions) {

                    if (lcname.endsWith("." + extension)) {
                        return true;
                    }
                }

                return false;
            }
        });

        if (dirsf == null) {
            dirsf = new File[0];
        } else {
            Arrays.sort(dirsf);
        }

        if (filesf == null) {
            filesf = new File[0];
        } else {
            Arrays.sort(filesf);
        }

        String parentDir = this.currentPath.getParent();
        // The ".." row appears only when a readable parent exists, so it is omitted at the
        // filesystem root.
        boolean dirAddon = (parentDir != null && this.currentPath.getParentFile() != null && this.currentPath.getParentFile().canRead());

        // Example: 2 folders, 3 files and a parent give 6 rows, with null at 0, folders at 1–2 and
        // files at 3–5.
        currentPathContent = new File[dirsf.length + filesf.length + (dirAddon ? 1 : 0)];

        // z is the next free slot and advances even past a null entry, keeping indices aligned
        // with the array length.
        int z = 0;
        if (dirAddon) {
            currentPathContent[0] = null;
            z = 1;
        } else {
            z = 0;
        }

        for (int i = 0; i < dirsf.length; i++) {
            if (dirsf[i] != null) {
                currentPathContent[z] = dirsf[i];
            }
            z++;
        }

        for (int i = 0; i < filesf.length; i++) {
            if (filesf[i] != null) {
                currentPathContent[z] = filesf[i];
            }
            z++;
        }

        final File[] bothFinal = currentPathContent;

        // Each navigation clears the selection, which disables OK.
        this.setSelectedFile(null);

        // The filesf array given to the adapter is not used for rows; getCount and getView are
        // overridden to read bothFinal instead.
        listView.setAdapter(new ArrayAdapter<File>(activity, R.layout.file_chooser, filesf) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;

                if (view == null) {
                    LayoutInflater listLayoutInflater = (LayoutInflater) LSFilePicker.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = listLayoutInflater.inflate(R.layout.file_chooser, parent, false);
                }

                TextView textView = (TextView) view.findViewById(R.id.text);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);

                if (textView != null) {
                    // A null entry is the parent row; isFile picks the file icon, and anything
                    // else gets the folder icon.
                    if (bothFinal[position] != null) {
                        textView.setText(bothFinal[position].getName());
                        if (bothFinal[position].isFile()) {
                            imageView.setImageResource(R.drawable.lsfile_file);
                        } else {
                            imageView.setImageResource(R.drawable.lsfile_folder);
                        }
                    } else {
                        textView.setText("..");
                        imageView.setImageResource(R.drawable.lsfile_parent);
                    }
                }

                return view;
            }

            @Override
            public int getCount() {
                return bothFinal.length;
            }
        });

        this.pathView.setText(this.currentPath.getPath());
    }


    public void setListener(LSFilePickerListener listener) {
        this.listener = listener;
    }


    public void setTitle(String title) {
        this.title = title;
    }

}
