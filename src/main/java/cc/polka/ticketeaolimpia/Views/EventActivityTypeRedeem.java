/*
 * Builds the redeem panel for one event inside a caller's view group, asks the server for the
 * user's redeem state, and drives the whole redeem flow from a single button. load inflates the
 * layout and starts the info request. onComplete stores the response's data object in info and
 * styles the caption and button by redeem_status.status (0, 1 or 2). For status 1 the button
 * starts a chain: options dialog, members dialog, PIN dialog and then the final request. Each step
 * is skipped when its key in info is missing or empty, and it passes its choice on as -1 or null.
 * The data object given to load supplies eid and call_center throughout, and every step after the
 * first response shares info.
 */
package cc.polka.ticketeaolimpia.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.Config;
import cc.polka.ticketeaolimpia.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.database.PLKSharedPreferences;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

public class EventActivityTypeRedeem implements PLKJSONRequest.Listener,View.OnClickListener {

    protected View rootView;
    protected Activity activity;
    protected ViewGroup parent;
    /**
     * Event object given by the caller; eid and call_center are read from it, never from a server
     * response.
     */
    protected JSONObject data;
    /**
     * Data object of the last redeem info response; null until onComplete reads it, and after a
     * successful redeem its redeem_status and redeem_details keys are overwritten with the new
     * values.
     */
    protected JSONObject info;

