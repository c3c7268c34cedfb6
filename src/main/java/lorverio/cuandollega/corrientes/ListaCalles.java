/*
 * Lists the streets served by the line whose code and name arrive as intent extras, and stores
 * that line as the shared selection in Main. TareaCalles fetches the list from the SOAP service,
 * but only when a connection exists. Tapping a street stores it in Main, opens ListaIntersecciones
 * and closes this screen.
 */
package lorverio.cuandollega.corrientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Calle;
import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.List;

public class ListaCalles extends ListaActividad {

	private Context mContext;
	private ArrayAdapter<Calle> m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_lineas);
		mContext = getApplicationContext();

		// Later screens read the line from Main rather than from intents, so it is set before the
		// fetch starts.
		Main.seleccion_codigoLinea = getIntent().getIntExtra("CODIGOLINEA", 0);
		Main.seleccion_descripcionLinea = getIntent().getStringExtra("DESCRIPCIONLINEA");
		Util.iniciarBarra(this, getString(R.string.titulo_lista_calles)).setSubtitle(Main.seleccion_descripcionLinea);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.sin_calles);

		m_adapter = new ArrayAdapter<Calle>(this, R.layout.iconrowpro, R.id.iconrowpro_txt_title);
		setListAdapter(m_adapter);

		if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
		} else {
			new TareaCalles().execute();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Calle calle = m_adapter.getItem(position);
		Main.seleccion_codigoCalle = calle.get_codigo();
		Main.seleccion_descripcionCalle = calle.get_descripcion();

		startActivity(new Intent(this, ListaIntersecciones.class));
		overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
		// Finishing removes this screen, so Back from the next screen does not return here.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	/** Trae las calles de la línea elegida. */
	public class TareaCalles extends AsyncTask<Void, Void, List<Calle>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = Util.mostrarEspera(ListaCalles.this);
		}

		@Override
		protected List<Calle> doInBackground(Void... params) {
			// Runs off the UI thread and always passes the city name "CORRIENTES".
			return ServicioWebSoap.SWRecuperarCallesPorLinea(Main.seleccion_codigoLinea, "CORRIENTES");
		}

		@Override
		protected void onPostExecute(List<Calle> calles) {
			// Kept in Main even when null or empty; null means the request failed and an empty
			// list means the line has no streets.
			Main.arrayList_Calles = calles;
			if (calles == null) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_LONG).show();
			} else if (calles.size() == 0) {
				Toast.makeText(mContext, R.string.mensajedatosvacios, Toast.LENGTH_LONG).show();
			} else {
				m_adapter.addAll(calles);
			}
			// Runs on every outcome, so the wait dialog closes and liberarPantalla is called even
			// after an error.
			dialog.dismiss();
			liberarPantalla();
		}
	}
}
