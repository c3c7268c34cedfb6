package lorverio.cuandollega.corrientes.clases;

/**
 * Top level of every JSON answer of the SOAP service; field names are the JSON keys (Gson).
 */
public class PrincipalJson {

	/**
	 * Status of the answer, both kept as text.
	 */
	private String mensajeEstado;
	private String codigoEstado;
	/**
	 * Gson leaves an array null when its key is missing. Note that the stop key is the singular
	 * "parada".
	 */
	private JsonLineas[] lineas;
	private CallesJson[] calles;
	private ParadaJson[] parada;
	private ArribosJson[] arribos;
	private PuntosJson[] puntos;

	public String getMensajeEstado() {
		return mensajeEstado;
	}

	public String getCodigoEstado() {
		return codigoEstado;
	}

	public JsonLineas[] getLineas() {
		return lineas;
	}

	public CallesJson[] getCalles() {
		return calles;
	}

	public ParadaJson[] getParada() {
		return parada;
	}

	public ArribosJson[] getArribos() {
		return arribos;
	}

	public PuntosJson[] getPuntos() {
		return puntos;
	}

}
