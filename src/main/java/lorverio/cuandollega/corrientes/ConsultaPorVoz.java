/*
 * Runs a spoken arrival query by launching the system speech recognizer in Argentine Spanish. It
 * searches each returned phrase for a line and a stop in either order and resolves the line to its
 * code through DatabaseManager. Once a code is found, it fills the shared selection in Main and
 * runs ListaFavoritos.TareaArribos, whose completar hook builds a spoken summary for
 * InfoArriboParada. A missing recognizer, a cancelled result or a line that cannot be resolved
 * ends with a toast or simply finishes the activity.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsultaPorVoz extends Activity {

	/**
	 * Request code checked in onActivityResult so that results of other requests are ignored.
	 */
	private static final int RECONOCER_VOZ = 1234;
	// "línea 103 parada 2050" o "parada 2050 línea 103"; la línea puede tener varias palabras.
	private static final Pattern LINEA_PARADA = Pattern.compile("l[ií]nea\\s+(.+?)\\s+(?:y\\s+)?(?:la\\s+)?parada\\s+(\\S+)");
	/**
	 * Tried only when LINEA_PARADA does not match; here group 1 is the stop and group 2 is the
	 * line, which runs to the end of the text.
	 */
	private static final Pattern PARADA_LINEA = Pattern.compile("parada\\s+(\\S+)\\s+(?:y\\s+)?(?:la\\s+)?l[ií]nea\\s+(.+)");

	private Context mContext;
	/**
	 * Set by interpretar from the last matched phrase and read later by onActivityResult and the
	 * completar hook.
	 */
	private String lineaOida, paradaOida;
	private int codigoLinea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consulta_voz);

		Util.iniciarBarra(this, getString(R.string.title_activity_consulta_voz));

		mContext = getApplicationContext();
		DatabaseManager.init(mContext);
		Util.init(mContext);

		// Skips launching a second recognizer when the activity is recreated from saved state.
		if (savedInstanceState == null)
			escuchar();
	}

	private void escuchar() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-AR");
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.consulta_voz_indicacion));

		// resolveActivity checks that a recognizer exists before starting it; the catch covers the
		// case where starting still fails.
		if (intent.resolveActivity(getPackageManager()) == null) {
			sinReconocedor();
			return;
		}
		try {
			startActivityForResult(intent, RECONOCER_VOZ);
		} catch (ActivityNotFoundException e) {
			sinReconocedor();
		}
	}

	private void sinReconocedor() {
		Toast.makeText(mContext, R.string.consulta_voz_no_disponible, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != RECONOCER_VOZ)
			return;

		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}

		ArrayList<String> frases = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Phrases are tried in the recognizer's order, and the loop stops at the first one whose
		// line resolves to a positive code. For example, "línea 110 a parada 2050" first looks up
		// "110 A" and then "110A".
		codigoLinea = 0;
		if (frases != null) {
			for (String frase : frases) {
				if (interpretar(frase)) {
					codigoLinea = DatabaseManager.getInstance().recuperarCodLineaPorDescripcion(lineaOida);
					// "110 A" se oye separado y se guarda "110A".
					if (codigoLinea <= 0 && lineaOida.contains(" ")) {
						lineaOida = lineaOida.replace(" ", "");
						codigoLinea = DatabaseManager.getInstance().recuperarCodLineaPorDescripcion(lineaOida);
					}
					if (codigoLinea > 0)
						break;
				}
			}
		}

		if (codigoLinea <= 0) {
			Toast.makeText(mContext, R.string.consulta_voz_no_entendida, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Main.paradatmp = new Parada(0, lineaOida, paradaOida, "", "", "", codigoLinea);
		Main.seleccion_codigoLinea = codigoLinea;
		Main.seleccion_descripcionLinea = lineaOida;

		// InfoArriboParada lee msjVoz en voz alta (proceso 4)
		new ListaFavoritos.TareaArribos(this, false, true) {
			@Override
			protected void completar(Bundle b) {
				StringBuilder msjVoz = new StringBuilder(getString(R.string.consulta_voz_linea_parada, lineaOida, paradaOida));
				// Main.ListadoS already holds the arrivals just fetched, because completar runs
				// from abrirInfoArribo after doInBackground.
				for (ProximoArribo unArribo : Main.ListadoS)
					msjVoz.append(unArribo.getBandera() + " " + unArribo.getArribo() + ". ");
				b.putInt("proceso", 4);
				b.putString("msjVoz", msjVoz.toString());
			}
		}.execute();
	}

	// Busca la línea y la parada en una frase; las deja en mayúsculas como las guarda la base.
	private boolean interpretar(String frase) {
		if (frase == null)
			return false;
		// Lowercasing with a Spanish locale and turning punctuation into spaces lets the patterns
		// match text such as "Línea 103, parada 2050."
		String texto = frase.toLowerCase(new Locale("es")).replaceAll("[.,;:]", " ").trim();
		Matcher m = LINEA_PARADA.matcher(texto);
		if (m.find()) {
			lineaOida = m.group(1);
			paradaOida = m.group(2);
		} else {
			m = PARADA_LINEA.matcher(texto);
			if (!m.find())
				return false;
			paradaOida = m.group(1);
			lineaOida = m.group(2);
		}
		lineaOida = lineaOida.trim().toUpperCase(new Locale("es"));
		paradaOida = paradaOida.trim().toUpperCase(new Locale("es"));
		return true;
	}

}
