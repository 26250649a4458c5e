/*
 * Serves three roles chosen by constructor, each storing a different object in `buffer`. The
 * no-argument constructor makes a downsampler over 256 floats: addSample averages blocks of
 * blockSize samples, and when every slot is full it averages neighbouring pairs into the lower
 * half and doubles blockSize. The AccountQuery[] constructor makes a field-definition record that
 * encodeMetadata serializes. The view constructor reuses the int fields as year, month and day for
 * getContentView, and a method of another role fails with ClassCastException.
 */
package app.calendar;

import app.broadcast.AndroidCompatHelper;
import app.cycling.core.AccountQuery;
import app.trip2.TripFileStore;
import app.ui.ActivitySummaryView2;
import app.ui.FileListView;
import app.ui.ListItemType;
import app.ui.PageLevel;
import app.ui.SlideTarget;

import android.text.format.DateFormat;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public final class DateViewFactory implements SlideTarget {
   public final Object buffer;
   /**
    * Downsampler: samples per slot, doubling on each compaction; record: the id; view: the year.
    */
   public int    blockSize = 1;
   /**
    * Samples summed into the current slot; also the header nibble (record) and day of month
    * (view).
    */
   public int    pendingCount;
   /**
    * Finished slots; also the field count (record) and zero-based month (view).
    */
   public int    filled;

   public DateViewFactory()
   {
      this.buffer=new float[256];
   }

   public DateViewFactory(int id, int localType, AccountQuery[] accountqueries)
   {
      this.blockSize=id;
      this.pendingCount=localType;
      this.filled=accountqueries.length;
      this.buffer=accountqueries;
   }

   public void addSample(float sample) {
      // flushBlock fills a slot and resets pendingCount, so compaction starts between blocks.
      // Example: at 256 slots and blockSize 1, slots 0 to 127 become pair averages, filled becomes
      // 128, and later slots hold means of 2 samples.
      if (this.filled>=((float[])this.buffer).length)
      {
         int half=((float[])this.buffer).length/2;
         for (int k = 0; k < half; k++)
            ((float[])this.buffer)[k]=(((float[])this.buffer)[k*2]+((float[])this.buffer)[k*2+1])*0.5f;
         this.filled=half;
         this.blockSize<<=1;
      }
      // A new block clears its slot first, because after compaction the slot may still hold an old
      // value.
      if (this.pendingCount==0)
         ((float[])this.buffer)[this.filled]=0.0f;
      ((float[])this.buffer)[this.filled]+=sample;
      this.pendingCount++;
      if (this.pendingCount==this.blockSize)
         flushBlock();
   }

   public void flushBlock() {
      // The guard avoids dividing by zero; calling it directly closes a partial block so
      // toFloatArray, which copies only finished slots, includes it.
      if (this.pendingCount>0)
      {
         if (this.filled<((float[])this.buffer).length)
         {
            ((float[])this.buffer)[this.filled]/=this.pendingCount;
            this.filled++;
            this.pendingCount=0;
         }
      }
   }

   public float[] toFloatArray() {
      float[] floats = new float[filled];
      for (int i = 0; i < filled; i++) {
         floats[i] = ((float[])this.buffer)[i];
      }
      return floats;
   }

   public DateViewFactory(ActivitySummaryView2 view, int year, int month, int day)
   {
      this.buffer=view;
      this.blockSize=year;
      this.filled=month;
      this.pendingCount=day;
   }

   @Override
   public boolean accepts(View view)
    {
       return view instanceof FileListView;
    }
   
   @Override
   public View getContentView()
     {
         ActivitySummaryView2 a = (ActivitySummaryView2) this.buffer;
         FileListView fileListView = new FileListView(a.getContext(), a.settings, a.model);
         fileListView.setMapController(a.mapController);
         fileListView.setSlideView(a.slideView);
         fileListView.setFunctionView(a.functionView);
         fileListView.setOperationView(a.operationView);
         fileListView.setTitleEditView(a.titleEditView);
         fileListView.setIndicatorHeight(a.indicatorHeight);
         fileListView.setFilterController(a.filterController);
         fileListView.setImportButtonController(a.importButtonController);
         fileListView.setType(ListItemType.Normal);
         fileListView.setMethod(PageLevel.Sub);

         TripFileStore store = TripFileStore.INSTANCE;
         
         TimeZone timeZone = TimeZone.getTimeZone("UTC");
         Calendar utcCalendar = Calendar.getInstance(timeZone);
         Calendar localCalendar = Calendar.getInstance();
         
         String[] allTripNames = store.tripNames;

         // Both passes apply the same date test, the first to size the array and the second to
         // fill it, so j never exceeds filteredCount.
         int filteredCount = 0;
         for (int i = 0, n = allTripNames.length; i < n; i++) {
            String name = allTripNames[i];
            long startTime = TripFileStore.parseTripTime(name, utcCalendar);
            // Each trip is parsed with the UTC calendar but compared in the device's default time
            // zone.
            localCalendar.setTimeInMillis(startTime);
            if (blockSize == localCalendar.get(Calendar.YEAR)
                   && filled == localCalendar.get(Calendar.MONTH)
                   && pendingCount == localCalendar.get(Calendar.DAY_OF_MONTH)) {
               filteredCount++;
            }
         }
         String[] filteredNames = new String[filteredCount];
         int j = 0;
         for (int m = 0, n = allTripNames.length; m < n; m++) {
            String name = allTripNames[m];
            long startTime = TripFileStore.parseTripTime(name, utcCalendar);
            localCalendar.setTimeInMillis(startTime);
            if (blockSize == localCalendar.get(Calendar.YEAR)
                   && filled == localCalendar.get(Calendar.MONTH)
                   && pendingCount == localCalendar.get(Calendar.DAY_OF_MONTH)) {
               filteredNames[j++] = name;
            }
         }
         fileListView.setData(filteredNames, filteredNames.length, true);
         
         // Preserve the order of Month, day, year for the device
         char[] dayMonthYearOrder = DateFormat.getDateFormatOrder(a.getContext());
         // filled holds the zero-based Calendar.MONTH, so 1 is added for display: month 0 appears
         // as 1.
         String myd = AndroidCompatHelper.formatDateField(dayMonthYearOrder[0], blockSize, filled+1, pendingCount) + "/"
               + AndroidCompatHelper.formatDateField(dayMonthYearOrder[1], blockSize, filled+1, pendingCount) + "/" 
               + AndroidCompatHelper.formatDateField(dayMonthYearOrder[2], blockSize, filled+1, pendingCount);
         fileListView.setTitle(myd); 
         return fileListView;
      }

   public void restore(float[] fs, int blockSize, int filled, int pendingCount)
    {
       // fs must hold at least 256 values, since the loop reads as many entries as the buffer has.
       for (int i=0;i<((float[])this.buffer).length;i++)
          ((float[])this.buffer)[i]=fs[i];
       this.blockSize=blockSize;
       this.filled=filled;
       this.pendingCount=pendingCount;
    }

    // header byte, two zero bytes, little-endian id, field count, then three bytes per field
    public byte[] encodeMetadata() {
       int i = totalSize();
       byte[] data = new byte[i];
       // Only the low four bits of pendingCount are kept, with 0x40 set: pendingCount 18 gives
       // 0x42.
       byte[] bytes = new byte[] { (byte) (pendingCount & 0xf | 0x40) };
       data[0] = bytes[0];
       data[1] = 0;
       data[2] = 0;
       int off = 3;
       {
          // Only the low 16 bits of blockSize survive: 258 is written as 0x02, 0x01.
          final byte[] tmp = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) blockSize).array();
          for(int j=0; j<tmp.length; j++) {
             data[off] = tmp[j]; off++;
          }
       }
       data[off] = (byte) filled;
       off++;
       for (int k = 0; k < ((AccountQuery[])this.buffer).length; k++) {
          // Each payload must be a CodeType, or the cast throws ClassCastException.
          bytes = new byte[] { (byte) (((AccountQuery[])this.buffer)[k].type),
                               (byte) (((CodeType)((AccountQuery[])this.buffer)[k].payload).size),
                               (byte) ((CodeType)((AccountQuery[])this.buffer)[k].payload).typeCode };
          for(int j=0; j<bytes.length; j++) {
             data[off] = bytes[j]; off++;
          }
       }
       return data;
    }
    
    public int totalSize() {
       // Six header bytes plus three per field: two fields give 12, matching what encodeMetadata
       // writes.
       int i = 6;
       // three bytes per field definition
       for (int k = 0; k < ((AccountQuery[])buffer).length; k++) {
          i += 3;
       }
       return i;
    }

    public int totalLength() {
       // One byte plus each field's size: ordinals 3 and 5 give 1 + 2 + 4 = 7.
       int is = 1;
       for (int i = 0; i < ((AccountQuery[])buffer).length; i++) {
          CodeType type = (CodeType) ((AccountQuery[])buffer)[i].payload;
          // ordinal 7 is left out of the length
          if (type.ordinal != 7) {
             is += type.size;
          }
       }
       return is;
    }
}
