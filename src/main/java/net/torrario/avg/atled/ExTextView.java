/*
 * TextView that shows markup: setExText runs text through ExUtils.convertTag, parses the result as
 * HTML and resolves each img source with exGetter, which uses the stored context for the package
 * name.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView {

	private Context context;

	private Html.ImageGetter exGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Drawable character;
			// The img source is looked up as a drawable resource name in this app's package.
			int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
			character = getResources().getDrawable(id);
			// Images are drawn at 1.25 times their intrinsic size, so a 40x20 image gets bounds of
			// 50x25.
			int w = (int) (character.getIntrinsicWidth() * 1.25);
			int h = (int) (character.getIntrinsicHeight() * 1.25);
			character.setBounds(0, 0, w, h);
			return character;
		}
	};

	public ExTextView(Context context) {
		super(context);
		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ExTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setExText(String text) {
		CharSequence htmltext = Html.fromHtml(ExUtils.convertTag(text), exGetter, null);
		setText(htmltext);
	}
}
