/*
 * Drives Main and the screens around it in Robolectric. The tests cover the first launch through
 * the splash and the permission request, the download of the lines from ServidorTransito with
 * failure and retry, the connection-check dialog, the side menu entries and the help tour.
 * Downloaded lines are read back through DatabaseManager's singleton, and Espera.hasta runs the
 * main looper while the background work on real threads finishes. tearDown turns the server
 * failure off again, so a test that fails midway does not make the next one fail.
 */
package lorverio.cuandollega.corrientes;

import static lorverio.cuandollega.corrientes.Espera.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Application, used for the connectivity service, shadow permission checks and string
	 * resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Espera.servidor();
	}

	@After
	public void tearDown() {
		ServidorTransito.fallar(false);
	}

	@Test
	public void primerInicioPasaPorLaPresentacionPidePermisoYDescargaLasLineas() throws Exception {
		// Unlike Espera.mainRecienIniciada, no FechaSplash is stored, so Main starts the splash
		// and finishes itself.
		Main primera = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent splash = Espera.iniciada(primera);
		assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		assertTrue(primera.isFinishing());

		SplashScreenActivity presentacion = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
		assertEquals("Arribos de colectivos", texto(presentacion, R.id.splash_nombre));
		// The splash starts nothing until the main looper is advanced 1500 ms; only after that
		// does it start Main and finish.
		assertNull(Espera.iniciada(presentacion));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent otra = Espera.iniciada(presentacion);
		assertEquals(Main.class.getName(), otra.getComponent().getClassName());
		assertTrue(presentacion.isFinishing());

		Main main = Robolectric.buildActivity(Main.class, otra).setup().get();
		ShadowActivity.PermissionsRequest pedido = Shadows.shadowOf(main).getLastRequestedPermission();
		// Request code 30, asking for exactly the permissions in Util.INICIO_UBICACION.
		assertEquals(30, pedido.requestCode);
		assertEquals(Arrays.asList(Util.INICIO_UBICACION), Arrays.asList(pedido.requestedPermissions));
		// Both permissions are denied: a toast explains the need, and the screen below is still
		// fully built.
		main.onRequestPermissionsResult(30, Util.INICIO_UBICACION,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals("El permiso de ubicación es necesario.", ShadowToast.getTextOfLatestToast());

		assertEquals("Arribos de colectivos", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
		assertTrue(main.findViewById(R.id.drawer) != null && main.findViewById(R.id.btn_recorridos).isShown());
		for (int boton : new int[] {R.id.main_linearLayaut_btn_linea, R.id.main_linearLayaut_btn_parada, R.id.main_linearLayaut_btn_favoritas})
			assertTrue(main.findViewById(boton).isShown());
		// The line download runs in the background, so the test polls until all nine lines are in
		// the database.
		Espera.hasta(() -> descripciones().size() == 9);
		assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "108", "109", "110"), descripciones());
	}

	@Test
	public void descargaFallidaAvisaYSeReintentaAlVolverAEntrar() throws Exception {
		ServidorTransito.fallar(true);
		// Espera.main returns only after the progress dialog closes, so the failure toast is
		// already shown.
		Espera.main();
		assertEquals("Reintente más tarde", ShadowToast.getTextOfLatestToast());
		assertEquals(0, descripciones().size());

		ServidorTransito.fallar(false);
		// Starting Main again with the server answering runs the download again and stores the
		// nine lines.
		Espera.main();
		assertEquals(9, descripciones().size());
	}

	@Test
	public void sinConexionElChequeoNoTrabaLaPantalla() throws Exception {
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Espera.mainRecienIniciada();
		// mainRecienIniciada does not wait for any task, so the connection-check dialog is still
		// the first one shown.
		ProgressDialog chequeo = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.chequeando_conexi_n), Shadows.shadowOf(chequeo).getMessage());
		assertTrue(chequeo.isShowing());
		// Without a network the check must still close its dialog on its own; otherwise the wait
		// times out.
		Espera.hasta(() -> !chequeo.isShowing());
	}

	@Test
	public void menuLateralMuestraSusOpcionesYAbreCadaPantalla() throws Exception {
		Main main = Espera.main();
		Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
		List<String> visibles = new ArrayList<String>();
		// Only visible items are kept, in menu order.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				visibles.add(menu.getItem(i).getTitle().toString());
		assertEquals(Arrays.asList("Paradas cercanas", "Consulta por SMS", "Compartir", "Configuración", "Ayuda", "Acerca de"), visibles);

		Intent selector = elegir(main, menu, R.id.main_linearLayaut_compartir);
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Util.URL_COMPARTIR_APP, compartir.getStringExtra(Intent.EXTRA_TEXT));

		Intent sms = elegir(main, menu, R.id.main_linearLayaut_sms);
		assertEquals("sms:5550100000", sms.getDataString());
		assertEquals("TUP - L108 p2001", sms.getStringExtra("sms_body"));
		// With activity checking on, the SMS intent resolves to no activity, so nothing starts and
		// the failure toast appears; checking is turned off again after.
		Shadows.shadowOf(app).checkActivities(true);
		assertNull(elegir(main, menu, R.id.main_linearLayaut_sms));
		assertEquals("No se pudo abrir la aplicación de mensajes", ShadowToast.getTextOfLatestToast());
		Shadows.shadowOf(app).checkActivities(false);

		assertEquals(ConfiguracionMapa.class.getName(), elegir(main, menu, R.id.main_linearLayaut_configuracion).getComponent().getClassName());
		Intent ayuda = elegir(main, menu, R.id.main_linearLayaut_ayuda);
		assertEquals(Presentacion.class.getName(), ayuda.getComponent().getClassName());
		assertEquals("finish", ayuda.getStringExtra("irA"));
		// Acercade is built from the intent that the menu item started.
		Activity acercade = Robolectric.buildActivity(Acercade.class, elegir(main, menu, R.id.main_linearLayaut_acercade)).setup().get();
		assertEquals("Arribos de colectivos", texto(acercade, R.id.acercade_nombre));
		assertEquals("Versión 1.0", texto(acercade, R.id.acercade_version));
	}

	@Test
	public void presentacionCierraOAbreLaConfiguracionAlTerminar() {
		// "finish" only closes the tour, while "Configuracion" also opens ConfiguracionMapa.
		Presentacion ayuda = recorrer("finish");
		assertTrue(ayuda.isFinishing());
		assertNull(Espera.iniciada(ayuda));

		Presentacion inicial = recorrer("Configuracion");
		assertTrue(inicial.isFinishing());
		assertEquals(ConfiguracionMapa.class.getName(), Espera.iniciada(inicial).getComponent().getClassName());
	}

	private Presentacion recorrer(String irA) {
		Presentacion p = Robolectric.buildActivity(Presentacion.class, new Intent(app, Presentacion.class).putExtra("irA", irA)).setup().get();
		assertEquals("Líneas", texto(p, R.id.presentacion_titulo));
		TextView boton = (TextView) p.findViewById(R.id.presentacion_boton);
		// Five Siguiente taps move from "Líneas" to "Búsqueda por voz", where the button reads
		// Terminar; the sixth tap ends the tour.
		for (int i = 0; i < 5; i++) {
			assertEquals("Siguiente", boton.getText().toString());
			boton.performClick();
		}
		assertEquals("Búsqueda por voz", texto(p, R.id.presentacion_titulo));
		assertEquals("Terminar", boton.getText().toString());
		boton.performClick();
		return p;
	}

	private Intent elegir(Main main, Menu menu, int id) {
		// Runs the menu item as if tapped; the result is null when nothing was started.
		menu.performIdentifierAction(id, 0);
		return Espera.iniciada(main);
	}


	/**
	 * Line descriptions in the order recuperarTodasLineas returns them.
	 */
	private static List<String> descripciones() {
		List<String> d = new ArrayList<String>();
		for (Linea l : DatabaseManager.getInstance().recuperarTodasLineas())
			d.add(l.get_descripcion());
		return d;
	}
}
