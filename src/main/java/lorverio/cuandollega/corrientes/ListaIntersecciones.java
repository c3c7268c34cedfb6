/*
 * Lists the intersections of the line and street held in Main, then fetches the stops of the
 * tapped intersection and opens ListaParadas with them. TareaIntersecciones fills
 * Main.arrayList_Interseccion, so a return with a backPressed extra can redraw the list without a
 * new query. TareaParadas leaves the stops in Main.arrayList_ParadasTmp and passes the line as
 * extras. This screen finishes once ListaParadas starts.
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

import lorverio.cuandollega.corrientes.clases.Interseccion;
import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.List;

public class ListaIntersecciones extends ListaActividad {

	private Context mContext;
	private ArrayAdapter<Interseccion> m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_lineas);
		mContext = getApplicationContext();
		// The subtitle reads the line and street names that ListaCalles stored in Main.
		Util.iniciarBarra(this, getString(R.string.titulo_lista_intersecciones))
				.setSubtitle(Main.seleccion_descripcionLinea + " - " + Main.seleccion_descripcionCalle);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.sin_intersecciones);

		m_adapter = new ArrayAdapter<Interseccion>(this, R.layout.iconrowpro, R.id.iconrowpro_txt_title);
		setListAdapter(m_adapter);

		// ListaParadas vuelve aquí cuando la intersección no tiene paradas: la lista ya está cargada.
		if (getIntent().getStringExtra("backPressed") != null
				&& Main.arrayList_Interseccion != null && Main.arrayList_Interseccion.size() > 0) {
			// Restores the rows from the saved list without using the network.
			m_adapter.addAll(Main.arrayList_Interseccion);
		} else if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
		} else {
			new TareaIntersecciones().execute();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The connection is checked before the selection changes, so an offline tap leaves Main
		// untouched.
		if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
		} else {
			Interseccion inter = m_adapter.getItem(position);
			Main.seleccion_codigoInter = inter.get_codigo();
			Main.seleccion_descripcionInterseccion = inter.get_descripcion();
			new TareaParadas().execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	/** Trae las intersecciones de la línea y calle elegidas. */
	public class TareaIntersecciones extends AsyncTask<Void, Void, List<Interseccion>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = Util.mostrarEspera(ListaIntersecciones.this);
		}

		@Override
		protected List<Interseccion> doInBackground(Void... params) {
			return ServicioWebSoap.SWRecuperarInterseccionPorLineaYCalle(Main.seleccion_codigoLinea,
					Main.seleccion_codigoCalle, "CORRIENTES");
		}

		@Override
		protected void onPostExecute(List<Interseccion> intersecciones) {
			// Saved even when null or empty, so the backPressed path sees the last result.
			Main.arrayList_Interseccion = intersecciones;
			if (intersecciones == null) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_LONG).show();
			} else if (intersecciones.size() == 0) {
				Toast.makeText(mContext, R.string.mensajedatosvacios, Toast.LENGTH_LONG).show();
			} else {
				m_adapter.addAll(intersecciones);
			}
			dialog.dismiss();
			liberarPantalla();
		}
	}

	/** Trae las paradas de la intersección elegida y abre su lista; sin paradas, ListaParadas vuelve aquí. */
	public class TareaParadas extends AsyncTask<Void, Void, List<Parada>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = Util.mostrarEspera(ListaIntersecciones.this);
		}

		@Override
		protected List<Parada> doInBackground(Void... params) {
			// Unlike the street and intersection requests, this query passes no city name.
			return ServicioWebSoap.SWRecuperarParadasPorLineaCalleEInterseccion(Main.seleccion_codigoLinea,
					Main.seleccion_codigoCalle, Main.seleccion_codigoInter);
		}

		@Override
		protected void onPostExecute(List<Parada> paradas) {
			// The dialog closes first on both outcomes; a null list keeps the user on this screen
			// and shows a toast.
			dialog.dismiss();
			liberarPantalla();
			if (paradas == null) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_LONG).show();
			} else {
				// An empty but non-null list is passed on as well.
				Main.arrayList_ParadasTmp = paradas;
				Intent intent = new Intent(ListaIntersecciones.this, ListaParadas.class);
				// The extras carry only the line; the street and intersection stay in Main.
				intent.putExtra("CODIGOLINEA", Main.seleccion_codigoLinea);
				intent.putExtra("DESCRIPCIONLINEA", Main.seleccion_descripcionLinea);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
				// Finishing removes this screen from the back stack once ListaParadas has been
				// launched.
				finish();
			}
		}
	}
}
