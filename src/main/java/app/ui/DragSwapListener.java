/*
 * Handles drops for the cell lists of three settings views, with mode choosing which one: 0 for
 * DivisionGridView, 1 for LapPageSettingsView, and 2 or any other value for LapScreenSettingView.
 * The owner must match the mode, or the cast throws ClassCastException. On ACTION_DROP, the text
 * of each clip item is parsed as the source index and swapped with position in the owner's data,
 * and then the views are redrawn.
 */
package app.ui;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenmeno.cycling.widget.DraggableButton;
import app.sensor.Config;

public final class DragSwapListener implements View.OnDragListener {

    public final LinearLayout owner;
    /**
     * Drop target index, set by the owner after construction; it must be valid in the owner's cell
     * and data arrays.
     */
    public int position;
    public final int mode;

    public DragSwapListener(LinearLayout owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        switch (this.mode) {
            case 0:
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    ClipData clip3Data = event.getClipData();
                    for (int i = 0; i < clip3Data.getItemCount(); ++i) {
                        ClipData.Item item = clip3Data.getItemAt(i);
                        int a = this.position;
                        // The clip text must be a decimal index; other text throws
                        // NumberFormatException, and an out-of-range index throws
                        // ArrayIndexOutOfBoundsException.
                        int b = Integer.parseInt(item.getText().toString());
                        DivisionGridView view = (DivisionGridView) this.owner;
                        DraggableButton viewA = (DraggableButton) view.cellViews[a];
                        DraggableButton viewB = (DraggableButton) view.cellViews[b];
                        int tempA = view.screenLayoutPending.channelData[a];
                        int tempB = view.screenLayoutPending.channelData[b];
                        // Example: dropping cell 3 onto position 1, with channelData[1] = 5 and
                        // channelData[3] = 0, leaves [1] = 0 and [3] = 5. Cell 1 then shows the
                        // plus icon and cell 3 the name of item 5. Equal indices change nothing.
                        view.screenLayoutPending.channelData[a] = (byte) tempB;
                        view.screenLayoutPending.channelData[b] = (byte) tempA;
                        // Drawables are cleared before updateCell sets the new top icon, and
                        // fitTextSize then runs with the owner's cellSpacing.
                        viewA.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.updateCell(viewA, tempB);
                        viewA.fitTextSize(view.cellSpacing);
                        viewB.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.updateCell(viewB, tempA);
                        viewB.fitTextSize(view.cellSpacing);
                    }
                }
                break;
            case 1:
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    ClipData clip2Data = event.getClipData();
                    for (int i = 0; i < clip2Data.getItemCount(); ++i) {
                        ClipData.Item item = clip2Data.getItemAt(i);
                        int a = this.position;
                        int b = Integer.parseInt(item.getText().toString());
                        LapPageSettingsView view = (LapPageSettingsView) this.owner;
                        DraggableButton viewA = (DraggableButton) view.cellViews[a];
                        DraggableButton viewB = (DraggableButton) view.cellViews[b];
                        int tempA = view.lapScreen.configData[a];
                        int tempB = view.lapScreen.configData[b];
                        // Mode 1 makes the same swap on lapScreen.configData, drawing through
                        // bindItemView with dpScale.
                        view.lapScreen.configData[a] = (byte) tempB;
                        view.lapScreen.configData[b] = (byte) tempA;
                        viewA.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.bindItemView(viewA, tempB);
                        viewA.fitTextSize(view.dpScale);
                        viewB.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.bindItemView(viewB, tempA);
                        viewB.fitTextSize(view.dpScale);
                    }
                }
                break;
            case 2:
            default:
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    ClipData defaultData1 = event.getClipData();
                    for (int i = 0; i < defaultData1.getItemCount(); ++i) {
                        ClipData.Item item = defaultData1.getItemAt(i);
                        int a = this.position;
                        int b = Integer.parseInt(item.getText().toString());
                        LapScreenSettingView view = (LapScreenSettingView) this.owner;
                        DisplayListItemView viewA = view.itemViews[a];
                        DisplayListItemView viewB = view.itemViews[b];
                        Config configA = view.editSettings.lapScreens[a];
                        Config configB = view.editSettings.lapScreens[b];
                        // Both configByteA and the array slots are swapped, so each slot keeps its
                        // configByteA while the rest of the Config moves. Example: a holds P with
                        // 4 and b holds Q with 7; afterwards a holds Q with 4 and b holds P with
                        // 7.
                        byte tempByte = configA.configByteA;
                        configA.configByteA = configB.configByteA;
                        configB.configByteA = tempByte;
                        view.editSettings.lapScreens[a] = configB;
                        view.editSettings.lapScreens[b] = configA;
                        // Mode 2 redraws the whole list instead of only the two rows.
                        view.refreshItems();
                    }
                }
                break;
        }
        // Returning true for every event, including ACTION_DRAG_STARTED, keeps the view in the
        // drag so that it later receives ACTION_DROP.
        return true;
    }
}
