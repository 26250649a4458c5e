/*
 * Handles drag-and-drop reordering for two list views, chosen by kind. Kind 0 treats the layout as
 * a ScreenSwapView and swaps two sensor channels on drop. Any other kind treats it as a
 * DestinationEditView and moves one destination among the visible rows. Both modes set a -1/0/1
 * edge signal on the view while the drag moves near the top or bottom of the scroll view, and
 * reset it to 0 when the drag ends. The clip data carries the dropped row's index as decimal text.
 * dragIndex gives the row the drag is measured against.
 */
package app.ui;

import android.content.ClipData;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenmeno.cycling.type.Destination;

import app.sensor.Channel;

import java.util.ArrayList;

public final class ItemDragListener implements View.OnDragListener
{
    /**
     * Only read here. The owner must set it before the drag starts or drops.
     */
    public int dragIndex;
    /**
     * 0 selects the ScreenSwapView behaviour and any other value selects DestinationEditView.
     */
    public final int kind;
    /**
     * Cast to the view type that kind selects, so kind and layout must agree or the cast throws.
     */
    public final LinearLayout layout;
    public final ScrollView scrollView;
    public ItemDragListener(LinearLayout layout, ScrollView scrollView, int kind)
    {
        this.kind = kind;
        this.layout = layout;
        this.scrollView = scrollView;
    }


