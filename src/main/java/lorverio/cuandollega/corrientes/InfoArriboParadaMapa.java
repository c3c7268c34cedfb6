/*
 * Shows a stop's arrivals on an osmdroid map. The stop and arrival texts come from the intent
 * extras, while the markers come from Main.ListadoS, filled by the query that opened this screen.
 * The first arrival supplies the stop coordinates for a stop marker, which also becomes the map
 * centre. Each arrival with readable coordinates gets a bus marker. The map view follows the
 * activity's onResume and onPause.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class InfoArriboParadaMapa extends Activity {

	// Centro de Corrientes, si la parada no trae coordenadas.
	private static final GeoPoint CENTRO_CIUDAD = new GeoPoint(-27.4692, -58.8306);

	private MapView mapa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context ctx = getApplicationContext();
		// The osmdroid configuration is loaded and given a user agent before setContentView
		// inflates the MapView, so the view picks up these settings.
		Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
		Configuration.getInstance().setUserAgentValue(getPackageName());

		setContentView(R.layout.activity_info_parada_mapa);

		Util.iniciarBarra(this, getString(R.string.proximos_arribos_1));

		Bundle bundle = getIntent().getExtras();
		TextView txtTitulo = (TextView) findViewById(R.id.info_parada_mapa_title);
		TextView txtArribo = (TextView) findViewById(R.id.info_parada_mapa_text);
		txtTitulo.setText(bundle.getString("textoParada"));
		txtArribo.setText(bundle.getString("textoArribo"));
		txtArribo.setMovementMethod(new ScrollingMovementMethod());

		mapa = (MapView) findViewById(R.id.mapa_arribos);
		mapa.setMultiTouchControls(true);
		mapa.getController().setZoom(15.0);

		// The map stays centred on the city when there are no arrivals or the first arrival lacks
		// readable stop coordinates.
		GeoPoint centro = CENTRO_CIUDAD;

		if (Main.ListadoS != null && Main.ListadoS.size() > 0) {
			GeoPoint parada = punto(Main.ListadoS.get(0).getLatParada(), Main.ListadoS.get(0).getLongParada());
			if (parada != null) {
				Marker marcadorParada = new Marker(mapa);
				marcadorParada.setPosition(parada);
				// Anchored at the bottom so the pin tip sits on the stop; bus markers are instead
				// centred on their point.
				marcadorParada.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
				marcadorParada.setTitle(getString(R.string.marcador_parada) + " " + bundle.getString("textoParada"));
				mapa.getOverlays().add(marcadorParada);
				centro = parada;
			}

			for (ProximoArribo unArribo : Main.ListadoS) {
				GeoPoint colectivo = punto(unArribo.getLatitud(), unArribo.getLongitud());
				if (colectivo == null)
					continue;
				Marker marcador = new Marker(mapa);
				marcador.setPosition(colectivo);
				marcador.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
				marcador.setIcon(getResources().getDrawable(R.drawable.marcador_colectivo));
				marcador.setTitle(unArribo.getLinea() + " " + unArribo.getBandera() + " " + unArribo.getArribo());
				mapa.getOverlays().add(marcador);
			}
		}

		mapa.getController().setCenter(centro);
	}

	// Las coordenadas llegan como texto; vacías o ilegibles no se dibujan.
	private GeoPoint punto(String latitud, String longitud) {
		try {
			// Accepts a decimal comma, so " -27,4692 " becomes -27.4692. A null string or
			// non-numeric text throws, and the method returns null.
			return new GeoPoint(Double.parseDouble(latitud.trim().replace(",", ".")), Double.parseDouble(longitud.trim().replace(",", ".")));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView has to be resumed and paused together with the activity.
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

}
