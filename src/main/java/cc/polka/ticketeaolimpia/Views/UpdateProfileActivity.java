/*
 * Lets the user view profile data and change the password. onCreate wires the submit button,
 * disables it and requests the current user data. onComplete fills the name, email, ci, phone and
 * address fields from the response and enables the button. submitData checks that a new password
 * was typed and matches the confirmation, then sends only the password, nested as
 * {"data":{"password":...}}. It uses its own listener, which clears both password fields and shows
 * a success alert. The profile fields are shown but not sent by this code.
 */
package cc.polka.ticketeaolimpia.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

public class UpdateProfileActivity extends SherlockActivity
		implements PLKJSONRequest.Listener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cargamos layout.
		setContentView(R.layout.views_updateprofile_activity);
		
		// Cargamos titulo.
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSherlock().getActionBar().setHomeButtonEnabled(true);
		this.getSherlock().getActionBar().setIcon(R.drawable.submenu_ico_editar);
		// Google Analytics.
		GATracker.send(this, "UpdateProfileActivity", "");
		
		/*
		 * Boton de envio, deshabilitado hasta cargar los datos.
		 */
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitData();
			}
		});
		// Kept disabled until onComplete has filled the fields, so submitting cannot happen before
		// the profile loads; if loading fails the button stays disabled.
		submit.setEnabled(false);
		
		// Cargamos.
		PLKAlert.loaderShow(this);
		// Request.
		PLKJSONRequest.request("usuarios/getUserData", Commons.getPostParamsForRequest(this, true), this);
	}
	
	protected void submitData() {
		final EditText txt_password       = (EditText) findViewById(R.id.txt_password);
		final EditText txt_password_check = (EditText) findViewById(R.id.txt_password_check);
		
		// Checks run in order, first for an empty password, then for a mismatch with the
		// confirmation field; the request is sent only when both pass.
		if ( PLKString.isEmpty(txt_password.getText().toString()) )
			PLKAlert.alertViewErrorWithMessage(this, "Debe introducir una nueva contraseña.");
		else if ( !PLKString.isEmpty(txt_password.getText().toString()) && !txt_password.getText().toString().equals(txt_password_check.getText().toString()) )
			PLKAlert.alertViewErrorWithMessage(this, "No coincide la contraseña con el campo de verificación.");
		else {
			// Cargamos.
			PLKAlert.loaderShow(this);
			
			try {
				/*
				 * Preparamos data.
				 */
				JSONObject params = new JSONObject();
				JSONObject data   = new JSONObject();
				
				params.put("password", txt_password.getText());
				
				// The password object is nested under "data" before being passed to
				// Commons.getPostParamsForRequest.
				data.put("data", params);
				
				// Request.
				PLKJSONRequest.request("usuarios/UpdateUserInfo", Commons.getPostParamsForRequest(this, data, true), new PLKJSONRequest.Listener() {
					// A separate listener keeps this response away from the activity's onComplete,
					// which would try to read profile fields from it.
					@Override
					public void onComplete(JSONObject response) {
						/*
						 * Ocultamos loader.
						 */
						PLKAlert.loaderHide();
						
						// Errores.
						if ( Commons.hasJSONResponseError(UpdateProfileActivity.this, response) )
							return;
						
						/*
						 * Limpiamos campos.
						 */
						txt_password.setText("");
						// The fields are cleared only on success; after an error response they
						// keep the typed values.
						txt_password_check.setText("");
						/*
						 * Mostramos alerta.
						 */
						PLKAlert.alertViewWithTitle(UpdateProfileActivity.this, "Editar datos", "Tu contraseña fue modificada con éxito.");
					}
				});
			} catch ( JSONException e ) {
				e.printStackTrace();
				PLKAlert.loaderHide();
				PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles only the getUserData response. Each of the six keys must be present: a missing one
	 * throws, shows the alert and leaves the button disabled, with only the fields before it
	 * filled.
	 */
	@Override
	public void onComplete(JSONObject response) {
		/*
		 * Ocultamos loader.
		 */
		PLKAlert.loaderHide();
		
		// Errores.
		if ( Commons.hasJSONResponseError(this, response) )
			return;
		
		try {
			/*
			 * Recuperamos datos.
			 */
			JSONObject item = response.getJSONObject("data");
			
			/*
			 * Recuperamos elementos.
			 */
			EditText txt_firstname = (EditText) findViewById(R.id.txt_firstname);
			EditText txt_lastname  = (EditText) findViewById(R.id.txt_lastname);
			EditText txt_email     = (EditText) findViewById(R.id.txt_email);
			EditText txt_ci        = (EditText) findViewById(R.id.txt_ci);
			EditText txt_phone     = (EditText) findViewById(R.id.txt_phone);
			EditText txt_address   = (EditText) findViewById(R.id.txt_address);
			
			/*
			 * Cargamos data.
			 */
			txt_firstname.setText(item.getString("firstname"));
			txt_lastname.setText(item.getString("lastname"));
			txt_email.setText(item.getString("email"));
			txt_ci.setText(item.getString("ci"));
			txt_phone.setText(item.getString("phone"));
			txt_address.setText(item.getString("address"));
			
			/*
			 * Habilitamos boton.
			 */
			Button submit = (Button) findViewById(R.id.submit);
			// Enabled last, so the button turns on only when all six fields were set.
			submit.setEnabled(true);
		} catch ( Exception e ) {
			e.printStackTrace();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
		}
	}
}
