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

import lorverio.cuandollega.corrientes.clases.Calle;
import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.ArrayList;
import java.util.List;

public class ListaCalles extends ListaActividad {

	private Context mContext;
	private Toolbar mToolbar;
	private ArrayList<Calle> m_locals;
	private IconListViewAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_lineas);
		mContext = getApplicationContext();

		Main.seleccion_codigoLinea = getIntent().getIntExtra("CODIGOLINEA", 0);
		Main.seleccion_descripcionLinea = getIntent().getStringExtra("DESCRIPCIONLINEA");
		initToolbar();
		((TextView) findViewById(android.R.id.empty)).setText(R.string.sin_calles);

		m_locals = new ArrayList<Calle>();
		m_adapter = new IconListViewAdapter(this, R.layout.iconrowpro, m_locals);
		setListAdapter(m_adapter);

		if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
		} else {
			new TareaCalles().execute();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Calle calle = m_locals.get(position);
		Main.seleccion_codigoCalle = calle.get_codigo();
		Main.seleccion_descripcionCalle = calle.get_descripcion();

		startActivity(new Intent(this, ListaIntersecciones.class));
		overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.titulo_lista_calles));
			mToolbar.setSubtitle(Main.seleccion_descripcionLinea);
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

	public class IconListViewAdapter extends ArrayAdapter<Calle> {
		private ArrayList<Calle> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<Calle> items) {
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

	/** Trae las calles de la línea elegida. */
	public class TareaCalles extends AsyncTask<Void, Void, List<Calle>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ListaCalles.this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			fijarPantalla();
			dialog.show();
		}

		@Override
		protected List<Calle> doInBackground(Void... params) {
			return ServicioWebSoap.SWRecuperarCallesPorLinea(Main.seleccion_codigoLinea, "CORRIENTES");
		}

		@Override
		protected void onPostExecute(List<Calle> calles) {
			Main.arrayList_Calles = calles;
			if (calles == null) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_LONG).show();
			} else if (calles.size() == 0) {
				Toast.makeText(mContext, R.string.mensajedatosvacios, Toast.LENGTH_LONG).show();
			} else {
				m_adapter.clear();
				m_adapter.addAll(calles);
				m_adapter.notifyDataSetChanged();
			}
			dialog.dismiss();
			liberarPantalla();
		}
	}
}
