// Stand-in for the ksoap2-android library (org.ksoap2), written here because that library is not
// served: a text value of the response.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String valor;

	public SoapPrimitive(String valor) {
		this.valor = valor;
	}

	@Override
	public String toString() {
		return valor;
	}
}
