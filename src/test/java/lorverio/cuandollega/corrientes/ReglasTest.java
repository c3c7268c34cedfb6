/*
 * Robolectric tests that pin down rules of the local store, the line sorting and the wait between
 * consultations, using only each class's public results. Each test first gets the Robolectric
 * application as context and initialises the DatabaseManager singleton with it. The helpers build
 * test lines and flatten lists into comma-joined text, so each test compares a single string.
 */
package lorverio.cuandollega.corrientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lorverio.cuandollega.corrientes.clases.Favoritos;
import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.Ordenar;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

	private Context contexto;
	private DatabaseManager manager;

	@Before
	public void iniciar() {
		contexto = RuntimeEnvironment.getApplication();
		// init must run before getInstance, which only returns the instance set up by that call.
		DatabaseManager.init(contexto);
		manager = DatabaseManager.getInstance();
	}

	/**
	 * Lines get codes 1, 2, 3… in argument order, so none has code 0; lineas("a", "b") gives codes
	 * 1 and 2.
	 */
	private static ArrayList<Linea> lineas(String... descripciones) {
		ArrayList<Linea> lista = new ArrayList<Linea>();
		for (int i = 0; i < descripciones.length; i++)
			lista.add(new Linea(i + 1, descripciones[i], ""));
		return lista;
	}

	private static String descripciones(List<Linea> lista) {
		// The blank placeholder line has code 0 and an empty description, so it is printed as
		// "[0]" to stay visible in the joined text.
		return lista.stream().map(l -> l.get_codigo() == 0 ? "[0]" : l.get_descripcion()).collect(Collectors.joining(","));
	}

	@Test
	public void agregarLineaReemplazaLaDelMismoCodigo() {
		manager.agregarLinea(new Linea(1120280, "110A", ""));
		manager.agregarLinea(new Linea(2601, "101", ""));
		manager.agregarLinea(new Linea(1120280, "110 A", ""));
		assertEquals("101,110 A", descripciones(manager.recuperarTodasLineas()));
	}

	@Test
	public void verificarExistenciaFavorito() {
		assertEquals(0, manager.VerificarExistenciaFavorito(2601, "2051", "Casa"));
		manager.agregarFavoritos(new Favoritos(0, 2601, 0, 2051, "101", "SAN GERONIMO", "2051", "-27.466",
				"-58.8346", "", "JUNIN", "LA RIOJA", "Casa"));
		assertEquals(1, manager.VerificarExistenciaFavorito(2603, "2064", "Casa"));
		assertEquals(2, manager.VerificarExistenciaFavorito(2601, "2051", "Trabajo"));
		assertEquals(0, manager.VerificarExistenciaFavorito(2603, "2051", "Trabajo"));
		assertEquals(0, manager.VerificarExistenciaFavorito(2601, "2052", "Trabajo"));
	}

	@Test
	public void ordenarLineasPoneLasNumericasEnOrdenNumericoPrimero() {
		// Purely numeric descriptions come first in numeric order (9 before 101). "110A" follows
		// "110", and "GRANJA" comes last.
		assertEquals("9,101,110,110A,GRANJA",
				descripciones(Ordenar.ordenarLineas(lineas("110A", "110", "GRANJA", "9", "101"))));
	}

	@Test
	public void ordenarLineasComboDejaUnSoloLugarVacioPrimero() {
		// Sorting twice must still leave exactly one empty code-0 entry at the top, so a second
		// pass adds no further placeholder.
		ArrayList<Linea> combo = Ordenar.ordenarLineasCombo(Ordenar.ordenarLineasCombo(lineas("GRANJA", "102", "101")));
		assertEquals("[0],101,102,GRANJA", descripciones(combo));
		assertEquals("", combo.get(0).get_descripcion());
	}

	@Test
	public void tiempoRestanteParaConsultar() {
		Util.SavePreferences("FECHAHORAULTCONSULT", "", contexto);
		// An empty stored time means no wait.
		assertEquals(0, Util.tiempoRestanteParaConsultar(contexto));
		Util.SavePreferences("FECHAHORAULTCONSULT", System.currentTimeMillis() + "", contexto);
		long restante = Util.tiempoRestanteParaConsultar(contexto);
		// A time stored just now must leave a wait above 0 and at most 5000.
		assertTrue(String.valueOf(restante), restante > 0 && restante <= 5000);
	}
}
