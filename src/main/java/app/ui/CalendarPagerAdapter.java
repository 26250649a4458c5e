/*
 * Builds one month-calendar page for a ViewPager for each entry of the owner's bounds array.
 * instantiateItem decodes the entry into a year and a month, inflates a page whose label shows the
 * year in a small size and the month in a large one, and builds a CalendarGrid with a weekday
 * header and six rows of seven day buttons. It then lays the month's dates into those buttons.
 * When the owner holds a MeasurementPair at that position, only the days listed in the current
 * view mode's payloads stay enabled, and that mode's totals are written into the page. getCount
 * and instantiateItem both index the owner's arrays by the same position, so bounds and items must
 * stay aligned.
 */
package app.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sensor.MeasurementPair;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.CButton;
import com.fenmeno.cycling.widget.CalendarGrid;
import com.fenmeno.cycling.widget.ClickDispatcher;
import app.res.ResourceUtil;
import androidx.viewpager.widget.PagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class CalendarPagerAdapter extends PagerAdapter {
   /**
    * Source of bounds, items, the filter mode, the action handler, context and resources for every
    * page built here.
    */
   public final ActivitySummaryView2 owner;

   public CalendarPagerAdapter(ActivitySummaryView2 owner) {
      this.owner = owner;
   }

   @Override
   public final void destroyItem(ViewGroup host, int position, Object item) {
      host.removeView((View)item);
   }

   @Override
   public final int getCount() {
      // One page per bounds entry; instantiateItem also reads items at the same position, so items
      // must be at least this long.
      return this.owner.bounds.length;
   }

   @Override
   public final int getItemPosition(Object item) {
      // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the ViewPager destroys and
      // rebuilds every page rather than keeping existing ones, which makes new totals or a new
      // filter mode appear.
      return -2;
   }

   @Override
   public final Object instantiateItem(ViewGroup host, int position) {
      LayoutInflater inflater = (LayoutInflater)this.owner.getContext().getSystemService("layout_inflater");
      // Each entry encodes year * 100 + month.
      int yearMonth = this.owner.bounds[position];
      // Example: 202403 gives year 2024 and month 3; month stays 1-based here and is converted to
      // Calendar's 0-based index further down.
      int year = yearMonth / 100;
      int month = yearMonth % 100;
      LinearLayout page = (LinearLayout)inflater.inflate(R.layout.activity_list_calendar, (ViewGroup)null);
      TextView yearMonthText = (TextView)page.findViewById(R.id.text_year_month);
      SpannableStringBuilder builder = new SpannableStringBuilder();
      AbsoluteSizeSpan yearSpan = new AbsoluteSizeSpan(this.owner.getResources().getDimensionPixelSize(R.dimen.text_size_micro));
      AbsoluteSizeSpan monthSpan = new AbsoluteSizeSpan(this.owner.getResources().getDimensionPixelSize(R.dimen.text_size_large));
      // Each span covers exactly the text appended between start and the new length; flag 33 is
      // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
      int start = builder.length();
      builder.append((CharSequence)String.format("%4d\n", year));
      builder.setSpan(yearSpan, start, builder.length(), 33);
      start = builder.length();
      builder.append((CharSequence)String.format("%d", month));
      builder.setSpan(monthSpan, start, builder.length(), 33);
      yearMonthText.setText((CharSequence)builder);
      CalendarGrid grid = new CalendarGrid(this.owner.getContext());
      grid.daySelectedListener = new ClickDispatcher(grid, 0);
      grid.firstDayOfWeek = 1;
      grid.selectedTextColor = -65536;
      grid.enabledTextColor = -1;
      grid.rows = new ArrayList();
      int padding = this.owner.getResources().getDimensionPixelSize(R.dimen.calendar_padding);
      // Calendar.MONTH is 0-based, so March (3) becomes 2.
      int monthIndex = month - 1;
      grid.setOrientation(1);
      Context context = grid.getContext();
      // Five density-independent pixels converted to device pixels, e.g. 10 px at density 2.0;
      // used as each button's left margin and as each row's top and bottom padding.
      int margin = (int)(context.getResources().getDisplayMetrics().density * 5.0F);
      grid.cellHeight = grid.getResources().getDimensionPixelSize(R.dimen.text_size_default);
      TypedValue value = new TypedValue();
      grid.getContext().getTheme().resolveAttribute(android.R.attr.listDivider, value, true);
      grid.calendar = Calendar.getInstance();
      TextView probe = new TextView(context);
      probe.setGravity(1);
      probe.setTypeface(null, 1);
      probe.setText("DEBUG");
      probe.getTextSize();
      grid.disabledTextColor = probe.getTextColors().getDefaultColor();
      grid.disabledTextColor = ResourceUtil.getColor(grid.getContext(), R.color.black);
      grid.header = new LinearLayout(context);
      Calendar day = Calendar.getInstance();
      // Field 7 is Calendar.DAY_OF_WEEK. The locale's first weekday replaces the 1 assigned above,
      // and day moves to that weekday within the current week, so the header starts there.
      day.set(7, grid.firstDayOfWeek = day.getFirstDayOfWeek());
      DateFormat format = new SimpleDateFormat("E", Locale.ENGLISH);

      int sundayColor;
      int column = 0;
      // Builds seven header labels, one per column, and advances day by one date (field 5) per
      // column. The column holding Sunday (DAY_OF_WEEK 1) is stored in selectedDay and drawn in
      // selectedTextColor, and the others in disabledTextColor. On exit, sundayColor holds
      // selectedTextColor for the button pass below.
      while (true) {
         sundayColor = grid.selectedTextColor;
         if (column >= 7) {
            break;
         }

         TextView label = new TextView(context);
         label.setText(format.format(day.getTime()));
         label.setGravity(81);
         boolean isSunday = day.get(7) == 1;
         if (isSunday) {
            grid.selectedDay = column;
         }

         int labelColor = isSunday ? sundayColor : grid.disabledTextColor;
         label.setTextColor(labelColor);
         // Unit 0 is pixels, matching cellHeight, which came from getDimensionPixelSize.
         label.setTextSize(0, (float)grid.cellHeight);
         label.setTypeface(null, 1);
         LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -1);
         labelParams.weight = 1.0F;
         grid.header.addView(label, labelParams);
         day.add(5, 1);
         ++column;
      }

      grid.header.setBackgroundResource(R.drawable.divider_bottom);
      grid.header.setPadding(padding, 0, padding, 0);
      LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, 0);
      headerParams.weight = 1.0F;
      grid.addView(grid.header, headerParams);
      float dayTextSize = grid.getResources().getDimension(R.dimen.text_size_micro);

      // Six rows of seven cells fit any month: at most 6 leading blanks plus 31 days is 37 of 42
      // cells. Buttons first get placeholder numbers 1 to 42; the fill pass below rewrites every
      // label.
      for(int row = 0; row < 6; ++row) {
         LinearLayout rowLayout = new LinearLayout(context);
         grid.rows.add(rowLayout);

         for(int col = 0; col < 7; ++col) {
            CButton button = new CButton(context);
            button.setText(String.valueOf(row * 7 + col + 1));
            button.setGravity(17);
            button.setTextSize(0, dayTextSize);
            button.setTypeface(null, 1);
            button.setTextColor(grid.selectedDay == col ? sundayColor : grid.disabledTextColor);
            button.setBackgroundResource(R.drawable.rect_gray_stateful);
            button.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -1);
            buttonParams.weight = 1.0F;
            buttonParams.leftMargin = margin;
            rowLayout.addView(button, buttonParams);
         }

         // Only rows 0 to 4 get a bottom divider, so nothing is drawn under the last row.
         if (row < 5) {
            rowLayout.setBackgroundResource(R.drawable.divider_bottom);
         }

         rowLayout.setPadding(padding, margin, padding, margin);
         LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, 0);
         rowParams.weight = 1.0F;
         grid.addView(rowLayout, rowParams);
      }

      grid.year = year;
      grid.month = monthIndex;
      // clear() drops the current time fields, leaving midnight on day 1 of the page's month;
      // fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
      Calendar firstOfMonth = Calendar.getInstance();
      firstOfMonth.clear();
      firstOfMonth.set(1, year);
      firstOfMonth.set(2, monthIndex);
      firstOfMonth.set(5, 1);
      grid.calendar.get(1);
      grid.calendar.get(2);
      grid.calendar.get(5);
      Calendar weekDay = Calendar.getInstance();
      // Header labels are written again from the locale's first weekday; the order matches the
      // loop above because both start from getFirstDayOfWeek.
      weekDay.set(7, grid.firstDayOfWeek = weekDay.getFirstDayOfWeek());
      DateFormat weekFormat = new SimpleDateFormat("E", Locale.ENGLISH);

      for(int index = 0; index < 7; ++index) {
         ((TextView)grid.header.getChildAt(index)).setText(weekFormat.format(weekDay.getTime()));
         weekDay.add(5, 1);
      }

      // Number of blank cells before the first day of the month.
      int firstWeekDay = firstOfMonth.get(7);
      int weekStart = grid.firstDayOfWeek;
      // Wraps the weekday difference into 0..6. Example: a month starting on Wednesday (4) with
      // weeks starting on Sunday (1) gives 3 blanks; a month starting on Sunday (1) with weeks
      // starting on Monday (2) gives 1 - 2 + 7 = 6.
      int leading;
      if (weekStart > firstWeekDay) {
         leading = firstWeekDay - weekStart + 7;
      } else {
         leading = firstWeekDay - weekStart;
      }

      // The actual maximum day of month is 28 to 31 for this year and month, so February in a leap
      // year gets 29.
      int daysInMonth = firstOfMonth.getActualMaximum(5);
      int dayOfMonth = 1;

      // Fills cells row by row: leading blanks only in row 0, then dates 1 to daysInMonth, then
      // trailing blanks. Blank cells are disabled. Date cells are recolored to disabledTextColor,
      // which replaces the Sunday color given while the buttons were built.
      for(int row = 0; row < 6; ++row) {
         ViewGroup rowLayout = (LinearLayout)grid.rows.get(row);

         for(int col = 0; col < 7; ++col) {
            CButton cell = (CButton)rowLayout.getChildAt(col);
            if (row == 0 && leading > 0) {
               cell.setText(" ");
               cell.setEnabled(false);
               --leading;
            } else if (dayOfMonth <= daysInMonth) {
               cell.setText(String.format("%2d", dayOfMonth));
               cell.setTextColor(grid.disabledTextColor);
               ++dayOfMonth;
            } else {
               cell.setText(" ");
               cell.setEnabled(false);
            }
         }
      }

      grid.setOnClickListener(this.owner.actionHandler);
      // The pair is read while holding the lock on the items array. A null pair leaves every day
      // as built and writes no totals into the page.
      synchronized(this.owner.items) {
         MeasurementPair pair = this.owner.items[position];
         if (pair != null) {
            // All days are disabled first, then only the days in the mode's payloads are
            // re-enabled. In All mode both the trip and summary days are enabled and their A and B
            // measures are added. A mode other than the three leaves every day disabled and
            // reports totals of 0.
            grid.setEnabledAllDays(false);
            ViewMode mode = this.owner.filterController.typeSelector.getType();
            float totalA;
            float totalB;
            if (mode == ViewMode.All) {
               grid.setEnabledDays(pair.trip.payload);
               grid.setEnabledDays(pair.summary.payload);
               totalA = pair.trip.measureA + pair.summary.measureA;
               totalB = pair.trip.measureB + pair.summary.measureB;
            } else if (mode == ViewMode.Trip) {
               grid.setEnabledDays(pair.trip.payload);
               totalA = pair.trip.measureA;
               totalB = pair.trip.measureB;
            } else if (mode == ViewMode.Summary) {
               grid.setEnabledDays(pair.summary.payload);
               totalA = pair.summary.measureA;
               totalB = pair.summary.measureB;
            } else {
               totalA = 0.0F;
               totalB = 0.0F;
            }

            ActivitySummaryView2.updateTotals(this.owner, page, totalA, totalB);
         }
      }

      // The same page is added to host and returned as the item; destroyItem removes it by casting
      // the item back to View.
      page.addView(grid, new LinearLayout.LayoutParams(-1, -1));
      host.addView(page);
      return page;
   }

   @Override
   public final boolean isViewFromObject(View view, Object item) {
      // instantiateItem returns the page itself as the item, so a view matches only its own page.
      return view.equals(item);
   }
}
