/*
 * Lists the nearby stops already stored in Main.arrayList_ParadasCercanas, with a subtitle showing
 * the location precision passed in the intent. Tapping a stop clears the line selection and runs a
 * ListaFavoritos.TareaArribos subclass that asks for the arrivals of every line at that stop. The
 * subclass also marks the extras so InfoArriboParada knows the query came from a nearby stop. Each
 * row shows the street, the description and the identifier, plus the distance when one is present.
 */
package lorverio.cuandollega.corrientes;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ParadaCercana;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.ArrayList;
import java.util.List;

public class ListaParadasCercanas extends ListaActividad {

	/**
	 * Copied once in onCreate from Main, so later changes to the shared list do not appear here.
	 */
	private ArrayList<ParadaCercana> m_local = new ArrayList<ParadaCercana>();
	private IconListViewAdapter adapter;
	/**
	 * Kept as a field because the anonymous task reads it in consultarSoap and completar after the
	 * tap.
	 */
	private ParadaCercana seleccion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_paradas);

		initToolbar(getIntent().getFloatExtra("precision", 0), getIntent().getBooleanExtra("isGPSEnable", false));

		if (Main.arrayList_ParadasCercanas != null)
			m_local.addAll(Main.arrayList_ParadasCercanas);
		adapter = new IconListViewAdapter(this, R.layout.iconrowparadas, m_local);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		seleccion = m_local.get(position);

		// La parada cercana no tiene línea: se consulta con código 0 y la selección queda vacía,
		// así InfoArriboParada puede actualizar con la misma parada.
		Main.paradatmp = new Parada(0, seleccion.get_descripcion(), seleccion.get_identificador(), seleccion.get_calle(), "", "", 0);
		// Must be set before the task is built, because its constructor reads the line name; an
		// empty name keeps the query off the HTTP path.
		Main.seleccion_codigoLinea = 0;
		Main.seleccion_descripcionLinea = "";

		// Los arribos de todas las líneas que pasan por la parada
		new ListaFavoritos.TareaArribos(this, false, false) {
			@Override
			protected List<ProximoArribo> consultarSoap() {
				return ServicioWebSoap.SWRecuperarProximosArribosDesdeParadasCercanas(seleccion.get_identificador(), 0, "CORRIENTES");
			}

			@Override
			protected void completar(Bundle b) {
				// Replaces the text built from Main.paradatmp, which would otherwise join the
				// street with an empty intersection.
				b.putString("textoParada", seleccion.get_identificador() + "\n" + seleccion.get_descripcion());
				b.putBoolean("viene_parada_cercana", true);
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	private void initToolbar(float precision, boolean isGPSEnable) {
		Toolbar barra = Util.iniciarBarra(this, getString(R.string.title_activity_paradas_cercanas));
		// No subtitle appears when the precision is 0 or missing. Otherwise the precision is
		// rounded, so 12.6 becomes 13, and the GPS text is used when GPS is enabled.
		if (precision > 0)
			barra.setSubtitle(getString(isGPSEnable ? R.string.paradas_cercanas_precision_gps : R.string.paradas_cercanas_precision, Math.round(precision)));
	}

	public class IconListViewAdapter extends ArrayAdapter<ParadaCercana> {

		private ArrayList<ParadaCercana> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ParadaCercana> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.iconrowparadas, null);
			}
			ParadaCercana o = items.get(position);
			if (o != null) {
				TextView txt_title = (TextView) v.findViewById(R.id.iconrowparadas_txt_title);
				TextView txt_descripcion = (TextView) v.findViewById(R.id.iconrowparadas_txt_descripcion);
				TextView txt_desc = (TextView) v.findViewById(R.id.iconrowparadas_txt_desc);

				txt_title.setText(o.get_calle());
				txt_descripcion.setText(o.get_descripcion());
				String desc = o.get_identificador();
				// The distance is appended after a dash only when it is present and non-empty.
				if (o.get_distancia() != null && o.get_distancia().length() > 0)
					desc = desc + " - " + o.get_distancia();
				txt_desc.setText(desc);
			}
			return v;
		}
	}

}
