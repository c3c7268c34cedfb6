/*
 * Shows the splash layout, then after DURACION_SPLASH milliseconds starts Main and finishes
 * itself.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreenActivity extends Activity {

	// 1500 ms con el nombre y el icono antes de volver a Main.
	private static final long DURACION_SPLASH = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashScreenActivity.this, Main.class);
				startActivity(intent);
				// Finishing here keeps the splash out of the back stack, so Back from Main does
				// not return to it.
				finish();
			}
		}, DURACION_SPLASH);
	}

}
