/*
 * Shows one bus line's route on an osmdroid map as a red line. onCreate sets up osmdroid, reads
 * the line code and description from the intent, prepares the bar and the map, and then starts
 * TareaRecorrido. The task shows a wait dialog, fetches the route points from ServicioWebSoap off
 * the main thread, and draws and centres them back on the main thread. onResume and onPause pass
 * the lifecycle on to the map view.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.ObjetoRecorrido;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapaSoloRecorrido extends Activity {

	private MapView mapa;
	private Context mContext;
	private int codigoLinea;
	private String descripcionLinea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		// Loaded before setContentView, so the MapView inflated there starts with these settings.
		// The package name becomes the user agent that osmdroid sends with tile requests.
		Configuration.getInstance().load(mContext, PreferenceManager.getDefaultSharedPreferences(mContext));
		Configuration.getInstance().setUserAgentValue(getPackageName());

		setContentView(R.layout.activity_mapa_recorrido);

		// Without the extra the code is 0, and it is still sent to the service as is.
		codigoLinea = getIntent().getIntExtra("CODIGOLINEA", 0);
		descripcionLinea = getIntent().getStringExtra("DESCRIPCIONLINEA");

		Util.iniciarBarra(this, getString(R.string.recorrido_linea, descripcionLinea));

		mapa = (MapView) findViewById(R.id.mapa_recorrido);
		mapa.setMultiTouchControls(true);

		new TareaRecorrido().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view gets the same resume and pause calls as the activity, so its tile loading
		// follows the screen.
		mapa.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapa.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	public class TareaRecorrido extends AsyncTask<Void, Void, List<ObjetoRecorrido>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = Util.mostrarEspera(MapaSoloRecorrido.this);
		}

		@Override
		protected List<ObjetoRecorrido> doInBackground(Void... params) {
			return ServicioWebSoap.SWRecuperarRecorridos(codigoLinea);
		}

		@Override
		protected void onPostExecute(List<ObjetoRecorrido> recorrido) {
			// The dialog is dismissed before the empty check, so it closes on both the failure
			// path and the drawing path.
			dialog.dismiss();
			Util.liberarPantalla(MapaSoloRecorrido.this);

			// A null or empty result shows a toast and leaves the map with no overlay.
			if (recorrido == null || recorrido.size() == 0) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();
				return;
			}

			// Points keep the service's order, which is the order the line joins them.
			List<GeoPoint> puntos = new ArrayList<GeoPoint>();
			for (ObjetoRecorrido punto : recorrido)
				puntos.add(new GeoPoint(punto.getLatitud(), punto.getLongitud()));

			Polyline linea = new Polyline(mapa);
			linea.setPoints(puntos);
			linea.setTitle(descripcionLinea);
			linea.getOutlinePaint().setColor(Color.RED);
			linea.getOutlinePaint().setStrokeWidth(8f);
			mapa.getOverlays().add(linea);

			// The zoom is fixed at 14 whatever the route's size. The centre is the middle of the
			// points' bounding box, so for (-27.46,-58.83) and (-27.50,-58.79) it is
			// (-27.48,-58.81).
			mapa.getController().setZoom(14.0);
			mapa.getController().setCenter(BoundingBox.fromGeoPoints(puntos).getCenterWithDateLine());
			mapa.invalidate();
		}
	}

}
