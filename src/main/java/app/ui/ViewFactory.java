/*
 * Builds the page that FileListView pushes and tells whether a given view is that page. Kind 0
 * makes a DeleteActivityItem checkbox page filled with the owner's entries. Any other kind makes
 * an empty CcActivityListView checkbox page padded for a TitleAndCCFile header. In both cases the
 * new page shares the owner's header, data source, function view and operation view.
 */
package app.ui;

import android.view.View;

public final class ViewFactory implements SlideTarget {
    public final int kind;
    public final FileListView owner;

    public ViewFactory(FileListView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean accepts(View item) {
        // accepts checks for the same class that getContentView builds for this kind, so a change
        // to one needs the same change to the other.
        switch(this.kind) {
            case 0:
                return item instanceof DeleteActivityItem;
            default:
                return item instanceof CcActivityListView;
        }
    }

    @Override
    public final View getContentView() {
        View editView;

        switch(this.kind) {
            case 0: {
                // Copies the owner's collaborators onto the new page and applies them all before
                // setData. Data is taken from the owner's entries and entryCount, with true.
                editView = new DeleteActivityItem(this.owner.getContext());
                ((DeleteActivityItem) editView).deleteDialogHost = this.owner.header;
                ((DeleteActivityItem) editView).pageHost = this.owner.dataSource;
                ((DeleteActivityItem) editView).setFunctionView(this.owner.functionView);
                ((DeleteActivityItem) editView).setOperationView(this.owner.operationView);
                ((DeleteActivityItem) editView).setType(ListItemType.CheckBox);
                ((DeleteActivityItem) editView).setImportButtonController(this.owner.importButtonController);
                ((DeleteActivityItem) editView).setFilterController(this.owner.filterController);
                ((DeleteActivityItem) editView).setData(this.owner.entries, this.owner.entryCount, true);
                break;
            }
            default: {
                // The first item and the waiting view both get the padding the function view
                // reports for TitleAndCCFile, the same style the page is told its header uses.
                int firstPadding = this.owner.functionView.getSensorValue(HeaderStyle.TitleAndCCFile);
                editView = new CcActivityListView(this.owner.getContext(), this.owner.header, this.owner.dataSource);
                ((CcActivityListView) editView).setFunctionViewType(HeaderStyle.TitleAndCCFile);
                ((CcActivityListView) editView).setFirstPaddingSize(firstPadding);
                ((CcActivityListView) editView).setWaitingViewPaddingSize(firstPadding);
                ((CcActivityListView) editView).setFunctionView(this.owner.functionView);
                ((CcActivityListView) editView).setOperationView(this.owner.operationView);
                ((CcActivityListView) editView).setType(ListItemType.CheckBox);
                ((CcActivityListView) editView).setItemType(PageMode.Fit);
                ((CcActivityListView) editView).setData(new String[0], 0, false);
                break;
            }
        }

        return editView;
    }
}
