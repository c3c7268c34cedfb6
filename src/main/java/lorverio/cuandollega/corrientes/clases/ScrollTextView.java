package lorverio.cuandollega.corrientes.clases;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text runs sideways (marquee) while it is selected.
 */
public class ScrollTextView extends TextView {

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The marquee runs only while the view is selected, so selection is set last, after the text
	 * is set up.
	 */
	public void startScroll() {
		setSingleLine(true);
		setHorizontallyScrolling(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 makes the marquee repeat without end.
		setMarqueeRepeatLimit(-1);
		setSelected(true);
	}

	// Tras un setText el marquee vuelve a arrancar con el texto nuevo
	public void resumeScroll() {
		setSelected(false);
		setSelected(true);
	}

}
