/*
 * Gson target for one line at a stop, with codigoLineaParada and description both kept as strings.
 */
package lorverio.cuandollega.corrientes.clases;

public class JsonLineas {

	private String codigoLineaParada;
	private String descripcion;

	public String getCodigoLineaParada() {
		return codigoLineaParada;
	}

	public String getDescripcion() {
		return descripcion;
	}

}
