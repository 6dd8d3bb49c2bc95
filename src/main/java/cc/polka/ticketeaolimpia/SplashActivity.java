/*
 * Shows a splash layout and initializes Config. After 3000 ms it opens MainActivity when
 * Commons.isLogged reports a logged-in user, or AuthActivity otherwise, then finishes so the
 * splash isn't left in the task.
 */
package cc.polka.ticketeaolimpia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.Config;
import cc.polka.ticketeaolimpia.Views.AuthActivity;

import com.actionbarsherlock.app.SherlockActivity;

public class SplashActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_activity);
		
		Config.init(this);
		
		// The Handler binds to the main thread's looper, so the runnable runs on the UI thread.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				Intent intent;
				
				if (Commons.isLogged(SplashActivity.this)) {
					intent = new Intent(SplashActivity.this, MainActivity.class);
				} else {
					intent = new Intent(SplashActivity.this, AuthActivity.class);
				}
				
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				SplashActivity.this.finish();

			}
		}, Config.SPLASH_TIMER);
		
	}
}
