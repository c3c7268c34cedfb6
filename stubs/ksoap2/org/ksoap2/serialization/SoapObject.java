// Stand-in for the ksoap2-android library (org.ksoap2), written here because that library is not
// served: the request element and its properties, in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String> nombres = new ArrayList<String>();
	private final List<Object> valores = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String nombre, Object valor) {
		nombres.add(nombre);
		valores.add(valor);
		return this;
	}

	public void escribir(StringBuilder sb) {
		sb.append('<').append(name).append(" xmlns=\"").append(escapar(namespace)).append("\">");
		for (int i = 0; i < nombres.size(); i++)
			sb.append('<').append(nombres.get(i)).append('>').append(escapar(String.valueOf(valores.get(i))))
					.append("</").append(nombres.get(i)).append('>');
		sb.append("</").append(name).append('>');
	}

	private static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
