package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;

/**
 * Destino del acceso directo que instala InfoArriboParada.agregarAccesoDirecto: consulta los
 * arribos de esa parada y línea, abre InfoArriboParada y se cierra.
 */
public class AccesoDirecto extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context mContext = getApplicationContext();
		DatabaseManager.init(mContext);
		Util.init(mContext);

		// Missing calle or interseccion extras become "", so the later calle.equals("") check in
		// TareaArribos never sees null.
		Bundle b = getIntent().getExtras();
		String calle = b.getString("calle", "");
		String interseccion = b.getString("interseccion", "");
		int codigoLinea = b.getInt("codigoLineaGrupo");
		String linea = b.getString("linea");

		// TareaArribos reads all of these statics when it is created and when it runs, so they
		// must be set before execute().
		Main.paradatmp = new Parada(0, linea, b.getString("id"), calle, interseccion, "", codigoLinea);
		Main.seleccion_codigoLinea = codigoLinea;
		Main.seleccion_descripcionLinea = linea;
		Main.seleccion_descripcionCalle = calle;
		Main.seleccion_descripcionInterseccion = interseccion;

		// Sin conexión o con error la tarea muestra el aviso y también cierra la actividad
		new ListaFavoritos.TareaArribos(this, false, true).execute();
	}
}
