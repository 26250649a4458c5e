/*
 * Screen for editing an ordered destination list, either in point mode, where rows are numbered,
 * or in history mode, where the numbers are hidden. setup2 clones each Destination into
 * destinationList and builds one DestinationItemView per entry, with dividers between rows and
 * with delete and drag listeners that carry the row index. Deleting hides a row without removing
 * it, so destinationList and rowViews keep matching indices. hasChanges compares the clones with
 * the originals, and applyChanges rewrites the caller's list from the visible rows. The setters
 * must run before initLayout and setup2, which dereference functionView and destinations.
 */
package app.ui;

import android.content.Context;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Destination;
import app.res.ResourceUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class DestinationEditView extends LinearLayout implements ScreenController {
   public SettingScope type = SettingScope.Device;
   public HistoryMode targetType = HistoryMode.Point;
   /**
    * The caller's list, held by reference; applyChanges clears and refills this same object.
    */
   public ArrayList destinations;
   public final int textColor;
   public final int hintColor;
   public ScrollView scrollView;
   public int scrollY;
   /**
    * Position of the latest touch in this view's coordinates, updated for every dispatched event.
    */
   public int touchX;
   public int touchY;
   /**
    * Clones made in setup2, index-aligned with rowViews; these clones are what hasChanges compares
    * and applyChanges copies.
    */
   public final ArrayList destinationList = new ArrayList();
   public float[] rowHeights;
   public final ArrayList rowViews = new ArrayList();
   public final FragmentManagerDelegate lifecycleOwner;
   public FunctionView functionView;
   /**
    * Set by applyChanges and cleared by refresh; save passes it to the previous page as flag x1.
    */
   public boolean dirty;
   public int rowHeight;
   /**
    * Posted to the Choreographer in setup2 and removed in onDetachedFromWindow.
    */
   public final FrameScroller frameCallback = new FrameScroller(this, 1);

   public DestinationEditView(Context context, FragmentManagerDelegate lifecycleOwner, BaseController controller) {
      super(context);
      this.lifecycleOwner = lifecycleOwner;
      this.textColor = ResourceUtil.getColor(this.getContext(), R.color.black);
      this.hintColor = ResourceUtil.getColor(this.getContext(), R.color.gray);
   }

   @Override
   public final void release() {
      // Removes every listener setup2 attached: the back button, each row's button, delete and
      // drag listeners, and the reset button.
      this.functionView.getButton().setOnClickListener((OnClickListener)null);
      Iterator iterator = this.rowViews.iterator();

      while(iterator.hasNext()) {
         DestinationItemView itemView = (DestinationItemView)iterator.next();
         itemView.getButton().setOnClickListener((OnClickListener)null);
         itemView.getDeleteButton().setOnClickListener((OnClickListener)null);
         itemView.setOnDragListener((OnDragListener)null);
      }

      ((Button)this.findViewById(R.id.button_reset)).setOnClickListener((OnClickListener)null);
   }

   @Override
   public final void onMove(Direction direction) {
   }

   @Override
   public final void onPageEvent(Object event) {
      // Only a Boolean true event renumbers the rows; any other event is ignored.
      if (event instanceof Boolean && (Boolean)event) {
         this.refreshLabels();
      }

   }

   @Override
   public final void refresh(Object data) {
      if (data instanceof DeviceInfo) {
         DeviceInfo info = (DeviceInfo)data;
         String id = info.address;
      }

      // In point mode each refresh shows the screen-swap message as a short toast (duration 0).
      // dirty is then cleared, so save reports no change unless applyChanges runs again.
      if (this.targetType == HistoryMode.Point) {
         Toast.makeText(this.getContext(), this.getContext().getString(R.string.mes_screen_swap), 0).show();
      }

      this.dirty = false;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(this.targetType == HistoryMode.Point ? R.string.edit_destination : R.string.edit_history);
      View backButton = (View)this.functionView.getButton();
      backButton.setOnClickListener(new ActionClickListener7(this, 0));
      backButton.setBackgroundResource(R.drawable.i11_btn_back);
      TextView destinationText = this.findViewById(R.id.text_destination);
      if (this.targetType == HistoryMode.History) {
         destinationText.setVisibility(8);
      }

      LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
      ViewGroup group = (ViewGroup)this.findViewById(R.id.group_scroll);
      ScrollView scroll = (ScrollView)this.findViewById(R.id.scroll_destination);
      this.scrollView = scroll;
      Choreographer.getInstance().postFrameCallback(this.frameCallback);
      this.rowHeight = this.getResources().getDimensionPixelSize(R.dimen.default_height);
      ArrayList items = this.destinationList;
      items.clear();
      ArrayList rows = this.rowViews;
      rows.clear();
      // rowHeights is sized to the destination count, one slot per row.
      this.rowHeights = new float[this.destinations.size()];
      Iterator iterator = this.destinations.iterator();

      int next;
      for(int index = 0; index < this.destinations.size(); index = next) {
         Destination destination;
         if (iterator.hasNext()) {
            destination = (Destination)iterator.next();
         } else {
            destination = null;
         }

         items.add((Destination)destination.clone());
         // Rows get a 0-based index only in point mode and -1 in history mode, while the visible
         // label uses index + 1, so the first row reads point 1.
         DestinationItemView itemView = new DestinationItemView(this.getContext(), this.targetType == HistoryMode.Point ? index : -1);
         TextView pointText = itemView.getPointTextView();
         Context context = this.getContext();
         next = index + 1;
         pointText.setText(context.getString(R.string.point, new Object[]{next}));
         if (this.targetType == HistoryMode.History) {
            pointText.setVisibility(8);
         }

         rows.add(itemView);
         group.addView((View)itemView);
         // Every row except the last is followed by a divider tagged with that row, which is how
         // hideRow finds the divider.
         if (index < this.destinations.size() - 1) {
            View divider = inflater.inflate(R.layout.divider, (ViewGroup)null);
            divider.setTag(itemView);
            group.addView(divider);
         }
      }

      // A second pass sets texts and listeners once all rows exist. The delete and drag listeners
      // carry the row index, which stays valid because rows are hidden, never removed.
      for(int index = 0; index < rows.size(); ++index) {
         Destination destination = (Destination)items.get(index);
         DestinationItemView itemView = (DestinationItemView)rows.get(index);
         TextView text = itemView.getTagTextView();
         text.setText(destination.getDisplayName());
         text.setTextColor(this.textColor);
         text = itemView.getAddressTextView();
         text.setText(destination.name);
         text.setTextColor(this.hintColor);
         itemView.getButton().setOnClickListener(new ActionClickListener7(this, 1));
         View deleteButton = itemView.getDeleteButton();
         ActionClickListener deleteListener = new ActionClickListener(this, 7);
         deleteListener.value = index;
         deleteButton.setOnClickListener(deleteListener);
         ItemDragListener dragListener = new ItemDragListener(this, scroll, 1);
         dragListener.dragIndex = index;
         itemView.setOnDragListener((OnDragListener)dragListener);
      }

      Button resetButton = (Button)this.findViewById(R.id.button_reset);
      resetButton.setOnClickListener(new ActionClickListener7(this, 2));
      ViewUtils.setBackgroundKeepPadding((View)resetButton, R.drawable.window);
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      // Coordinates are stored before the event reaches children, so they always describe the
      // event currently being dispatched.
      this.touchX = (int)event.getX();
      this.touchY = (int)event.getY();
      return super.dispatchTouchEvent(event);
   }

   @Override
   public final void onDetachedFromWindow() {
      // Dropping the ScrollView reference and the frame callback stops the per-frame work once the
      // view leaves the window.
      this.scrollView = null;
      Choreographer.getInstance().removeFrameCallback(this.frameCallback);
      super.onDetachedFromWindow();
   }

   public final void save() {
      // The dirty flag travels as a TextFlag named x1 to the page shown before this one.
      TextFlag flag = new TextFlag("x1", this.dirty);
      PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), flag, true, false, false);
   }

   /**
    * Hides the row and its tagged divider (visibility 8 is GONE) without touching the lists, so
    * other rows keep their indices. The last row has no divider, hence the null check.
    */
   public final void hideRow(int position) {
      ViewGroup group = (ViewGroup)this.findViewById(R.id.group_scroll);
      DestinationItemView itemView = (DestinationItemView)this.rowViews.get(position);
      View divider = group.findViewWithTag(itemView);
      itemView.setVisibility(8);
      if (divider != null) {
         divider.setVisibility(8);
      }

   }

   public final void initLayout() {
      this.setOrientation(1);
      // In QuickSetting scope, a spacer as tall as the function view's Sensors header value is
      // placed above the inflated layout.
      if (this.type == SettingScope.QuickSetting) {
         Space spacer = new Space(this.getContext());
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, this.functionView.getSensorValue(HeaderStyle.Sensors));
         this.addView(spacer, (android.view.ViewGroup.LayoutParams)params);
      }

      inflate(this.getContext(), R.layout.device_peripheral_cc_navigation_edit_destination, this);
      this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
   }

   // True when a row was removed or differs from the original destination list.
   public final boolean hasChanges() {
      // Stops at the first hidden row or the first clone that differs from its original; reaching
      // the end means nothing changed. Example: with three rows and the second hidden, the loop
      // stops at index 1 and returns true.
      Iterator iterator = this.destinations.iterator();

      int index;
      Destination original;
      for(index = 0; index < this.rowViews.size(); ++index) {
         if (iterator.hasNext()) {
            original = (Destination)iterator.next();
         } else {
            original = null;
         }

         Destination edited = (Destination)this.destinationList.get(index);
         DestinationItemView itemView = (DestinationItemView)this.rowViews.get(index);
         if (itemView.getVisibility() == 8 || !edited.equals(original)) {
            break;
         }
      }

      if (index == this.rowViews.size()) {
         return false;
      } else {
         return true;
      }
   }

   public final void applyChanges() {
      // The caller's list is refilled with the clones of the visible rows, in row order, so
      // removals made on screen carry over.
      this.destinations.clear();

      for(int index = 0; index < this.rowViews.size(); ++index) {
         Destination destination = (Destination)this.destinationList.get(index);
         if (((DestinationItemView)this.rowViews.get(index)).getVisibility() != 8) {
            this.destinations.add(destination);
         }
      }

      this.dirty = true;
   }

   public final void refreshLabels() {
      // Visible rows are numbered consecutively, and hidden rows keep their old label. Example:
      // with row 2 of 3 hidden, the visible rows read point 1 and point 2. Names and addresses are
      // rewritten for every row.
      int pointNumber = 1;

      for(int index = 0; index < this.rowViews.size(); ++index) {
         Destination destination = (Destination)this.destinationList.get(index);
         DestinationItemView itemView = (DestinationItemView)this.rowViews.get(index);
         TextView pointText = itemView.getPointTextView();
         if (itemView.getVisibility() != 8) {
            pointText.setText((CharSequence)this.getContext().getString(R.string.point, new Object[]{pointNumber}));
            ++pointNumber;
         }

         TextView text = itemView.getTagTextView();
         text.setText(destination.getDisplayName());
         text.setTextColor(this.textColor);
         text = itemView.getAddressTextView();
         text.setText(destination.name);
         text.setTextColor(this.hintColor);
      }

   }

   /**
    * Must be set before setup2, which sizes rowHeights and builds one row per entry from this
    * list.
    */
   public void setDestinations(ArrayList<Destination> destinations) {
      this.destinations = destinations;
   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   public void setTargetType(HistoryMode targetType) {
      this.targetType = targetType;
   }

   public void setType(SettingScope type) {
      this.type = type;
   }
}
