/*
 * Country with a numeric code and a name, built by ProcesaRecursos from type 5 "codigo#nombre"
 * rows.
 */
package lorverio.cuandollega.corrientes.clases;

public class Pais {

	private int _codigo;
	private String _nombrePais;

	public Pais(int codigo, String nombre) {
		this._codigo = codigo;
		this._nombrePais = nombre;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_nombrePais() {
		return _nombrePais;
	}

}
