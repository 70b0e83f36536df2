/*
 * Extracts a title and body text from an incoming Intent, trying in order the EXTRA_TEXT string, a
 * direct file read of the data URI's path, and a ContentResolver stream. Paths that resolve inside
 * the app's own data directory are skipped on both file-based routes. Each parse call resets title
 * and text, and the getters return whatever the last call produced.
 */
package de.bravenix.noticus;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IntentSoupParser {
    private String title = "";
    private String text = "";
    private Context context = null;

    public IntentSoupParser(Context context) {
        super();
        this.context = context;
    }

    /**
     * Both paths are made canonical before the prefix test, so "." or ".." segments and symbolic
     * links are resolved first. Adding the separator stops a sibling such as "/d/appx" from
     * matching base "/d/app". A null path or an IOException counts as inside, so callers skip it.
     */
    private boolean isAppDataPath(String path) {
        if (path == null) return true;
        try {
            String base = new File(this.context.getApplicationInfo().dataDir).getCanonicalPath();
            String p = new File(path).getCanonicalPath();
            return p.equals(base) || p.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The first line becomes the title only when there are several lines and it is at most 20
     * characters once trimmed. The remaining lines are joined with "\n". For example,
     * "Shopping\nmilk\neggs" gives title "Shopping" and text "milk\neggs", while one-line content
     * leaves the title empty. Text is appended to, so parse must reset it first.
     */
    private void processText(String content) {
        String[] lines = content.split("\n");
        int i = 0;
        if (lines.length > 1 && lines[0].trim().length() <= 20) {
            this.title = lines[0].trim();
            i++;
        }
        for (; i < lines.length; i++) {
            if (this.text.length() > 0) this.text += "\n";
            this.text += lines[i];
        }
    }

    public boolean parse(Intent intent) {
        if (intent == null) return false;
        this.title = "";
        this.text = "";
        String content = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (content != null && content.length() > 0)
        {
            this.processText(content);
            return true;
        }
        // For a content URI, getPath is not a real file, so FileInputStream throws. The exception
        // is printed and control falls through to the ContentResolver route.
        if (intent.getData() != null && !isAppDataPath(intent.getData().getPath())) try {
            Uri u = intent.getData();
            FileInputStream fs = new FileInputStream(u.getPath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs));
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                // readLine strips line terminators, so each line is re-ended with "\n", which
                // turns "\r\n" into "\n".
                sb.append(line).append('\n');
                line = reader.readLine();
            }
            reader.close();
            content = sb.toString();
            if (content.length() > 0)
            {
                this.processText(content);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only file-scheme URIs inside the app data directory are excluded here. Content URIs and
        // other schemes are opened through the ContentResolver.
        if (intent.getData() != null
                && !(ContentResolver.SCHEME_FILE.equals(intent.getData().getScheme()) && isAppDataPath(intent.getData().getPath()))) try {
            Uri u = intent.getData();
            InputStream fs = this.context.getContentResolver().openInputStream(u);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs));
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
            reader.close();
            content = sb.toString();
            if (content.length() > 0)
            {
                this.processText(content);
                return true;
            }
            // Empty content ends the attempt without trying anything else.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
