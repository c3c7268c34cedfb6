/*
 * Steps through intro pages taken from two string arrays, one index at a time. The button moves
 * forward until the last page, where its label changes and a click ends the screen. On ending,
 * ConfiguracionMapa opens only when the "irA" extra is "Configuracion"; in every case the activity
 * then finishes.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lorverio.cuandollega.corrientes.clases.Util;

public class Presentacion extends Activity {

	private TextView txtTitulo, txtTexto;
	private Button btnSiguiente;
	private String[] titulos, textos;
	/**
	 * Index into both arrays at once, so textos must have at least as many entries as titulos.
	 */
	private int pagina = 0;
	private String irA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presentacion);

		Util.iniciarBarra(this, getString(R.string.title_activity_presentacion));

		irA = getIntent().getStringExtra("irA");
		titulos = getResources().getStringArray(R.array.presentacion_titulos);
		textos = getResources().getStringArray(R.array.presentacion_textos);

		txtTitulo = (TextView) findViewById(R.id.presentacion_titulo);
		txtTexto = (TextView) findViewById(R.id.presentacion_texto);
		btnSiguiente = (Button) findViewById(R.id.presentacion_boton);

		btnSiguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With 3 titles, clicks on pages 0 and 1 move on to pages 1 and 2, and a click on
				// page 2 calls terminar.
				if (pagina < titulos.length - 1) {
					pagina++;
					mostrarPagina();
				} else {
					terminar();
				}
			}
		});

		mostrarPagina();
	}

	private void mostrarPagina() {
		txtTitulo.setText(titulos[pagina]);
		txtTexto.setText(textos[pagina]);
		// The label is recomputed on each page, so only the last index shows the finish text.
		btnSiguiente.setText(pagina < titulos.length - 1 ? R.string.presentacion_siguiente : R.string.presentacion_terminar);
	}

	// "Configuracion" sigue en ConfiguracionMapa; "finish" (o nada) solo cierra la ayuda.
	private void terminar() {
		if ("Configuracion".equals(irA)) {
			Intent intent = new Intent(this, ConfiguracionMapa.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
		}
		// Runs after startActivity, so the help screen leaves the back stack whichever branch was
		// taken.
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

}
