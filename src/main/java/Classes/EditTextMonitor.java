/*
 * A plain EditText subclass with no behaviour of its own; both constructors hand the XML
 * attributes and style straight to EditText.
 */
package Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the subject editor (TextEditorActivity), used from XML.
 */
public class EditTextMonitor extends EditText {

	public EditTextMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextMonitor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
