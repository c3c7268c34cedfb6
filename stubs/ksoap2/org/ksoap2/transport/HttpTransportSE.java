// Stand-in for the ksoap2-android library (org.ksoap2), written here because that library is not
// served: posts the envelope over HTTP(S) and reads the answer into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] cuerpo = envelope.escribir();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			con.setFixedLengthStreamingMode(cuerpo.length);
			try (OutputStream out = con.getOutputStream()) {
				out.write(cuerpo);
			}
			int estado = con.getResponseCode();
			// Un error HTTP se lee solo si trae XML (puede ser un Fault).
			if (estado >= 400 && !String.valueOf(con.getContentType()).contains("xml"))
				throw new IOException("HTTP " + estado + " " + con.getResponseMessage());
			try (InputStream in = estado < 400 ? con.getInputStream() : con.getErrorStream()) {
				envelope.leer(in);
			}
			if (estado >= 400)
				throw new IOException("HTTP " + estado + " " + con.getResponseMessage());
		} finally {
			con.disconnect();
		}
	}
}
