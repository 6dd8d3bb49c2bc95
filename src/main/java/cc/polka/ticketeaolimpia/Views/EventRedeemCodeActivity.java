/*
 * Shows the redeemed tickets passed in the data extra, one page at a time. Header fields are
 * filled once; each page shows the ticket's member, id number, sector, optional visible code and
 * used flag, plus a barcode drawn for its code. ticket_page holds the index on screen and changes
 * only through showTicketByPage, which also shows the prev and next buttons only where a neighbour
 * exists. While the activity is in the foreground, the accelerometer feeds onSensorChanged, which
 * sets the colour of the holo_top view through blendColors.
 */
package cc.polka.ticketeaolimpia.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Config;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.Etc.QRCode.QRCodeEncoder;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.ui.dialogs.PLKAlert;

public class EventRedeemCodeActivity extends SherlockActivity implements View.OnClickListener,SensorEventListener {

    JSONObject intentData;
    /**
     * Index of the ticket on screen, from 0 to ticket_total - 1.
     */
    int ticket_page;
    int ticket_total;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Maximum value the accelerometer reports; readings are divided by it to get a fraction of the
     * range.
     */
    private float sensorRange;
    /**
     * Fraction of the last reading that changed the tint; later readings are compared against it.
     */
    private float lastMotion;
    /**
     * Multiplier from reading fraction to colour ratio; with 10.5, any fraction above about 0.095
     * gives full red after clamping.
     */
    private float thbld = 10.5f;
    private View holo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.views_event_redeem_code_activity);

        try {
            // A malformed extra lands in the catch below and leaves the action bar and text fields
            // unset, while the sensor setup after the try still runs.
            this.intentData = new JSONObject(getIntent().getStringExtra("data"));
            JSONArray tickets = this.intentData.getJSONArray("tickets");
            this.ticket_page = 0;
            this.ticket_total = tickets.length();

            this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSherlock().getActionBar().setHomeButtonEnabled(true);
            this.getSherlock().getActionBar().setIcon(R.drawable.submenu_ico_pin);
            this.getSherlock().getActionBar().setTitle(this.intentData.getString("title"));

            GATracker.send(this,"EventRedeemCodeActivity",this.intentData.getString("title"));

            TextView txt_date = (TextView)findViewById(R.id.txt_date);
            txt_date.setText("Expiración: "+this.intentData.getString("expiration"));
            TextView txt_name = (TextView)findViewById(R.id.txt_name);
            txt_name.setText(this.intentData.getString("title"));
            TextView txt_disclaimer = (TextView)findViewById(R.id.txt_disclaimer);
            txt_disclaimer.setText(this.intentData.getString("disclaimer"));

            Button btn_prev = (Button)findViewById(R.id.btn_prev);
            btn_prev.setOnClickListener(this);
            Button btn_next = (Button)findViewById(R.id.btn_next);
            btn_next.setOnClickListener(this);

            // Page 0 is shown first; with an empty tickets array, getJSONObject(0) throws inside
            // showTicketByPage and is caught there.
            this.showTicketByPage(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // A device without an accelerometer returns null here; the bar then stays green.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorRange = mSensor != null ? mSensor.getMaximumRange() : 0;
        lastMotion = 0;
        mSensorManager.registerListener(this,mSensor,SensorManager.SENSOR_DELAY_NORMAL);

        holo = findViewById(R.id.holo_top);
        holo.setBackgroundColor(blendColors(0));

        Log.d(Config.LOG_TAG, "sensorRange -> "+sensorRange);
    }

    /**
     * Linear mix per channel: ratio 0 gives text_green and ratio 1 gives text_red. For example,
     * red 0 mixed with 200 at ratio 0.5 gives 100. A ratio above 1 counts as 1, as Color.rgb
     * expects 0 to 255.
     */
    private int blendColors(float ratio) {
        ratio = Math.min(ratio, 1);
        int from = getResources().getColor(R.color.text_green);
        int to = getResources().getColor(R.color.text_red);
        float inverseRatio = 1 - ratio;
        float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;
        return Color.rgb((int)r, (int)g, (int)b);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, and it acts as back; other items return false so they
        // get default handling.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;
        }
        return result;
    }

    private void showTicketByPage(int page) {
        Button btn_prev = (Button)findViewById(R.id.btn_prev);
        Button btn_next = (Button)findViewById(R.id.btn_next);
        // Both buttons are hidden first and then shown only where a neighbour exists: with 3
        // tickets, page 0 shows next only, page 1 shows both and page 2 shows prev only, while a
        // single ticket shows neither.
        btn_prev.setVisibility(View.GONE);
        btn_next.setVisibility(View.GONE);
        if (page > 0) {
            btn_prev.setVisibility(View.VISIBLE);
        }
        if (page < this.ticket_total-1) {
            btn_next.setVisibility(View.VISIBLE);
        }
        this.ticket_page = page;

        try {
            JSONArray tickets = this.intentData.getJSONArray("tickets");
            JSONObject ticket = tickets.getJSONObject(page);

            TextView txt_username = (TextView)findViewById(R.id.txt_username);
            txt_username.setText(ticket.getString("member"));
            TextView txt_ci = (TextView)findViewById(R.id.txt_ci);
            txt_ci.setText(ticket.getString("ci"));

            TextView txt_sector = (TextView)findViewById(R.id.txt_sector);
            txt_sector.setText(ticket.getString("selected_option"));

            try {
                // "show" is optional. When it is absent, the text view is cleared.
                TextView txt_visiblecode = (TextView)findViewById(R.id.txt_visiblecode);
                txt_visiblecode.setText("");
                if (ticket.has("show")) {
                    txt_visiblecode.setText(ticket.getString("show"));
                }
            }catch(JSONException e){}

            int is_used = ticket.getInt("used");
            TextView txt_used = (TextView)findViewById(R.id.txt_used);
            txt_used.setVisibility(is_used == 1 ? View.VISIBLE : View.GONE);

            ImageView imageView = (ImageView)findViewById(R.id.image_code);
            // Passed to the encoder as its size argument, the same for every ticket.
            int size = 500;

            // The format string is the enum name from getCodeFormat, so the server's encoding
            // reaches the encoder in upper case, and any unknown value becomes QR_CODE.
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                ticket.getString("code"), null,
                "TEXT_TYPE",
                this.getCodeFormat(ticket.getString("encoding")).toString(),
                size);

            try {
                 Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                 imageView.setImageBitmap(bitmap);

            } catch (WriterException e) {
                e.printStackTrace();
                PLKAlert.alertViewErrorWithMessage(this,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the encoding name against the listed zxing formats, ignoring case; for example
     * "ean_13" gives EAN_13, and any name not listed gives QR_CODE.
     */
    private BarcodeFormat getCodeFormat(String format) {
        return format.equalsIgnoreCase("AZTEC") ?
               BarcodeFormat.AZTEC :
               format.equalsIgnoreCase("CODABAR") ?
               BarcodeFormat.CODABAR :
               format.equalsIgnoreCase("CODE_39") ?
               BarcodeFormat.CODE_39 :
               format.equalsIgnoreCase("CODE_93") ?
               BarcodeFormat.CODE_93 :
               format.equalsIgnoreCase("CODE_128") ?
               BarcodeFormat.CODE_128 :
               format.equalsIgnoreCase("DATA_MATRIX") ?
               BarcodeFormat.DATA_MATRIX :
               format.equalsIgnoreCase("EAN_8") ?
               BarcodeFormat.EAN_8 :
               format.equalsIgnoreCase("EAN_13") ?
               BarcodeFormat.EAN_13 :
               format.equalsIgnoreCase("ITF") ?
               BarcodeFormat.ITF :
               format.equalsIgnoreCase("MAXICODE") ?
               BarcodeFormat.MAXICODE :
               format.equalsIgnoreCase("PDF_417") ?
               BarcodeFormat.PDF_417 :
               format.equalsIgnoreCase("RSS_14") ?
               BarcodeFormat.RSS_14 :
               format.equalsIgnoreCase("RSS_EXPANDED") ?
               BarcodeFormat.RSS_EXPANDED :
               format.equalsIgnoreCase("UPC_A") ?
               BarcodeFormat.UPC_A :
               format.equalsIgnoreCase("UPC_E") ?
               BarcodeFormat.UPC_E :
               format.equalsIgnoreCase("UPC_EAN_EXTENSION") ?
               BarcodeFormat.UPC_EAN_EXTENSION :
               BarcodeFormat.QR_CODE;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.btn_prev:
                // Bounds are checked again even though the button is already hidden at the ends.
                if (this.ticket_page > 0) {
                    this.showTicketByPage(this.ticket_page-1);
                }
                break;
            case R.id.btn_next:
                if (this.ticket_page < this.ticket_total-1) {
                    this.showTicketByPage(this.ticket_page+1);
                }
                break;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates while the activity is not in the foreground; onResume registers the
        // listener again.
        mSensorManager.unregisterListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Tints the top bar from green towards red as the device moves along the x axis
    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is acceleration along the x axis; its absolute value divided by sensorRange
        // gives the fraction, because the *100 and /100 cancel out. For example, 9.8 with a range
        // of 19.6 gives 0.5.
        float x = event.values[0];
        if (x < 0) {
            x *= -1.f;
        }
        x = ((x * 100) / sensorRange) / 100.f;

        float diff = lastMotion - x;
        if (diff < 0) { diff *= -1.f; }

        // Only a change of more than 0.05 from lastMotion updates lastMotion and tints by fraction
        // times thbld, e.g. 0.5 * 10.5 clamps to 1 for full red while 0.02 gives a 0.21 mix. A
        // smaller change resets the bar to green without updating lastMotion, so a slow drift adds
        // up until it passes 0.05.
        if (diff > 0.05) {
            lastMotion = x;
            holo.setBackgroundColor(blendColors(x * thbld));
        } else {
            holo.setBackgroundColor(blendColors(0));
        }
    }
}
