package lorverio.cuandollega.corrientes.clases;

import android.content.Context;

import lorverio.cuandollega.corrientes.Main;

import java.util.ArrayList;

public class ProcesaRecursos {

	/**
	 * Stores the rows of a server answer and returns 0, or -1 when the answer does not start with
	 * "0|" or a row cannot be read. Format: "0|fila|fila|...", rows separated by "|" and the
	 * fields of a row by "#": 5 countries, 6 provinces, 7 cities "codigo#nombre"; 8 user settings
	 * "clave#valor" (e.g. KEY_USERID#123); 12 nearby stops "identificador#descripcion#calle#distancia".
	 */
	public static int procesarRecurso(String respuesta, int tipo, Context context) {

		try {
			// A null answer throws here and also ends in -1.
			if (!respuesta.startsWith("0|"))
				return -1;

			// The list is replaced before any row is read, so a failing row leaves it partly
			// filled while -1 is returned.
			switch (tipo) {
			case 5:
				Main.arrayList_Pais = new ArrayList<Pais>();
				break;
			case 6:
				Main.arrayList_Provincia = new ArrayList<Provincia>();
				break;
			case 7:
				Main.arrayList_Ciudad = new ArrayList<Ciudad>();
				break;
			// Type 8 has no list; each row is saved as a preference at once.
			case 8:
				break;
			case 12:
				Main.arrayList_ParadasCercanas = new ArrayList<ParadaCercana>();
				break;
			default:
				return -1;
			}

			// Empty rows, as in "0||1#A", are skipped. "0|1#A|2#B" gives two rows.
			for (String fila : respuesta.substring(2).split("\\|")) {
				if (fila.length() == 0)
					continue;
				// The -1 limit keeps trailing empty fields, so "3#" gives the two fields "3" and
				// "".
				String[] campos = fila.split("#", -1);
				switch (tipo) {
				case 5:
					Main.arrayList_Pais.add(new Pais(Integer.parseInt(campos[0]), campos[1]));
					break;
				case 6:
					Main.arrayList_Provincia.add(new Provincia(Integer.parseInt(campos[0]), campos[1]));
					break;
				case 7:
					Main.arrayList_Ciudad.add(new Ciudad(Integer.parseInt(campos[0]), campos[1]));
					break;
				case 8:
					Util.SavePreferences(campos[0], campos[1], context);
					break;
				case 12:
					Main.arrayList_ParadasCercanas.add(new ParadaCercana(campos[0], campos[1], campos[2], campos[3]));
					break;
				}
			}
		} catch (Exception e) {
			return -1;
		}

		return 0;
	}

}
