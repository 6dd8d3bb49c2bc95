/*
 * Shows the about screen and lets the action bar's home button act as Back. onCreate sets the
 * layout, turns on the up caret and home button with the about icon, then reports a screen hit
 * named "AboutActivity" through GATracker. onOptionsItemSelected maps the home item to
 * onBackPressed.
 */
package cc.polka.ticketeaolimpia.Views;

import android.os.Bundle;

import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the app's name and a short text about it.
 */
public class AboutActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.views_about_activity);

        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlock().getActionBar().setHomeButtonEnabled(true);
        getSherlock().getActionBar().setIcon(R.drawable.menu_ico_about);

        GATracker.send(this, "AboutActivity", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // The home item still falls through to the superclass after going back, so the superclass
        // decides the returned value.
        return super.onOptionsItemSelected(item);
    }
}
