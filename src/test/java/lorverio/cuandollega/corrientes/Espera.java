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
}
