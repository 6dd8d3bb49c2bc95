/*
 * Answers three shared questions for the screens, all through PLKSharedPreferences or the server
 * response. A user counts as logged in when a stored "token" exists. Server replies count as good
 * only when "status" is 1; otherwise the user sees an alert. Each request body is built as one
 * "json" form field that carries the parameters plus a "token" key. Redeemed tickets are stored as
 * a JSON array under "redeemed", keyed by "eid".
 */
package cc.polka.ticketeaolimpia.Etc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.database.PLKSharedPreferences;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

public class Commons {

	public static boolean isLogged(Context context)
	{
		return !PLKString.isEmpty(PLKSharedPreferences.getValue(context, "token"));
	}
	
	public static boolean hasJSONResponseError(Context context, JSONObject response)
	{
		// Starts as true, so a null response, a non-1 status and a missing "status" or "error" key
		// all report an error; only status 1 clears it.
		boolean hasError = true;
		try
		{
			if (response == null) {
				PLKAlert.alertViewErrorWithMessage(context, "Hay un problema con su conexión de internet.");
			} else {
				int status = response.getInt("status");
				if (status != 1) {
					String error = response.getString("error");
					PLKAlert.alertViewErrorWithMessage(context, error);
				} else {
					hasError = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hasError;
	}
	
	/**
	 * Puts "token" into the caller's JSONObject itself, so the caller's object changes; when
	 * withToken is false the key is still added, holding an empty string.
	 */
	public static List<NameValuePair> getPostParamsForRequest(Context context, JSONObject params, boolean withToken)
	{
		// logged before the session token is added so it never reaches the log
		Log.d(Config.LOG_TAG, "REQUEST PARAMS: " + params.toString());
		
		String token = "";
		if (withToken)
			token = PLKSharedPreferences.getValue(context, "token");
		try {
			params.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// The whole JSON object goes out as a single form field named "json", not as one field per
		// key.
		data.add(new BasicNameValuePair("json", params.toString()));
		
		return data;
	}
	
	public static List<NameValuePair> getPostParamsForRequest(Context context, boolean withToken)
	{
		JSONObject params = new JSONObject();
		return getPostParamsForRequest(context, params, withToken);
	}
	
	/**
	 * Inserts or replaces by eid: with stored [{eid:3},{eid:7}], eid 7 overwrites index 1, while
	 * eid 9 is appended at index 2.
	 */
	public static void setRedeemTicketsForUser(Context context, int eid, JSONObject data)
	{
		String dbstr = PLKSharedPreferences.getValue(context, "redeemed");
		try {
			JSONArray tickets = new JSONArray();
			if (!PLKString.isEmpty(dbstr))
				tickets = new JSONArray(dbstr);
			
			int founded = -1;
			for (int i = 0; i < tickets.length(); i++)
			{
				if (tickets.getJSONObject(i).getInt("eid") == eid) {
					founded = i;
					break;
				}
			}
			
			// Writes eid into the caller's data object, so the stored entry can be matched by the
			// loop above on the next call.
			data.put("eid", eid);
			
			if (founded == -1)
				tickets.put(data);
			else
				tickets.put(founded, data);
			
			PLKSharedPreferences.setValue(context, "redeemed", tickets.toString());
			
		} catch (JSONException e) {
		}
	}
	
}
