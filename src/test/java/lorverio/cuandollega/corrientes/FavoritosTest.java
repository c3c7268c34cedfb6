/*
 * Tests the favourites screen end to end in Robolectric. Each test first saves the stop held in
 * Main's static selection fields as a favourite by driving InfoArriboParada's add dialog, then
 * opens ListaFavoritos and taps that row. preparar resets those statics before every test, and
 * tocar clears them again, so the arrivals screen can only learn the stop from what the favourite
 * sends it. Arrival texts are checked with Espera.arribosMostrados because ServidorTransito's
 * waits change with the clock between the query and the assertion.
 */
package lorverio.cuandollega.corrientes;

import static lorverio.cuandollega.corrientes.Espera.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

/** Issue 7: ListaFavoritos with the favourites saved from InfoArriboParada, against the transit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {

	/**
	 * Application context, used for the preferences and the connectivity service.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void preparar() {
		Espera.servidor();
		Main.ListadoS = new ArrayList<ProximoArribo>();
		// La parada 2050 de la línea 101 como la deja ListaParadas
		Main.paradatmp = new Parada(0, "JUNIN Y CORDOBA", "2050", "JUNIN", "CORDOBA", "", 2601);
		Main.seleccion_codigoLinea = 2601;
		Main.seleccion_descripcionLinea = "101";
	}

	@Test
	public void listaLasFavoritasOAvisaQueNoHay() throws Exception {
		// With no favourite saved yet, the list shows its empty view with the notice.
		TextView aviso = (TextView) Robolectric.buildActivity(ListaFavoritos.class).setup().get().findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, aviso.getVisibility());
		assertEquals("No hay paradas favoritas", aviso.getText().toString());
		// The name goes in as "casa " and comes back as "CASA" in the row, so it is trimmed and
		// upper-cased on the way to the list.
		guardar("casa ");
		ListaFavoritos lista = Robolectric.buildActivity(ListaFavoritos.class).setup().get();
		assertEquals(1, lista.getListAdapter().getCount());
		// fila walks the row breadth first and keeps visible non-empty texts, giving name, line,
		// stop in that order.
		assertEquals(Arrays.asList("CASA", "Línea 101", "Parada 2050"), Espera.fila(lista, 0));
	}

	@Test
	public void guardarUnaFavoritaActualizaLaListaAbierta() throws Exception {
		ListaFavoritos lista = Robolectric.buildActivity(ListaFavoritos.class).setup().get();
		guardar("CASA");
		// The list that was already open picks up the new favourite on a later looper pass, so the
		// test polls instead of asserting right away.
		Espera.hasta(() -> lista.getListAdapter().getCount() == 1);
		assertEquals("CASA", Espera.fila(lista, 0).get(0));
	}

	@Test
	public void tocarUnaFavoritaLeeSusArribosYLosMuestra() throws Exception {
		guardar("CASA");
		// A Supplier rather than a string, so each call reads the server's waits at that moment;
		// antes keeps the value from just before the tap.
		Supplier<String> esperado = () -> Espera.arribos(2601, "2050", "101 SAN GERONIMO ", false);
		String antes = esperado.get();
		InfoArriboParada info = tocar("CASA");
		String arribos = Espera.arribosMostrados(info, antes, esperado);
		assertEquals("2050\nJUNIN Y CORDOBA", texto(info, R.id.activity_info_parada_title));
		// The spoken text is the shown arrivals text in lower case.
		assertEquals(arribos.toLowerCase(), voz().getLastSpokenText());
		// When the screen is reached from a favourite, the add-to-favourites button is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.activity_info_boton_favoritos).getVisibility());

		// El refresco pregunta por la misma parada y línea
		Util.SavePreferences("FECHAHORAULTCONSULT", "", ctx);
		antes = esperado.get();
		View actualizar = info.findViewById(R.id.activity_info_parada_boton_actualizar);
		actualizar.performClick();
		// The refresh button stays disabled while the query runs, so waiting for it to be enabled
		// again marks the end of the refresh.
		Espera.hasta(actualizar::isEnabled);
		Espera.arribosMostrados(info, antes, esperado);
	}

	@Test
	public void tocarUnaFavoritaDeLineaEspecialPideSuParada() throws Exception {
		// La parada 2090 de 110A como la deja ListaParadas
		Main.paradatmp = new Parada(2090, "2090", "JUNIN Y ESPANA");
		// This Parada constructor takes no line code, so it is set afterwards.
		Main.paradatmp.set_codigoLinea(1120280);
		Main.seleccion_codigoLinea = 1120280;
		Main.seleccion_descripcionLinea = "110A";
		guardar("TRABAJO");
		// responder is true, so each wait s is shown as rounded minutes: 95 s gives 1 + (35 > 31 ?
		// 1 : 0) = 2 min, while 90 s gives 1 + 0 = 1 min.
		Supplier<String> esperado = () -> Espera.arribos(1120280, "2090", "110A - SANTA ANA   ", true);
		String antes = esperado.get();
		InfoArriboParada info = tocar("TRABAJO");
		Espera.arribosMostrados(info, antes, esperado);

		antes = esperado.get();
		((TextView) info.findViewById(R.id.activity_info_parada_text)).setText("");
		info.findViewById(R.id.activity_info_parada_boton_actualizar).performClick();
		// The refresh shows a progress dialog; its dismissal marks the end of the query.
		Dialog progreso = ShadowDialog.getLatestDialog();
		Espera.hasta(() -> !progreso.isShowing());
		Espera.arribosMostrados(info, antes, esperado);
	}

	@Test
	public void compartirSilenciaLaLectura() throws Exception {
		guardar("CASA");
		InfoArriboParada info = tocar("CASA");
		info.findViewById(R.id.activity_info_boton_compartir).performClick();
		// Tapping share stops any speech and also shuts the TextToSpeech engine down.
		assertTrue(voz().isStopped());
		assertTrue(voz().isShutdown());
	}

	@Test
	public void sinConexionOFallaDelServidorAvisan() throws Exception {
		guardar("CASA");
		ListaFavoritos lista = Robolectric.buildActivity(ListaFavoritos.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		// With no active network the tap only shows a toast; the original network info is kept so
		// it can be restored.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Espera.tocar(lista, "CASA");
		assertEquals("No existe conexión a internet", ShadowToast.getTextOfLatestToast());

		Shadows.shadowOf(cm).setActiveNetworkInfo(red);
		ServidorTransito.fallar(true);
		try {
			Espera.tocar(lista, "CASA");
			Dialog progreso = ShadowDialog.getLatestDialog();
			Espera.hasta(() -> !progreso.isShowing());
		} finally {
			// The failure flag is cleared in finally, so later tests get answers even if the wait
			// times out.
			ServidorTransito.fallar(false);
		}
		// Three toasts across both taps, the server failure also ends on the no-connection text,
		// and neither tap started any screen.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("No existe conexión a internet", ShadowToast.getTextOfLatestToast());
		assertNull(Espera.iniciada(lista));
	}

	/** Guarda Main.paradatmp como favorita desde InfoArriboParada, como lo hace el usuario. */
	private void guardar(String nombre) {
		// Blank extras are enough to build the screen; the stop it saves comes from
		// Main.paradatmp.
		Intent i = new Intent().putExtra("textoParada", "").putExtra("textoArribo", "");
		Robolectric.buildActivity(InfoArriboParada.class, i).setup().get().findViewById(R.id.activity_info_boton_favoritos).performClick();
		// The dialog opened by the favourites button, where the name is typed and confirmed.
		Dialog dialogo = ShadowDialog.getLatestDialog();
		((EditText) dialogo.findViewById(R.id.editText1)).setText(nombre);
		dialogo.findViewById(R.id.buttonAgregar).performClick();
	}

	/** Con la app recién abierta, toca la favorita y abre la InfoArriboParada que la lista inicia. */
	private InfoArriboParada tocar(String nombre) throws Exception {
		// Clearing the selection here makes the info screen depend only on the intent started from
		// the favourite.
		Main.paradatmp = null;
		Main.seleccion_codigoLinea = 0;
		Main.seleccion_descripcionLinea = null;
		ListaFavoritos lista = Robolectric.buildActivity(ListaFavoritos.class).setup().get();
		Espera.tocar(lista, nombre);
		Espera.hasta(() -> Shadows.shadowOf(lista).peekNextStartedActivity() != null);
		Intent i = Espera.iniciada(lista);
		assertEquals(1, i.getIntExtra("proceso", 0));
		// The init listener of the latest TextToSpeech is fired with SUCCESS by hand before the
		// info screen is built.
		voz().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return Robolectric.buildActivity(InfoArriboParada.class, i).setup().get();
	}

	private static ShadowTextToSpeech voz() {
		// Shadow of the most recently created TextToSpeech, so it follows whichever screen created
		// one last.
		return Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

}
