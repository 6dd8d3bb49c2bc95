/*
 * Tests EventRedeemCodeActivity, which reads a "data" JSON with title, expiration, disclaimer and
 * a tickets array. It shows one ticket at a time with prev/next buttons, draws each ticket's code
 * as an image in that ticket's encoding, and tints a top bar from accelerometer readings. A fake
 * accelerometer is added before each test. open builds the data from compact strings, code
 * inspects the drawn bitmap, and page checks the labels and the visibility of the buttons and used
 * marker.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

public class EventRedeemCodeActivityTest extends ServerTestCase {

    private Sensor accelerometer;
    private SensorManager sensors;
    private EventRedeemCodeActivity screen;

    /**
     * Every test starts with an accelerometer of maximum range 19.6 registered in the shadow
     * SensorManager, so events can reach whatever listener the screen registers.
     */
    @Before
    public void addAccelerometer() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setMaximumRange(19.6f);
        sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Opens the screen with one ticket per "encoding code used [show]" string. */
    private void open(String... tickets) throws Exception {
        // Each string is split on spaces into encoding, code, used (parsed as an int) and an
        // optional visible code. The member is "M" plus the ticket's position. For example, "UPC_A
        // 01234567890 1" becomes member M1 when second, with used 1 and no "show". putOpt with
        // null leaves "show" out entirely.
        JSONArray list = new JSONArray();
        for (String ticket : tickets) {
            String[] t = ticket.split(" ");
            list.put(new JSONObject().put("member", "M" + list.length()).put("ci", "1").put("selected_option", "G")
                    .put("encoding", t[0]).put("code", t[1]).put("used", Integer.parseInt(t[2])).putOpt("show", t.length > 3 ? t[3] : null));
        }
        JSONObject data = new JSONObject().put("title", "T").put("expiration", "E").put("disclaimer", "D").put("tickets", list);
        screen = Robolectric.buildActivity(EventRedeemCodeActivity.class,
                new Intent(app(), EventRedeemCodeActivity.class).putExtra("data", data.toString())).setup().get();
    }

    /** Checks the shown code is drawn, as bars (every row alike) or as a 2-D code. */
    private Bitmap code(boolean bars) {
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_code)).getDrawable()).getBitmap();
        int w = code.getWidth();
        int[] top = new int[w], bottom = new int[w];
        // Reads full pixel rows at one third and two thirds of the height. A bar code has
        // identical columns top to bottom, so the two rows match, while a 2-D code differs between
        // them.
        code.getPixels(top, 0, w, 0, code.getHeight() / 3, w, 1);
        code.getPixels(bottom, 0, w, 0, code.getHeight() * 2 / 3, w, 1);
        assertEquals(bars, Arrays.equals(top, bottom));
        // Opaque white is -1 as an ARGB int. If the row's minimum is not -1, the row is not all
        // white, so something was drawn.
        assertNotEquals(-1, Arrays.stream(top).min().getAsInt());
        return code;
    }

    private void page(String member, int prev, int next, int used, String show) {
        assertEquals(member, ((TextView) screen.findViewById(R.id.txt_username)).getText().toString());
        assertEquals(show, ((TextView) screen.findViewById(R.id.txt_visiblecode)).getText().toString());
        assertEquals(prev, screen.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(next, screen.findViewById(R.id.btn_next).getVisibility());
        assertEquals(used, screen.findViewById(R.id.txt_used).getVisibility());
    }

    @Test
    public void pagesThroughOneCodePerTicketInItsEncoding() throws Exception {
        open("QR_CODE TK-0A1B2C 0 0A1B", "UPC_A 01234567890 1", "CODE_128 987654321012 0");
        // The first ticket has no prev button, a next button, no used marker, and its "show" text
        // as the visible code.
        page("M0", View.GONE, View.VISIBLE, View.GONE, "0A1B");
        code(false);
        screen.findViewById(R.id.btn_next).performClick();
        page("M1", View.VISIBLE, View.VISIBLE, View.VISIBLE, "");
        Bitmap upc = code(true);
        screen.findViewById(R.id.btn_next).performClick();
        page("M2", View.VISIBLE, View.GONE, View.GONE, "");
        // assertNotSame confirms the third ticket got a newly drawn bitmap rather than the second
        // ticket's.
        assertNotSame(upc, code(true));
        screen.findViewById(R.id.btn_prev).performClick();
        page("M1", View.VISIBLE, View.VISIBLE, View.VISIBLE, "");
        // Drawing QR, UPC-A and Code 128 codes and paging back produced no error alert.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void movingAlongXTintsTheTopBarUntilTheReadingRepeats() throws Exception {
        open("QR_CODE TK-0A1B2C 0");
        int green = screen.getResources().getColor(R.color.text_green);
        View bar = screen.findViewById(R.id.holo_top);
        // Trace of the loop below: the bar starts green. The first reading, x=15, changes the tint
        // away from green. A second identical reading brings green back, so reading 0 expects not
        // green and reading 1 expects green.
        assertEquals(green, ((ColorDrawable) bar.getBackground()).getColor());
        for (int reading = 0; reading < 2; reading++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {15f, 0, 9.8f}).build());
            assertEquals(reading == 1, green == ((ColorDrawable) bar.getBackground()).getColor());
        }
        shadowOf(sensors).removeSensor(accelerometer); // a device without one shows the bar green
        open("QR_CODE TK-0A1B2C 0");
        assertEquals(green, ((ColorDrawable) screen.findViewById(R.id.holo_top).getBackground()).getColor());
    }

    @Test
    public void anEncodingZxingCannotWriteShowsAnErrorButUpcEDraws() throws Exception {
        // The first ticket, UPC_E with a seven-digit code, draws as bars with no alert. Paging to
        // the RSS_14 ticket raises the generic error alert instead.
        open("UPC_E 0123456 0", "RSS_14 0123456 0");
        code(true);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals("Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.", takeAlert());
    }
}
