/*
 * Shows the about screen with a toolbar title and the app's version name read from the package
 * manager; leaving it with Back plays the reverse zoom transition.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import lorverio.cuandollega.corrientes.clases.Util;

public class Acercade extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acercade);

		Util.iniciarBarra(this, getString(R.string.title_activity_acercade));

		// Stays empty if the package lookup fails, so the text is then formatted with an empty
		// version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView txtVersion = (TextView) findViewById(R.id.acercade_version);
		txtVersion.setText(getString(R.string.acercade_version, version));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

}