    public void load(Activity activity, ViewGroup parent, JSONObject data) {
        this.activity = activity;
        this.parent = parent;
        this.data = data;

        // With attachToRoot true, inflate returns the root it attached to, so rootView is the
        // parent itself and later findViewById calls search the whole parent, not only the
        // inflated layout.
        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.views_event_activity_type_redeem,this.parent,true);
        this.loadRedeemData();
    }

    private void loadRedeemData() {
        LinearLayout layout_content = (LinearLayout)this.rootView.findViewById(R.id.layout_content);
        ProgressBar layout_loader = (ProgressBar)this.rootView.findViewById(R.id.layout_loader);
        // Content stays hidden and the spinner visible until onComplete answers; this object is
        // passed as the request listener, so the reply comes back to onComplete.
        layout_content.setVisibility(View.GONE);
        layout_loader.setVisibility(View.VISIBLE);

        try {
            JSONObject params = new JSONObject();
            params.put("eid", this.data.getInt("eid"));

            PLKJSONRequest.request("canjes/redeemcodeinfo",Commons.getPostParamsForRequest(this.activity, params, true),this);
        } catch (JSONException e) {
            e.printStackTrace();
            layout_loader.setVisibility(View.GONE);
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }
    }

    @Override
    public void onComplete(JSONObject response) {
        LinearLayout layout_content = (LinearLayout)this.rootView.findViewById(R.id.layout_content);
        ProgressBar layout_loader = (ProgressBar)this.rootView.findViewById(R.id.layout_loader);
        // The spinner is hidden before the error check, so it also goes away when the response
        // carries an error; in that case the content just stays hidden.
        layout_loader.setVisibility(View.GONE);

        if (!Commons.hasJSONResponseError(this.activity, response)) {
            layout_content.setVisibility(View.VISIBLE);
            // username and ci come from locally stored user data, not from the response; ci is
            // stored as a string and is parsed to an int before numberFormat formats it.
            Map<String, ?> userdata = PLKSharedPreferences.getValue(this.activity);
            try {
                this.info = response.getJSONObject("data");
                JSONObject redeem_status = this.info.getJSONObject("redeem_status");
                TextView txt_username = (TextView)layout_content.findViewById(R.id.txt_username);
                txt_username.setText((String)userdata.get("username")+":");
                TextView txt_ci = (TextView)layout_content.findViewById(R.id.txt_ci);
                txt_ci.setText(PLKString.numberFormat(Integer.parseInt((String)userdata.get("ci"))));

                Button submit = (Button)layout_content.findViewById(R.id.submit);
                // The click listener is attached only after info has been assigned above, so
                // onClick never runs before info is set.
                submit.setOnClickListener(this);

                TextView txt_caption = (TextView)layout_content.findViewById(R.id.txt_caption);
                // Status picks the caption colour and the button label: 0 gives red with a
                // call-center label, 1 gives green with a redeem label, and 2 gives green with a
                // view-my-redeems label. Any other value leaves the layout's default caption and
                // label, and onClick then does nothing.
                int status = redeem_status.getInt("status");
                switch(status) {
                    case 0:
                        txt_caption.setText(redeem_status.getString("caption"));
                        txt_caption.setTextColor(this.activity.getResources().getColor(R.color.text_red));

                        submit.setText("Llamar al Call Center");
                        break;
                    case 1:
                        txt_caption.setText(redeem_status.getString("caption"));
                        txt_caption.setTextColor(this.activity.getResources().getColor(R.color.text_green));

                        submit.setText("Canjear entrada");
                        break;
                    case 2:
                        txt_caption.setText(redeem_status.getString("caption"));
                        txt_caption.setTextColor(this.activity.getResources().getColor(R.color.text_green));

                        submit.setText("Ver mis canjes");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                layout_loader.setVisibility(View.GONE);
                PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            JSONObject redeem_status = info.getJSONObject("redeem_status");
            int status = redeem_status.getInt("status");
            switch(status) {
                case 0:
                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // Android permits only when the call-phone permission is granted; the number
                    // is data's call_center after the tel: scheme.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:"+this.data.getString("call_center")));
                    this.activity.startActivity(intent);
                    break;
                case 1:
                    redeemCodeWithOptions();
                    break;
                case 2:
                    gotoRedeemCodeActivity();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }
    }

    /**
     * Hands redeem_details to EventRedeemCodeActivity as a JSON string extra named data; that
     * screen parses it back and reads tickets, title, expiration and disclaimer from it.
     */
    protected void gotoRedeemCodeActivity() {
        Intent intent = new Intent(this.activity, EventRedeemCodeActivity.class);
        try {
            intent.putExtra("data",this.info.getJSONObject("redeem_details").toString());
            this.activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }
    }

    protected void redeemCodeWithOptions() {
        // A missing redeem_options key is not treated as an error: the exception is swallowed, the
        // array stays null, and the flow goes straight to the members step.
        JSONArray redeem_options = null;
        try {
            redeem_options = this.info.getJSONArray("redeem_options");
        }
        catch(JSONException e) { }

        try {
            if (redeem_options != null && redeem_options.length() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this.activity)
                .setTitle("Elija una opción");

                // Dialog rows use each option's caption in array order, so the tapped row index
                // which also indexes the option whose id is passed on.
                String[] buttons = new String[redeem_options.length()];
                for(int i=0;i<redeem_options.length();i++) {
                    buttons[i] = redeem_options.getJSONObject(i).getString("caption");
                }

                final JSONArray redeem_options_block = redeem_options;
                alert.setItems(buttons, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             try {
                                 JSONObject item = redeem_options_block.getJSONObject(which);
                                 redeemCodeWithMembers(item.getInt("id"));
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         }
                });
                
                // Cancel only closes the dialog, which ends the flow with no request sent.
                alert.setNegativeButton("Cancelar",null);
                alert.show();
                // Returning here stops the no-option path below from running while the dialog is
                // open; the flow continues from the item listener instead.
                return;
            }
        }catch(JSONException e) {
            e.printStackTrace();
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }

        // -1 means no option was chosen; redeemCodeRequest then leaves redeem_options out of the
        // request.
        redeemCodeWithMembers(-1);
    }

    /**
     * options is the chosen option id or -1; this step does not use it and only passes it on to
     * the PIN step.
     */
    protected void redeemCodeWithMembers(int options) {
        JSONArray redeem_members = null;
        try {
            redeem_members = this.info.getJSONArray("redeem_members");
        }
        catch(JSONException e) { }

        try {
            if (redeem_members != null && redeem_members.length() > 0) {
                final Dialog alert = new Dialog(this.activity);
                alert.setContentView(R.layout.alert_list);
                final ListView listView = (ListView) alert.findViewById(R.id.listView);
                alert.setCancelable(true);
                alert.setTitle("Miembros de la cuenta");

                final JSONArray redeem_members_block = redeem_members;
                PLKListViewAdapter adapter = new PLKListViewAdapter(this.activity, R.layout.alert_list_item, new PLKListViewAdapter.Listener() {
                    @Override
                    public void onAdapterCreateView(int position, View row, Object item) {
                    }

                    @Override
                    public void onAdapterCreatedView(int position, View row, Object item) {
                        // Each row starts as redeemable with its status image shown; a member with
                        // status 1 is already redeemed, so the row shows that member's sector
                        // instead and hides the image.
                        try {
                            JSONObject res = (JSONObject) item;
                            TextView txt_caption = (TextView) row.findViewById(R.id.txt_caption);
                            txt_caption.setText(res.getString("caption"));
                            TextView txt_sector = (TextView) row.findViewById(R.id.txt_sector);
                            txt_sector.setText("Habilitado para canjear");
                            ImageView img_status = (ImageView) row.findViewById(R.id.img_status);
                            img_status.setVisibility(View.VISIBLE);
                            if (res.getInt("status") == 1) {
                                txt_sector.setText("Canjeado: " + res.getString("sector"));
                                img_status.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Rows are added in array order, so a list position in the click listener also
                // indexes redeem_members_block.
                for (int i = 0; i < redeem_members.length(); i++) {
                    JSONObject item = redeem_members.getJSONObject(i);
                    adapter.add(item);
                }

                // Ids of the members ticked so far, shared by the item listener and the accept
                // button.
                final ArrayList<Number> selecteds = new ArrayList<Number>();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            int itemid = redeem_members_block.getJSONObject(position).getInt("id");
                            ImageView img_status = (ImageView) view.findViewById(R.id.img_status);
                            int index = 0;
                            boolean selected = false;
                            // Each tap toggles that member's id: if the id is already present it
                            // is removed and the image set to the unchecked icon, otherwise it is
                            // added and checked. For example, taps on ids 7, 9 and 7 leave [9].
                            for (int i = 0; i < selecteds.size(); i++) {
                                if (selecteds.get(i).intValue() == itemid) {
                                    selected = true;
                                    index = i;
                                    break;
                                }
                            }

                            if (!selected) {
                                img_status.setImageResource(R.drawable.fav_ico_check_1);
                                selecteds.add(itemid);
                            } else {
                                img_status.setImageResource(R.drawable.fav_ico_check_0);
                                // The entry is removed by the int position found in the loop, not
                                // by value.
                                selecteds.remove(index);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                listView.setAdapter(adapter);
                Button btn_cancel = (Button) alert.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });

                Button btn_accept = (Button) alert.findViewById(R.id.btn_accept);
                btn_accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With nothing ticked, an error alert is shown and the dialog stays open;
                        // otherwise the ids go on to the PIN step and then the dialog closes.
                        if (selecteds.size() == 0) {
                            PLKAlert.alertViewErrorWithMessage(activity, "Debes seleccionar al menos un miembro para canjear.");
                            return;
                        }
                        redeemCodeWithPin(options, selecteds);
                        alert.dismiss();
                    }
                });

                alert.show();
                return;
            }
        }catch(JSONException e) {
            e.printStackTrace();
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }

        // Also reached after a JSONException; null here means no redeem_members parameter is sent.
        redeemCodeWithPin(options,null);
    }

    /**
     * selecteds is null when the members step was skipped.
     */
    protected void redeemCodeWithPin(int options,ArrayList<Number> selecteds) {
        JSONObject redeem_pin = null;
        try {
            redeem_pin = this.info.getJSONObject("redeem_pin");
        }
        catch(JSONException e) { }

        // redeem_pin is optional: when it is missing, or its status is anything but 1, the request
        // goes out without a pin.
        if (redeem_pin != null) {
            try {
                int status = redeem_pin.getInt("status");
                String caption = redeem_pin.getString("caption");
                if (status == 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this.activity)
                    .setTitle(caption);

                    final EditText input = new EditText(this.activity);
                    // Numeric keyboard with masked digits; the text is sent as entered, so an
                    // empty field sends an empty pin rather than none.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    alert.setView(input);

                    alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton) {
                             String value = input.getText().toString();
                             redeemCodeRequest(options,selecteds,value);
                         }
                    });

                    // Cancel ends the flow without any request.
                    alert.setNegativeButton("Cancelar",null);
                    alert.show();
                    return;
                }
            }catch(JSONException e) {
                e.printStackTrace();
                PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
            }
        }

        redeemCodeRequest(options,selecteds,null);
    }

    /**
     * Builds the request body from eid, which is always sent, plus redeem_options unless it is -1,
     * redeem_members as a JSON array of ints when selecteds is non-null, and redeem_pin when it is
     * non-null. For example, options 3, members [9, 12] and pin "1234" give eid, redeem_options 3,
     * redeem_members [9,12] and redeem_pin "1234".
     */
    protected void redeemCodeRequest(int options,ArrayList<Number> selecteds,String pin) {
        try {
            JSONObject params = new JSONObject();
            params.put("eid", this.data.getInt("eid"));
            if (options != -1) {
                params.put("redeem_options",options);
            }
            if (selecteds != null) {

                JSONArray selectedJson = new JSONArray();
                for(int i=0;i<selecteds.size();i++) {
                    selectedJson.put(selecteds.get(i).intValue());
                }
                params.put("redeem_members", selectedJson);
            }
            if (pin != null) {
                params.put("redeem_pin",pin);
            }
            // The loader is shown before the request and hidden first thing in the callback,
            // whether or not the response has an error.
            PLKAlert.loaderShow(this.activity);
            PLKJSONRequest.request("canjes/RedeemCodeForUser",Commons.getPostParamsForRequest(this.activity, params, true),new PLKJSONRequest.Listener(){
                @Override
                public void onComplete(JSONObject response) {
                    PLKAlert.loaderHide();

                    if (!Commons.hasJSONResponseError(activity, response)) {
                        try {
                            JSONObject objects = response.getJSONObject("data");
                            JSONObject redeem_status = objects.getJSONObject("redeem_status");

                            int status = redeem_status.getInt("status");
                            // Any status other than 2 shows the server's caption as an error and
                            // leaves info unchanged, so the panel's button starts the same redeem
                            // flow again.
                            if (status != 2) {
                                PLKAlert.alertViewErrorWithMessage(activity,redeem_status.getString("caption"));
                            } else {
                                JSONObject redeem_details = objects.getJSONObject("redeem_details");
                                Log.d(Config.LOG_TAG, "REDEEM DETAILS: "+redeem_details.toString());
                                // The details are saved locally and also stored in info with
                                // status 2. Then a later tap still has the details to open.
                                Commons.setRedeemTicketsForUser(activity,data.getInt("eid"),redeem_details);
                                info.put("redeem_details",redeem_details);
                                info.put("redeem_status",redeem_status);

                                // On accept, the ticket screen is started and then the host
                                // activity is finished, so it is no longer on the back stack
                                // behind the ticket screen.
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                                .setTitle("Entrada canjeada");

                                alert.setMessage("Tu entrada fue canjeada exitosamente, puedes ver todas tus entradas en la seccion de \"Mis canjes\".");

                                alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         gotoRedeemCodeActivity();
                                         activity.finish();
                                    }
                                });

                                alert.show();
                            }
                        } catch (JSONException e) {
                            // A malformed success response is only logged; the loader is already
                            // hidden and no alert is shown.
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }
    }
}
