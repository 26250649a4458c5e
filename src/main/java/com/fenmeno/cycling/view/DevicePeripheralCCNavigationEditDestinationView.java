/*
 * Lets the user review and edit an ordered set of destinations, either as numbered route points or
 * as history entries. After the setters and initView, activate clones each destination into a
 * working list and builds one row view per entry. Deleting a row hides it. Drag and drop rewrites
 * the working copies in visible order, while a frame callback scrolls the list when the drag is
 * near an edge. The done and reset buttons write the visible copies back into the caller's set and
 * return to the previous flipper page with a modified flag.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Choreographer;
import android.view.DragEvent;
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

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.dialog.ConfirmDialog;
import com.fenmeno.cycling.model.DestinationHost;
import com.fenmeno.cycling.model.DeviceInfo;
import com.fenmeno.cycling.model.Editable2;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.Device;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * T must be a ride data source, editable and a destination host at once; the same model goes to
 * the DeviceSyncController built in the constructor.
 */
public class DevicePeripheralCCNavigationEditDestinationView<T extends RideDataSource & Editable2 & DestinationHost>
        extends LinearLayout
        implements ViewFlipperChild.FlipPage
{
   private static final String TAG = DevicePeripheralCCNavigationEditDestinationView.class.getSimpleName();

   /**
    * Only initView reads this: QuickSetting adds a spacer above the inflated layout.
    */
   private Type mType = Type.Device;
   /**
    * Point shows numbered rows and asks before saving; History hides the numbers and the header
    * text and saves without asking.
    */
   TargetType mTargetType = TargetType.Point;

   private FunctionView mFunctionView;

   private Device mDevice;
   private DeviceInfo mDeviceSettings;

   private T mModel;
   FragmentManager mFragmentManager;

   private DeviceSyncController mHelper;

   /**
    * The caller's set, read by activate and hasChanges and only rewritten in place by
    * saveVisibleDestinations.
    */
   private LinkedHashSet<Destination> mDestinations;

   /**
    * Clones of mDestinations, index-aligned with mRowViews; hidden rows keep their entries so
    * indexes never shift.
    */
   final List<Destination> mDestinationList = new ArrayList<Destination>();
   private int mBlackColor;
   private int mGrayColor;
   final List<DestinationItemView> mRowViews = new ArrayList<DestinationItemView>();


   /**
    * Reported to the previous page by navigateNext; true once any save has happened since
    * bindData.
    */
   private boolean mModified;

   private ScrollView mScrollView;
   /**
    * -1 scrolls up, 1 down, 0 stops; written by the drag listener and read on every frame.
    */
   int mScrollDirection;
   /**
    * Pixels scrolled per 100 ms of frame time.
    */
   private int mScrollSpeed;
   // Auto-scrolls the list each frame while a row is dragged near the top or bottom edge
   private Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback()
   {
      // Zero until the first frame, so that frame only records its time and does not scroll.
      long mPreviousFrameTime;

      @Override
      public final void doFrame(long timeNs)
      {
         if (mPreviousFrameTime != 0)
         {
            long deltaNs = timeNs - mPreviousFrameTime;
            // For example, a 16 ms frame (16,000,000 ns) at speed 50 gives 16,000,000 * 50 /
            // 100,000,000 = 8 pixels.
            long scrollAmount = deltaNs * mScrollSpeed / 100000000L;
            if (mScrollView != null)
               mScrollView.scrollBy(0, (int)scrollAmount * mScrollDirection);
         }
         mPreviousFrameTime = timeNs;

         // The callback re-posts itself each frame until onDetachedFromWindow nulls mScrollView.
         if (mScrollView != null)
            Choreographer.getInstance().postFrameCallback(this);
      }
   };

   /**
    * Each row's drag-start Y, indexed by row, later compared with the drop Y to decide before or
    * after.
    */
   float[] mItemY;
   /**
    * Updated with the last touch position on every dispatchTouchEvent.
    */
   int m_TouchX;
   int m_TouchY;

   public DevicePeripheralCCNavigationEditDestinationView(Context context, FragmentManager fm, T model)
   {
      super(context);

      mFragmentManager = fm;
      mModel = model;
      mHelper = new DeviceSyncController<>(context, fm, mModel);

      mBlackColor = getResources().getColor(R.color.black);
      mGrayColor = getResources().getColor(R.color.gray);
   }

   /**
    * Returns -1 when no visible row follows, which the drop code treats as appending at the end.
    */
   private int findNextVisibleIndex(int index) {
      for (int i = index + 1; i < mRowViews.size(); i++)
         if (mRowViews.get(i).getVisibility() != View.GONE)
            return i;
      return -1;
   }

   /**
    * The divider after a row carries that row as its tag, so it is found and hidden with it; the
    * last row has no divider.
    */
   private void hideRow(int index) {
      LinearLayout scroll = (LinearLayout) findViewById(R.id.group_scroll);
      DestinationItemView row = mRowViews.get(index);

      View divider = scroll.findViewWithTag(row);

      row.setVisibility(GONE);
      if (divider != null)
         divider.setVisibility(GONE);
   }

   /**
    * Rewrites all row texts from the working list, numbering only visible rows consecutively, e.g.
    * four rows with the second hidden read Point 1, 2, 3; hidden rows keep their old number text.
    */
   final void refreshRowTexts()
   {
      int visibleCount = 1;
      for (int i = 0; i < mRowViews.size(); i++) {
         Destination destination = mDestinationList.get(i);
         DestinationItemView row = mRowViews.get(i);

         TextView pointView = row.getPointTextView();
         if (row.getVisibility() != GONE)
            pointView.setText(getContext().getString(R.string.point, visibleCount++));

         TextView tagView = row.getTagTextView();
         tagView.setText(destination.getTagName());
         tagView.setTextColor(mBlackColor);

         TextView addressView = row.getAddressTextView();
         addressView.setText(destination.address);
         addressView.setTextColor(mGrayColor);
      }
   }

   /**
    * Goes back one flipper page and passes mModified under TAG so the page can tell whether the
    * set was saved.
    */
   final void navigateNext()
   {
      ViewFlipperChild.showPreviousWithOptions(ViewUtils.findViewFlipper(DevicePeripheralCCNavigationEditDestinationView.this),
         new ViewFlipperChild.NamedValue(TAG, mModified),
         true,
         false);
   }

   @Override
   public final void activate()
   {
      mFunctionView.setTitle(mTargetType == TargetType.Point ? R.string.edit_destination : R.string.edit_history);

      Button doneButton = mFunctionView.getButton();
      doneButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View view)
         {
            if (mTargetType == TargetType.Point) {
               // A confirmation dialog appears only when hasChanges finds a hidden row or a
               // reordered or edited copy.
               if (hasChanges()) {
                  final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.DEFAULT);
                  waiter.addListener(Actions.ACTION_COMPLETE, new BroadcastWaiter.Listener()
                  {
                     @Override
                     public void onReceive(Context context, Intent intent)
                     {
                        int button = intent.getIntExtra(Actions.DialogExtras.key, -1);

                        // The waiter is stopped before acting, so a single dialog answer is
                        // handled once.
                        waiter.stop();

                        // Button 0 is the update choice; any other value, including the -1
                        // default, leaves the set untouched, and the page is left in both cases.
                        if (button == 0)
                           saveVisibleDestinations();

                        navigateNext();
                     }
                  });
                  waiter.start();
                  ConfirmDialog.create(getContext().getString(R.string.mes_update_goal), getContext().getString(R.string.dialog_update2), getContext().getString(R.string.dialog_later))
                     .show(getContext(), mFragmentManager);
               } else {
                  navigateNext();
               }
            } else {
               // History mode saves any change immediately, without confirmation.
               if (hasChanges())
                  saveVisibleDestinations();
               navigateNext();
            }
         }
      });
      doneButton.setBackgroundResource(ButtonStyles.IconResources.background);

      TextView textDestination = (TextView) findViewById(R.id.text_destination);
      if (mTargetType == TargetType.History)
         textDestination.setVisibility(GONE);

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      LinearLayout scroll = (LinearLayout) findViewById(R.id.group_scroll);
      final ScrollView destinationScroll = mScrollView = (ScrollView) findViewById(R.id.scroll_destination);
      // Starts the auto-scroll loop, which runs until the view is detached.
      Choreographer.getInstance().postFrameCallback(mFrameCallback);

      mScrollSpeed = getResources().getDimensionPixelSize(R.dimen.default_height);

      mDestinationList.clear();
      mRowViews.clear();

      // One slot per destination, matching the row indexes built below.
      mItemY = new float[mDestinations.size()];

      Iterator<Destination> iter = mDestinations.iterator();
      for (int i = 0; i < mDestinations.size(); i++) {
         Destination origin = iter.hasNext() ? iter.next() : null;

         // Cloning keeps edits away from the caller's set until saveVisibleDestinations copies
         // them back.
         Destination destination = (Destination) origin.clone();
         mDestinationList.add(destination);

         // Rows get their index in Point mode and -1 in History mode.
         DestinationItemView row = new DestinationItemView(getContext(), mTargetType == TargetType.Point ? i : -1);

         TextView pointView = row.getPointTextView();
         pointView.setText(getContext().getString(R.string.point, i + 1));
         if (mTargetType == TargetType.History)
            pointView.setVisibility(GONE);

         mRowViews.add(row);
         scroll.addView(row);

         // Dividers go between rows only and are tagged with the row above them for hideRow.
         if (i < mDestinations.size() - 1) {
            View divider = inflater.inflate(R.layout.divider, null);
            divider.setTag(row);
            scroll.addView(divider);
         }
      }


      for (int i = 0; i < mRowViews.size(); i++) {
         final int index = i;

         Destination destination = mDestinationList.get(i);
         DestinationItemView row = mRowViews.get(i);

         TextView tagView = row.getTagTextView();
         tagView.setText(destination.getTagName());
         tagView.setTextColor(mBlackColor);

         TextView addressView = row.getAddressTextView();
         addressView.setText(destination.address);
         addressView.setTextColor(mGrayColor);


         Button destinationButton = row.getButton();
         destinationButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public final void onClick(View view)
            {
            }
         });

         Button deleteButton = row.getDeleteButton();
         deleteButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public final void onClick(View view)
            {
               // Hiding rather than removing keeps mRowViews, mDestinationList and mItemY aligned.
               hideRow(index);
               refreshRowTexts();
            }
         });

         row.setOnDragListener(new View.OnDragListener()
         {
            // Chooses the scroll direction from where the hovered row's centre lies inside the
            // scroll view.
            final void scroll(View view, DragEvent event) {
               Rect destinationRect = new Rect();
               view.getGlobalVisibleRect(destinationRect);

               Rect childVisibleRect = new Rect(0, 0, 0, 0);
               Point offset = new Point(0, 0);
               destinationScroll.getChildVisibleRect(view, childVisibleRect, offset);
               int rowViewY = childVisibleRect.centerY();

               int rowHeight = destinationRect.height();

               // With 100-pixel rows and an 800-pixel scroll view, a centre above 200 scrolls up,
               // below 600 scrolls down, otherwise scrolling stops.
               int threshold = rowHeight * 2;
               int scrollViewHeight = destinationScroll.getHeight();
               int margin = scrollViewHeight - threshold;

               if (threshold > rowViewY)
                  mScrollDirection = -1;
               else if (margin < rowViewY)
                  mScrollDirection = 1;
               else
                  mScrollDirection = 0;
            }

            @Override
            public final boolean onDrag(View view, DragEvent event)
            {
               int action = event.getAction();

               // Every row's listener receives DRAG_STARTED, so each row records its own Y.
               if (action == DragEvent.ACTION_DRAG_STARTED) {
                  mItemY[index] = event.getY();
               } else if (action == DragEvent.ACTION_DRAG_LOCATION) {
                  scroll(view, event);
               }
               else if (action == DragEvent.ACTION_DROP) {
                  ClipData clip = event.getClipData();
                  // Each clip item's text is parsed as the index of the dragged row; non-numeric
                  // text makes parseInt throw.
                  for (int i = 0; i < clip.getItemCount(); i++) {
                     String text = clip.getItemAt(i).getText().toString();
                     int from = Integer.parseInt(text);

                     // A drop at or below the source row's recorded Y counts as after, inserting
                     // before the next visible row.
                     boolean after = event.getY() - mItemY[from] < 0 ? false : true;

                     int to = index;
                     if (after)
                        to = findNextVisibleIndex(to);

                     // Dropping a row onto its own slot leaves the list untouched.
                     if (from != to) {
                        List<Destination> newOrder = new ArrayList<Destination>();

                        // Builds the visible order without the source, inserting it before row to,
                        // e.g. rows 0..3 with 0 dropped after 2 gives to = 3 and order 1, 2, 0, 3.
                        for (int j = 0; j < mRowViews.size(); j++) {
                           if (mRowViews.get(j).getVisibility() == GONE)
                              continue;
                           if (j == from)
                              continue;

                           if (j == to)
                              newOrder.add((Destination) mDestinationList.get(from).clone());

                           newOrder.add((Destination) mDestinationList.get(j).clone());
                        }
                        // When no visible row follows the target, to is -1, so the source is
                        // appended, e.g. 0 dropped after 3 gives 1, 2, 3, 0.
                        if (to < 0)
                           newOrder.add((Destination) mDestinationList.get(from).clone());

                        int o = 0;
                        // Copies the new order into the visible slots in sequence, so row views
                        // stay in place and only their contents change.
                        for (int j = 0; j < mRowViews.size(); j++) {
                           if (mRowViews.get(j).getVisibility() == GONE)
                              continue;
                           if (o < newOrder.size()) {
                              Destination src = newOrder.get(o);
                              Destination dest = mDestinationList.get(j);

                              Destination.copy(src, dest);
                              o++;
                           }
                        }
                        refreshRowTexts();
                     }
                  }
               } else if (action == DragEvent.ACTION_DRAG_ENDED) {
                  // Stops auto-scrolling once the drag finishes, whether dropped or cancelled.
                  mScrollDirection = 0;
               }

               // Returning true for every event keeps this row receiving the rest of the drag
               // events.
               return true;
            }
         });
      }


      Button resetButton = (Button) findViewById(R.id.button_reset);
      resetButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(final View view)
         {
            final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.DEFAULT);
            waiter.addListener(Actions.ACTION_COMPLETE, new BroadcastWaiter.Listener()
            {
               @Override
               public void onReceive(Context context, Intent intent)
               {
                  int button = intent.getIntExtra(Actions.DialogExtras.key, -1);
                  // On confirmation every row is hidden, so the save leaves the caller's set empty
                  // before leaving the page.
                  if (button == 0) {
                     for (int i = 0; i < mRowViews.size(); i++)
                        hideRow(i);
                     refreshRowTexts();

                     saveVisibleDestinations();

                     navigateNext();
                  }
                  // Stopped after handling, whichever button was pressed.
                  waiter.stop();
               }
            });
            waiter.start();
            ConfirmDialog.create(getContext().getString(R.string.mes_activity_delete_alert), getContext().getString(R.string.dialog_ok), getContext().getString(R.string.dialog_cancel))
               .show(getContext(), DevicePeripheralCCNavigationEditDestinationView.this.mFragmentManager);
         }
      });
      ViewUtils.applyButtonStyle(resetButton, ButtonStyles.LayoutColors.tint);
   }

   @Override
   public final void onAnimationFinished(ViewFlipperChild.AnimationType type) { }

   @Override
   public final void bindData(Object object)
   {
      // Only a Device argument replaces the stored device and its settings; other objects leave
      // them as they are.
      if (object instanceof Device) {
         mDevice = (Device) object;
         mDeviceSettings = new DeviceInfo(mDevice.id);
      }

      if (mTargetType == TargetType.Point)
         Toast.makeText(getContext(), getContext().getString(R.string.mes_screen_swap), Toast.LENGTH_SHORT).show();

      // Starts a new editing session as unmodified.
      mModified = false;
   }

   @Override
   public final void deactivate()
   {
      // Drops the listeners installed by activate, so the rows and buttons stop reacting once the
      // page is inactive.
      mFunctionView.getButton().setOnClickListener(null);
      for (DestinationItemView row : mRowViews) {
         row.getButton().setOnClickListener(null);
         row.getDeleteButton().setOnClickListener(null);
         row.setOnDragListener(null);
      }
      Button resetButton = (Button) findViewById(R.id.button_reset);
      resetButton.setOnClickListener(null);
   }

   @Override
   public final void prepareWithData(Object object)
   {
      // Only a Boolean true refreshes the row texts; anything else is ignored.
      if (object instanceof Boolean) {
         boolean generated = (Boolean) object;

         if (generated)
            refreshRowTexts();
      }
   }

   public void setType(Type type)
   {
      mType = type;
   }

   public void setFunctionView(FunctionView functionView)
   {
      mFunctionView = functionView;
   }

   public void setTargetType(TargetType type) { mTargetType = type; }

   public void setDestinations(LinkedHashSet<Destination> destinations)
   {
      mDestinations = destinations;
   }

   /**
    * setType and, for QuickSetting, setFunctionView must be called first, because the spacer
    * height comes from mFunctionView.
    */
   public final void initView()
   {
      setOrientation(LinearLayout.VERTICAL);

      if (mType == Type.QuickSetting) {
         Space space = new Space(getContext());
         addView(space, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mFunctionView.getTypeValue(FunctionView.Type.Sensors)));
      }

      inflate(getContext(), R.layout.device_peripheral_cc_navigation_edit_destination, this);

      {
         setBackgroundColor(getResources().getColor(R.color.base));
      }
   }

   /**
    * Compares rows in order with the caller's set and returns true at the first hidden row or the
    * first copy that no longer equals its original.
    */
   final boolean hasChanges()
   {
      boolean changed = false;
      Iterator<Destination> iter = mDestinations.iterator();
      for (int i = 0; i < mRowViews.size(); i++) {
         Destination origin = iter.hasNext() ? iter.next() : null;
         Destination current = mDestinationList.get(i);

         boolean visible = mRowViews.get(i).getVisibility() != View.GONE;
         if (!visible) {
            changed = true;
            break;
         }
         if (!current.equals(origin)) {
            changed = true;
            break;
         }
      }
      return changed;
   }

   public enum TargetType {
      Point,
      History
   }

   public enum Type {
      Device,
      QuickSetting
   }

   /**
    * Records the touch position before normal dispatch, so every touch reaching this view updates
    * it.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent event)
   {
      m_TouchX = (int) event.getX();
      m_TouchY = (int) event.getY();

      return super.dispatchTouchEvent(event);
   }

   /**
    * Writes the visible working copies back in row order, which also applies any drag reordering.
    */
   final void saveVisibleDestinations()
   {
      // Cleared in place rather than replaced, so whoever holds the same set sees the saved
      // result.
      mDestinations.clear();
      for (int i = 0; i < mRowViews.size(); i++) {
         Destination destination = mDestinationList.get(i);
         boolean visible = mRowViews.get(i).getVisibility() != View.GONE;
         if (visible)
            mDestinations.add(destination);
      }

      mModified = true;
   }

   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
   }

   @Override
   protected void onDetachedFromWindow()
   {
      // Nulling mScrollView stops the frame callback from re-posting itself, and the pending frame
      // is removed.
      mScrollView = null;
      Choreographer.getInstance().removeFrameCallback(mFrameCallback);

      super.onDetachedFromWindow();
   }
}
