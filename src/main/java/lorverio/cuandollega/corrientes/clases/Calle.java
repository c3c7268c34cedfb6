/*
 * Street record with a code, description, locality and generation date string. Only the code and
 * description have getters, and toString returns the description.
 */
package lorverio.cuandollega.corrientes.clases;

public class Calle {

	private int _codigo;
	private String _descripcion;
	private String _localidad;
	private String _fechaUltimaGeneracion;

	public Calle(int codigo, String descripcion, String localidad, String fechaUltimaGeneracion) {
		this._codigo = codigo;
		this._descripcion = descripcion;
		this._localidad = localidad;
		this._fechaUltimaGeneracion = fechaUltimaGeneracion;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	// Las listas muestran la descripción (ArrayAdapter usa toString)
	@Override
	public String toString() {
		return _descripcion;
	}

}
