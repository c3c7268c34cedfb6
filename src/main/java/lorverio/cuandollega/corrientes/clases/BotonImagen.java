package lorverio.cuandollega.corrientes.clases;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that writes its content description under its image, so that the word shows and
 * hides together with the button.
 */
public class BotonImagen extends ImageButton {

	private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BotonImagen(Context context, AttributeSet attrs) {
		super(context, attrs);
		pincel.setColor(Color.BLACK);
		pincel.setTextAlign(Paint.Align.CENTER);
		// The size is in sp, so it follows the user's font scale. With scaledDensity 2.0 the text
		// is 22 px.
		pincel.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first, so the text lies over it.
		super.onDraw(canvas);
		// The text is centred horizontally, with its baseline twice the descent above the bottom
		// edge.
		if (getContentDescription() != null)
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
					getHeight() - 2 * pincel.descent(), pincel);
	}
}
