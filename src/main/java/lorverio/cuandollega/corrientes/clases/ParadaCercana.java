/*
 * Nearby stop built by ProcesaRecursos from type 12 rows
 * "identificador#descripcion#calle#distancia", with the fields in that order.
 */
package lorverio.cuandollega.corrientes.clases;

public class ParadaCercana {

	private String _identificador;
	private String _descripcion;
	private String _calle;
	private String _distancia;

	/**
	 * Distance stays the string from the row; no unit or number conversion happens here.
	 */
	public ParadaCercana(String identificador, String descripcion, String calle, String distancia) {
		this._identificador = identificador;
		this._descripcion = descripcion;
		this._calle = calle;
		this._distancia = distancia;
	}

	public String get_identificador() {
		return _identificador;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	public String get_calle() {
		return _calle;
	}

	public String get_distancia() {
		return _distancia;
	}

}
