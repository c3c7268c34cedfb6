/*
 * Fragment showing one upcoming arrival. The constructor that takes a ProximoArribo copies its
 * line, flag, arrival text and minutes into the arguments Bundle, and onCreateView reads them back
 * into the reloj layout.
 */
package lorverio.cuandollega.corrientes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorverio.cuandollega.corrientes.clases.ProximoArribo;

/** Página del paginador de InfoArriboParada: muestra un próximo arribo. */
public class Reloj extends Fragment {

	/**
	 * Android recreates fragments through this empty constructor, then restores the saved
	 * arguments.
	 */
	public Reloj() {
	}

	/**
	 * Values go into the arguments rather than fields because arguments survive recreation of the
	 * fragment.
	 */
	public Reloj(ProximoArribo arribo) {
		Bundle b = new Bundle();
		b.putString("linea", arribo.getLinea());
		b.putString("bandera", arribo.getBandera());
		b.putString("arribo", arribo.getArribo());
		b.putLong("minutos", arribo.getMinutos());
		setArguments(b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reloj, container, false);
		Bundle b = getArguments();
		((TextView) v.findViewById(R.id.reloj_linea)).setText(b.getString("linea"));
		((TextView) v.findViewById(R.id.reloj_bandera)).setText(b.getString("bandera"));
		((TextView) v.findViewById(R.id.reloj_arribo)).setText(b.getString("arribo"));
		long minutos = b.getLong("minutos");
		// Only positive minutes are written. Zero, which is what ProximoArribo keeps unless its
		// eight-argument constructor was used, leaves the view as the layout defines it.
		if (minutos > 0)
			((TextView) v.findViewById(R.id.reloj_minutos)).setText(getString(R.string.reloj_minutos, minutos));
		return v;
	}
}
