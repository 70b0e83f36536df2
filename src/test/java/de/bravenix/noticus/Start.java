/*
 * Runs MainActivity through setup, then prints the window title, the title and text of each
 * laid-out row of the note list, and the empty-note text when it is visible. It then draws the
 * decor view into an ARGB_8888 bitmap of the window's size and saves it as a PNG at full quality.
 */
package de.bravenix.noticus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches MainActivity as Android would, prints what the screen shows and
 * writes target/start.png. Kept out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        NoteTableView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.text)).getText());
        }
        TextView empty = activity.findViewById(R.id.emptyNote);
        if (empty.getVisibility() == View.VISIBLE) System.out.println(empty.getText());

        View window = activity.getWindow().getDecorView();
        // Drawing real pixels relies on the NATIVE graphics mode set on the class.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // no target folder exists there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
