/*
 * Covers the redeem flow of EventActivity. The owner account opens event 201, picks the first seat
 * option, toggles members and enters its server PIN. After the success dialog it must land on
 * EventRedeemCodeActivity, with the tickets also stored under "redeemed" in shared preferences.
 * Other tests cover a user offered a call instead, an empty selection or wrong PIN that stores
 * nothing, and an event whose members were redeemed beforehand, where the button opens the codes
 * directly. The helpers share the event and token fields, so open, or an explicit logIn, must run
 * before view, chooseOption, toggle or pin.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import polka.database.PLKSharedPreferences;

public class EventActivityTypeRedeemTest extends ServerTestCase {

    private static JSONObject owner;
    private EventActivity event;
    private String token;

    @BeforeClass
    public static void registerOwner() throws Exception {
        owner = register("1234567");
    }

    private TextView view(int id) {
        return (TextView) event.findViewById(id);
    }

    /**
     * Scans the list for the matching eid with no bound, so an eid that is not listed ends in a
     * JSONException past the last index. The activity is built from that entry's JSON, and the
     * test waits for layout_content to be VISIBLE before any button or caption is read.
     */
    private void open(JSONObject user, int eid) throws Exception {
        token = logIn(user);
        JSONArray events = api("eventos/geteventlist", new JSONObject().put("token", token)).getJSONArray("data");
        int i = 0;
        while (events.getJSONObject(i).getInt("eid") != eid) i++;
        event = Robolectric.buildActivity(EventActivity.class,
                new Intent(app(), EventActivity.class).putExtra("json", events.getJSONObject(i).toString())).setup().get();
        waitFor(() -> event.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
    }

    /** Clicks the button, picks "Platea Norte" and returns the members dialog. */
    private Dialog chooseOption() {
        view(R.id.submit).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Platea Norte", shadowOf(options).getItems()[0]);
        // Tapping item 0 opens the members dialog, which is then the latest dialog. Its rows are
        // populated so that toggle can click them by index.
        shadowOf(options).clickOnItem(0);
        Dialog members = ShadowDialog.getLatestDialog();
        shadowOf((ListView) members.findViewById(R.id.listView)).populateItems();
        return members;
    }

    /**
     * Returns the resource id of the row's status icon after the click. Two calls on the same row
     * therefore give check_1 and then check_0 as the selection flips.
     */
    private int toggle(Dialog members, int row) {
        ListView list = (ListView) members.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.img_status)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Accept opens a PIN prompt whose custom view is the EditText. The positive button then
     * submits whatever was typed into it.
     */
    private void sendPin(Dialog members, String pin) {
        members.findViewById(R.id.btn_accept).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(pin);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Uses whichever token was last set, by open or by the test itself.
     */
    private String pin() throws Exception {
        return api("usuarios/GetMyPIN", new JSONObject().put("token", token)).getString("pin");
    }

    @Test
    public void redeemsWithOptionMembersAndPinThenOpensTheCodes() throws Exception {
        open(owner, 201);
        assertEquals("Puedes canjear tus entradas.", view(R.id.txt_caption).getText().toString());
        assertEquals("Canjear entrada", view(R.id.submit).getText().toString());

        Dialog members = chooseOption();
        // Rows 0 and 1 are both checked, then row 1 is unchecked again. Only row 0 stays selected,
        // which is why exactly one ticket comes back.
        assertEquals(R.drawable.fav_ico_check_1, toggle(members, 0));
        assertEquals(R.drawable.fav_ico_check_1, toggle(members, 1));
        assertEquals(R.drawable.fav_ico_check_0, toggle(members, 1));
        sendPin(members, pin());
        waitFor(() -> "Entrada canjeada".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the OK handler. Without it, the started
        // intent and isFinishing would not be observable yet.
        shadowOf(Looper.getMainLooper()).idle();

        Intent codes = shadowOf(event).getNextStartedActivity();
        assertEquals(EventRedeemCodeActivity.class.getName(), codes.getComponent().getClassName());
        assertTrue(event.isFinishing());
        JSONArray tickets = new JSONObject(codes.getStringExtra("data")).getJSONArray("tickets");
        assertEquals(1, tickets.length());
        assertEquals("María Benítez", tickets.getJSONObject(0).getString("member"));
        assertEquals("Platea Norte", tickets.getJSONObject(0).getString("selected_option"));
        // The stored entry is the first element of the "redeemed" array. It must carry the eid and
        // the same tickets array that went into the intent's "data".
        JSONObject stored = new JSONArray(PLKSharedPreferences.getValue(event, "redeemed")).getJSONObject(0);
        assertEquals(201, stored.getInt("eid"));
        assertEquals(tickets.toString(), stored.getJSONArray("tickets").toString());
    }

    @Test
    public void aUserWithoutAnAccountIsSentToTheCallCenter() throws Exception {
        open(register("3200001"), 201);
        // Here the caption is drawn in text_red, and the button starts an ACTION_CALL intent with
        // a tel: URI instead of redeeming.
        assertEquals(event.getResources().getColor(R.color.text_red), view(R.id.txt_caption).getCurrentTextColor());
        assertEquals("Llamar al Call Center", view(R.id.submit).getText().toString());
        view(R.id.submit).performClick();
        Intent call = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+595 21 555 0201", call.getDataString());
    }

    @Test
    public void noMemberOrAWrongPinIsRefused() throws Exception {
        open(owner, 201);
        Dialog members = chooseOption();
        // Accept with no member checked raises an alert before any PIN prompt appears.
        members.findViewById(R.id.btn_accept).performClick();
        assertEquals("Debes seleccionar al menos un miembro para canjear.", takeAlert());

        toggle(members, 1);
        // Appending a digit guarantees a PIN different from the real one. After the refusal,
        // nothing is written under "redeemed", so reading it gives null.
        sendPin(members, pin() + "9");
        assertEquals("El PIN ingresado es incorrecto.", takeAlert());
        assertEquals(null, PLKSharedPreferences.getValue(event, "redeemed"));
    }

    @Test
    public void whenAllMembersRedeemedTheButtonOpensTheCodes() throws Exception {
        token = logIn(owner);
        // Members 11 and 12 are redeemed for event 202 through the API before the screen opens.
        // The screen then offers "Ver mis canjes", and its intent holds both tickets.
        api("canjes/RedeemCodeForUser", new JSONObject().put("token", token).put("eid", 202).put("redeem_pin", pin())
                .put("redeem_members", new JSONArray().put(11).put(12)));
        open(owner, 202);
        assertEquals("Ver mis canjes", view(R.id.submit).getText().toString());
        view(R.id.submit).performClick();
        Intent codes = shadowOf(event).getNextStartedActivity();
        assertEquals(EventRedeemCodeActivity.class.getName(), codes.getComponent().getClassName());
        assertEquals(2, new JSONObject(codes.getStringExtra("data")).getJSONArray("tickets").length());
    }
}
