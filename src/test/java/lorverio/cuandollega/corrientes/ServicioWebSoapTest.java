package lorverio.cuandollega.corrientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lorverio.cuandollega.corrientes.clases.ObjetoRecorrido;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;
import lorverio.cuandollega.corrientes.stubs.ServidorTransito;

@RunWith(RobolectricTestRunner.class)
public class ServicioWebSoapTest {

	@Before
	public void iniciar() {
		Espera.servidor();
	}

	private static <T> String unir(List<T> lista, Function<T, String> texto) {
		return lista.stream().map(texto).collect(Collectors.joining(","));
	}

	@Test
	public void lineasDeLaLocalidadSinLasEspeciales() {
		assertEquals("2601 101,2602 102,2603 103,2604 104,2605 105,2606 106,2608 108,2609 109,2610 110",
				unir(ServicioWebSoap.SWRecuperarLineas(), l -> l.get_codigo() + " " + l.get_descripcion()));
	}

	@Test
	public void callesInterseccionesYParadasDeUnaLinea() {
		assertEquals("1 JUNIN,5 AV. INDEPENDENCIA", unir(ServicioWebSoap.SWRecuperarCallesPorLinea(2601, "CORRIENTES"),
				c -> c.get_codigo() + " " + c.get_descripcion()));
		assertEquals("11 CORDOBA,10 LA RIOJA,12 MENDOZA,17 AV. ARTIGAS",
				unir(ServicioWebSoap.SWRecuperarInterseccionPorLineaYCalle(2601, 1, "CORRIENTES"),
						i -> i.get_codigo() + " " + i.get_descripcion()));
		List<Parada> paradas = ServicioWebSoap.SWRecuperarParadasPorLineaCalleEInterseccion(2601, 1, 10);
		assertEquals("2051 2051 JUNIN Y LA RIOJA",
				unir(paradas, p -> p.get_codigo() + " " + p.get_identificador() + " " + p.get_descripcion()));
		assertTrue(ServicioWebSoap.SWRecuperarParadasPorLineaCalleEInterseccion(2601, 1, 17).isEmpty());
	}

	@Test
	public void paradasCercanasLaMasProximaPrimero() {
		List<Parada> paradas = ServicioWebSoap.SWRecuperarParadasCercanas("-27.4620", "-58.8330");
		assertEquals("2060,2059,2052,2051,2079", unir(paradas, Parada::get_identificador));
		assertEquals("AV. COSTANERA Y MENDOZA AV. COSTANERA MENDOZA", paradas.get(0).get_descripcion() + " "
				+ paradas.get(0).get_nombreCalle() + " " + paradas.get(0).get_interseccionCalle());
	}

	@Test
	public void recorridoDeUnaLinea() {
		List<ObjetoRecorrido> puntos = ServicioWebSoap.SWRecuperarRecorridos(2606);
		assertEquals(5, puntos.size());
		assertEquals("JUNIN Y CATAMARCA -27.466 -58.8296", puntos.get(0).getDescripcion() + " "
				+ puntos.get(0).getLatitud() + " " + puntos.get(0).getLongitud());
		assertEquals("AV. INDEPENDENCIA Y AV. LIBERTAD", puntos.get(4).getDescripcion());
	}

	@Test
	public void mensajeDePublicidad() {
		List<MensajePublicidad> mensajes = ServicioWebSoap.SWRecuperarDatosPublicidad("260");
		assertEquals(1, mensajes.size());
		assertEquals("Desde el lunes la linea 109 no presta servicio por obras en Av. Gob. Ruiz",
				mensajes.get(0).getMensaje());
		assertEquals("31/12/2099 11:59:00", mensajes.get(0).getFechaHoraHasta());
	}

	// Línea 101: cada 10 minutos todo el día, a 2 minutos del inicio en la parada 2051.
	private static int minutosAl101() {
		return Math.floorMod(120 - LocalTime.now(ServidorTransito.ZONA).toSecondOfDay(), 600) / 60;
	}

	@Test
	public void proximosArribosDeUnaLineaEnUnaParada() {
		int antes = minutosAl101();
		List<ProximoArribo> arribos = ServicioWebSoap.SWRecuperarProximosArribos("2051", 2601, "CORRIENTES");
		int despues = minutosAl101();
		assertEquals(3, arribos.size());
		for (int i = 0; i < 3; i++) {
			ProximoArribo a = arribos.get(i);
			assertEquals("101 SAN GERONIMO -27.466000 -58.834600",
					a.getLinea() + " " + a.getBandera() + " " + a.getLatParada() + " " + a.getLongParada());
			Matcher m = Pattern.compile("(\\d+) min").matcher(a.getArribo());
			assertTrue(a.getArribo(), m.find());
			int minutos = Integer.parseInt(m.group(1));
			assertTrue(a.getArribo(), minutos == antes + 10 * i || minutos == despues + 10 * i);
		}
		List<ProximoArribo> todas = ServicioWebSoap.SWRecuperarProximosArribosDesdeParadasCercanas("2051", 0, "CORRIENTES");
		assertEquals(6, todas.size());
		assertEquals("[101, 103]", new TreeSet<String>(todas.stream().map(ProximoArribo::getLinea)
				.collect(Collectors.toList())).toString());
	}

	@Test
	public void proximosArribosMarcasDeEstadoYFallaDelServidor() {
		assertEquals("-9", ServicioWebSoap.SWRecuperarProximosArribos("2086", 2609, "CORRIENTES").get(0).getLinea());
		assertEquals("-4", ServicioWebSoap.SWRecuperarProximosArribos("9999", 2601, "CORRIENTES").get(0).getLinea());
		assertEquals("-3", ServicioWebSoap.SWRecuperarProximosArribos("2057", 2601, "CORRIENTES").get(0).getLinea());
		// Un carácter que no cabe en XML: el servidor rechaza el pedido con un Fault (HTTP 500).
		assertNull(ServicioWebSoap.SWRecuperarProximosArribos("\u0001", 2601, "CORRIENTES"));
	}
}
