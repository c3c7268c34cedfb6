/*
 * Robolectric tests for the nearby-stops option, the route map and the voice query. Each screen is
 * built from the Intent its predecessor started, fetched with Espera.iniciada. Espera.hasta polls
 * until asynchronous work has finished. ServidorTransito.fallar is static and would carry over to
 * later tests, so tearDown always switches it back off. Location comes from ubicar, which feeds a
 * fix to the shadow LocationManager; it is called before the screens that read it.
 */
package lorverio.cuandollega.corrientes;

import static lorverio.cuandollega.corrientes.Espera.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

@RunWith(RobolectricTestRunner.class)
public class CercanasRecorridosVozTest {

	/**
	 * Robolectric gives each test a fresh Application, and the helpers below register the location
	 * and recognizer against it.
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
	public void paradasCercanasListaLasMasProximasYMuestraSusArribos() throws Exception {
		ubicar();
		Main main = Espera.main();
		menu(main, R.id.main_linearLayaut_parada_cercana);
		// The list opens after asynchronous work, hence the wait for a started activity.
		Espera.hasta(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
		ListaParadasCercanas lista = Robolectric.buildActivity(ListaParadasCercanas.class, Espera.iniciada(main)).setup().get();
		assertEquals("Precisión: 12 m (GPS)", ((Toolbar) lista.findViewById(R.id.miToolbar)).getSubtitle());
		assertEquals(Arrays.asList("JUNIN", "JUNIN Y CORDOBA", "2050"), Espera.fila(lista, 0));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < lista.getListAdapter().getCount(); i++)
			ids.add(Espera.fila(lista, i).get(2));
		assertEquals(Arrays.asList("2050", "2075", "2051", "2086", "2052"), ids);

		Espera.tocar(lista, "2050");
		Espera.hasta(() -> Shadows.shadowOf(lista).peekNextStartedActivity() != null);
		InfoArriboParada info = Robolectric.buildActivity(InfoArriboParada.class, Espera.iniciada(lista)).setup().get();
		assertEquals("2050\nJUNIN Y CORDOBA", texto(info, R.id.activity_info_parada_title));
		String arribos = texto(info, R.id.activity_info_parada_text);
		assertTrue(arribos, arribos.contains("101 SAN GERONIMO Llega en ") && arribos.contains("103 LAGUNA SECA Llega en "));
	}

	/**
	 * With no fix, the option shows an alert, and its positive button opens the location settings.
	 * With a fix but a failing server, only a toast appears and no screen opens.
	 */
	@Test
	public void paradasCercanasSinUbicacionOSinRespuesta() throws Exception {
		Main main = Espera.main();
		menu(main, R.id.main_linearLayaut_parada_cercana);
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Para usar esta opción deberá permitir algún acceso a la ubicación", Shadows.shadowOf(alerta).getMessage());
		alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click handler's follow-up is posted to the looper and runs only once it is idled.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Espera.iniciada(main).getAction());

		ubicar();
		ServidorTransito.fallar(true);
		menu(main, R.id.main_linearLayaut_parada_cercana);
		Espera.hasta(() -> "No pudimos recuperar la información".equals(ShadowToast.getTextOfLatestToast()));
		// Espera.iniciada gives null here because nothing was started.
		assertNull(Espera.iniciada(main));
	}

