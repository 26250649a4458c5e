package widget;

import android.view.View;
import android.widget.AdapterView;

import app.broadcast.DispatchHandler;
import app.core2.ViewUtils;
import app.ui.FileListView;
import app.ui.NoticeListView;
import app.ui.PageTransitions;
import app.ui.SwitchingCallback;
import app.ui.TripItemView;

/**
 * Item click listener of a list page; kind selects the page. Kind 2: a trip row of a FileListView
 * opens the trip's detail page, which DispatchHandler kind 16 builds. Kind 4: a row of the
 * NoticeListView opens that notice's page, which SwitchingCallback builds.
 */
public final class ItemListView implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int kind;

    public ItemListView(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (this.kind) {
            case 2: {
                // Only trip rows open a page; the footer and other rows are ignored.
                if (view instanceof TripItemView && ((TripItemView) view).getTrip() != null) {
                    FileListView listView = (FileListView) this.owner;
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(listView), false, null,
                            new DispatchHandler(listView, ((TripItemView) view).getTrip(), 16));
                }
                return;
            }
            case 4: {
                NoticeListView listView = (NoticeListView) this.owner;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(listView), false,
                        parent.getItemAtPosition(position), new SwitchingCallback(listView, 4));
                return;
            }
            default:
                return;
        }
    }
}
