/*
 * Shows the saved favourite stops from DatabaseManager and, when one is tapped, fetches its
 * arrivals with TareaArribos, the shared query task that other screens also subclass. Callers put
 * the stop in Main.paradatmp and the line in Main.seleccion_* before calling execute. The task
 * first waits the delay Util reports, then asks either the SOAP service or, for lines in
 * LINEAS_ESPECIALES, an HTTP responder. It stores the result in Main.ListadoS and opens
 * InfoArriboParada with the formatted text. The list reloads when a
 * Main.ACTION_NAME_SELECCIONPARADA broadcast arrives, and leer and silenciar manage one shared
 * TextToSpeech instance.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Favoritos;
import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class ListaFavoritos extends ListaActividad {

	// Estas líneas se consultan al responder HTTP y no al servicio SOAP
	static final List<String> LINEAS_ESPECIALES = Arrays.asList("110A", "110B", "101B", "101C", "GRANJA", "RIACHUELO 2", "SAN CAYETANO");

	/**
	 * Static so that silenciar can stop speech from any screen; leer always shuts down the
	 * previous engine, so at most one is referenced at a time.
	 */
	private static TextToSpeech tts;
	private Context mContext;
	private ArrayList<Favoritos> m_locals;
	private IconListViewAdapter m_adapter;
	private BroadcastReceiver receptor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_paradas);
		mContext = getApplicationContext();
		DatabaseManager.init(mContext);
		Util.init(mContext);
		Util.iniciarBarra(this, getString(R.string.titulo_lista_favoritos));
		((TextView) findViewById(android.R.id.empty)).setText(R.string.sin_favoritos);

		m_locals = new ArrayList<Favoritos>();
		m_adapter = new IconListViewAdapter(this, R.layout.iconrowparadas, m_locals);
		setListAdapter(m_adapter);
		cargarFavoritos();

		// InfoArriboParada avisa así que guardó una favorita nueva
		receptor = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cargarFavoritos();
			}
		};
		IntentFilter filtro = new IntentFilter(Main.ACTION_NAME_SELECCIONPARADA);
		// From API 33 the receiver is registered as not exported, so it does not receive
		// broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receptor, filtro);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receptor);
		super.onDestroy();
	}

	private void cargarFavoritos() {
		// Reloads from the database each time and replaces the adapter contents; a null result
		// leaves the list empty.
		Main.arrayList_Favoritos = DatabaseManager.getInstance().recuperarTodosFavoritos();
		m_adapter.clear();
		if (Main.arrayList_Favoritos != null)
			m_adapter.addAll(Main.arrayList_Favoritos);
		m_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Checked before the selection is built, so an offline tap changes no shared state.
		if (!EstadoTelefono.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
			return;
		}
		Favoritos fav = m_locals.get(position);
		// The favourite becomes Main.paradatmp, from which TareaArribos later reads the
		// identifier, street and intersection.
		Main.paradatmp = new Parada(fav.get_codigoParada(), fav.get_descripcionLinea(), fav.get_identificador(),
				fav.get_calle(), fav.get_interseccion(), "", fav.get_codigoLinea());
		Main.seleccion_codigoLinea = fav.get_codigoLinea();
		Main.seleccion_descripcionLinea = fav.get_descripcionLinea();
		Main.seleccion_descripcionCalle = fav.get_calle();
		Main.seleccion_descripcionInterseccion = fav.get_interseccion();
		// Reads the result aloud and keeps this list open.
		new TareaArribos(this, true, false).execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	/** Lee el mensaje en voz alta; silenciar() lo corta. */
	static void leer(Context context, final String mensaje) {
		// Stopping any previous engine first keeps a new message from overlapping an old one.
		silenciar();
		tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS && tts != null) {
					tts.setLanguage(Locale.getDefault());
					tts.speak(mensaje.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});
	}

	public static void silenciar() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	public class IconListViewAdapter extends ArrayAdapter<Favoritos> {
		private ArrayList<Favoritos> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<Favoritos> items) {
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
			Favoritos o = items.get(position);
			((TextView) v.findViewById(R.id.iconrowparadas_txt_title)).setText(o.get_nombre());
			((TextView) v.findViewById(R.id.iconrowparadas_txt_descripcion)).setText(getString(R.string.favorito_linea, o.get_descripcionLinea()));
			((TextView) v.findViewById(R.id.iconrowparadas_txt_desc)).setText(getString(R.string.favorito_parada, o.get_identificador()));
			return v;
		}
	}

	/**
	 * Consulta los arribos de Main.paradatmp en la línea elegida (Main.seleccion_codigoLinea y
	 * _descripcionLinea) y abre InfoArriboParada; leer los dice en voz alta, cerrar termina la
	 * actividad que consulta. Las otras pantallas que consultan cambian consultarSoap y completar.
	 */
	public static class TareaArribos extends AsyncTask<Void, Void, Integer> {

		private Activity actividad;
		private boolean leer, cerrar;
		/**
		 * Computed in the constructor and slept off in doInBackground before the query runs.
		 */
		private long tiempoRestanteParaConsultar;
		private boolean especial;
		private ProgressDialog dialog;

		public TareaArribos(Activity actividad, boolean leer, boolean cerrar) {
			this.actividad = actividad;
			this.leer = leer;
			this.cerrar = cerrar;
			tiempoRestanteParaConsultar = Util.tiempoRestanteParaConsultar(actividad.getApplicationContext());
			// Decided at construction from Main.seleccion_descripcionLinea; an empty name, as set
			// for nearby stops, always takes the SOAP path.
			especial = LINEAS_ESPECIALES.contains(Main.seleccion_descripcionLinea);
		}

		/**
		 * Overridable; ListaParadasCercanas replaces it with a nearby-stop query and leaves the
		 * rest of the flow unchanged.
		 */
		protected List<ProximoArribo> consultarSoap() {
			return ServicioWebSoap.SWRecuperarProximosArribos(Main.paradatmp.get_identificador(),
					Main.seleccion_codigoLinea, "CORRIENTES");
		}

		// Extras propios de quien consulta, sobre los que arma esta tarea
		protected void completar(Bundle b) {
		}

		@Override
		protected void onPreExecute() {
			dialog = Util.mostrarEspera(actividad);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Result codes: 0 means success, -1 means no connection or no data, and -3, -4 and -9
			// are passed on from the service's first row.
			if (!EstadoTelefono.checkInternetConnection(actividad.getApplicationContext()))
				return -1;
			try {
				Thread.sleep(tiempoRestanteParaConsultar);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int proceso = especial ? consultarResponder() : consultarServicio();
			// Only a successful query stores the current time under FECHAHORAULTCONSULT.
			if (proceso == 0)
				Util.SavePreferences("FECHAHORAULTCONSULT", String.valueOf(System.currentTimeMillis()), actividad.getApplicationContext());
			return proceso;
		}

		private int consultarServicio() {
			Main.ListadoS = consultarSoap();
			if (Main.ListadoS == null || Main.ListadoS.size() == 0)
				return -1;
			// Error codes arrive in the line field of the first row; for example, "-4" returns -4
			// and shows the nonexistent-stop toast. Any other value counts as data.
			String codigo = Main.ListadoS.get(0).getLinea();
			if (codigo.equals("-9") || codigo.equals("-4") || codigo.equals("-3"))
				return Integer.parseInt(codigo);
			return 0;
		}

		// La misma consulta y el mismo recorte de la primera línea que LineaParada.NextBondiRecuperarArribos
		private int consultarResponder() {
			List<ProximoArribo> arribos = new ArrayList<ProximoArribo>();
			try {
				String url = "http://www.bondicom.com.ar/responders/bondicomaefisat.aspx?PredEfi="
						+ URLEncoder.encode(Main.paradatmp.get_identificador(), "UTF-8") + "&LinEfi=" + Main.seleccion_codigoLinea;
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url), new BasicHttpContext());
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new BufferedHttpEntity(response.getEntity()).getContent()));
				// Strips JSON punctuation and field labels from the first response line and splits
				// it on commas, leaving label and value tokens in sequence.
				String[] partes = reader.readLine().replace("{", "")
						.replace("OjosSauron", "")
						.replace("Arribo", "")
						.replace("cartel", "")
						.replace("xml:space", "")
						.replace("preserve", "")
						.replace("\\s", "")
						.replace(":", "")
						.replace("[", "")
						.replace("}", "")
						.replaceAll("\"", "").split(",");
				String destino = "";
				for (int j = 0; j < partes.length; j++) {
					// The token after an fkruta label becomes the destination for the arrivals
					// that follow it.
					if (partes[j].contains("fkruta"))
						destino = partes[j + 1];
					if (partes[j].contains("seg")) {
						long segundos = Long.parseLong(partes[j].replace("seg", "").replace(" ", ""));
						// Leftover seconds round the minutes up only above 31. For example, 150 s
						// is 2 min 30 s and stays 2, while 152 s becomes 3.
						long minutos = segundos / 60;
						if (segundos % 60 > 31)
							minutos++;
						arribos.add(new ProximoArribo(Main.seleccion_descripcionLinea, Main.paradatmp.get_descripcion(),
								destino, minutos, "", "", "", ""));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure after some arrivals keeps those already read; with none read,
				// the method returns -1.
				if (arribos.size() == 0)
					return -1;
			}
			Main.ListadoS = arribos;
			// A readable response without any seg token counts as no data and returns -9.
			return arribos.size() > 0 ? 0 : -9;
		}

		@Override
		protected void onPostExecute(Integer proceso) {
			dialog.dismiss();
			// The dialog and the screen are released before any toast or new activity appears.
			Util.liberarPantalla(actividad);
			switch (proceso) {
			case -1:
				Toast.makeText(actividad, R.string.mensajenoexisteconexion, Toast.LENGTH_LONG).show();
				break;
			case -3:
				Toast.makeText(actividad, R.string.mensajeparadaerronea, Toast.LENGTH_LONG).show();
				break;
			case -4:
				Toast.makeText(actividad, R.string.paradainexistente, Toast.LENGTH_LONG).show();
				break;
			case -9:
				Toast.makeText(actividad, R.string.mensajedatosvacios, Toast.LENGTH_LONG).show();
				break;
			default:
				abrirInfoArribo();
			}
			// With cerrar set, the calling activity finishes whatever the outcome, errors
			// included.
			if (cerrar)
				actividad.finish();
		}

		private void abrirInfoArribo() {
			StringBuilder mensaje = new StringBuilder("\n");
			for (ProximoArribo unArribo : Main.ListadoS) {
				// Special lines show the minutes from the responder; other lines show bandera and
				// arribo from SOAP.
				if (especial)
					mensaje.append(unArribo.getLinea() + " - " + unArribo.getArribo() + "   " + unArribo.getMinutos() + " min");
				else
					mensaje.append(unArribo.getLinea() + " " + unArribo.getBandera() + " " + unArribo.getArribo());
				mensaje.append("\n");
			}

			String identificador = Main.paradatmp.get_identificador();
			String calle = Main.paradatmp.get_nombreCalle();
			String interseccion = Main.paradatmp.get_interseccionCalle();
			String textoParada = identificador;
			if (!calle.equals(""))
				textoParada = textoParada + "\n" + calle + (interseccion.startsWith("I") ? " E " : " Y ") + interseccion;

			Bundle b = new Bundle();
			b.putString("textoArribo", mensaje.toString());
			b.putString("textoParada", textoParada);
			b.putInt("proceso", 1);
			// El refresco de las líneas especiales pide esta parada como PredEfi
			if (especial)
				b.putInt("VIENE_FAVORITO_CODIGOLINEA", Integer.valueOf(identificador));

			// completar runs after the defaults are set, so a subclass can overwrite textoParada
			// or proceso.
			completar(b);
			if (leer)
				leer(actividad, mensaje.toString());

			Intent i = new Intent(actividad, InfoArriboParada.class);
			i.putExtras(b);
			actividad.startActivity(i);
		}
	}
}
