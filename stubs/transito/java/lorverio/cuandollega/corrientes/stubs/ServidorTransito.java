// Stand-in for the transit company's server (the SOAP stop service at paradas.transit.example) and
// for the arrivals responders of the special lines (www.bondicom.com.ar, servicio.arribos.example),
// which cannot be had here. Every answer is computed from /transito.json, the request and the clock.
package lorverio.cuandollega.corrientes.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServidorTransito {

	// Hora local de Corrientes: los horarios de los datos están en esta zona.
	public static final ZoneId ZONA = ZoneId.of("America/Argentina/Cordoba");
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS = "http://ws.transit.example/";
	private static Datos datos;

	static class Datos {
		String localidad;
		Map<String, String> mensaje;
		Map<String, String> calles;
		Map<String, double[]> paradas; // identificador -> latitud, longitud, calle, intersección[, código si lleva letras]
		List<Linea> lineas;
	}

	static class Linea {
		int codigo, frecuencia;
		String nombre, bandera, primero, ultimo;
		boolean especial;
		String[] paradas = {};
		int[] minutos = {}; // desde el inicio del recorrido hasta cada parada
		int[] sinParadas = {}; // calle, intersección sin paradas
	}

	// Una sola vez por JVM (la marca es una propiedad del sistema porque Robolectric carga esta
	// clase una vez por sandbox). Puertos: transito.puertoHttps (443) y transito.puertoHttp (80).
	public static synchronized void iniciar() {
		if (System.getProperty("transito.iniciado") != null)
			return;
		try {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("transito.puertoHttps", 443)), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
			https.createContext("/ModuloParadas/SWParadas.asmx", ServidorTransito::soap);
			https.start();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("transito.puertoHttp", 80)), 0);
			http.createContext("/responders/", ServidorTransito::responder);
			http.start();
		} catch (Exception e) {
			throw new IllegalStateException("No se pudo iniciar el servidor de tránsito", e);
		}
		System.setProperty("transito.iniciado", "si");
	}

	/** Mientras esté activa, el servicio SOAP contesta cada operación con un Fault (HTTP 500). */
	public static void fallar(boolean activa) {
		if (activa)
			System.setProperty("transito.falla", "si");
		else
			System.clearProperty("transito.falla");
	}

	// Con Robolectric, Conscrypt va primero y el SSLContext de la JDK falla en el handshake.
	private static SSLContext contextoSsl() throws Exception {
		char[] clave = System.getProperty("transito.clave").toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("transito.almacen"))) {
			almacen.load(in, clave);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(almacen, clave);
		SSLContext ssl = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
				: SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static synchronized Datos datos() {
		if (datos == null)
			datos = new Gson().fromJson(new InputStreamReader(ServidorTransito.class.getResourceAsStream("/transito.json"),
					StandardCharsets.UTF_8), Datos.class);
		return datos;
	}

	/** Segundos hasta los próximos colectivos (hasta 3, dentro de 2 horas) de la línea en la parada, ahora. */
	public static List<Long> segundosEspera(int codigoLinea, String parada) {
		Linea l = linea(String.valueOf(codigoLinea));
		int i = indice(l, parada);
		return i < 0 ? new ArrayList<Long>() : esperas(l, i, LocalTime.now(ZONA).toSecondOfDay());
	}

	/** El texto "arribo" que da el servicio SOAP para una espera. */
	public static String textoArribo(long segundos) {
		return "Llega en " + segundos / 60 + " min";
	}

	private static List<Long> esperas(Linea l, int i, long ahora) {
		List<Long> r = new ArrayList<Long>();
		if (l.frecuencia > 0) {
			int desde = minutoDelDia(l.primero), hasta = minutoDelDia(l.ultimo);
			for (int dia = -1; dia <= 1; dia++)
				for (int salida = desde; salida <= hasta; salida += l.frecuencia) {
					long espera = (dia * 1440L + salida + l.minutos[i]) * 60 - ahora;
					if (espera >= 0 && espera < 7200)
						r.add(espera);
				}
		}
		Collections.sort(r);
		return r.size() > 3 ? r.subList(0, 3) : r;
	}

	private static int minutoDelDia(String hora) {
		return LocalTime.parse(hora).toSecondOfDay() / 60;
	}

	private static Linea linea(String codigo) {
		for (Linea l : datos().lineas)
			if (String.valueOf(l.codigo).equals(codigo))
				return l;
		return new Linea();
	}

	private static int indice(Linea l, String parada) {
		for (int i = 0; i < l.paradas.length; i++)
			if (l.paradas[i].equals(parada))
				return i;
		return -1;
	}

	private static String calle(double codigo) {
		return datos().calles.get(String.valueOf((int) codigo));
	}

	private static String numero(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	private static Map<String, Object> mapa(Object... claveValor) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < claveValor.length; i += 2)
			m.put((String) claveValor[i], claveValor[i + 1]);
		return m;
	}

	private static Map<String, Object> parada(String id) {
		double[] p = datos().paradas.get(id);
		return mapa("codigo", p.length > 4 ? (int) p[4] : Integer.parseInt(id), "identificador", id, "descripcion", calle(p[2]) + " Y " + calle(p[3]),
				"callePrincipal", calle(p[2]), "calleInterseccion", calle(p[3]));
	}

	// ---------- SOAP ----------

	private static void soap(HttpExchange ex) throws IOException {
		int estado = 200;
		String cuerpo;
		try {
			if (System.getProperty("transito.falla") != null)
				throw new IllegalStateException("Falla simulada");
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Node body = fabrica.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
			Element op = null;
			for (Node n = body.getFirstChild(); op == null && n != null; n = n.getNextSibling())
				if (n instanceof Element)
					op = (Element) n;
			Map<String, String> p = new HashMap<String, String>();
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.put(n.getLocalName(), n.getTextContent());
			String nombre = op.getLocalName();
			cuerpo = "<" + nombre + "Response xmlns=\"" + NS + "\"><" + nombre + "Result>"
					+ escapar(new Gson().toJson(operacion(nombre, p))) + "</" + nombre + "Result></" + nombre + "Response>";
		} catch (Exception e) {
			estado = 500;
			cuerpo = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escapar(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		enviar(ex, estado, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ ENV + "\"><soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>");
	}

	private static Map<String, Object> operacion(String op, Map<String, String> p) {
		Map<String, Object> r = mapa("mensajeEstado", "OK", "codigoEstado", 0);
		List<Object> lista = new ArrayList<Object>();
		switch (op) {
		case "RecuperarLineaPorLocalidad":
			if (datos().localidad.equalsIgnoreCase(p.get("localidad")))
				for (Linea l : datos().lineas)
					if (!l.especial)
						lista.add(mapa("codigoLineaParada", String.valueOf(l.codigo), "descripcion", l.nombre));
			r.put("lineas", lista);
			break;
		case "RecuperarCallesPrincipalPorLinea":
		case "RecuperarInterseccionPorLineaYCalle": {
			// Calles principales (p[2] de cada parada) o, con codigoCalle, sus intersecciones (p[3]).
			Linea l = linea(p.get("codigoLineaParada"));
			String calle = p.get("codigoCalle");
			List<Integer> codigos = new ArrayList<Integer>();
			for (String id : l.paradas) {
				double[] q = datos().paradas.get(id);
				if (calle == null || (int) q[2] == Integer.parseInt(calle))
					codigos.add((int) q[calle == null ? 2 : 3]);
			}
			if (calle != null && l.sinParadas.length == 2 && l.sinParadas[0] == Integer.parseInt(calle))
				codigos.add(l.sinParadas[1]);
			for (int c : new LinkedHashSet<Integer>(codigos))
				lista.add(mapa("codigo", String.valueOf(c), "descripcion", calle(c)));
			r.put("calles", lista);
			break;
		}
		case "RecuperarParadasPorLineaCalleEInterseccion":
			for (String id : linea(p.get("codigoLinea")).paradas) {
				double[] q = datos().paradas.get(id);
				if ((int) q[2] == Integer.parseInt(p.get("codigoCalle")) && (int) q[3] == Integer.parseInt(p.get("codigoInterseccion")))
					lista.add(parada(id));
			}
			r.put("parada", lista);
			break;
		case "RecuperarParadasMasCercanasPorLocalidadProvinciaPais": {
			final double lat = Double.parseDouble(p.get("latitud")), lon = Double.parseDouble(p.get("longitud"));
			List<String> ids = new ArrayList<String>(datos().paradas.keySet());
			ids.sort(Comparator.comparingDouble(id -> {
				double[] q = datos().paradas.get(id);
				return Math.hypot(q[0] - lat, (q[1] - lon) * Math.cos(Math.toRadians(lat)));
			}));
			for (String id : ids.subList(0, Math.min(5, ids.size())))
				lista.add(parada(id));
			r.put("parada", lista);
			break;
		}
		case "RecuperarRecorridoParaMapaAbrevYAmpliPorEntidadYLinea":
			for (String id : linea(p.get("codigoLineaParada")).paradas) {
				Map<String, Object> q = parada(id);
				double[] c = datos().paradas.get(id);
				lista.add(mapa("descripcion", q.get("descripcion"), "latitud", numero(c[0]), "longitud", numero(c[1])));
			}
			r.put("puntos", lista);
			break;
		case "RecuperarMensajes": {
			Map<String, String> m = datos().mensaje;
			if (LocalDate.parse(m.get("FechaHoraHasta").substring(0, 10), DateTimeFormatter.ofPattern("dd/MM/yyyy"))
					.isBefore(LocalDate.now(ZONA)))
				r.put("mensajeEstado", "no existe mensaje");
			else
				r.put("mensaje", m);
			break;
		}
		case "RecuperarProximosArribos":
			arribos(r, p.get("identificadorParada"), Collections.singletonList(linea(p.get("codigoLineaParada"))));
			break;
		case "RecuperarProximosArribosParaParadasCercanas":
			arribos(r, p.get("identificadorParada"), datos().lineas);
			break;
		default:
			throw new IllegalArgumentException("Operación desconocida: " + op);
		}
		return r;
	}

	private static void arribos(Map<String, Object> r, String id, List<Linea> lineas) {
		double[] p = datos().paradas.get(id);
		if (p == null) {
			r.put("mensajeEstado", "Parada inexistente");
			r.put("codigoEstado", -4);
			return;
		}
		List<Object> lista = new ArrayList<Object>();
		boolean sirve = false;
		long ahora = LocalTime.now(ZONA).toSecondOfDay();
		for (Linea l : lineas) {
			int i = indice(l, id);
			if (i < 0)
				continue;
			sirve = true;
			for (long espera : esperas(l, i, ahora)) {
				double[] c = posicion(l, l.minutos[i] - espera / 60.0);
				lista.add(mapa("descripcionLinea", l.nombre, "descripcionBandera", l.bandera, "arribo", textoArribo(espera),
						"latitud", numero(c[0]), "longitud", numero(c[1]), "latParada", numero(p[0]), "longParada", numero(p[1])));
			}
		}
		if (!sirve) {
			r.put("mensajeEstado", "La parada no corresponde a la línea");
			r.put("codigoEstado", -3);
		} else if (lista.isEmpty()) {
			r.put("mensajeEstado", "Sin datos");
			r.put("codigoEstado", -9);
		}
		r.put("arribos", lista);
	}

	// Posición del colectivo a tantos minutos de su salida, entre las paradas del recorrido.
	private static double[] posicion(Linea l, double minuto) {
		double[] a = datos().paradas.get(l.paradas[0]);
		for (int j = 1; j < l.paradas.length; j++) {
			double[] b = datos().paradas.get(l.paradas[j]);
			if (minuto <= l.minutos[j]) {
				double f = Math.max(0, (minuto - l.minutos[j - 1]) / (l.minutos[j] - l.minutos[j - 1]));
				return new double[] { a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]) };
			}
			a = b;
		}
		return a;
	}

	// ---------- Responders de las líneas especiales (HTTP) ----------

	// La app lee solo la primera línea quitando llaves, corchetes de apertura, dos puntos y
	// comillas y separando por comas: tras "fkruta..." va el destino, "seg..." son los segundos, y
	// las paradas son "Code <n>" seguido de "Column1 <nombre>". Sin arribos no va "Arribo".
	private static void responder(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String ruta = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		if (ex.getRequestURI().getRawQuery() != null)
			for (String par : ex.getRequestURI().getRawQuery().split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0)
					q.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		boolean bondicom = host.equals("www.bondicom.com.ar") && ruta.equals("/responders/bondicomaefisat.aspx");
		boolean consulta = host.equals("servicio.arribos.example") && ruta.equals("/responders/consulta.aspx");
		StringBuilder sb = new StringBuilder("{\"OjosSauron\":{");
		if (consulta && q.containsKey("efiParadasJson")) {
			Linea l = linea(q.get("efiParadasJson"));
			sb.append("\"Paradas\":[");
			for (int i = 0; i < l.paradas.length; i++)
				sb.append(i > 0 ? "," : "").append("{\"Code\": ").append(l.paradas[i]).append(",\"Column1\": \"")
						.append(parada(l.paradas[i]).get("descripcion")).append("\",\"Orden\": ").append(i + 1).append('}');
			sb.append(']');
		} else if ((bondicom || consulta) && q.containsKey("PredEfi") && q.containsKey("LinEfi")) {
			Linea l = linea(q.get("LinEfi"));
			List<Long> esperas = segundosEspera(l.codigo, q.get("PredEfi"));
			if (!esperas.isEmpty()) {
				sb.append("\"Arribo\":[");
				for (int i = 0; i < esperas.size(); i++)
					sb.append(i > 0 ? "," : "").append("{\"fkruta\":\"").append(l.codigo).append("\",\"cartel\":\"")
							.append(l.bandera).append("\",\"seg\":\"").append(esperas.get(i)).append("\",\"linea\":\"")
							.append(l.nombre).append("\"}");
				sb.append(']');
			}
		} else {
			enviar(ex, 404, "text/plain; charset=utf-8", "No encontrado");
			return;
		}
		enviar(ex, 200, "text/plain; charset=utf-8", sb.append("}}\r\n").toString());
	}

	private static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void enviar(HttpExchange ex, int estado, String tipo, String texto) throws IOException {
		byte[] b = texto.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
