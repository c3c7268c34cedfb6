/*
 * A saved favourite: line, flag and stop codes with their descriptions, stop identifier,
 * coordinates, photo path, street, intersection and a name. All fields are set once in the
 * constructor and are only read afterwards. _idFavorito has no getter.
 */
package lorverio.cuandollega.corrientes.clases;

public class Favoritos {

	private int _idFavorito;
	private int _codigoLinea;
	private int _codigoBandera;
	private int _codigoParada;
	private String _descripcionLinea;
	private String _descripcionBandera;
	private String _identificador;
	private String _latitud;
	private String _longitud;
	private String _rutaFoto;
	private String _calle;
	private String _interseccion;
	private String _nombre;

	/**
	 * Arguments come in field order: four ints, then nine strings. Two swapped strings still
	 * compile, so callers must keep this order exactly.
	 */
	public Favoritos(int idFavorito, int codigoLinea, int codigoBandera, int codigoParada,
			String descripcionLinea, String descripcionBandera, String identificador, String latitud,
			String longitud, String rutaFoto, String calle, String interseccion, String nombre) {
		this._idFavorito = idFavorito;
		this._codigoLinea = codigoLinea;
		this._codigoBandera = codigoBandera;
		this._codigoParada = codigoParada;
		this._descripcionLinea = descripcionLinea;
		this._descripcionBandera = descripcionBandera;
		this._identificador = identificador;
		this._latitud = latitud;
		this._longitud = longitud;
		this._rutaFoto = rutaFoto;
		this._calle = calle;
		this._interseccion = interseccion;
		this._nombre = nombre;
	}

	public int get_codigoLinea() {
		return _codigoLinea;
	}

	public int get_codigoBandera() {
		return _codigoBandera;
	}

	public int get_codigoParada() {
		return _codigoParada;
	}

	public String get_descripcionLinea() {
		return _descripcionLinea;
	}

	public String get_descripcionBandera() {
		return _descripcionBandera;
	}

	public String get_identificador() {
		return _identificador;
	}

	/**
	 * Latitude and longitude stay strings, so any caller that needs numbers has to parse them.
	 */
	public String get_latitud() {
		return _latitud;
	}

	public String get_longitud() {
		return _longitud;
	}

	/**
	 * The photo path is stored as received; nothing here checks that a file exists there.
	 */
	public String get_rutaFoto() {
		return _rutaFoto;
	}

	public String get_calle() {
		return _calle;
	}

	public String get_interseccion() {
		return _interseccion;
	}

	public String get_nombre() {
		return _nombre;
	}

}
