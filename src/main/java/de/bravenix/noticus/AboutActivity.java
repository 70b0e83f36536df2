/*
 * Shows the about layout with the installed package's version name filled in, and starts
 * LSBubbleActivity when the icon view is tapped.
 */
package de.bravenix.noticus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the app's icon, name and version. A tap on the icon opens the bubble.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The version name comes from the package manager's entry for this very package; if the
        // lookup throws, the trace is printed and the view keeps whatever text the layout gives
        // it.
        try {
            ((TextView) findViewById(R.id.aboutVersion)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.aboutIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, LSBubbleActivity.class));
            }
        });
    }
}
