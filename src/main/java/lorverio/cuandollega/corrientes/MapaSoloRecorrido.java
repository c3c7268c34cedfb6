package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.ObjetoRecorrido;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapaSoloRecorrido extends Activity {

	private Toolbar mToolbar;
	private MapView mapa;
	private Context mContext;
	private int codigoLinea;
	private String descripcionLinea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		Configuration.getInstance().load(mContext, PreferenceManager.getDefaultSharedPreferences(mContext));
		Configuration.getInstance().setUserAgentValue(getPackageName());

		setContentView(R.layout.activity_mapa_recorrido);

		codigoLinea = getIntent().getIntExtra("CODIGOLINEA", 0);
		descripcionLinea = getIntent().getStringExtra("DESCRIPCIONLINEA");

		initToolbar();

		mapa = (MapView) findViewById(R.id.mapa_recorrido);
		mapa.setMultiTouchControls(true);

		new TareaRecorrido().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			if (descripcionLinea != null)
				mToolbar.setTitle(getString(R.string.recorrido_linea, descripcionLinea));
			else
				mToolbar.setTitle(getString(R.string.title_activity_recorrido));
			mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));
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

	public class TareaRecorrido extends AsyncTask<Void, Void, List<ObjetoRecorrido>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MapaSoloRecorrido.this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected List<ObjetoRecorrido> doInBackground(Void... params) {
			return ServicioWebSoap.SWRecuperarRecorridos(codigoLinea);
		}

		@Override
		protected void onPostExecute(List<ObjetoRecorrido> recorrido) {
			dialog.dismiss();

			if (recorrido == null || recorrido.size() == 0) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();
				return;
			}

			List<GeoPoint> puntos = new ArrayList<GeoPoint>();
			for (ObjetoRecorrido punto : recorrido)
				puntos.add(new GeoPoint(punto.getLatitud(), punto.getLongitud()));

			Polyline linea = new Polyline(mapa);
			linea.setPoints(puntos);
			linea.setTitle(descripcionLinea);
			linea.getOutlinePaint().setColor(Color.RED);
			linea.getOutlinePaint().setStrokeWidth(8f);
			mapa.getOverlays().add(linea);

			mapa.getController().setZoom(14.0);
			mapa.getController().setCenter(BoundingBox.fromGeoPoints(puntos).getCenterWithDateLine());
			mapa.invalidate();
		}
	}

}
