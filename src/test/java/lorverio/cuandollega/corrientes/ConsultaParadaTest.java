/*
 * Robolectric tests for the stop query, from LineaParada or other entry points to the arrivals
 * screen, and for what that screen offers. This covers refresh, sharing, speech, the rating
 * prompt, favourites with a home-screen shortcut, the map variant and rejected inputs. preparar
 * clears static lists kept by Main and ListaParadas, because statics outlive a test while each
 * test gets a new Application and database. The helpers seed four lines, choose a line in the
 * spinner, type a stop and press query. They then wait for a toast or a started screen, whichever
 * comes first.
 */
package lorverio.cuandollega.corrientes;

import static lorverio.cuandollega.corrientes.Espera.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class ConsultaParadaTest {

	private static final String ARRIBO_101 = "101 SAN GERONIMO Llega en ";
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void preparar() {
		Espera.servidor();
		app = RuntimeEnvironment.getApplication();
		// Mode 0 is MODE_PRIVATE, and the name matches Util's preferences file, so this sees the
		// counters and timestamps the app writes.
		prefs = app.getSharedPreferences("MisPreferencias", 0);
		// A new Application per test makes this build a new DatabaseManager, so rows from earlier
		// tests are not visible.
		DatabaseManager.init(app);
		Main.arrayList_Lineas = null;
		Main.arrayList_ParadasTmp = null;
		Main.ListadoS = new ArrayList<ProximoArribo>();
		ListaParadas.listaparadas.clear();
	}

	@Test
	public void paradasDesdeMainMuestraLosArribos() throws Exception {
		Main main = Espera.mainRecienIniciada();
		Espera.hasta(() -> prefs.contains("Fecha"));
		main.findViewById(R.id.main_linearLayaut_btn_parada).performClick();
		LineaParada lp = combo(Robolectric.buildActivity(LineaParada.class, Espera.iniciada(main)).setup().get());
		consultar(lp, "101", "2050");
		InfoArriboParada info = info(Espera.iniciada(lp));
		assertEquals("2050", texto(info, R.id.activity_info_parada_title));
		assertTrue(texto(info, R.id.activity_info_parada_text).contains(ARRIBO_101));
	}

	@Test
	public void lineaEspecialPorElResponderYSuRefrescoPorAmbasEntradas() throws Exception {
		LineaParada lp = lineaParada();
		consultar(lp, "110A", "2090");
		InfoArriboParada info = info(Espera.iniciada(lp));
		assertEquals("2090", texto(info, R.id.activity_info_parada_title));
		// (?s) lets "." match newlines, so only the first line of the text is fixed.
		assertTrue(texto(info, R.id.activity_info_parada_text).matches("(?s)\\n110A - SANTA ANA \\d+ min\\.\\n.*"));
		assertTrue(refrescar(info).startsWith("\n110A - SANTA ANA   "));
		consultar(lp, "SAN CAYETANO", "2091a");
		assertTrue(texto(info(Espera.iniciada(lp)), R.id.activity_info_parada_text).startsWith("\nSAN CAYETANO - SAN CAYETANO "));

		Intent paradas = new Intent(app, ListaParadas.class).putExtra("DESCRIPCIONLINEA", "110A").putExtra("CODIGOLINEA", 1120280);
		ListaParadas lista = Robolectric.buildActivity(ListaParadas.class, paradas).setup().get();
		Espera.hasta(() -> lista.getListAdapter() != null && lista.getListAdapter().getCount() > 0);
		lista.getListView().performItemClick(null, 0, 0);
		Espera.hasta(() -> shadowOf(lista).peekNextStartedActivity() != null);
		assertTrue(refrescar(info(Espera.iniciada(lista))).startsWith("\n110A - SANTA ANA   "));
	}

	@Test
	public void actualizarPorSoap() throws Exception {
		InfoArriboParada info = info(abrir("101", "2050"));
		assertTrue(refrescar(info).startsWith("\n" + ARRIBO_101));
	}

	/**
	 * Sharing must open a chooser titled with seleccione_aplicacion, wrapping a send whose text is
	 * the stop id, a newline and the arrivals text.
	 */
	@Test
	public void compartirAbreElSelectorConElTexto() throws Exception {
		InfoArriboParada info = info(abrir("101", "2050"));
		info.findViewById(R.id.activity_info_boton_compartir).performClick();
		Intent selector = Espera.iniciada(info);
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		assertEquals(app.getString(R.string.seleccione_aplicacion), selector.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("2050\n" + texto(info, R.id.activity_info_parada_text), envio.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Implements(TextToSpeech.class)
	public static class VozQueHabla extends ShadowTextToSpeech {
		@Implementation
		protected boolean isSpeaking() {
			return getLastSpokenText() != null && !isShutdown();
		}
	}

	/**
	 * The Intent carries proceso 4 and msjVoz, as a voice query does, so the screen speaks the
	 * message in lower case. The sound button must be visible, and tapping it must shut
	 * text-to-speech down.
	 */
	@Test
	@Config(shadows = VozQueHabla.class)
	public void silenciarMientrasHabla() {
		Intent voz = new Intent(app, InfoArriboParada.class).putExtra("textoParada", "2050").putExtra("textoArribo", "\n101")
				.putExtra("proceso", 4).putExtra("msjVoz", "Linea 101 parada 2050");
		InfoArriboParada info = info(voz);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("linea 101 parada 2050", tts.getLastSpokenText());
		View sonido = info.findViewById(R.id.activity_info_parada_bboton_sonido);
		assertEquals(View.VISIBLE, sonido.getVisibility());
		sonido.performClick();
		assertTrue(tts.isShutdown());
	}

	/**
	 * The counter starts one below the threshold. The first arrivals screen must raise it to the
	 * threshold without a prompt, and the next one must ask for a rating. Accepting must open the
	 * store address and save isValorado.
	 */
	@Test
	public void pideValorarAlLlegarAlContador() throws Exception {
		prefs.edit().putInt("cuentaParaValorar", Util.CANT_OK_VALORAR_APP - 1).commit();
		Intent arribos = abrir("101", "2050");
		// Reset after the query so that any dialog found next comes from the first arrivals
		// screen.
		ShadowAlertDialog.reset();
		info(arribos);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Util.CANT_OK_VALORAR_APP, prefs.getInt("cuentaParaValorar", 0));
		Activity info = info(arribos);
		AlertDialog valorar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.titulo_valoracion), shadowOf(valorar).getMessage().toString());
		valorar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Util.URL_VALORAR_APP, Espera.iniciada(info).getDataString());
		assertTrue(prefs.getBoolean("isValorado", false));
	}

	@Test
	public void favoritoConSusRespuestasYAccesoDirecto() throws Exception {
		Intent arribos = abrir("101", "2050");
		Dialog nombre = dialogoNombre(info(arribos));
		assertEquals(app.getString(R.string.ingresar_nombre_favorita), agregar(nombre, " "));
		assertEquals(app.getString(R.string.se_agrega_parada_a_fav), agregar(nombre, " casa "));
		assertFalse(nombre.isShowing());
		assertEquals("CASA", DatabaseManager.getInstance().recuperarTodosFavoritos().get(0).get_nombre());
		AlertDialog atajo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.crear_acceso_directo), shadowOf(atajo).getMessage().toString());
		atajo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent instalar = null;
		// The last matching broadcast is kept if there are several.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				instalar = i;
		assertEquals("CASA", instalar.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent destino = instalar.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AccesoDirecto.class.getName(), destino.getComponent().getClassName());
		assertEquals("2050", destino.getStringExtra("id"));
		assertEquals("101", destino.getStringExtra("linea"));
		assertEquals(2601, destino.getIntExtra("codigoLineaGrupo", 0));

		nombre = dialogoNombre(info(arribos));
		assertEquals(app.getString(R.string.mismo_nombre_esta_en_fav), agregar(nombre, "Casa"));
		assertTrue(nombre.isShowing());
		assertEquals(app.getString(R.string.la_parada_ya_esta_en_fav), agregar(nombre, "otra"));
		assertFalse(nombre.isShowing());
		assertEquals(1, DatabaseManager.getInstance().recuperarTodosFavoritos().size());
	}

	/**
	 * An Intent like the one the shortcut installs must open the 101 arrivals at stop 2050 and
	 * close the shortcut screen.
	 */
	@Test
	public void accesoDirectoMuestraLosArribos() throws Exception {
		Intent atajo = new Intent(app, AccesoDirecto.class).setAction(Intent.ACTION_MAIN).putExtra("nombreFav", "CASA")
				.putExtra("id", "2050").putExtra("linea", "101").putExtra("userId", "").putExtra("codigoLineaGrupo", 2601);
		AccesoDirecto acceso = Robolectric.buildActivity(AccesoDirecto.class, atajo).setup().get();
		Espera.hasta(() -> shadowOf(acceso).peekNextStartedActivity() != null);
		InfoArriboParada info = info(Espera.iniciada(acceso));
		assertEquals("2050", texto(info, R.id.activity_info_parada_title));
		assertTrue(texto(info, R.id.activity_info_parada_text).contains(ARRIBO_101));
		assertTrue(acceso.isFinishing());
	}

	/**
	 * Choosing the map option and saving must store mapa=1 in the preferences file datos. After
	 * that, a query opens InfoArriboParadaMapa, which draws one marker for the stop plus one per
	 * entry in Main.ListadoS. The first marker is the stop at -27.466,-58.8371.
	 */
	@Test
	public void consultaEnElMapa() throws Exception {
		ConfiguracionMapa config = Robolectric.buildActivity(ConfiguracionMapa.class).setup().get();
		config.findViewById(R.id.configuracion_mapa_mapa).performClick();
		config.findViewById(R.id.configuracion_mapa_guardar).performClick();
		assertEquals(1, app.getSharedPreferences("datos", 0).getInt("mapa", 0));

		Intent arribos = abrir("101", "2050");
		assertEquals(InfoArriboParadaMapa.class.getName(), arribos.getComponent().getClassName());
		InfoArriboParadaMapa mapa = Robolectric.buildActivity(InfoArriboParadaMapa.class, arribos).setup().get();
		assertTrue(texto(mapa, R.id.info_parada_mapa_text).contains(ARRIBO_101));
		List<Marker> marcadores = new ArrayList<Marker>();
		for (Overlay o : ((MapView) mapa.findViewById(R.id.mapa_arribos)).getOverlays())
			if (o instanceof Marker)
				marcadores.add((Marker) o);
		assertTrue(Main.ListadoS.size() > 0);
		assertEquals(1 + Main.ListadoS.size(), marcadores.size());
		assertEquals(-27.466, marcadores.get(0).getPosition().getLatitude(), 1e-6);
		assertEquals(-58.8371, marcadores.get(0).getPosition().getLongitude(), 1e-6);
	}

	/**
	 * Each row gives line, stop and expected toast. An empty line or stop, a 50-character stop, an
	 * unknown stop, a stop that belongs to another line and a query with no arrivals are all
	 * rejected. No screen may open for any of them.
	 */
	@Test
	public void rechazosDeLaConsulta() throws Exception {
		LineaParada lp = lineaParada();
		String[][] casos = {{"", "2050", app.getString(R.string.ingresarParada)}, {"101", "", app.getString(R.string.ingresarParada)},
				{"101", "12345678901234567890123456789012345678901234567890", app.getString(R.string.el_texto_supera_los_50_caracteres_)},
				{"101", "9999", app.getString(R.string.paradainexistente)}, {"101", "2057", app.getString(R.string.mensajeparadaerronea)},
				{"109", "2086", app.getString(R.string.mensajedatosvacios)}};
		for (String[] c : casos) {
			consultar(lp, c[0], c[1]);
			// The line and stop are in the assertion message so a failure names its case.
			assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(lp).peekNextStartedActivity());
	}

	private LineaParada lineaParada() throws Exception {
		// agregarLinea replaces by code, so seeding again in the same test leaves the same four
		// rows.
		DatabaseManager m = DatabaseManager.getInstance();
		m.agregarLinea(new Linea(2601, "101", ""));
		m.agregarLinea(new Linea(2609, "109", ""));
		m.agregarLinea(new Linea(1120280, "110A", ""));
		m.agregarLinea(new Linea(1400280, "SAN CAYETANO", ""));
		return combo(Robolectric.buildActivity(LineaParada.class).setup().get());
	}

	private LineaParada combo(LineaParada lp) throws Exception {
		Spinner sp = (Spinner) lp.findViewById(R.id.spinner_linea_parada);
		// The spinner's adapter is filled asynchronously, and selecting before it exists would
		// find no items.
		Espera.hasta(() -> sp.getAdapter() != null);
		return lp;
	}

	private void consultar(LineaParada lp, String linea, String parada) throws Exception {
		Spinner sp = (Spinner) lp.findViewById(R.id.spinner_linea_parada);
		// A line not in the spinner leaves the selection as it was.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).equals(linea))
				sp.setSelection(i);
		// Lets the selection listener run before the stop is typed.
		ShadowLooper.idleMainLooper();
		((EditText) lp.findViewById(R.id.editTextParada)).setText(parada);
		// Cleared so the wait below reacts only to a toast from this query.
		ShadowToast.reset();
		lp.findViewById(R.id.btnConsultar).performClick();
		Espera.hasta(() -> ShadowToast.getLatestToast() != null || shadowOf(lp).peekNextStartedActivity() != null);
	}

	private Intent abrir(String linea, String parada) throws Exception {
		LineaParada lp = lineaParada();
		consultar(lp, linea, parada);
		return Espera.iniciada(lp);
	}

	private InfoArriboParada info(Intent i) {
		return Robolectric.buildActivity(InfoArriboParada.class, i).setup().get();
	}

	private String refrescar(InfoArriboParada info) throws Exception {
		TextView t = (TextView) info.findViewById(R.id.activity_info_parada_text);
		// Emptied so the wait can tell when the refreshed text has arrived.
		t.setText("");
		// With no saved time, Util.tiempoRestanteParaConsultar returns 0, so the refresh is not
		// held back by the 5 s interval.
		prefs.edit().remove("FECHAHORAULTCONSULT").commit();
		ShadowToast.reset();
		info.findViewById(R.id.activity_info_parada_boton_actualizar).performClick();
		Espera.hasta(() -> t.length() > 0 || ShadowToast.getLatestToast() != null);
		return t.getText().toString();
	}

	private Dialog dialogoNombre(InfoArriboParada info) {
		info.findViewById(R.id.activity_info_boton_favoritos).performClick();
		// The dialog is read from InfoArriboParada's static field after the tap.
		return InfoArriboParada.customDialogNombre;
	}

	private String agregar(Dialog nombre, String texto) {
		((EditText) nombre.findViewById(R.id.editText1)).setText(texto);
		ShadowToast.reset();
		nombre.findViewById(R.id.buttonAgregar).performClick();
		// Null when the tap showed no toast.
		return ShadowToast.getTextOfLatestToast();
	}

}
