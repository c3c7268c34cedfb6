/*
 * Keeps the Context passed to its constructor and has no other members.
 */
package lorverio.cuandollega.corrientes.servicios;

import android.content.Context;

public class Comunicacion {

	private Context context;

	public Comunicacion(Context context) {
		this.context = context;
	}

}
