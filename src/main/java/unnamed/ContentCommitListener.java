/*
 * Turns content committed by an input method into a ContentInfoCompat payload with source
 * SOURCE_INPUT_METHOD and hands it to SharedCounters.performReceiveContent for the target view. On
 * API 25 and later, when the IME grants read permission, the permission is requested first and the
 * platform InputContentInfo is recorded in the extras.
 */
package unnamed;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputConnectionCompat;

public class ContentCommitListener implements InputConnectionCompat.OnCommitContentListener {

    public final View targetView;

    public ContentCommitListener(View view) { targetView = view; }

	@Override
    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        if (Build.VERSION.SDK_INT >= 25
                && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION)
                        != 0) {
            try {
                inputContentInfo.impl.requestPermission();
            } catch (Exception e) {
                Log.w("ReceiveContent", "Can't insert content from IME; requestPermission"
                        + "() failed", e);
                // Without the permission the commit is refused, and nothing is passed on.
                return false;
            }
            InputContentInfo info = (InputContentInfo) inputContentInfo.impl.getInputContentInfo();
            // The extras are copied rather than changed in place, so the caller's Bundle keeps its
            // contents.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        ClipData clip = new ClipData(inputContentInfo.getDescription(),
                new ClipData.Item(inputContentInfo.impl.getContentUri()));
        ContentInfoCompat.Builder builder =
                new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.linkUri = inputContentInfo.impl.getLinkUri();
        builder.extras = opts;
        ContentInfoCompat payload = new ContentInfoCompat(builder);
        // Reports success only when performReceiveContent returns null.
        return SharedCounters.performReceiveContent(targetView, payload) == null;
    }

}
