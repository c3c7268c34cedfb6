/*
 * One upcoming arrival: line, flag, arrival text, minutes, and vehicle and stop coordinates. The
 * constructors chain from five to seven to eight arguments, each adding fields. Reloj copies line,
 * flag, arrival and minutes into its arguments.
 */
package lorverio.cuandollega.corrientes.clases;

public class ProximoArribo {

	private String linea;
	private String bandera;
	private String arribo;
	/**
	 * Stays 0 unless the eight-argument constructor sets it, and Reloj shows minutes only when
	 * they are above 0.
	 */
	private long minutos;
	private String latitud;
	private String longitud;
	/**
	 * Stop coordinates default to "" and only the seven- and eight-argument constructors replace
	 * them.
	 */
	private String latParada = "";
	private String longParada = "";

	public ProximoArribo(String linea, String bandera, String arribo, String latitud, String longitud) {
		this.linea = linea;
		this.bandera = bandera;
		this.arribo = arribo;
		this.latitud = latitud;
		this.longitud = longitud;
	}

	public ProximoArribo(String linea, String bandera, String arribo, String latitud, String longitud,
			String latParada, String longParada) {
		this(linea, bandera, arribo, latitud, longitud);
		this.latParada = latParada;
		this.longParada = longParada;
	}

	/**
	 * Minutes come fourth here, between the arrival text and the vehicle latitude, unlike their
	 * position in the field list.
	 */
	public ProximoArribo(String linea, String bandera, String arribo, long minutos, String latitud,
			String longitud, String latParada, String longParada) {
		this(linea, bandera, arribo, latitud, longitud, latParada, longParada);
		this.minutos = minutos;
	}

	public String getLinea() {
		return linea;
	}

	public String getBandera() {
		return bandera;
	}

	public String getArribo() {
		return arribo;
	}

	public long getMinutos() {
		return minutos;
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
