/*
 * Robolectric does not start activities by itself, so each screen is built by hand from the Intent
 * the previous one started: Main, then the splash, then the next screen. The main looper is idled
 * in between so delayed work runs. The run grants location and answers the permission callback
 * directly, because no system dialog appears here. It then polls until the database holds lines
 * and no dialog is showing. After that it prints visible texts, the visible side-menu items and
 * any toast, and renders the decor view into a PNG. The captura.dir system property picks its
 * folder, with target as the default.
 */
package lorverio.cuandollega.corrientes;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import lorverio.cuandollega.corrientes.controlador.DatabaseManager;

/**
 * The start (README): not a test the normal run picks up. Launches Main as the launcher does,
 * follows the splash, grants the location permission, waits for the lines from the transit
 * stand-in, prints what the screen shows and writes its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void iniciar() throws Exception {
		// Called before any activity is built, so Main's first requests already go to the server
		// that Espera sets up.
		Espera.servidor();
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("lorverio.cuandollega.corrientes", Main.class.getName());
		// setup() runs the activity through create, start, postCreate and resume.
		Main primera = Robolectric.buildActivity(Main.class, lanzador).setup().get();
		Intent splash = Espera.iniciada(primera);
		System.out.println("Main inicia " + splash.getComponent().getShortClassName()
				+ (primera.isFinishing() ? " y se cierra" : ""));
		SplashScreenActivity pantallaSplash = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
		// Robolectric's looper is paused, so work the splash posts with up to a 5 s delay runs
		// only when the clock is advanced like this.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent otra = Espera.iniciada(pantallaSplash);
		System.out.println("La presentación inicia " + otra.getComponent().getShortClassName());

		final Main main = Robolectric.buildActivity(Main.class, otra).setup().get();
		String[] permisos = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// Granting in the shadow makes permission checks pass. Calling onRequestPermissionsResult
		// then runs the code that would follow the system dialog.
		Shadows.shadowOf(main.getApplication()).grantPermissions(permisos);
		main.onRequestPermissionsResult(30, permisos,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Also waits until Main is not being recreated, so the later prints read a live activity.
		Espera.hasta(() -> DatabaseManager.getInstance().recuperarTodasLineas().size() > 0
				&& !main.isChangingConfigurations());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The waiting dialog must be gone before the screen is printed, or its text would mix with
		// the main screen.
		Espera.hasta(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		System.out.println("Líneas en la base: " + DatabaseManager.getInstance().recuperarTodasLineas().size());
		System.out.println("--- Pantalla principal ---");
		View raiz = main.getWindow().getDecorView();
		imprimir(raiz);
		NavigationView menu = (NavigationView) main.findViewById(R.id.navigation_view);
		System.out.println("--- Menú lateral ---");
		Menu items = menu.getMenu();
		// Only visible items are printed, so the result follows whatever hides menu options.
		for (int i = 0; i < items.size(); i++)
			if (items.getItem(i).isVisible())
				System.out.println("  " + items.getItem(i).getTitle());
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing())
			imprimir(dialogo.getWindow().getDecorView());
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());

		// createBitmap throws if the decor view has not been laid out and has zero width or
		// height.
		Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		File png = new File(System.getProperty("captura.dir", "target"), "pantalla-main.png");
		// try-with-resources closes the file even if compress fails.
		try (FileOutputStream salida = new FileOutputStream(png)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("Imagen: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first. A view that is not VISIBLE is skipped with all its children.
	 * Buttons and edit fields are TextViews too, so their text is printed.
	 */
	private static void imprimir(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprimir(((ViewGroup) v).getChildAt(i));
	}
}
