/*
 * Gson target for one arrival: line and flag descriptions, arrival text, and vehicle and stop
 * coordinates, all kept as strings.
 */
package lorverio.cuandollega.corrientes.clases;

public class ArribosJson {

	/**
	 * Filled by Gson from keys with the same names; the class has only getters.
	 */
	private String descripcionLinea;
	private String descripcionBandera;
	private String arribo;
	// Coordinates missing from the answer stay "".
	private String latitud = "";
	private String longitud = "";
	private String latParada = "";
	private String longParada = "";

	public String getDescripcionLinea() {
		return descripcionLinea;
	}

	public String getDescripcionBandera() {
		return descripcionBandera;
	}

	public String getArribo() {
		return arribo;
	}

	public String getLatitud() {
		return latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public String getLatParada() {
		return latParada;
	}

	public String getLongParada() {
		return longParada;
	}

}
