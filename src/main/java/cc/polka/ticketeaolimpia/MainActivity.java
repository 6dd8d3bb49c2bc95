/*
 * Hosts the app's main screen: a navigation drawer beside a content area that shows an
 * EventsFragment. The drawer holds the signed-in user's name and email, a collapsible account
 * submenu and a main menu. onCreate builds the drawer and its ActionBarDrawerToggle, and
 * onPostCreate then syncs the toggle, fills both drawer lists and loads the events fragment. Taps
 * on either list are routed by row position to other activities. The action bar home button opens
 * or closes the drawer, and reload swaps in a fresh events fragment. Logging out from the submenu
 * clears stored preferences and returns to AuthActivity.
 */
package cc.polka.ticketeaolimpia;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

import polka.adapters.PLKListViewAdapter;
import polka.database.PLKSharedPreferences;

/**
 * Main Container Activity
 * Contains Menu and Main Content
 */
public class MainActivity extends SherlockFragmentActivity implements DrawerLayout.DrawerListener {

    /**
     * Root drawer layout, looked up once in onCreate and used by every open and close call
     * together with menu.
     */
    DrawerLayout drawer;
    /**
     * Links the drawer to the action bar home icon; it must receive configuration changes and
     * drawer events to keep the icon in step.
     */
    ActionBarDrawerToggle drawer_toggle;
    /**
     * The drawer pane itself, passed to isDrawerOpen, openDrawer and closeDrawer.
     */
    LinearLayout menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        drawer.setDrawerListener(this);
        drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START); // set a custom shadow that overlays the main content when the drawer opens

        menu = (LinearLayout) findViewById(R.id.menu);

        // The anonymous subclass only calls the base callbacks, so it behaves as a plain toggle;
        // R.drawable.ic_drawer is the indicator drawn on the home button.
        drawer_toggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };
        // From here the drawer reports its open, close and slide events to drawer_toggle, which
        // animates the home indicator.
        drawer.setDrawerListener(drawer_toggle);

        // Shows the indicator and makes the home button deliver android.R.id.home, which
        // onOptionsItemSelected uses to toggle the drawer.
        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlock().getActionBar().setHomeButtonEnabled(true);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after any saved state is restored, so the indicator matches whether the drawer is
        // open.
        drawer_toggle.syncState();

        // Every time the activity is created, both lists are rebuilt and a new EventsFragment
        // replaces whatever the content area holds, with no back-stack entry.
        createMenuItems();
        createInfoAndSubmenuItems();
        setFragment(new EventsFragment(), false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the action bar items, including the reload item handled in
        // onOptionsItemSelected.
        getSupportMenuInflater().inflate(R.menu.main_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true; any other id returns false, so the framework keeps looking
        // for a handler.
        boolean act = true;

        switch (item.getItemId()) {
            case android.R.id.home:

                // Checks the drawer's current state, so repeated home taps alternate between open
                // and closed.
                if (drawer.isDrawerOpen(menu)) {
                    drawer.closeDrawer(menu);
                } else {
                    drawer.openDrawer(menu);
                }

                break;

            case R.id.reload:
                // Reload is a plain replace with no back-stack entry, so back doesn't return to
                // the previous list; setFragment also closes the drawer.
                setFragment(new EventsFragment(), false);
                break;

            case R.id.favorites:
                gotoActivity(FavoritesActivity.class);
                break;

            default:

                act = false;
                break;
        }

        return act;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle refresh its indicator for the new configuration.
        drawer_toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Each DrawerListener callback passes its event straight to drawer_toggle.
        drawer_toggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawer_toggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        drawer_toggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        drawer_toggle.onDrawerStateChanged(newState);
    }

    // User info / Submenu / Logout

    private void createInfoAndSubmenuItems() {
        final RelativeLayout userinfo = (RelativeLayout) findViewById(R.id.userinfo);
        TextView userinfo_name = (TextView) findViewById(R.id.userinfo_name);
        TextView userinfo_email = (TextView) findViewById(R.id.userinfo_email);

        // Name and email are cast to String, so a missing key leaves the view empty and a
        // non-String value throws ClassCastException.
        Map<String, ?> userdata = PLKSharedPreferences.getValue(this);
        userinfo_name.setText((String) userdata.get("username"));
        userinfo_email.setText((String) userdata.get("email"));

        final ListView submenu = (ListView) findViewById(R.id.submenu);
        submenu.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Positions are resolved in onSubMenuItemClicked, so they depend on the order of
                // the adapter.add calls below.
                onSubMenuItemClicked(position);
            }
        });

        final ToggleButton submenu_toggle = (ToggleButton) findViewById(R.id.submenu_toggle);

        submenu_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its own checked state before this listener runs, so checked
                // shows the submenu and unchecked hides it.
                if (!submenu_toggle.isChecked()) {
                    submenu.setVisibility(View.GONE);
                } else {
                    submenu.setVisibility(View.VISIBLE);
                }
            }
        });

        userinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the user info block flips the toggle, then shows or hides the submenu
                // as the toggle's own tap does.
                submenu_toggle.toggle();
                if (!submenu_toggle.isChecked()) {
                    submenu.setVisibility(View.GONE);
                } else {
                    submenu.setVisibility(View.VISIBLE);
                }
            }
        });

        // submenu

        PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.main_activity_drawer_menu_item, new PLKListViewAdapter.Listener() {

            @Override
            public void onAdapterCreateView(int position, View row, Object item) {
                TextView caption = (TextView) row.findViewById(R.id.caption);
                caption.setTextColor(getResources().getColor(R.color.text_white));
            }

            @Override
            public void onAdapterCreatedView(int position, View row, Object item) {
                HashMap<String, Object> hash = (HashMap<String, Object>) item;
                ImageView ico = (ImageView) row.findViewById(R.id.ico);
                TextView caption = (TextView) row.findViewById(R.id.caption);

                // Unboxes the drawable id, so an item without "ico" would throw
                // NullPointerException here.
                ico.setImageResource((Integer) hash.get("ico"));
                caption.setText((String) hash.get("caption"));
                caption.setTextColor(getResources().getColor(R.color.very_very_light_gray));
            }
        });
        // Each row is a HashMap with an Integer drawable id under "ico" and a String under
        // "caption". The order (profile, how to buy, PIN, logout) must match cases 0 to 3 of
        // onSubMenuItemClicked.
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.submenu_ico_editar);
                put("caption", "Ver mis datos");
            }
        });
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.submenu_ico_buy);
                put("caption", "Como comprar");
            }
        });
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.submenu_ico_pin);
                put("caption", "Mi PIN Ticketea");
            }
        });
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.submenu_ico_logout);
                put("caption", "Cerrar sesión");
            }
        });

        submenu.setAdapter(adapter);

    }

    // Menu

    private void createMenuItems() {
        ListView menuitems = (ListView) findViewById(R.id.menuitems);
        menuitems.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Positions are resolved in onMenuItemClicked, in the same order as the items
                // added below.
                onMenuItemClicked(position);
            }
        });

        PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.main_activity_drawer_menu_item, new PLKListViewAdapter.Listener() {

            @Override
            public void onAdapterCreateView(int position, View row, Object item) {

            }

            @Override
            public void onAdapterCreatedView(int position, View row, Object item) {
                HashMap<String, Object> hash = (HashMap<String, Object>) item;
                ImageView ico = (ImageView) row.findViewById(R.id.ico);
                TextView caption = (TextView) row.findViewById(R.id.caption);

                // A row with a String under "divisor" is drawn as a bold black section header with
                // no icon; none of the four items added here has that key, so all of them take the
                // else branch.
                String divisor = (String) hash.get("divisor");

                if (divisor != null) {
                    ico.setImageBitmap(null);
                    caption.setText(divisor);
                    caption.setTextColor(getResources().getColor(R.color.text_black));
                    caption.setTypeface(null, Typeface.BOLD);
                } else {
                    // Ordinary rows make the icon visible and show it with a dark gray caption.
                    ico.setVisibility(View.VISIBLE);
                    ico.setImageResource((Integer) hash.get("ico"));
                    caption.setText((String) hash.get("caption"));
                    caption.setTextColor(getResources().getColor(R.color.text_dark_gray));
                }

            }
        });
        // Order: help, redeemed list, points of sale, about; this must match cases 0 to 3 of
        // onMenuItemClicked.
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.menu_ico_ayuda);
                put("caption", "Ayuda");
            }
        });
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.menu_ico_canjes);
                put("caption", "Mis canjes");
            }
        });
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.menu_ico_puntos);
                put("caption", "Puntos de venta");
            }
        });
        adapter.add(new HashMap<String, Object>() {
            {
                put("ico", R.drawable.menu_ico_about);
                put("caption", "Acerca de");
            }
        });

        menuitems.setAdapter(adapter);

    }

    // Fragments

    public void setFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction  fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever R.id.content holds; without the back-stack entry the previous fragment
        // is discarded for good.
        fragmentTransaction.replace(R.id.content, fragment);

        if (addToBackStack) {
            // The entry is named after fragment.toString(), and pressing back undoes this replace.
            fragmentTransaction.addToBackStack(fragment.toString());
        }

        // commit schedules the change rather than applying it at once, and it throws
        // IllegalStateException if called after the activity's state has been saved.
        fragmentTransaction.commit();

        // Every content change made through here also hides the drawer.
        drawer.closeDrawer(menu);
    }

    public void gotoActivity(Class<?> className) {
        // Starts the target on top of this activity without finishing it, so back returns to the
        // main screen.
        Intent intent = new Intent(this, className);
        startActivity(intent);
    }

    protected void onMenuItemClicked(int position) {
        // Cases follow the row order built in createMenuItems; any other position does nothing.
        switch (position) {
            case 0:
                gotoActivity(HelpActivity.class);
                break;

            case 1:
                gotoActivity(RedeemedListActivity.class);
                break;

            case 2:
                gotoActivity(PuntosVentaActivity.class);
                break;

            case 3:
                gotoActivity(AboutActivity.class);
                break;

            default:
                break;
        }
    }

    protected void onSubMenuItemClicked(int position) {

        switch (position) {
            case 0:
                gotoActivity(UpdateProfileActivity.class);
                break;

            case 1:
                gotoActivity(HelpBuyActivity.class);
                break;

            case 2:
                gotoActivity(MyPinActivity.class);
                break;

            case 3:
                // Logout removes the stored user data that createInfoAndSubmenuItems reads before
                // the auth screen is shown.
                PLKSharedPreferences.clear(this);

                Intent intent = new Intent(this, AuthActivity.class);
                // CLEAR_TOP removes activities above an existing AuthActivity, and finish() then
                // drops this screen from the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            	finish();
                break;

            default:
                break;
        }

    }

}
