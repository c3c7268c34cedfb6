/*
 * Gathers app-wide settings and small helpers for the activities. These cover the location
 * permission pair, the rating threshold, the side-menu switches, string storage in one private
 * preferences file, a throttle between arrival queries, orientation locking around waiting dialogs
 * and the shared toolbar setup. The static helpers take the caller's Context or Activity and share
 * no state. The singleton only stores a context: getInstanceUtil returns null until init has run
 * once.
 */
package lorverio.cuandollega.corrientes.clases;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v7.widget.Toolbar;
import android.view.View;

import lorverio.cuandollega.corrientes.R;

public class Util {

	/**
	 * Every preference helper here reads and writes this one file, so all keys share a single
	 * namespace; ConsultaParadaTest opens the same file by this name to check and reset keys.
	 */
	private static final String SHARED_PREFS_FILE = "MisPreferencias";
	// Minimo entre dos consultas de arribos
	private static final long INTERVALO_CONSULTA = 5000;

	/**
	 * Both location permissions, fine first, for a single request.
	 */
	public static final String[] INICIO_UBICACION = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Threshold for the saved counter cuentaParaValorar; ConsultaParadaTest checks that the rating
	 * prompt appears once the counter has reached this value.
	 */
	public static final int CANT_OK_VALORAR_APP = 5;
	public static final String URL_VALORAR_APP = "market://details?id=lorverio.cuandollega.corrientes";
	public static final String URL_COMPARTIR_APP = "https://play.google.com/store/apps/details?id=lorverio.cuandollega.corrientes";
	public static final String URL_CLIMA_CIUDAD = "http://www.smn.gob.ar/rss/clima/corrientes.xml";
	public static final String IS_SUBLINEA = "false";

	// Opciones del menu lateral
	public static final boolean PARADAS_CERCANAS = true;
	public static final boolean CONSULTA_PROXIMO_ARRIBO_SMS = true;
	public static final boolean AYUDA = true;
	public static final boolean CONFIGURACION = true;
	public static final boolean TWITTER = false;
	public static final boolean PUNTOS_RECARGA = false;
	public static final boolean SUGERENCIAS = false;
	public static final boolean NOTICIAS = false;

	/**
	 * Null until init runs; it is static, so one instance serves the whole process.
	 */
	private static Util instance = null;
	private Context context;

	private Util(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call stores its context; later calls are ignored even with a different
	 * context, unlike DatabaseManager.init, which replaces its instance.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new Util(context);
		}
	}

	public static Util getInstanceUtil() {
		return instance;
	}

	/**
	 * Returns valorPorDefecto when the key is absent; getString throws ClassCastException if the
	 * key holds a value that is not a string.
	 */
	public static String LoadPreferences(String key, String valorPorDefecto, Context context) {
		SharedPreferences preferencias = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		return preferencias.getString(key, valorPorDefecto);
	}

	public static void SavePreferences(String key, String value, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes to disk before returning and blocks the calling thread until it does; its
		// success flag is not checked.
		editor.commit();
	}

	/**
	 * Milliseconds still to wait before the next arrivals query, from the time of the last one
	 * (FECHAHORAULTCONSULT, saved by the callers); 0 when there was none or the interval passed.
	 */
	public static long tiempoRestanteParaConsultar(Context context) {
		long restante = 0;
		String ultimaConsulta = LoadPreferences("FECHAHORAULTCONSULT", "", context);
		// The empty default marks "no query yet", and the method then returns 0.
		if (!ultimaConsulta.equals("")) {
			// Long.parseLong throws NumberFormatException if the stored text is not a number.
			// Example: saved 1000, now 3500, so transcurrido is 2500 and the result is 5000 - 2500
			// = 2500 ms.
			long transcurrido = System.currentTimeMillis() - Long.parseLong(ultimaConsulta);
			// A negative transcurrido, from a saved time later than the clock, also gives 0
			// instead of a wait longer than the interval.
			if (transcurrido >= 0 && transcurrido < INTERVALO_CONSULTA) {
				restante = INTERVALO_CONSULTA - transcurrido;
			}
		}
		return restante;
	}

	// Bloquea la orientacion actual mientras dura una tarea
	public static void fijarPantalla(Activity actividad) {
		// Anything that is not landscape, including an undefined orientation, locks portrait. Only
		// the two fixed orientations are used, never their reversed forms.
		if (actividad.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			actividad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			actividad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static void liberarPantalla(Activity actividad) {
		// Hands the choice back to the system; it pairs with fijarPantalla and mostrarEspera,
		// which lock until this is called.
		actividad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// La barra miToolbar de las pantallas: título, colores y flecha de regreso
	public static Toolbar iniciarBarra(final Activity actividad, String titulo) {
		// The layout must contain R.id.miToolbar, otherwise barra is null and the next line
		// throws.
		Toolbar barra = (Toolbar) actividad.findViewById(R.id.miToolbar);
		barra.setTitle(titulo);
		barra.setTitleTextColor(actividad.getResources().getColor(R.color.color_toolbar));
		barra.setSubtitleTextColor(actividad.getResources().getColor(R.color.color_toolbar));
		barra.setNavigationIcon(R.drawable.ic_action_bar);
		// The arrow behaves exactly like the back key, whatever the activity does in
		// onBackPressed.
		barra.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actividad.onBackPressed();
			}
		});
		// Returned so the caller can set more on it, such as a subtitle, whose colour is already
		// set.
		return barra;
	}

	// Diálogo de espera de una consulta; fija la pantalla hasta liberarPantalla
	public static ProgressDialog mostrarEspera(Activity actividad) {
		ProgressDialog dialog = new ProgressDialog(actividad);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setMessage(actividad.getString(R.string.aguarde));
		dialog.setTitle(actividad.getString(R.string.app_name));
		// Back can dismiss the dialog, but the screen stays locked until the caller calls
		// liberarPantalla.
		dialog.setCancelable(true);
		// Locked before show so the activity is not recreated by a rotation while the dialog is
		// up.
		fijarPantalla(actividad);
		dialog.show();
		return dialog;
	}

}
