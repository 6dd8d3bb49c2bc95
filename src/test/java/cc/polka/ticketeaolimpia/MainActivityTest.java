/*
 * Robolectric tests of MainActivity against the backend that ServerTestCase starts. Before each
 * test, a new user is registered with a distinct cédula and logged in, so its token and name sit
 * in preferences, and then the activity is set up. The tests read the drawer's user header, its
 * main and account menus, and the events list that the content fragment loads. They then check
 * which activity each row, the reload and favorites items, and the home button lead to. Helpers
 * populate list rows, idle the main looper before reading the fragment, and step the drawer
 * animation by hand.
 */
package cc.polka.ticketeaolimpia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Views.AboutActivity;
import cc.polka.ticketeaolimpia.Views.AuthActivity;
import cc.polka.ticketeaolimpia.Views.EventsFragment;
import cc.polka.ticketeaolimpia.Views.FavoritesActivity;
import cc.polka.ticketeaolimpia.Views.HelpActivity;
import cc.polka.ticketeaolimpia.Views.HelpBuyActivity;
import cc.polka.ticketeaolimpia.Views.MyPinActivity;
import cc.polka.ticketeaolimpia.Views.PuntosVentaActivity;
import cc.polka.ticketeaolimpia.Views.RedeemedListActivity;
import cc.polka.ticketeaolimpia.Views.UpdateProfileActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import polka.database.PLKSharedPreferences;

public class MainActivityTest extends ServerTestCase {

    private static int users;
    private MainActivity main;
    private JSONObject user;

    @Before
    public void open() throws Exception {
        // users is static, so each test gets a new cédula (300001, 300002, ...), and the backend,
        // shared by the whole class, never sees one twice.
        user = register("30000" + ++users);
        logIn(user);
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private ListView list(int id) {
        ListView list = (ListView) main.findViewById(id);
        // The shadow lays out the adapter's rows, so getChildAt returns views only after this
        // call.
        shadowOf(list).populateItems();
        return list;
    }

    private String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private Fragment content() {
        // Fragment transactions run on the main looper, so idling first lets findFragmentById see
        // a fragment that was just swapped in.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String opened(ListView list, int row) {
        // Passes the row index as both position and id, then returns the class of the activity
        // that the click started, taking that intent off the queue.
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private boolean pressHome() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Runs 60 frames of 16 ms, about a second, calling computeScroll on each so the drawer's
        // scroller reaches its end before isDrawerOpen is read.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(main.findViewById(R.id.menu));
    }

    @Test
    public void drawerShowsTheUserAndMenusAndTheEventsLoad() throws Exception {
        assertEquals("Ana " + user.getString("lastname"), ((TextView) main.findViewById(R.id.userinfo_name)).getText().toString());
        assertEquals(user.getString("email"), ((TextView) main.findViewById(R.id.userinfo_email)).getText().toString());
        View submenu = main.findViewById(R.id.submenu);
        assertEquals(View.GONE, submenu.getVisibility());
        main.findViewById(R.id.submenu_toggle).performClick();
        assertEquals(View.VISIBLE, submenu.getVisibility());
        main.findViewById(R.id.submenu_toggle).performClick();
        assertEquals(View.GONE, submenu.getVisibility());
        ListView menu = list(R.id.menuitems);
        assertEquals(4, menu.getCount());
        String[] captions = {"Ayuda", "Mis canjes", "Puntos de venta", "Acerca de"};
        for (int i = 0; i < 4; i++) assertEquals(captions[i], rowText(menu, i, R.id.caption));

        EventsFragment events = (EventsFragment) content();
        waitFor(() -> events.getListAdapter() != null);
        ListView rows = events.getListView();
        shadowOf(rows).populateItems();
        assertEquals(4, rows.getCount());
        assertEquals("Deportivo vs Atlético", rowText(rows, 0, R.id.name));
        assertEquals("14/09/2025", rowText(rows, 0, R.id.txt_date));
        assertEquals("16:00", rowText(rows, 0, R.id.txt_hour));
        assertEquals("Noche de Rock en Asunción", rowText(rows, 1, R.id.name));
        for (int id : new int[] {R.id.desc_short, R.id.txt_date, R.id.txt_hour}) {
            // Row 1's short description, date and hour views are hidden, while row 0 shows its
            // date and hour.
            assertEquals(View.GONE, rows.getChildAt(1).findViewById(id).getVisibility());
        }
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        // Tapping a row starts the next screen with the event as JSON in the "json" extra; row 2
        // carries eid 201.
        assertEquals(201, new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("json")).getInt("eid"));

        shadowOf(main).clickMenuItem(R.id.reload);
        // Reload puts in a new EventsFragment instead of refreshing the old one.
        assertNotSame(events, content());
        assertTrue(content() instanceof EventsFragment);
        // The first home press opens the drawer and the second closes it.
        assertTrue(pressHome());
        assertEquals(false, pressHome());
    }

    @Test
    public void drawerRowsAndFavoritesOpenTheirScreensAndLogoutClearsTheUser() {
        ListView menu = list(R.id.menuitems);
        Class<?>[] screens = {HelpActivity.class, RedeemedListActivity.class, PuntosVentaActivity.class, AboutActivity.class};
        for (int i = 0; i < 4; i++) assertEquals(screens[i].getName(), opened(menu, i));
        ListView submenu = list(R.id.submenu);
        Class<?>[] account = {UpdateProfileActivity.class, HelpBuyActivity.class, MyPinActivity.class, AuthActivity.class};
        // The fourth account row, which opens AuthActivity, acts as logout: it finishes
        // MainActivity and removes the stored token.
        for (int i = 0; i < 4; i++) assertEquals(account[i].getName(), opened(submenu, i));
        assertTrue(main.isFinishing());
        assertEquals(null, PLKSharedPreferences.getValue(main, "token"));

        shadowOf(main).clickMenuItem(R.id.favorites);
        assertEquals(FavoritesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
