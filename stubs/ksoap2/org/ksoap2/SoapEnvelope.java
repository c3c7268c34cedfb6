// Stand-in for the ksoap2-android library (org.ksoap2), written here because that library is not
// served. Only what ServicioWebSoap uses: SOAP 1.1 envelope written and read with javax.xml.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	// Only SOAP 1.1 is written, whatever the version
	public SoapEnvelope(int version) {
	}

	public byte[] escribir() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
				.append(ENV).append("\"><soap:Body>");
		((SoapObject) bodyOut).escribir(sb);
		return sb.append("</soap:Body></soap:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
	}

	// Keeps the first child of the response element as a SoapPrimitive; a Fault throws.
	public void leer(InputStream in) throws IOException {
		Element cuerpo;
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			cuerpo = (Element) fabrica.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("Respuesta SOAP ilegible: " + e, e);
		}
		if (cuerpo == null)
			throw new IOException("Respuesta sin Body SOAP");
		Element respuesta = primerHijo(cuerpo);
		if (respuesta != null && "Fault".equals(respuesta.getLocalName()) && ENV.equals(respuesta.getNamespaceURI()))
			throw new SoapFault(texto(respuesta, "faultcode"), texto(respuesta, "faultstring"));
		Element resultado = respuesta == null ? null : primerHijo(respuesta);
		// Always a SoapPrimitive of the text, even for nested elements; ksoap2 builds a SoapObject
		// for those.
		bodyIn = resultado == null ? null : new SoapPrimitive(resultado.getTextContent());
	}

	private static Element primerHijo(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String texto(Element e, String nombre) {
		Node n = e.getElementsByTagName(nombre).item(0);
		return n == null ? "" : n.getTextContent();
	}
}
