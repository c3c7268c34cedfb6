/*
 * Gson target for a route point from PrincipalJson's puntos array, with description and
 * coordinates kept as strings.
 */
package lorverio.cuandollega.corrientes.clases;

public class PuntosJson {

	private String descripcion;
	private String latitud;
	private String longitud;

	public String getDescripcion() {
		return descripcion;
	}

	public String getLatitud() {
		return latitud;
	}

	public String getLongitud() {
		return longitud;
	}

}
