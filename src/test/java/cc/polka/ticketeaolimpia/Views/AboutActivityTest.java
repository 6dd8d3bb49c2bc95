/*
 * Checks that the about screen's layout shows the app name and then the about text as its first
 * two children, and that the home item finishes the activity.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends ServerTestCase {

    @Test
    public void showsTheAppNameAndAboutTextAndUpCloses() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The layout given to setContentView is the first child of android.R.id.content, and the
        // name and text views are that layout's first two children.
        ViewGroup root = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(about.getString(R.string.about_text), ((TextView) root.getChildAt(1)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
