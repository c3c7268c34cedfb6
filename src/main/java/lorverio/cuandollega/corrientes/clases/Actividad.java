/*
 * AppCompatActivity base that exposes Util's screen fixing and releasing as instance methods.
 * viewExit applies the zoom-back transition.
 */
package lorverio.cuandollega.corrientes.clases;

import android.support.v7.app.AppCompatActivity;

import lorverio.cuandollega.corrientes.R;

public class Actividad extends AppCompatActivity {

	public void fijarPantalla() {
		Util.fijarPantalla(this);
	}

	public void liberarPantalla() {
		Util.liberarPantalla(this);
	}

	public void viewExit() {
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

}
