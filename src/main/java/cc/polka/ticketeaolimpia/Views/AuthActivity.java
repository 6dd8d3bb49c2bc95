/*
 * Runs the sign-in and sign-up screen as two tabs whose own content is a blank view, while the
 * real forms are login and register fragments swapped into the realtabcontent container whenever
 * the tab changes. Email login, password reset, Facebook login and registration each post JSON to
 * a server endpoint through PLKJSONRequest, showing a loader that the response callback hides.
 * Facebook login runs from opening a session, through the status callback and a Graph "me"
 * request, to a server lookup by Facebook id. A successful login of either kind ends in
 * setUserLoggedData, which rewrites the stored preferences and opens MainActivity. uiHelper must
 * receive every lifecycle call for the Facebook session to finish.
 */
package cc.polka.ticketeaolimpia.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.Config;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.MainActivity;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import polka.database.PLKSharedPreferences;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

/**
 * Hosts both tabs and owns the Facebook session handling and the login hand-off; the fragments
 * reach these by casting getActivity() to AuthActivity, so they must only be attached to this
 * activity.
 */
public class AuthActivity extends SherlockFragmentActivity {

	/**
	 * Created in onCreate with the shared status callback; each lifecycle override below forwards
	 * to it, which requires onCreate to have run first.
	 */
	protected UiLifecycleHelper uiHelper;
	/**
	 * Set only when the server answers a Facebook login with status 0; RegisterFragment then sends
	 * its id as uid. It stays null for plain email registrations and lives only as long as this
	 * activity instance.
	 */
	protected GraphUser currentFBUser = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);
		
		
		// setup() must run before any addTab because this TabHost is found by id inside a normal
		// layout rather than supplied by a TabActivity.
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        
        // Registered before the tabs are added, so the first addTab, which selects tab 0, already
        // fires onTabChanged and loads the login fragment.
        tabHost.setOnTabChangedListener(new TabListener());
        
        // The tab tags "tab1" and "tab2" double as fragment tags in TabListener, so renaming one
        // side breaks the fragment lookup.
        TabHost.TabSpec tSpec1 = tabHost.newTabSpec("tab1");
        tSpec1.setIndicator("Ingresar");
        // The tab's own content is a blank placeholder view; the visible form is the fragment
        // placed in realtabcontent.
        tSpec1.setContent(new DummyTabContent(getBaseContext()));
        
        tabHost.addTab(tSpec1); 
        
        TabHost.TabSpec tSpec2 = tabHost.newTabSpec("tab2");
        tSpec2.setIndicator("Registrate");
        tSpec2.setContent(new DummyTabContent(getBaseContext()));    
        tabHost.addTab(tSpec2);
        
        
        // callback is a field initialised at construction time, so it is already non-null when
        // passed here.
        uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding the result lets the Facebook login screen complete the session, which in turn
	    // fires the callback.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	
	//EVENTO CAMBIO DE TABS
	public class TabListener implements TabHost.OnTabChangeListener{

	    /**
	     * Detaches whichever fragments exist, then attaches or creates the one for tabId, all in a
	     * single transaction. Detaching keeps each instance and its form contents in the manager,
	     * so switching back reuses it. Any tabId other than "tab1" shows the register fragment.
	     */
	    @Override
	    public void onTabChanged(String tabId) {

	        FragmentManager fm =   getSupportFragmentManager();
	        LoginFragment mFragment1 = (LoginFragment) fm.findFragmentByTag("tab1");
	        RegisterFragment mFragment2 = (RegisterFragment) fm.findFragmentByTag("tab2");

	        FragmentTransaction ft = fm.beginTransaction();

	        if(mFragment1 != null)
	            ft.detach(mFragment1);

	        if(mFragment2 != null)
	            ft.detach(mFragment2);

	        if(tabId.equalsIgnoreCase("tab1")){

	            if(mFragment1 == null){
	                ft.add(R.id.realtabcontent,new LoginFragment(), "tab1");
	            }else{
	                ft.attach(mFragment1);
	            }
	        }else{

	            if(mFragment2 == null){
	                ft.add(R.id.realtabcontent,new RegisterFragment(), "tab2");
	            }else{
	                ft.attach(mFragment2);
	            }
	        }

	        ft.commit();
	    }
	}
	
	/**
	 * Used after both email and Facebook login. It clears all stored preferences first, so nothing
	 * from a previous user survives, then stores token, username, email and ci.
	 */
	protected void setUserLoggedData(String token, String username, String email, String ci){
		PLKSharedPreferences.clear(this);
		
		// The double-brace anonymous HashMap captures the four parameters, so they must stay
		// effectively final.
		PLKSharedPreferences.setValue(this, new HashMap<String, String>() {{
			put("token", token);
			put("username", username);
			put("email", email);
			put("ci", ci);
		}});
		
		Intent intent = new Intent(this, MainActivity.class);
	    // CLEAR_TOP brings an existing MainActivity to the front and clears anything above it;
	    // finish() removes this screen so Back does not return to login.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	}
	
	
	//EVENTOS DE LOGUIN CON FACEBOOK
	protected void loginWithFacebook (Fragment fragment){
		
		// Only the email permission is requested, because the server call below needs the email
		// and aborts without it.
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		
	    // With allowLoginUI true, this can show the Facebook login UI; state changes are reported
	    // later through callback, not returned here.
	    Session session = Session.openActiveSession(this, true, permissions, callback);
	    
	    // A session rebuilt from a cached token is made the active session explicitly.
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
	        Session.setActiveSession(session);
	    }
	}
	
	/**
	 * A single callback is shared by uiHelper and openActiveSession, so both funnel into
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback(){
		
	  @Override
	  public void call(Session session, SessionState state, Exception exception){
	    onSessionStateChange(session, state, exception);
	  }
	};

	/**
	 * An exception only hides the loader and logs it. States that are neither errored nor open are
	 * ignored. An open session triggers an asynchronous Graph "me" request.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		
		 if(exception != null ){
			 PLKAlert.loaderHide();
		     exception.printStackTrace();
		     
		 }else if(state.isOpened()){
			 
			 Log.i(Config.LOG_TAG, "Facebool logged...");
			 
		      Request.newMeRequest(session, new Request.GraphUserCallback() {

		    	  @Override
		    	  public void onCompleted(GraphUser user, Response response) {
		    		  
		    		  // The Facebook session is closed and its token cleared as soon as the user
		    		  // arrives, so the next tap starts a fresh login. Only the Graph user's id
		    		  // and email are carried forward.
		    		  session.closeAndClearTokenInformation();
		    		  
		    		  if(user == null){ 
		    			  Log.i(Config.LOG_TAG, "Facebook no user");
		    			  PLKAlert.loaderHide();
			    		  PLKAlert.alertViewErrorWithMessage(AuthActivity.this, "Ocurrio un error inesperado. Intente nuevamente.");
		    			  
		    		  }else{
		    			  String fbid = user.getId();
				          // The email property can be absent from the Graph user; in that case the
				          // flow stops with a generic error and no server call is made.
				          Object email = user.getProperty("email");
				          
				          if(email == null){ 
				        	  Log.i(Config.LOG_TAG, "Facebook no email");
				        	  PLKAlert.loaderHide();
				        	  PLKAlert.alertViewErrorWithMessage(AuthActivity.this, "Ocurrio un error inesperado. Intente nuevamente.");
			    		  
				          }else{
				        	  try {
								
								// From here on, every exit hides the loader: the JSON-building
								// catch or onComplete.
								PLKAlert.loaderShow(AuthActivity.this);
								
								JSONObject params = new JSONObject();
								params.put("uid", fbid);
								params.put("email", email.toString());
								
								PLKJSONRequest.request("usuarios/LoginWithfacebook",
										Commons.getPostParamsForRequest(AuthActivity.this, params, false),
										new PLKJSONRequest.Listener(){
											
									@Override
									public void onComplete(JSONObject response) {
										PLKAlert.loaderHide();
										
										// A null response is treated as a connection failure
										// rather than a server error.
										if (response == null) {
											PLKAlert.alertViewErrorWithMessage(AuthActivity.this, "Hay un problema con su conexión de internet.");
															
										}else{
						 	            	
											try {
												int status = response.getInt("status");
												// With status 0, the server's error text is shown,
												// the Graph user is remembered, and tab index 1
												// (register) is selected, so the registration form
												// will attach this Facebook id. Any nonzero status
												// is treated as a successful login.
												if (status == 0) {
													String error = response.getString("error");
													PLKAlert.alertViewErrorWithMessage(AuthActivity.this, error);
													
													currentFBUser = user;
													TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
													tabHost.setCurrentTab(1);
													
																    	            		
												}else{					    											
												
					    							String token = response.getString("token");
					    							JSONObject data = response.getJSONObject("data"); 
					    											
					    							// If data lacks username, email or ci, getString
					    							// throws and the outer catch shows the generic error
					    							// instead of logging in.
					    							setUserLoggedData(token, data.getString("username"), data.getString("email"), data.getString("ci"));
												
												}
											} catch (Exception e) {
												e.printStackTrace();
												PLKAlert.alertViewErrorWithMessage(AuthActivity.this, "Ocurrio un error inesperado. Intente nuevamente.");
											}
					    					
					    	            }
									}
								});
								
							} catch (JSONException e) {
								e.printStackTrace();
								PLKAlert.loaderHide();
								PLKAlert.alertViewErrorWithMessage(AuthActivity.this, "Ocurrio un error inesperado. Intente nuevamente.");
							}
			            	
				          }
		    		  }
		    	    
		    	  }
		    	 
		      }).executeAsync();
		 }
	}
	
	
	//FRAGMENTS LOGIN Y RESIGTRO

	public static class LoginFragment extends SherlockFragment {
		/**
		 * Builds the login form and wires three actions: email login, password reset by ci, and
		 * Facebook login.
		 */
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        
	        View rootView = inflater.inflate(R.layout.auth_activity_login_fragment, container, false);
	        
	        GATracker.send(getActivity(), "LoginFragment", "View");
	        
	        Button submit = (Button)rootView.findViewById(R.id.submit);
	        submit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The fields are looked up from rootView on each click, so they always reflect
					// the currently shown form.
					EditText txt_email = (EditText)rootView.findViewById(R.id.txt_email);
					EditText txt_password = (EditText)rootView.findViewById(R.id.txt_password);
					
					// Checks run in order, email format first and then a non-empty password; the
					// first failure shows an alert and no request is sent.
					if (!PLKString.isValidEmail(txt_email.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "Email inválido.");
					
					}else if (PLKString.isEmpty(txt_password.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "La contraseña no puede estar vacia.");
					
					}else{
						
						try {
							
							// The loader is shown before the params are built, so the catch below
							// must hide it if building them throws.
							PLKAlert.loaderShow(getActivity());
							
							JSONObject params = new JSONObject();
							params.put("email", txt_email.getText());
							params.put("password", txt_password.getText());
							
							GATracker.send(getActivity(), "LoginFragment", "Login");
							
							PLKJSONRequest.request("usuarios/login",
									Commons.getPostParamsForRequest(getActivity(), params, true),
									new PLKJSONRequest.Listener(){
										
								@Override
								public void onComplete(JSONObject response) {
									PLKAlert.loaderHide();
									
									// The token and data are read only when Commons reports no
									// error in the response.
									if (!Commons.hasJSONResponseError(getActivity(), response)) {
									
										try {
											String token = response.getString("token");
											JSONObject data = response.getJSONObject("data"); 
											((AuthActivity) getActivity()).setUserLoggedData(token, data.getString("username"), data.getString("email"), data.getString("ci"));
											
										} catch (JSONException e) {
											e.printStackTrace();
											PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Intente nuevamente.");
										}
										
									}
								}
							});
							
						} catch (JSONException e) {
							e.printStackTrace();
							PLKAlert.loaderHide();
							PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Intente nuevamente.");
						}
					
					}
				}
			});
	        
	        
	        TextView forgot = (TextView)rootView.findViewById(R.id.forgot);
	        forgot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Inflates a one-field prompt for the ci number used by the reset request.
					LayoutInflater li = LayoutInflater.from(LoginFragment.this.getActivity());
					View promptsView = li.inflate(R.layout.promt, null);
					
					final EditText input = (EditText) promptsView.findViewById(R.id.txt_prompt);
					input.setHint("Ingrese su número de cédula.");
					 
					AlertDialog.Builder builder = new AlertDialog.Builder( LoginFragment.this.getActivity());
					builder.setTitle("Recuperar contraseña");
					builder.setView(promptsView);
			 
					builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        
					    	try {
								
								
								PLKAlert.loaderShow(getActivity());
								
								JSONObject params = new JSONObject();
								// The ci is sent exactly as typed with no local check, so an empty
								// value still reaches the server.
								params.put("ci", input.getText().toString());
								
								GATracker.send(getActivity(), "LoginFragment", "Forgot");
				    		
								PLKJSONRequest.request("usuarios/resetpassword",
										Commons.getPostParamsForRequest(getActivity(), params, true),
										new PLKJSONRequest.Listener(){
									
									@Override
									public void onComplete(JSONObject response) {
										PLKAlert.loaderHide();
										
										if (!Commons.hasJSONResponseError(getActivity(), response)) {
											// A success alert appears only when Commons reports no
											// error; other cases get no message from this block.
											PLKAlert.alertViewWithTitle(LoginFragment.this.getActivity(), "Recuperar contraseña","Se ha enviado un email con los datos para recuperar su contraseña.");
										}
									}
								});
							
							} catch (JSONException e) {
								e.printStackTrace();
								PLKAlert.loaderHide();
								PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Intente nuevamente.");
							}
					    }
					});
					builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        // Cancel just closes the prompt without sending anything.
					        dialog.cancel();
					    }
					});
			 
					builder.show();
					
				}
			});
	        
	        // The Facebook result is handled by the activity's session callback, not by this
	        // fragment.
	        Button btn_facebook = (Button)rootView.findViewById(R.id.btn_facebook);
	        btn_facebook.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((AuthActivity) getActivity()).loginWithFacebook(LoginFragment.this);
				}
			});
	        
	        return rootView;
	    }
	}
	
	public static class RegisterFragment extends SherlockFragment {
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        
	        // Builds the registration form; on success it clears the form and switches back to the
	        // login tab.
	        View rootView = inflater.inflate(R.layout.auth_activity_register_fragment, container, false);
	        
	        // The fields are final so both the click listener and the later response callback can
	        // read and reset them.
	        final EditText txt_firstname = (EditText)rootView.findViewById(R.id.txt_firstname);
	        final EditText txt_lastname = (EditText)rootView.findViewById(R.id.txt_lastname);
	        final EditText txt_email = (EditText)rootView.findViewById(R.id.txt_email);
	        final EditText txt_ci = (EditText)rootView.findViewById(R.id.txt_ci);
	        final EditText txt_phone = (EditText)rootView.findViewById(R.id.txt_phone);
	        final EditText txt_password = (EditText)rootView.findViewById(R.id.txt_password);
	        final EditText txt_password_check = (EditText)rootView.findViewById(R.id.txt_password_check);
	        
	        
	        GATracker.send(getActivity(), "RegisterFragment", "View");
	        
	        Button submit = (Button)rootView.findViewById(R.id.submit);
	        submit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Rules are checked in order: first name, last name, email format, ci, phone,
					// non-empty password, then a matching confirmation. Only the first failure is
					// shown.
					if (PLKString.isEmpty(txt_firstname.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "El nombre no puede estar vacio.");
					
					}else if (PLKString.isEmpty(txt_lastname.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "El apellido no puede estar vacio.");
					
					}else if (!PLKString.isValidEmail(txt_email.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "El email es inválido.");
											
					}else if (PLKString.isEmpty(txt_ci.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "El número de cédula de identidad no puede estar vacia.");
					
					}else if (PLKString.isEmpty(txt_phone.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "El teléfono no puede estar vacio.");
					
					}else if (PLKString.isEmpty(txt_password.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "La contraseña no puede estar vacia.");
					
					}else if (!txt_password.getText().toString().equals(txt_password_check.getText().toString())) {
						
						PLKAlert.alertViewErrorWithMessage(getActivity(), "No coincide la contraseña con el campo de verificación.");
					
					}else{
						
						try {
							
							PLKAlert.loaderShow(getActivity());
							
							JSONObject params = new JSONObject();
							params.put("firstname", txt_firstname.getText());
							params.put("lastname", txt_lastname.getText());
							params.put("email", txt_email.getText());
							params.put("ci", txt_ci.getText());
							params.put("phone", txt_phone.getText());
							params.put("password", txt_password.getText());
							
							// uid is added only after an earlier Facebook login in this same
							// activity instance got status 0; otherwise this is a plain email
							// registration.
							if (((AuthActivity) getActivity()).currentFBUser != null) {
								params.put("uid", ((AuthActivity) getActivity()).currentFBUser.getId());
							}
							
							GATracker.send(getActivity(), "RegisterFragment", "Register");
			    		
							PLKJSONRequest.request("usuarios/registro",
									Commons.getPostParamsForRequest(getActivity(), params, true),
									new PLKJSONRequest.Listener(){
									
								@Override
								public void onComplete(JSONObject response) {
									PLKAlert.loaderHide();
									
									if (!Commons.hasJSONResponseError(getActivity(), response)) {
										
										try {
											
											txt_firstname.setText("");
											txt_lastname.setText("");
											txt_email.setText("");
											txt_ci.setText("");
											txt_phone.setText("");
											txt_password.setText("");
											
											Log.d(Config.LOG_TAG, "--- REGISTER SUCCESS ---");
											
											// Selecting tab 0 triggers TabListener, which detaches
											// this fragment and shows the login form.
											TabHost tabHost = (TabHost)getActivity().findViewById(R.id.tabhost);
											tabHost.setCurrentTab(0);
											
											
											// On success the message to show is read from the
											// "error" key; if that key is missing, the catch shows
											// the generic error, although the tab has already
											// switched by then.
											String message = response.getString("error");
											
								            PLKAlert.alertViewWithTitle(getActivity(), "Registro", message);
								    	
										} catch (JSONException e) {
											
											e.printStackTrace();
											PLKAlert.loaderHide();
											PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Intente nuevamente.");
										}

									}
								}
							});
							
						} catch (JSONException e) {
							e.printStackTrace();
							PLKAlert.loaderHide();
							PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Intente nuevamente.");
						}
					
					}
				}
			});
	        
	        return rootView;
	    }
	}
	
	
	//CLASISTA PARA ARMAR LOS TABS
	//HELPERS

	public class DummyTabContent implements TabHost.TabContentFactory{
	    private Context mContext;
	    public DummyTabContent(Context context){
	        mContext = context;
	    }
	    /**
	     * Returns a new blank view each time the TabHost asks for tab content, using the base
	     * context given in onCreate; the fragments provide the real UI.
	     */
	    @Override
	    public View createTabContent(String tag) {
	        return new View(mContext);
	    }
	}
}
