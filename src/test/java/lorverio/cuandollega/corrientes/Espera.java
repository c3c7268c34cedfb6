package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

/** Test helpers: starts the transit stand-in and waits for the app's background tasks. */
public class Espera {

	public static void servidor() {
		ServidorTransito.iniciar();
	}

	/** Runs the main looper until the condition holds (the AsyncTasks work on real threads). */
	public static void hasta(Callable<Boolean> condicion) throws Exception {
		long fin = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < fin) {
			ShadowLooper.idleMainLooper();
			if (condicion.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("La condición no se cumplió a tiempo");
	}

	/** The activity that the given one started last, or null. */
	public static android.content.Intent iniciada(Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	/** The visible, non-empty texts of row i of the activity's list, as its adapter draws it. */
	public static java.util.List<String> fila(android.app.ListActivity a, int i) {
		java.util.List<String> textos = new java.util.ArrayList<String>();
		java.util.ArrayDeque<android.view.View> vistas = new java.util.ArrayDeque<android.view.View>();
		vistas.add(a.getListAdapter().getView(i, null, a.getListView()));
		while (!vistas.isEmpty()) {
			android.view.View v = vistas.poll();
			if (v.getVisibility() != android.view.View.VISIBLE)
				continue;
			if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
				textos.add(((android.widget.TextView) v).getText().toString());
			if (v instanceof android.view.ViewGroup)
				for (int j = 0; j < ((android.view.ViewGroup) v).getChildCount(); j++)
					vistas.add(((android.view.ViewGroup) v).getChildAt(j));
		}
		return textos;
	}

	/** Taps the first row of the activity's list that shows the text. */
	public static void tocar(android.app.ListActivity a, String texto) {
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			if (fila(a, i).contains(texto)) {
				a.getListView().performItemClick(a.getListAdapter().getView(i, null, a.getListView()), i, i);
				return;
			}
		throw new AssertionError("No hay una fila con " + texto);
	}

	/** The arrivals text the app shows for the stand-in's next buses of the line at the stop, one row
	 * each: prefijo + the SOAP "arribo" text or, for the responder lines, prefijo + rounded minutes + " min". */
	public static String arribos(int linea, String parada, String prefijo, boolean responder) {
		StringBuilder texto = new StringBuilder("\n");
		for (long s : ServidorTransito.segundosEspera(linea, parada))
			texto.append(prefijo).append(responder ? (s / 60 + (s % 60 > 31 ? 1 : 0)) + " min" : ServidorTransito.textoArribo(s)).append("\n");
		return texto.toString();
	}

	/** Main started by the launcher after the splash, with the location permission, once its line task ended. */
	public static Main main() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences("MisPreferencias", 0).edit().putLong("FechaSplash", System.currentTimeMillis()).commit();
		Shadows.shadowOf(app).grantPermissions(lorverio.cuandollega.corrientes.clases.Util.INICIO_UBICACION);
		Main main = org.robolectric.Robolectric.buildActivity(Main.class).setup().get();
		hasta(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		return main;
	}
}
