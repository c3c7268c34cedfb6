/*
 * Intersection record with a code, description and generation date string. The date has no getter.
 */
package lorverio.cuandollega.corrientes.clases;

public class Interseccion {

	private int _codigo;
	private String _descripcion;
	private String _fechaUltimaGeneracion;

	public Interseccion(int codigo, String descripcion, String fechaUltimaGeneracion) {
		this._codigo = codigo;
		this._descripcion = descripcion;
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
