/*
 * Shows a splash layout without a title bar, then after 500 ms opens MainActivity and closes
 * itself.
 */
package com.gmail.snowboylab.photohackerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

public class MySplashActivity extends Activity {
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// A Handler created here uses the main thread's looper, so the delayed run happens on the
		// UI thread.
		Handler hdl = new Handler();
		hdl.postDelayed(new splashHandler(), 500); // 1000は1秒
	}

	class splashHandler implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), MainActivity.class);
			startActivity(intent);
			// スプラッシュ画像が起動し続けないようにActivityを終了
			MySplashActivity.this.finish();

		}
	}
}
