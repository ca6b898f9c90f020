/*
 * A plain ScrollView subclass with no behaviour of its own; its constructors only pass the XML
 * attributes and style on to ScrollView.
 */
package Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the template rows (layout tamplate_row), used from XML.
 */
public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
