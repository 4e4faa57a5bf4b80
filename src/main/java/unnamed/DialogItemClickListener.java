/*
 * Item-click handler for a list in an AlertController dialog: it passes the clicked position to
 * mParams.h.onClick together with mParentDialog.b, then calls dismiss on b unless mParams.i is
 * true.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertController;

public class DialogItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertController mParentDialog;
    public final AlertController.b mParams;

    public DialogItemClickListener(AlertController.b params, AlertController dialog) {
      mParams = params;
      mParentDialog = dialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
      mParams.h.onClick(mParentDialog.b, position);
      if (!mParams.i) {
          mParentDialog.b.dismiss();
      }
    }
  }
