/*
 * Implements an HTML tag handler that leaves every tag it is given unhandled, adding no output.
 */
package unnamed;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class IgnoreTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Do nothing...
	}

}
