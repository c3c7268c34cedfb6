/*
 * Keeps the Context passed to its constructor and has no other members.
 */
package lorverio.cuandollega.corrientes.controlador;

import android.content.Context;

public class ControladorLineas {

	private Context context;

	public ControladorLineas(Context context) {
		this.context = context;
	}

}
