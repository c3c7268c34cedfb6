package lorverio.cuandollega.corrientes;

import static lorverio.cuandollega.corrientes.Espera.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

/** Issue 5: ListaLineas down to the arrivals of a stop, against the transit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NavegacionLineaTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void preparar() {
		Espera.servidor();
		// DatabaseManager is initialised with the context before its singleton is used.
		DatabaseManager.init(ctx);
		DatabaseManager.getInstance().agregarLinea(new Linea(2601, "101", ""));
		Main.ListadoS = new ArrayList<ProximoArribo>();
	}

	@Test
	public void lineaComunHastaLosArribos() throws Exception {
		ListaIntersecciones intersecciones = intersecciones();
		Espera.tocar(intersecciones, "CORDOBA");
		ListaParadas paradas = abrir(ListaParadas.class, intersecciones);
		Supplier<String> esperado = () -> Espera.arribos(2601, "2050", "101 SAN GERONIMO ", false);
		String antes = esperado.get();
		Espera.tocar(paradas, "2050");
		InfoArriboParada info = abrir(InfoArriboParada.class, paradas);
		assertEquals("2050\nJUNIN Y CORDOBA", texto(info, R.id.activity_info_parada_title));
		Espera.arribosMostrados(info, antes, esperado);
	}

	@Test
	public void lineaEspecialHastaLosArribos() throws Exception {
		// Antes el usuario recorrió una línea común y otra especial
		Main.arrayList_ParadasTmp = new ArrayList<Parada>(Collections.singletonList(new Parada(2050, "2050", "JUNIN Y CORDOBA")));
		Main.seleccion_descripcionCalle = "JUNIN";
		Main.seleccion_descripcionInterseccion = "CORDOBA";
		paradasEspeciales("101B").finish();

		ListaParadas paradas = paradasEspeciales("110A");
		// 110A lists four stops, the first showing number 2090 and intersection JUNIN Y ESPANA.
		assertEquals(4, paradas.getListAdapter().getCount());
		assertEquals(Arrays.asList("2090", "JUNIN Y ESPANA"), Espera.fila(paradas, 0));
		Supplier<String> esperado = () -> Espera.arribos(1120280, "2090", "110A - SANTA ANA   ", true);
		String antes = esperado.get();
		Espera.tocar(paradas, "JUNIN Y ESPANA");
		InfoArriboParada info = abrir(InfoArriboParada.class, paradas);
		assertEquals("2090\nJUNIN Y ESPANA", texto(info, R.id.activity_info_parada_title));
		Espera.arribosMostrados(info, antes, esperado);
	}

	@Test
	public void interseccionSinParadasVuelveALasIntersecciones() throws Exception {
		ListaIntersecciones intersecciones = intersecciones();
		// AV. ARTIGAS has no stops, so ListaParadas shows a toast and starts ListaIntersecciones
		// again.
		Espera.tocar(intersecciones, "AV. ARTIGAS");
		ListaParadas paradas = abrir(ListaParadas.class, intersecciones);
		assertEquals("No existen paradas", ShadowToast.getTextOfLatestToast());
		ListaIntersecciones vuelta = abrir(ListaIntersecciones.class, paradas);
		// The reopened list still has its four rows, with AV. ARTIGAS fourth.
		assertEquals(4, vuelta.getListAdapter().getCount());
		assertEquals(Collections.singletonList("AV. ARTIGAS"), Espera.fila(vuelta, 3));
	}

	@Test
	public void sinConexionOFallaDelServidorAvisan() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		ListaLineas lineas = Robolectric.buildActivity(ListaLineas.class).setup().get();
		// Offline, tapping the line shows a toast and starts nothing; building ListaCalles
		// directly shows a second toast.
		Espera.tocar(lineas, "101");
		assertEquals("No existe conexión a internet", ShadowToast.getTextOfLatestToast());
		assertNull(Espera.iniciada(lineas));
		Intent calles = new Intent(ctx, ListaCalles.class).putExtra("CODIGOLINEA", 2601).putExtra("DESCRIPCIONLINEA", "101");
		Robolectric.buildActivity(ListaCalles.class, calles).setup();
		assertEquals(2, ShadowToast.shownToastCount());

		Shadows.shadowOf(cm).setActiveNetworkInfo(red);
		ServidorTransito.fallar(true);
		try {
			// With the network back and the server failing, the query in ListaCalles fails in the
			// background, so the test waits for a third toast.
			Robolectric.buildActivity(ListaCalles.class, calles).setup();
			Espera.hasta(() -> ShadowToast.shownToastCount() == 3);
		} finally {
			ServidorTransito.fallar(false);
		}
		assertEquals("No pudimos recuperar la información", ShadowToast.getTextOfLatestToast());
	}

	private ListaIntersecciones intersecciones() throws Exception {
		ListaLineas lineas = Robolectric.buildActivity(ListaLineas.class).setup().get();
		Espera.tocar(lineas, "101");
		ListaCalles calles = cargada(abrir(ListaCalles.class, lineas));
		Espera.tocar(calles, "JUNIN");
		return cargada(abrir(ListaIntersecciones.class, calles));
	}

	private ListaParadas paradasEspeciales(String linea) throws Exception {
		ListaLineas lineas = Robolectric.buildActivity(ListaLineas.class).setup().get();
		Espera.tocar(lineas, linea);
		return cargada(abrir(ListaParadas.class, lineas));
	}

	private static <T extends ListActivity> T cargada(T lista) throws Exception {
		// The adapter can still be null until the background load ends, so both conditions are
		// checked.
		Espera.hasta(() -> lista.getListAdapter() != null && lista.getListAdapter().getCount() > 0);
		return lista;
	}

	/** Waits until the activity starts the next screen and builds it from that Intent. */
	private static <T extends Activity> T abrir(Class<T> clase, Activity desde) throws Exception {
		// peek leaves the intent queued, so Espera.iniciada can still take it on the next line.
		Espera.hasta(() -> Shadows.shadowOf(desde).peekNextStartedActivity() != null);
		Intent siguiente = Espera.iniciada(desde);
		assertEquals(clase.getName(), siguiente.getComponent().getClassName());
		return Robolectric.buildActivity(clase, siguiente).setup().get();
	}

}
