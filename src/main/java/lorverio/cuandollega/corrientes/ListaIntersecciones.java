package lorverio.cuandollega.corrientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Interseccion;
import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.ArrayList;
import java.util.List;

public class ListaIntersecciones extends ListaActividad {

	private Context mContext;
	private Toolbar mToolbar;
	private ArrayList<Interseccion> m_locals;
	private IconListViewAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_lineas);
		mContext = getApplicationContext();
		initToolbar();
		((TextView) findViewById(android.R.id.empty)).setText(R.string.sin_intersecciones);

		m_locals = new ArrayList<Interseccion>();
		m_adapter = new IconListViewAdapter(this, R.layout.iconrowpro, m_locals);
		setListAdapter(m_adapter);

		// ListaParadas vuelve aquí cuando la intersección no tiene paradas: la lista ya está cargada.
		if (getIntent().getStringExtra("backPressed") != null
				&& Main.arrayList_Interseccion != null && Main.arrayList_Interseccion.size() > 0) {
			m_adapter.addAll(Main.arrayList_Interseccion);
		} else if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
		} else {
			new TareaIntersecciones().execute();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
		} else {
			Interseccion inter = m_locals.get(position);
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

	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.titulo_lista_intersecciones));
			mToolbar.setSubtitle(Main.seleccion_descripcionLinea + " - " + Main.seleccion_descripcionCalle);
			mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));
			mToolbar.setSubtitleTextColor(getResources().getColor(R.color.color_toolbar));
			mToolbar.setNavigationIcon(R.drawable.ic_action_bar);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ProgressDialog mostrarDialogo() {
		ProgressDialog dialog = new ProgressDialog(ListaIntersecciones.this);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setMessage(getResources().getString(R.string.aguarde));
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCancelable(true);
		fijarPantalla();
		dialog.show();
		return dialog;
	}

	public class IconListViewAdapter extends ArrayAdapter<Interseccion> {
		private ArrayList<Interseccion> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<Interseccion> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.iconrowpro, null);
			}
			TextView txt_title = (TextView) v.findViewById(R.id.iconrowpro_txt_title);
			txt_title.setText(items.get(position).get_descripcion());
			return v;
		}
	}

	/** Trae las intersecciones de la línea y calle elegidas. */
	public class TareaIntersecciones extends AsyncTask<Void, Void, List<Interseccion>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = mostrarDialogo();
		}

		@Override
		protected List<Interseccion> doInBackground(Void... params) {
			return ServicioWebSoap.SWRecuperarInterseccionPorLineaYCalle(Main.seleccion_codigoLinea,
					Main.seleccion_codigoCalle, "CORRIENTES");
		}

		@Override
		protected void onPostExecute(List<Interseccion> intersecciones) {
			Main.arrayList_Interseccion = intersecciones;
			if (intersecciones == null) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_LONG).show();
			} else if (intersecciones.size() == 0) {
				Toast.makeText(mContext, R.string.mensajedatosvacios, Toast.LENGTH_LONG).show();
			} else {
				m_adapter.clear();
				m_adapter.addAll(intersecciones);
				m_adapter.notifyDataSetChanged();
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
			dialog = mostrarDialogo();
		}

		@Override
		protected List<Parada> doInBackground(Void... params) {
			return ServicioWebSoap.SWRecuperarParadasPorLineaCalleEInterseccion(Main.seleccion_codigoLinea,
					Main.seleccion_codigoCalle, Main.seleccion_codigoInter);
		}

		@Override
		protected void onPostExecute(List<Parada> paradas) {
			dialog.dismiss();
			liberarPantalla();
			if (paradas == null) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_LONG).show();
			} else {
				Main.arrayList_ParadasTmp = paradas;
				Intent intent = new Intent(ListaIntersecciones.this, ListaParadas.class);
				intent.putExtra("CODIGOLINEA", Main.seleccion_codigoLinea);
				intent.putExtra("DESCRIPCIONLINEA", Main.seleccion_descripcionLinea);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
				finish();
			}
		}
	}
}
