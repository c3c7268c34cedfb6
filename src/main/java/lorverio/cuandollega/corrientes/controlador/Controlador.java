/*
 * Sends form-encoded POST requests to the server at a fixed address and returns the answer body as
 * text. The static method needs no instance. Any failure, from encoding to reading, gives ""
 * instead of an exception.
 */
package lorverio.cuandollega.corrientes.controlador;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class Controlador {

	private static final String URL_SERVIDOR = "https://paradas.transit.example/ModuloParadas/servidor.aspx";

	private Context context;

	public Controlador(Context context) {
		this.context = context;
	}

	/**
	 * Posts the pairs nombres[i]=valores[i] as a form to the app's server and returns the answer
	 * text, or "" when the request fails.
	 */
	public static String comunicacionConServidor(Vector<String> nombres, Vector<String> valores) {

		// Returned unchanged on any exception, so callers cannot tell a failed request from an
		// empty answer.
		String respuesta = "";

		try {
			StringBuilder parametros = new StringBuilder();
			// nombres and valores must line up by index; a shorter valores throws, which is caught
			// and gives "", and extra valores are ignored. Example: [linea, parada] with [101,
			// 2050] becomes linea=101&parada=2050.
			for (int i = 0; i < nombres.size(); i++) {
				if (i > 0) {
					parametros.append("&");
				}
				// URLEncoder turns spaces into "+" and escapes "&" and "=", so values cannot break
				// the pairs apart.
				parametros.append(URLEncoder.encode(nombres.get(i), "UTF-8"));
				parametros.append("=");
				parametros.append(URLEncoder.encode(valores.get(i), "UTF-8"));
			}
			byte[] cuerpo = parametros.toString().getBytes("UTF-8");

			HttpURLConnection conexion = (HttpURLConnection) new URL(URL_SERVIDOR).openConnection();
			// Each timeout is 30 s, one for connecting and one for each read wait.
			conexion.setConnectTimeout(30000);
			conexion.setReadTimeout(30000);
			conexion.setRequestMethod("POST");
			// Without output enabled, getOutputStream refuses to send a body.
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream salida = conexion.getOutputStream();
			salida.write(cuerpo);
			salida.close();

			// For error statuses (400 and above) getInputStream throws, so the result is "".
			BufferedReader lector = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
			StringBuilder texto = new StringBuilder();
			String linea;
			while ((linea = lector.readLine()) != null) {
				// Lines are joined with "\n" and no newline is added at the end; readLine drops
				// the line terminators, so CRLF answers come back with plain "\n".
				if (texto.length() > 0) {
					texto.append("\n");
				}
				texto.append(linea);
			}
			lector.close();
			conexion.disconnect();

			respuesta = texto.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return respuesta;
	}

}