    @Override
    public final boolean onDrag(View view, DragEvent event)
    {
        switch (kind)
        {
            case 0:
            {
                int action = event.getAction();
                // DRAG_STARTED is accepted, since true is returned, but is otherwise ignored in
                // this mode.
                if (action != DragEvent.ACTION_DRAG_STARTED)
                {
                    ScreenSwapView swapView = (ScreenSwapView)layout;
                    if (action == DragEvent.ACTION_DRAG_LOCATION)
                    {
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        int centerY = rect.centerY();
                        int itemHeight = rect.height();
                        // The rect is reused, so after this call it holds the scroll view's bounds
                        // and no longer the item's.
                        scrollView.getGlobalVisibleRect(rect);
                        int topY = rect.top;
                        // The edge zones are two item heights deep. Example: with the scroll view
                        // spanning y=100 to 900 and 50-pixel items, a center above 200 gives -1, a
                        // center below 800 gives 1, and anything between gives 0.
                        int topLimit = topY + itemHeight * 2;
                        int bottomLimit = rect.bottom - itemHeight * 2;
                        if (topLimit > centerY)
                        {
                            swapView.touchY = -1;
                        }
                        else if (bottomLimit < centerY)
                        {
                            swapView.touchY = 1;
                        }
                        else
                        {
                            swapView.touchY = 0;
                        }
                    }
                    else if (action == DragEvent.ACTION_DROP)
                    {
                        ClipData data = event.getClipData();
                        // parseInt throws if an item's text is not a decimal index.
                        for (int i = 0; i < data.getItemCount(); ++i)
                        {
                            ClipData.Item item = data.getItemAt(i);
                            int fromIndex = dragIndex;
                            int toIndex = Integer.parseInt(item.getText().toString());
                            DisplayListItemView[] itemViews = swapView.rows;
                            DisplayListItemView fromItem = itemViews[fromIndex];
                            DisplayListItemView toItem = itemViews[toIndex];
                            // Swap the two channels and exchange their stored positions
                            Channel[] channels = swapView.swapSet.items;
                            Channel fromChannel = channels[fromIndex];
                            Channel toChannel = channels[toIndex];
                            // The stored position stays with the slot and does not travel with the
                            // channel. After the swap, the channel now at each index holds the
                            // position value that index had before.
                            byte position = fromChannel.channelByteA;
                            fromChannel.channelByteA = toChannel.channelByteA;
                            toChannel.channelByteA = position;
                            channels[fromIndex] = toChannel;
                            channels[toIndex] = fromChannel;
                            // Refreshes the view after every swap, once per clip item.
                            swapView.refreshValues();
                        }
                    }
                    else if (action == DragEvent.ACTION_DRAG_ENDED)
                    {
                        // Resets the edge signal whether or not a drop happened.
                        swapView.touchY = 0;
                    }
                }

                return true;
            }
            default:
            {
                int action = event.getAction();
                DestinationEditView destinationEditView = (DestinationEditView)layout;

                if (action == DragEvent.ACTION_DRAG_STARTED)
                {
                    // Stores the drag's start Y for the source row. A drop later compares its own
                    // Y against the value stored for the dropped index.
                    destinationEditView.rowHeights[dragIndex] = event.getY();
                }
                else if (action == DragEvent.ACTION_DRAG_LOCATION)
                {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    int centerY = rect.centerY();
                    int itemHeight = rect.height();
                    scrollView.getGlobalVisibleRect(rect);
                    int topY = rect.top;
                    int topLimit = topY + itemHeight * 2;
                    int bottomLimit = rect.bottom - itemHeight * 2;
                    if (topLimit > centerY)
                    {
                        destinationEditView.scrollY = -1;
                    }
                    else if (bottomLimit < centerY)
                    {
                        destinationEditView.scrollY = 1;
                    }
                    else
                    {
                        destinationEditView.scrollY = 0;
                    }
                }
                else if (action == DragEvent.ACTION_DROP)
                {
                    ClipData data = event.getClipData();
                    destinationEditView.getContext();
                    event.getY();

                    for (int i = 0; i < data.getItemCount(); ++i)
                    {
                        int index = Integer.parseInt(data.getItemAt(i).getText().toString());
                        boolean shouldMoveDown;

                        // A drop above the stored start Y moves the item up and a drop at or below
                        // it moves down. Example: start 120 and drop at 80 gives -40, so it moves
                        // up and insertion stays at dragIndex.
                        if (event.getY() - destinationEditView.rowHeights[index] < 0.0F)
                        {
                            shouldMoveDown = false;
                        }
                        else
                        {
                            shouldMoveDown = true;
                        }

                        destinationEditView.getContext();
                        int insertionRow = dragIndex;
                        destinationEditView.getContext();
                        ArrayList rowViews = destinationEditView.rowViews;

                        // When dropping below, insert before the next visible row (or at the end)
                        if (shouldMoveDown)
                        {
                            // -1 marks insertion after the last row. GONE rows are skipped.
                            // Example: dragIndex 2 with row 3 GONE and row 4 visible gives
                            // insertionRow 4; if every later row is GONE, the result is -1.
                            do
                            {
                                ++insertionRow;
                                if (insertionRow >= rowViews.size())
                                {
                                    insertionRow = -1;
                                    break;
                                }
                            }
                            while (((DestinationItemView) rowViews.get(insertionRow)).getVisibility() == View.GONE);
                        }

                        // Dropping onto its own position leaves the list unchanged.
                        if (index != insertionRow)
                        {
                            // Builds the new order from clones of the visible destinations. The
                            // dragged one is left out and reinserted just before insertionRow.
                            // Example: visible A, B, C, D with index 0 and insertionRow 3 gives B,
                            // C, A, D.
                            ArrayList<Destination> destinationList2 = new ArrayList<>();
                            ArrayList destinationList = destinationEditView.destinationList;

                            for (int index2 = 0; index2 < rowViews.size(); ++index2)
                            {
                                if (((DestinationItemView) rowViews.get(index2)).getVisibility() != View.GONE && index2 != index)
                                {
                                    if (index2 == insertionRow)
                                    {
                                        destinationList2.add((Destination) ((Destination) destinationList.get(index)).clone());
                                    }
                                    destinationList2.add((Destination) ((Destination) destinationList.get(index2)).clone());
                                }
                            }
                            // With insertionRow at -1 the loop never matched it, so the dragged
                            // item goes last.
                            if (insertionRow < 0)
                            {
                                destinationList2.add((Destination) ((Destination) destinationList.get(index)).clone());
                            }

                            // Write the reordered destinations back into the visible rows
                            int dstIndex = 0;
                            for (int index2 = 0; index2 < rowViews.size(); ++index2)
                            {
                                if (((DestinationItemView) rowViews.get(index2)).getVisibility() != View.GONE)
                                {
                                    // Only the fields of the existing Destination objects change;
                                    // the list keeps the same objects. GONE rows are not touched.
                                    if (dstIndex < destinationList2.size())
                                    {
                                        Destination.copyFields(destinationList2.get(dstIndex), (Destination) destinationList.get(index2));
                                        ++dstIndex;
                                    }
                                    else
                                    {
                                        destinationEditView.getContext();
                                    }
                                }
                            }
                            // Labels are refreshed once, after every visible row has its new data.
                            destinationEditView.refreshLabels();
                        }
                    }
                }
                else if (action == DragEvent.ACTION_DRAG_ENDED)
                {
                    // Resets the edge signal whether or not a drop happened.
                    destinationEditView.scrollY = 0;
                }

                return true;
            }
        }
    }
}
