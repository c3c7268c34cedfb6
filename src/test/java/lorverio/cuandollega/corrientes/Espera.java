package lorverio.cuandollega.corrientes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

/** Test helpers: starts the transit stand-in and waits for the app's background tasks. */
public class Espera {

	public static void servidor() {
		ServidorTransito.iniciar();
	}

	/** Runs the main looper until the condition holds (the AsyncTasks work on real threads). */
	public static void hasta(Callable<Boolean> condicion) throws Exception {
		// Gives up after 30 s, so a task that never ends fails the test instead of hanging it.
		long fin = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < fin) {
			// Idle before each check: results that worker threads post to the main looper run only
			// when it is idled, so the condition would never see them otherwise.
			ShadowLooper.idleMainLooper();
			if (condicion.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("La condición no se cumplió a tiempo");
	}

	/** The activity that the given one started last, or null. */
	public static Intent iniciada(Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	/** The visible, non-empty texts of row i of the activity's list, as its adapter draws it. */
	public static List<String> fila(ListActivity a, int i) {
		List<String> textos = new ArrayList<String>();
		ArrayDeque<View> vistas = new ArrayDeque<View>();
		// A null convertView makes the adapter build a fresh row, so the texts come from the
		// adapter itself. The walk is breadth first.
		vistas.add(a.getListAdapter().getView(i, null, a.getListView()));
		while (!vistas.isEmpty()) {
			View v = vistas.poll();
			// Children of a view that is not visible are never queued, so a hidden group hides all
			// its texts.
			if (v.getVisibility() != View.VISIBLE)
				continue;
			// Empty texts are left out, so blank TextViews do not show up in the expected lists.
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				textos.add(((TextView) v).getText().toString());
			if (v instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++)
					vistas.add(((ViewGroup) v).getChildAt(j));
		}
		return textos;
	}

	/** Taps the first row of the activity's list that shows the text. */
	public static void tocar(ListActivity a, String texto) {
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			if (fila(a, i).contains(texto)) {
				// Only the first matching row is clicked, with its position also passed as the id.
				a.getListView().performItemClick(a.getListAdapter().getView(i, null, a.getListView()), i, i);
				return;
			}
		throw new AssertionError("No hay una fila con " + texto);
	}

	/** The arrivals text the app shows for the stand-in's next buses of the line at the stop, one row
	 * each: prefijo + the SOAP "arribo" text or, for the responder lines, prefijo + rounded minutes + " min". */
	public static String arribos(int linea, String parada, String prefijo, boolean responder) {
		// The text starts with a newline and every row ends with one.
		StringBuilder texto = new StringBuilder("\n");
		for (long s : ServidorTransito.segundosEspera(linea, parada))
			texto.append(prefijo).append(responder ? (s / 60 + (s % 60 > 31 ? 1 : 0)) + " min" : ServidorTransito.textoArribo(s)).append("\n");
		return texto.toString();
	}

	/** The arrivals text shown by info. The stand-in's waits follow the clock, so it must match what
	 * was expected just before the query (antes) or what is expected now. */
	public static String arribosMostrados(Activity info, String antes, Supplier<String> esperado) {
		String arribos = texto(info, R.id.activity_info_parada_text);
		// The shown text is accepted if it equals antes. Otherwise it must equal the value
		// computed now, so a query that runs while the clock-driven waits change still passes.
		assertEquals(arribos.equals(antes) ? antes : esperado.get(), arribos);
		return arribos;
	}

	public static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Main started by the launcher after the splash, with the location permission, once its line task ended. */
	public static Main main() throws Exception {
		Main main = mainRecienIniciada();
		hasta(() -> !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	/** Main as main() starts it, right after its start, without waiting for its tasks. */
	public static Main mainRecienIniciada() {
		Application app = RuntimeEnvironment.getApplication();
		// With FechaSplash set to now, Main opens directly instead of sending a first start to the
		// splash screen.
		app.getSharedPreferences("MisPreferencias", 0).edit().putLong("FechaSplash", System.currentTimeMillis()).commit();
		// The permission is granted beforehand, so Main has no permission request to wait on.
		Shadows.shadowOf(app).grantPermissions(Util.INICIO_UBICACION);
		return Robolectric.buildActivity(Main.class).setup().get();
	}
}
