/*
 * Click handler that moves a paged date picker one page past the first visible one.
 */
package unnamed;

import android.view.View;

public class NextPageClickListener implements View.OnClickListener {

    public final DatePicker host;
    public final PageAdapter adapter;

    @Override
    public void onClick(View v) {
        int nextPageIndex = host.getLayoutManager().firstVisiblePosition() + 1;
        // On the last page the next index equals the item count, so the click does nothing.
        if(nextPageIndex < host.pageList.getAdapter().itemCount()) {
            host.showPage(adapter.getPage(nextPageIndex));
        }
    }

    public NextPageClickListener(DatePicker host, PageAdapter pageAdapter) {
        this.host = host;
        this.adapter = pageAdapter;
    }

}