	/**
	 * The route list holds 9 lines, and picking 103 must pass code 2603. The map's first overlay
	 * must be a Polyline with exactly these seven points in order. A second map built with the
	 * server failing must end in the error toast.
	 */
	@Test
	public void recorridoDeUnaLineaEnElMapa() throws Exception {
		Main main = Espera.main();
		main.findViewById(R.id.btn_recorridos).performClick();
		ListaLineaRecorridos lista = Robolectric.buildActivity(ListaLineaRecorridos.class, Espera.iniciada(main)).setup().get();
		assertEquals(9, lista.getListAdapter().getCount());
		Espera.tocar(lista, "103");
		Intent abrir = Espera.iniciada(lista);
		assertEquals(2603, abrir.getIntExtra("CODIGOLINEA", 0));

		MapaSoloRecorrido mapa = Robolectric.buildActivity(MapaSoloRecorrido.class, abrir).setup().get();
		assertEquals("Recorrido línea 103", ((Toolbar) mapa.findViewById(R.id.miToolbar)).getTitle());
		List<Overlay> capas = ((MapView) mapa.findViewById(R.id.mapa_recorrido)).getOverlays();
		// Overlays are added only after the route arrives, so the wait comes before the cast.
		Espera.hasta(() -> !capas.isEmpty());
		List<String> puntos = new ArrayList<String>();
		for (GeoPoint p : ((Polyline) capas.get(0)).getActualPoints())
			puntos.add(p.getLatitude() + "," + p.getLongitude());
		assertEquals(Arrays.asList("-27.466,-58.8371", "-27.466,-58.8346", "-27.4726,-58.8296", "-27.4726,-58.8238",
				"-27.4726,-58.8179", "-27.4957,-58.8108", "-27.4957,-58.8037"), puntos);

		ServidorTransito.fallar(true);
		// A new instance from the same Intent exercises the failure path without reusing the first
		// map.
		Robolectric.buildActivity(MapaSoloRecorrido.class, abrir).setup();
		Espera.hasta(() -> "No pudimos recuperar la información".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void consultaPorVozAbreLosArribosYLosLee() throws Exception {
		DatabaseManager.init(app);
		DatabaseManager.getInstance().agregarLinea(new Linea(2603, "103", ""));
		reconocedor();
		ConsultaPorVoz voz = Robolectric.buildActivity(ConsultaPorVoz.class).setup().get();
		Intent escuchar = Espera.iniciada(voz);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, escuchar.getAction());
		// Two candidate phrases are delivered, in the order a recognizer lists its results.
		oir(voz, escuchar, "línea ciento tres", "Línea 103 parada 2050");
		Espera.hasta(() -> Shadows.shadowOf(voz).peekNextStartedActivity() != null);
		Intent arribos = Espera.iniciada(voz);
		assertEquals(4, arribos.getIntExtra("proceso", 0));
		assertTrue(arribos.getStringExtra("textoArribo").contains("103 LAGUNA SECA Llega en "));
		String msjVoz = arribos.getStringExtra("msjVoz");
		assertTrue(msjVoz, msjVoz.startsWith("Línea 103, parada 2050:") && msjVoz.contains("LAGUNA SECA Llega en "));
		assertTrue(voz.isFinishing());

		Robolectric.buildActivity(InfoArriboParada.class, arribos).setup();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow never calls onInit by itself, so the test reports SUCCESS to start speaking.
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(msjVoz.toLowerCase(), Shadows.shadowOf(tts).getLastSpokenText());
	}

	/**
	 * Without a registered recognizer, the screen shows the unavailable toast and finishes. With
	 * one, a phrase that names no line and stop gives the example toast and also finishes.
	 */
	@Test
	public void consultaPorVozSinEntenderOSinReconocedor() {
		ConsultaPorVoz sinReconocedor = Robolectric.buildActivity(ConsultaPorVoz.class).setup().get();
		assertEquals("El reconocimiento de voz no está disponible en este dispositivo", ShadowToast.getTextOfLatestToast());
		assertTrue(sinReconocedor.isFinishing());

		reconocedor();
		ConsultaPorVoz voz = Robolectric.buildActivity(ConsultaPorVoz.class).setup().get();
		oir(voz, Espera.iniciada(voz), "hola");
		assertEquals("No se entendió la línea y la parada. Diga por ejemplo: línea 103 parada 2050", ShadowToast.getTextOfLatestToast());
		assertTrue(voz.isFinishing());
	}

	private void ubicar() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enabling GPS makes isProviderEnabled true for the code that reads location.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location cerca = new Location(LocationManager.GPS_PROVIDER);
		cerca.setLatitude(-27.4661);
		cerca.setLongitude(-58.8372);
		cerca.setAccuracy(12);
		// Dated now, so the fix counts as current.
		cerca.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(cerca);
	}

	/**
	 * Registers an activity for ACTION_RECOGNIZE_SPEECH so a package-manager lookup for a
	 * recognizer finds one.
	 */
	private void reconocedor() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.reconocedor";
		info.activityInfo.name = "com.reconocedor.Voz";
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	private static void oir(ConsultaPorVoz voz, Intent escuchar, String... frases) {
		// Delivers the answer as if the started recognizer had returned RESULT_OK with these
		// phrases in EXTRA_RESULTS.
		Shadows.shadowOf(voz).receiveResult(escuchar, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(frases))));
	}

	/**
	 * Runs the side-menu item's action directly, as a selection would, without opening the drawer.
	 */
	private static void menu(Main main, int id) {
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
	}

}
