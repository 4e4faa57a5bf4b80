package unnamed;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

import java.util.List;

// hands the new span list to the editor and redraws it
public class SpanListUpdater implements Runnable {

    public final FreeScrollingTextField.Controller owner;
    public final List spans;

    public SpanListUpdater(FreeScrollingTextField.Controller owner, List spans) {
        this.owner = owner;
        this.spans = spans;
    }

    public void run() {
        FreeScrollingTextField field = this.owner.getField();
        EditorState editorState = field.document;
        // The list reference is swapped, not copied, so later changes to the passed list appear on
        // the next redraw.
        editorState.spans.list = this.spans;
        field.invalidate();
    }
}
