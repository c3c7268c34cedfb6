/*
 * Empty class; it declares no members.
 */
package lorverio.cuandollega.corrientes.clases;

public class GrupoLinea {

}
