package lorverio.cuandollega.corrientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ParadaCercana;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.ArrayList;

public class ListaParadasCercanas extends ListaActividad {

	private Toolbar mToolbar;
	private Context mContext;
	private ArrayList<ParadaCercana> m_local = new ArrayList<ParadaCercana>();
	private IconListViewAdapter adapter;
	private ParadaCercana seleccion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_paradas);

		mContext = getApplicationContext();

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
		Main.seleccion_codigoLinea = 0;
		Main.seleccion_descripcionLinea = "";

		long tiempoRestanteParaConsultar = Util.tiempoRestanteParaConsultar(mContext);
		new TareaSegundoPlano(tiempoRestanteParaConsultar).execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	private void initToolbar(float precision, boolean isGPSEnable) {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.title_activity_paradas_cercanas));
			mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));
			if (precision > 0) {
				mToolbar.setSubtitle(getString(isGPSEnable ? R.string.paradas_cercanas_precision_gps : R.string.paradas_cercanas_precision, Math.round(precision)));
				mToolbar.setSubtitleTextColor(getResources().getColor(R.color.color_toolbar));
			}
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
				if (o.get_distancia() != null && o.get_distancia().length() > 0)
					desc = desc + " - " + o.get_distancia();
				txt_desc.setText(desc);
			}
			return v;
		}
	}

	/** RECUPERA LOS ARRIBOS DE LA PARADA ELEGIDA **/
	public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		int proceso = -1;
		long tiempoRestanteParaConsultar = 0;

		public TareaSegundoPlano(long tiempoRestanteParaConsultar) {
			this.tiempoRestanteParaConsultar = tiempoRestanteParaConsultar;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ListaParadasCercanas.this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							dialog.cancel();
						} catch (Exception e) {
						}
					}
					return false;
				}
			});
			fijarPantalla();
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if ((EstadoTelefono.var_conexion3g && (EstadoTelefono.var_intSignalLevel > 9))
						|| (EstadoTelefono.checkInternetConnection(getApplicationContext()))) {

					try {
						Thread.sleep(tiempoRestanteParaConsultar);
					} catch (Exception e) {
						e.printStackTrace();
					}

					Main.ListadoS = ServicioWebSoap.SWRecuperarProximosArribosDesdeParadasCercanas(seleccion.get_identificador(), 0, "CORRIENTES");

					// null deja proceso en -1 y se informa como falta de conexión.
					if ((Main.ListadoS != null) && (Main.ListadoS.size() > 0)) {
						String linea = Main.ListadoS.get(0).getLinea();
						if (linea.equals("-9")) {
							proceso = -9;
						} else if (linea.equals("-4")) {
							proceso = -4;
						} else if (linea.equals("-3")) {
							proceso = -3;
						} else {
							proceso = 0;
							Util.SavePreferences("FECHAHORAULTCONSULT", String.valueOf(System.currentTimeMillis()), mContext);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (proceso == -1) {
				Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_LONG).show();
			} else if (proceso == -9) {
				Toast.makeText(mContext, getString(R.string.mensajedatosvacios), Toast.LENGTH_LONG).show();
			} else if (proceso == -4) {
				Toast.makeText(mContext, getString(R.string.paradainexistente), Toast.LENGTH_LONG).show();
			} else if (proceso == -3) {
				Toast.makeText(mContext, getString(R.string.mensajeparadaerronea), Toast.LENGTH_LONG).show();
			} else {
				StringBuilder mensajeStringBuilder = new StringBuilder();
				mensajeStringBuilder.append("\n");
				for (ProximoArribo unArribo : Main.ListadoS) {
					mensajeStringBuilder.append(unArribo.getLinea() + " " + unArribo.getBandera() + " " + unArribo.getArribo());
					mensajeStringBuilder.append("\n");
				}

				Bundle b = new Bundle();
				b.putString("textoArribo", mensajeStringBuilder.toString());
				b.putString("textoParada", seleccion.get_identificador() + "\n" + seleccion.get_descripcion());
				b.putInt("proceso", 1);
				b.putBoolean("viene_parada_cercana", true);

				Intent i = new Intent(ListaParadasCercanas.this, InfoArriboParada.class);
				i.putExtras(b);
				startActivity(i);
			}
			dialog.dismiss();
			liberarPantalla();

			super.onPostExecute(result);
		}
	}

}
