package lorverio.cuandollega.corrientes.clases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Ordenar {

	// El mismo orden que ListaLineas.compare; ListaLineas es una Activity y no se puede crear
	// fuera del hilo principal (LineaParada ordena en segundo plano).
	private static final Comparator<Linea> POR_DESCRIPCION = new Comparator<Linea>() {
		@Override
		public int compare(Linea lhs, Linea rhs) {
			return lhs.get_descripcion().compareTo(rhs.get_descripcion());
		}
	};

	// Ordena las lineas numericas de menor a mayor y luego agrega las alfanumericas
	public static ArrayList<Linea> ordenarLineas(ArrayList<Linea> lineas) {

		// Stays null when anything throws, for example on a null list or a null description among
		// the text lines.
		ArrayList<Linea> list = null;

		ArrayList<Linea> enteros = new ArrayList<>();
		ArrayList<Linea> string = new ArrayList<>();
		try {

			// Example: "10", "2", "A", "1" split into enteros 10, 2, 1 and string A.
			for (int i = 0; i < lineas.size(); i++) {

				if (isInteger(lineas.get(i).get_descripcion())) {
					enteros.add(lineas.get(i));
				} else {
					string.add(lineas.get(i));
				}

			}

			// Compared as numbers, so the example gives 1, 2, 10 rather than the text order 1, 10,
			// 2.
			enteros = ordenarNumeros(enteros);

			// list is the same object as enteros, so the text lines are appended after the numbers
			// in that list.
			lineas.clear();
			list = enteros;

			Collections.sort(string, POR_DESCRIPCION);

			// j - k equals string.size(), so each text line is copied once, in sorted order.
			int j = enteros.size() + string.size();
			int k = enteros.size();
			for (int indice = k; indice < j; indice++) {
				list.add(string.get(indice - k));
			}

		} catch (Exception e) {
			list = null;
		}

		return list;

	}

	/**
	 * Same order as ordenarLineas, with one empty line (code 0) at position 0 for the spinner;
	 * an empty line already in the input is dropped first, so it is never added twice.
	 */
	public static ArrayList<Linea> ordenarLineasCombo(ArrayList<Linea> lineas) {

		ArrayList<Linea> sinVacia = new ArrayList<Linea>();
		for (Linea linea : lineas) {
			if (linea.get_codigo() != 0 || !"".equals(linea.get_descripcion())) {
				sinVacia.add(linea);
			}
		}

		ArrayList<Linea> list = ordenarLineas(sinVacia);
		// Example: "5", an empty line (code 0) and "3" give "", "3", "5".
		list.add(0, new Linea(0, "", ""));
		return list;
	}

	/**
	 * Bubble sort in place: passes repeat until one makes no swap. Descriptions must all parse as
	 * integers, as ordenarLineas ensures.
	 */
	private static ArrayList<Linea> ordenarNumeros(ArrayList<Linea> numeros) {

		boolean ordenado = false;
		int cuentaintercambios = 0;

		while (!ordenado) {

			for (int i = 0; i < numeros.size() - 1; i++) {

				// Each description has already passed isInteger, so both values parse.
				if (Integer.valueOf(numeros.get(i).get_descripcion())> Integer.valueOf(numeros.get(i + 1).get_descripcion())) {

					Linea linea = numeros.get(i);
					numeros.set(i, numeros.get(i + 1));
					numeros.set(i + 1, linea);
					cuentaintercambios++;
				}
			}

			if (cuentaintercambios == 0) {
				ordenado = true;
			}
			// The counter is reset so each pass is judged by its own swaps.
			cuentaintercambios = 0;
		}
		return numeros;
	}

	/**
	 * True only when Integer.parseInt accepts the text; "12" is true, while "12A", "" and null are
	 * false.
	 */
	private static boolean isInteger(String descripcion) {

		boolean isInteger = false;
		try {

			// Only whether parsing succeeds matters; the value is discarded.
			Integer.parseInt(descripcion);
			isInteger = true;

		} catch (Exception e) {
		}


		return isInteger;
	}

}
