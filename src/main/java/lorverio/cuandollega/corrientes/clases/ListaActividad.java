/*
 * ListActivity base that adds Util screen fixing and releasing, plus a TAG set to the runtime
 * subclass's simple name.
 */
package lorverio.cuandollega.corrientes.clases;

import android.app.ListActivity;

public class ListaActividad extends ListActivity {

	protected String TAG = getClass().getSimpleName();

	public void fijarPantalla() {
		Util.fijarPantalla(this);
	}

	public void liberarPantalla() {
		Util.liberarPantalla(this);
	}

}
