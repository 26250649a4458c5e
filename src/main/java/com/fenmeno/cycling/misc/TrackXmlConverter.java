/*
 * Turns a recorded ride into an XML report, either from a binary track file with its lap list and
 * appendix totals, or from a serialized trip object. convertTrackFile reads the track file once to
 * count records that fall on distinct rounded seconds and to collect start, end and incline
 * figures. It takes the remaining totals from the appendix and passes the summary to writeReport.
 * For every type but CC, writeReport writes the lap block, then reopens the same track file and
 * streams one trkpt per counted record, stopping at the first pass's record count. convertTripFile
 * builds a one-record summary and writes only the status and metadata blocks.
 */
package com.fenmeno.cycling.misc;

import app.broadcast.AndroidCompatHelper;
import android.location.Location;
import android.text.format.DateFormat;

import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Track;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.util.XmlUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class TrackXmlConverter {
  private static final String logTag = TrackXmlConverter.class.getSimpleName();

  /**
   * Chooses which report elements appear. Cycling writes no product element, CC_Cycling and CC
   * look theirs up in productNames, and GL50 writes a fixed product and a time zone element. Only
   * Cycling and CC_Cycling measure intervals from record times and get the phone, calorie,
   * altitude, incline, lap count and gear elements. CC gets no endtime, lap or sample section.
   */
  public enum Type {
    Cycling,
    CC_Cycling,
    CC,
    GL50
  }

  /**
   * Indexed by the product index given to writeReport for CC and CC_Cycling, so that index must be
   * 0 to 3. Any other value throws ArrayIndexOutOfBoundsException, which the IOException handler
   * does not catch.
   */
  private static final String[] productNames = {
      "CC-RD500B", "CC-PA500B", "CC-SC100B", "CC-PA400B"
  };

  /**
   * Indexed by Lap.source for the lap and label source elements, so a source outside 0 to 3
   * throws.
   */
  private static final String[] sourceNames = {
      "button",    "GPS",       "distance",  "time"
  };

  private TrackXmlConverter() {}

  /**
   * Returns the number of records counted on distinct rounded seconds, or 0 if the track file
   * cannot be opened, in which case no report is written. laps may be null, but appendix is read
   * after the loop and must be set. debugOut is only handed to the reader.
   */
  public static int convertTrackFile(String filePath, ArrayList<Lap> laps, FileOutputStream out,
          FileOutputStream debugOut, Type type, Appendix appendix) {
    File ccTrackFile = new File(filePath);
    int fileFormat = TrackFileInfo.getFormat(ccTrackFile);
    FileInputStream ccTrackIn;
    try {
      ccTrackIn = new FileInputStream(ccTrackFile);
    } catch(IOException ex) {
      return 0;
    }

    TrackFileReader reader = new TrackFileReader();
    reader.open(ccTrackIn, debugOut, fileFormat);

    Location prev = new Location("");
    Location next = new Location("");

    CcSummary summary = new CcSummary();
    // Starting at -99 lets the first slope, even a negative one, become the maximum; with no
    // records the value stays -99.
    summary.inclineMax = -99.0f;
    // Elevation of the previous record. A reading of exactly 0.0 on either side adds no ascent.
    double ele0 = 0.0;
    float inclineSum = 0.0f;
    int inclineCount = 0;
    // Time of the previous record, whether or not it was counted; 0 marks the first record, which
    // is always given a one-second step.
    long interval0Time = 0;
    while(true) {
      Track track = reader.readTrack();
      if(track == null) {
        break;
      } else {
        reader.setTrack((Track) null, 0);
      }

      // The first record has no predecessor, so position and ascent deltas start with the second.
      if(summary.recordCount > 0) {
        // 距離
        if(hasPosition(track.latitude, track.longitude) && hasPosition(prev.getLatitude(), prev.getLongitude())) {
          next.setLatitude(track.latitude);
          next.setLongitude(track.longitude);
        }
        // ascent
        if(track.elevation != 0.0 && ele0 != 0.0) {
          // Only rises are summed: elevations 100, 103, 101 add 3. The total is later replaced by
          // appendix.altitude.
          double diff = track.elevation - ele0;
          if(diff > 0.0) {
            summary.ascend += diff;
          }
        }
      }
      // 速度ゼロのときでも加算する
      summary.distance += track.distance;
      // 最大
      summary.speedMax = Math.max(summary.speedMax, track.speed);
      summary.cadenceMax = Math.max(summary.cadenceMax, track.cadence);
      summary.heartRateMax = Math.max(summary.heartRateMax, track.heartRate);
      summary.powerMax = Math.max(summary.powerMax, track.power);
      // 積算
      summary.speedSum += track.speed;
      summary.cadenceSum += track.cadence;
      summary.heartRateSum += track.heartRate;
      summary.powerSum += track.power;
      // 最大
      summary.inclineMax = Math.max(summary.inclineMax, track.slope);

      // 走行中の傾斜のみ平均に含める
      if(track.speed > 0.0f) {
        inclineSum += track.slope;
        inclineCount++;
      }

      // The start time comes from the first record, even if later records share its second.
      if(summary.recordCount == 0) {
        summary.startTime = track.time;
      }
      summary.endTime = track.time;
      // 1秒未満の間隔の計測値は集計しない
      long timeInc;
      // Both times are rounded to whole seconds before subtracting. A record at 10,600 ms after
      // one at 10,400 ms gives 11,000 - 10,000 = 1 s and is counted; one at 11,400 ms after 10,600
      // ms gives 0 and is not. It still adds to distance and maxima.
      if(type == Type.Cycling || type == Type.CC_Cycling) {
        timeInc = interval0Time > 0 ? roundToSecond(track.time) - roundToSecond(interval0Time) : 1000;
      } else {
        timeInc = 1000;
      }
      // Integer division gives whole seconds, so any gap under 500 ms after rounding becomes 0.
      timeInc /= 1000;
      if(timeInc > 0) {
        // x % 1 is always 0, so sampleCount ends equal to recordCount.
        if(summary.recordCount % 1 == 0) {
          summary.sampleCount++; // サンプル数
        }
        summary.recordCount++;
      }
      // The reference point moves to every record, counted or not, so the next comparison is
      // always against the immediate predecessor.
      prev.setLatitude(track.latitude);
      prev.setLongitude(track.longitude);
      ele0 = track.elevation;
      interval0Time = track.time;
    }
    // The reader is closed before the input stream it reads from; a failure closing that stream is
    // ignored.
    reader.flush();
    reader.close();
    try {
      ccTrackIn.close();
    } catch(Exception exc) {
    }

    // From here the appendix replaces the loop's distance, maxima and ascent. What the loop still
    // supplies is the record and sample counts, the start and end times and the incline figures.
    // The sums are not read by writeReport.
    summary.name = appendix.name;
    summary.elapsedTime = appendix.elapsedTime;
    summary.distance = appendix.distance;
    summary.speedMax = appendix.speedMax;
    summary.speedAverage = appendix.speedAvr;
    summary.cadenceMax = appendix.cadenceMax;
    summary.cadenceAverage = appendix.cadenceAvr;
    summary.heartRateMax = appendix.heartRateMax;
    summary.heartRateAverage = appendix.heartRateAvr;
    summary.powerMax = appendix.powerMax;
    summary.powerAverage = appendix.powerAvr;
    summary.ascend = appendix.altitude;
    summary.calorie = appendix.calorie;
    // Only the low 16 bits of each gear pattern are kept.
    summary.chainring = appendix.di2ChainRingsPattern & 0xffff;
    summary.sprocket = appendix.di2SprocketsPattern & 0xffff;
    summary.gearShiftCount = appendix.di2GearShiftCount;
    // With no gear shifts the most-used gear is written as 255; otherwise the appendix value is
    // cut to its low 8 bits.
    summary.mostUsedFrontGear = (int)(summary.gearShiftCount == 0 ? 255 : appendix.di2MajorityFdGear) & 0xff;
    summary.mostUsedRearGear = (int)(summary.gearShiftCount == 0 ? 255 : appendix.di2MajorityRdGear) & 0xff;

    // Mean slope over moving records only: slopes 2 and 4 while moving plus 10 while stopped give
    // 3.
    summary.inclineAverage = inclineSum / inclineCount;

    // XMLファイル生成
    writeReport(filePath, laps, out, type, appendix.productIndex, summary);

    // The same count bounds the trkpt loop in writeReport, which applies the same one-second rule.
    return summary.recordCount;
  }

  /**
   * Rounds half up to a whole second for non-negative times: 1499 gives 1000, 1500 gives 2000.
   */
  private static long roundToSecond(long time) {
    return (time + 500) / 1000 * 1000;
  }
  /**
   * writeBytes keeps only the low byte of each char, so this suits ASCII text; the title goes
   * through writeSixSpaceLine instead.
   */
  private static void writeIndentedLine(String value, int indent, DataOutputStream out)
          throws IOException {
    StringBuilder sb = new StringBuilder();
    for(int indentCount = 0; indentCount < indent; indentCount++) {
      sb.append(" ");
    }
    out.writeBytes(sb.append(value).append("\n").toString());
  }

  /**
   * Same layout as writeIndentedLine but into a builder, so a whole trkpt element can be assembled
   * and written in one call.
   */
  private static void appendIndentedLine(String value, int indent, StringBuilder sb) {
    for(int indentCount = 0; indentCount < indent; indentCount++) {
      sb.append(" ");
    }
    sb.append(value);
    sb.append("\n");
  }

  /**
   * Encodes as UTF-8 so that non-ASCII characters in the title survive; the indent is fixed at six
   * spaces.
   */
  private static void writeSixSpaceLine(String value, DataOutputStream out)
          throws IOException {
    StringBuilder sb = new StringBuilder();
    for(int indentCount = 0; indentCount < 6; indentCount++) {
      sb.append(" ");
    }
    out.write(sb.append(value).append("\n").toString().getBytes("UTF-8"));
  }

  // サイクルコンピュータのトリップデータのレポート出力
  public static void convertTripFile(String filePath, FileOutputStream out, int productName) {
    FileInputStream fin = null;
    ObjectInputStream in;
    try {
      // If either stream fails to open, the method returns without writing anything to out.
      fin = new FileInputStream(new File(filePath));
      in = new ObjectInputStream(fin);
    } catch(IOException e1) {
      AndroidCompatHelper.closeQuietly(fin);
      return;
    }

    TripV3 data = null;
    try {
      // Any read or cast failure leaves data null, so no report is written and out is not closed
      // here.
      data = (TripV3) in.readObject();
    } catch(EOFException e) {
      e.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    }

    try {
      in.close();
      fin.close();
    } catch(Exception e) {
    }
    
    if(data != null) {
      CcSummary summary = new CcSummary();
      summary.name = data.mName;
      summary.elapsedTime = data.mElapsedTime;
      summary.distance = data.mDistance;
      // One record and an end time of 0 are fixed. With Type.CC neither the end time nor the
      // sample section is written, so a null track path and null laps are fine.
      summary.recordCount = 1;
      summary.startTime = data.mStartTime;
      summary.endTime = 0;
      // Negative trip values are written as 0.
      summary.speedAverage = Math.max(data.mSpeedAvr, 0.0f);
      summary.speedMax = Math.max(data.mSpeedMax, 0.0f);
      summary.cadenceAverage = Math.max(data.mCadenceAvr, 0);
      summary.cadenceMax = Math.max(data.mCadenceMax, 0);
      summary.heartRateAverage = Math.max(data.mHeartRateAvr, 0);
      summary.heartRateMax = Math.max(data.mHeartRateMax, 0);
      summary.powerAverage = Math.max(data.mPowerAvr, 0);
      summary.powerMax = Math.max(data.mPowerMax, 0);

      // productName must be a valid index into productNames.
      writeReport(null, null, out, Type.CC, productName, summary);
    }
  }
  

  /**
   * Totals handed from the converters to writeReport. The sum fields are filled only by the track
   * pass and are never read by the writer.
   */
  private static final class CcSummary {
    public String name = null;
    public long elapsedTime = 0;
    public float distance = 0;
    public int recordCount = 0;
    public int sampleCount = 0;
    public long startTime = 0;
    public long endTime = 0;
    public float speedSum = 0.0f;
    public float speedMax = 0.0f;
    public float speedAverage = 0.0f;
    public float cadenceSum = 0.0f;
    public float cadenceMax = 0.0f;
    public float cadenceAverage = 0.0f;
    public float heartRateSum = 0.0f;
    public float heartRateMax = 0.0f;
    public float heartRateAverage = 0.0f;
    public float powerSum = 0.0f;
    public float powerMax = 0.0f;
    public float powerAverage = 0.0f;
    public float inclineMax = 0.0f;
    public float inclineAverage = 0.0f;
    public double ascend = 0.0;
    public float calorie = 0.0f;
    /**
     * 0xffff and 255 are the values written when no gear data is set; convertTrackFile overwrites
     * them from the appendix.
     */
    public int chainring = 0xffff;
    public int sprocket = 0xffff;
    public int gearShiftCount = 0;
    public int mostUsedFrontGear = 255;
    public int mostUsedRearGear = 255;
  }

  /**
   * Writes the key element holding average and maximum children, at indents 8 and 10, as used
   * inside each lapdata element.
   */
  private static void writeAverageMaximum(String key, String averageValue, String maximumValue,
          DataOutputStream out)
          throws IOException {
    writeIndentedLine(String.format("<%s>", key), 8, out);
    writeIndentedLine(String.format("<%s>%s</%s>",
            "average", averageValue, "average"), 10, out);
    writeIndentedLine(String.format("<%s>%s</%s>",
            "maximum", maximumValue, "maximum"), 10, out);
    writeIndentedLine(String.format("</%s>", key), 8, out);
  }

  /**
   * ccTrackPath is reopened only for types other than CC, and laps may be null. out is closed on
   * success and after an IOException. summary.recordCount caps the number of trkpt elements.
   */
  private static void writeReport(String ccTrackPath, ArrayList<Lap> laps, FileOutputStream out,
          Type type, int productName, CcSummary summary) {
    new StringBuilder("Type ").append(type).append(" CC Name ").append(productName);
    // Every line goes through outs, and closing outs at the end also flushes the buffer into out.
    BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
    DataOutputStream outs = new DataOutputStream(bufferedOut);
    
    Location prev = new Location("");
    Location next = new Location("");

    try {
      writeIndentedLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", 0, outs);
      writeIndentedLine("<report xmlns=\"http://www.vendor.example/schema/apps/ccdata/1\">", 0, outs);
      writeIndentedLine(String.format("<%s>", "status"), 2, outs);
      // Every type except Cycling gets a product element; for the types in the enum the value is
      // either the fixed GL50 name or a productNames entry.
      if(type != Type.Cycling) {
        String productValue = "";
        if(type == Type.GL50) {
          productValue = "CC-GL50";
        } else {
          if(type == Type.CC || type == Type.CC_Cycling) {
            productValue = productNames[productName];
          }
        }
        writeIndentedLine(String.format("<%s>%s</%s>", "product", productValue, "product"), 4, outs);
      }
      if(type == Type.Cycling || type == Type.CC_Cycling) {
        writeIndentedLine(String.format("<%s>%s</%s>",
                "phone", "Ride Logger", "phone"), 4, outs);
      }
      if(type == Type.GL50) {
        writeIndentedLine(String.format("<time zone=\"%s\" dst=\"%s\"/>", "LON", "off"), 4, outs);
      }
      writeIndentedLine(String.format("</%s>", "status"), 2, outs);
      // Locale.US keeps digits and decimal points independent of the device locale; this is used
      // for every numeric format below.
      writeIndentedLine(String.format(Locale.US, "<file no=\"%d\">", 0), 2, outs);
      writeIndentedLine(String.format("<%s>", "metadata"), 4, outs);
      // The name is XML-escaped and written as UTF-8; GL50 reports have no title.
      if(type == Type.Cycling || type == Type.CC_Cycling || type == Type.CC) {
        writeSixSpaceLine(String.format("<%s>%s</%s>",
                "title", XmlUtil.escape(summary.name), "title"), outs);
      }
      // formatTime rounds to whole seconds, so the milliseconds part is always written as .000.
      writeIndentedLine(String.format("<%s>%s</%s>",
              "starttime", formatTime(summary.startTime) + ".000", "starttime"), 6, outs);
      if(type != Type.CC) {
        writeIndentedLine(String.format("<%s>%s</%s>",
                "endtime", formatTime(summary.endTime) + ".000", "endtime"), 6, outs);
      }
      // ミリ秒は四捨五入して秒数にする
      long ridetimeSec = (summary.elapsedTime + 500) / 1000;
      // ミリ秒は常に000
      long ridetimeMSec = 0;
      // For example, 3,725,600 ms rounds to 3726 s, which gives 1 h, 2 min and 6 s, written as
      // 1:02:06.000.
      long ridetimeHourLong = ridetimeSec / (60 * 60);
      long ridetimeMinuteLong = ridetimeSec / 60 % 60;
      long ridetimeSecLong = (ridetimeSec) % 60;
      writeIndentedLine(String.format("<%s>%s</%s>",
              "ridetime", String.format(Locale.US, "%d:%02d:%02d.%03d", ridetimeHourLong,
              ridetimeMinuteLong, ridetimeSecLong, ridetimeMSec), "ridetime"), 6, outs);
      // Metres become kilometres with six decimals: 12345 is written as 12.345000.
      writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
              "distance", summary.distance / 1000.0f, "distance"), 6, outs);
      writeIndentedLine(String.format("<unit length=\"%s\"/>", "kilometer"), 6, outs);

      if(type == Type.Cycling || type == Type.CC_Cycling) {
        writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                "calorie", summary.calorie, "calorie"), 6, outs);
      }
      writeIndentedLine(String.format("<%s>", "speed"), 6, outs);
      // The ×3600/1000 factor turns a per-second metre value into km/h: 10 is written as
      // 36.000000.
      writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
              "average", (summary.speedAverage * 3600) / 1000.0f, "average"), 8, outs);
      writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
              "maximum", (summary.speedMax * 3600) / 1000.0f, "maximum"), 8, outs);
      writeIndentedLine(String.format("</%s>", "speed"), 6, outs);
      writeIndentedLine(String.format("<%s>", "cadence"), 6, outs);
      // RPM平均値は四捨五入
      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>", "average",
          (int)(summary.cadenceAverage + 0.5f), "average"), 8, outs);
      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
              "maximum", (int)summary.cadenceMax, "maximum"), 8, outs);
      writeIndentedLine(String.format("</%s>", "cadence"), 6, outs);
      writeIndentedLine(String.format("<%s>", "heartrate"), 6, outs);
      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>", "average",
          (int)(summary.heartRateAverage + 0.5f), "average"), 8, outs);
      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>", "maximum",
          (int)summary.heartRateMax, "maximum"), 8, outs);
      writeIndentedLine(String.format("</%s>", "heartrate"), 6, outs);

      writeIndentedLine(String.format("<%s>", "power"), 6, outs);
      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
              "average", (int)(summary.powerAverage + 0.5f), "average"), 8, outs);
      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
              "maximum", (int)summary.powerMax, "maximum"), 8, outs);
      writeIndentedLine(String.format("</%s>", "power"), 6, outs);

      if(type == Type.Cycling || type == Type.CC_Cycling) {
        writeIndentedLine(String.format("<%s>", "altitude"), 6, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                "ascend", summary.ascend, "ascend"), 8, outs);
        // minimumとmaximumは0とする
        writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>", "minimum", 0.0f, "minimum"), 8, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>", "maximum", 0.0f, "maximum"), 8, outs);
        writeIndentedLine(String.format("</%s>", "altitude"), 6, outs);

        writeIndentedLine(String.format("<%s>", "incline"), 6, outs);
        // Adding 0.5 before the int cast rounds half up for positive values, so 2.5 becomes 3.
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>", "average",
                (int)(summary.inclineAverage + 0.5f), "average"), 8, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "maximum", (int)(summary.inclineMax + 0.5f), "maximum"), 8, outs);
        writeIndentedLine(String.format("</%s>", "incline"), 6, outs);
      }

      writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
              "samplecount", summary.sampleCount, "samplecount"), 6, outs);

      if(type == Type.Cycling || type == Type.CC_Cycling) {
        // A null lap list counts as zero laps.
        int lapCount = 0;
        if(laps != null) {
          lapCount = laps.size();
        }
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "lapcount", lapCount, "lapcount"), 6, outs);

        writeIndentedLine(String.format("<%s>", "gearpattern"), 6, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "chainring", summary.chainring, "chainring"), 8, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "sprocket", summary.sprocket, "sprocket"), 8, outs);
        writeIndentedLine(String.format("</%s>", "gearpattern"), 6, outs);

        writeIndentedLine(String.format("<%s>", "gearshift"), 6, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "count", summary.gearShiftCount, "count"), 8, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "mostusedfd", summary.mostUsedFrontGear, "mostusedfd"), 8, outs);
        writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                "mostusedrd", summary.mostUsedRearGear, "mostusedrd"), 8, outs);
        writeIndentedLine(String.format("</%s>", "gearshift"), 6, outs);
      }

      writeIndentedLine(String.format("</%s>", "metadata"), 4, outs);

      if(type != Type.CC) {
        // The lap block is omitted entirely when there are no laps.
        if(laps != null && laps.size() > 0) {
          writeIndentedLine(String.format("<%s>", "lap"), 4, outs);
          writeIndentedLine(String.format("<unit length=\"%s\"/>", "kilometer"), 6, outs);
          writeIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                  "count", laps.size (), "count"), 6, outs);
          for(Lap lap : laps) {
            writeIndentedLine(String.format("<%s>", "lapdata"), 6, outs);
            writeIndentedLine(String.format("<%s>%s</%s>",
                    "source", sourceNames[lap.source], "source"), 8, outs);
            // The caption is the lap number, with A appended for any nonzero source: number 3 with
            // source 1 gives 3A.
            String captionValue = String.format(Locale.US, "%d%s", lap.number,
                    lap.source > 0 ? "A" : "");
            writeIndentedLine(String.format("<%s>%s</%s>",
                    "caption", captionValue, "caption"), 8, outs);
            // speed
            {
              // String concatenation uses Float.toString, so 10 is written as 36.0 rather than the
              // %f form used in the header.
              String avr = "" + (lap.average.speed * 3600) / 1000.0f;
              String max = "" + (lap.maximum.speed * 3600) / 1000.0f;
              writeAverageMaximum("speed", avr, max, outs);
            }
            // cadence
            {
              // The cast truncates, so a lap average of 87.9 is written as 87, unlike the rounded
              // averages in metadata.
              String avr = "" + (int) lap.average.cadence;
              String max = "" + (int) lap.maximum.cadence;
              writeAverageMaximum("cadence", avr, max, outs);
            }
            // heartrate
            {
              String avr = "" + (int) lap.average.heartRate;
              String max = "" + (int) lap.maximum.heartRate;
              writeAverageMaximum("heartrate", avr, max, outs);
            }
            // power
            {
              String avr = "" + (int)lap.average.power;
              String max = "" + (int)lap.maximum.power;
              writeAverageMaximum("power", avr, max, outs);
            }
            // slope
            {
              String avr = "" + (int)lap.average.slope;
              String max = "" + (int)lap.maximum.slope;
              writeAverageMaximum("slope", avr, max, outs);
            }
            // Milliseconds become seconds: 65400 is written as 65.400000.
            writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                    "laptime", lap.lapTime / 1000.0, "laptime"), 8, outs);
            writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                    "splittime", lap.splitTime / 1000.0, "splittime"), 8, outs);
            writeIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                    "distance", lap.distance / 1000.0f, "distance"), 8, outs);
            writeIndentedLine(String.format("</%s>", "lapdata"), 6, outs);
          }
          writeIndentedLine(String.format("</%s>", "lap"), 4, outs);
        }

        writeIndentedLine(String.format("<%s>", "sample"), 4, outs);
        writeIndentedLine(String.format("<%s>", "trk"), 6, outs);
        writeIndentedLine(String.format("<%s>", "trkseg"), 8, outs);
        
        // Pushes the buffered header into out before the per-sample loop, which flushes after each
        // trkpt.
        outs.flush();
        
        // 生のデータを取得
        File ccTrackFile = new File(ccTrackPath);
        FileInputStream ccTrackIn;
        int fileFormat = TrackFileInfo.getFormat(ccTrackFile);
        try {
          ccTrackIn = new FileInputStream(ccTrackFile);
        } catch(IOException ex) {
          return;
        }
        TrackFileReader reader = new TrackFileReader();
        reader.open(ccTrackIn, fileFormat);
        
        for(Lap l : laps != null ? laps : new ArrayList<Lap>()) {
            new StringBuilder("lap ").append(l.number).append(" distance ").append(l.totalDistance);
        }

        // distance is the running total in metres up to the current sample; prevDistance is its
        // value before this record, and the two give the span checked for lap labels.
        float distance = 0.0f;
        float prevDistance = 0.0f;
        
        // Holds the distance of records that share a rounded second with their predecessor. That
        // distance is added to the next written sample: +5 m written, +3 m in the same second
        // held, then +4 m a second later gives a total of 12.
        float timeIntervalDistance = 0.0f;
        
        // A null lap list is replaced by an empty one, so the labeler always has a list.
        LapLabeler labeler = new LapLabeler(laps != null ? laps : new ArrayList<Lap>());
        
        long interval0Time = 0;
        StringBuilder trkptStr = new StringBuilder();
        // NaN never compares equal, so the first record's position is never treated as a repeat.
        double lat0 = Double.NaN;
        double lon0 = Double.NaN;
        // stepは書き出したサンプルの数
        for(int step = 0; step < summary.recordCount; ) {
          // The loop also ends early when the file has fewer records than counted.
          Track track = reader.readTrack();
          if(track == null) {
            break;
          }

          // Flag bits for the record just read decide which optional elements are written.
          int flags = reader.getFlags();

          long timeInc;
          // step % 1 is always 0, so this block runs for every record read.
          if(step % 1 == 0) {
            if(type == Type.Cycling || type == Type.CC_Cycling) {
              // This is the same timing rule as in convertTrackFile, so the same records are
              // written that were counted there.
              timeInc = interval0Time > 0 ? roundToSecond(track.time) - roundToSecond(interval0Time) : 1000;
            } else {
              timeInc = 1000;
            }
            timeInc /= 1000;
            timeIntervalDistance += track.distance;
            prevDistance = distance;

            if(timeInc > 0) {
              distance += timeIntervalDistance;
              timeIntervalDistance = 0.0f;
            }
            if(timeInc == 0) {
              new StringBuilder("interval0 prev ").append(prevDistance).append(" next ").append(distance);
            }

            if(timeInc > 0) {
              // A position of exactly (0, 0) counts as no fix.
              boolean isPosValid = hasPosition(track.latitude, track.longitude);
              if(step > 0 && isPosValid &&
                      hasPosition(prev.getLatitude(), prev.getLongitude())) {
                next.setLatitude(track.latitude);
                next.setLongitude(track.longitude);
                prev.distanceTo(next);
              }

              // 前回と同じ位置なら経緯度を出力しない
              if(track.latitude == lat0 && track.longitude == lon0) {
                isPosValid = false;
              }

              // The builder is reused for each trkpt and cleared first.
              trkptStr.setLength(0);
              if(isPosValid) {
                appendIndentedLine(
                    String.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\">", track.latitude, track.longitude),
                    10, trkptStr);
              } else {
                // Empty attributes keep the trkpt element when the position is missing or
                // repeated.
                appendIndentedLine("<trkpt lat=\"\" lon=\"\">", 10, trkptStr);
              }
              appendIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                                                  "ele", track.elevation, "ele"), 12, trkptStr);
              appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                                "accuracy", track.accuracy, "accuracy"), 12, trkptStr);
              appendIndentedLine(String.format("<%s>%s</%s>",
                                                      "time", formatTime(track.time), "time"), 12, trkptStr);
              float speed = track.speed;

              if(type == Type.Cycling || type == Type.CC_Cycling) {
                // Whole seconds since the previous record, for example 1, or more after a gap.
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                                "interval", timeInc, "interval"), 12, trkptStr);
              }

              // A lap is returned only when the labeler matches it to the span this sample covers;
              // a match adds a label element below.
              Lap label = labeler.findLap(prevDistance, distance);
              if(label != null) {
                new StringBuilder("label ").append(label.number).append(" prev ").append(prevDistance)
                        .append(" distance ").append(distance);
              }

              appendIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                                                   "speed", (speed * 3600) / 1000.0f, "speed"),
                                                   12, trkptStr);

              if((flags & DivisionTable.GpsLevels.CADENCE) != 0) {
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                            "cadence", track.cadence, "cadence"), 12, trkptStr);
              }
              if((flags & DivisionTable.GpsLevels.HEART_RATE) != 0) {
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                            "heartrate", track.heartRate, "heartrate"), 12, trkptStr);
              }
              if((flags & DivisionTable.GpsLevels.POWER) != 0) {
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                            "power", track.power, "power"), 12, trkptStr);
              }
              appendIndentedLine(String.format(Locale.US, "<%s>%f</%s>",
                                      "distance", distance / 1000.0f, "distance"), 12, trkptStr);
              appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                              "calorie", track.calorie, "calorie"), 12, trkptStr);

              if(label != null) {
                appendIndentedLine(String.format("<label type=\"%s\">", "lap"), 12, trkptStr);
                appendIndentedLine(String.format("<%s>%s</%s>",
                                                "source", sourceNames[label.source], "source"),
                                                14, trkptStr);
                String captionValue = String.format(Locale.US, "%d%s", label.number,
                                                        label.source > 0 ? "A" : "");
                appendIndentedLine(String.format("<%s>%s</%s>",
                                        "caption", captionValue, "caption"), 14, trkptStr);
                appendIndentedLine(String.format("</%s>", "label"), 12, trkptStr);
              }

              if((flags & DivisionTable.GpsLevels.SLOPE) != 0) {
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                		                "slope", track.slope, "slope"), 12, trkptStr);
              }
              if((flags & DivisionTable.GpsLevels.GEAR_POSITION) != 0) {
                appendIndentedLine(String.format("<%s>", "gearposition"), 12, trkptStr);
                // The gears are masked to 0 to 255, and a raw 0 is written as 255, the same marker
                // used for no gear in metadata.
                int fd = (int)track.frontGear & 0xff;
                int rd = (int)track.rearGear & 0xff;
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                        "fd", fd == 0 ? 255 : fd, "fd"), 14, trkptStr);
                appendIndentedLine(String.format(Locale.US, "<%s>%d</%s>",
                                    "rd", rd == 0 ? 255 : rd, "rd"), 14, trkptStr);
                appendIndentedLine(String.format("</%s>", "gearposition"), 12, trkptStr);
              }
              appendIndentedLine(String.format("</%s>", "trkpt"), 10, trkptStr);

              // The element holds only ASCII text from Locale.US formatting, so writeBytes
              // suffices.
              outs.writeBytes(trkptStr.toString());
              outs.flush();
              
              // step counts written samples only, so skipped same-second records do not use up the
              // recordCount limit.
              step++;
            }
            // These are updated for skipped records too, so both the rounding and the
            // repeat-position test compare against the immediate predecessor.
            prev.setLatitude(track.latitude);
            prev.setLongitude(track.longitude);
            lat0 = track.latitude;
            lon0 = track.longitude;
            interval0Time = track.time;
          }
        }
        
        reader.close();
        try {
          ccTrackIn.close();
        } catch(Exception exc) {
        }
        
        writeIndentedLine(String.format("</%s>", "trkseg"), 8, outs);
        writeIndentedLine(String.format("</%s>", "trk"), 6, outs);
        writeIndentedLine(String.format("</%s>", "sample"), 4, outs);
      }

      // These closing tags are written for every type, including CC, which has no sample section.
      writeIndentedLine(String.format("</%s>", "file"), 2, outs);
      writeIndentedLine(String.format("</%s>", "report"), 0, outs);
      outs.flush();
      outs.close();
      
      bufferedOut.close();
      out.close();
    } catch(IOException e) {
      // On a write failure, both streams are closed quietly, leaving a partial report.
      AndroidCompatHelper.closeQuietly(outs);
      AndroidCompatHelper.closeQuietly(out);
    }
  }

  /**
   * True unless both coordinates are exactly zero; a position with only one zero coordinate still
   * counts.
   */
  private static boolean hasPosition(double lat, double lon) {
    return lat != 0.0 || lon != 0.0;
  }
  
  /**
   * Rounds to the nearest second and formats the result in the default time zone.
   */
  private static String formatTime(long timeMs) {
    // ミリ秒を四捨五入して秒に丸めてから出力
    return DateFormat.format("yyyy-MM-ddTkk:mm:ss", (timeMs + 500) / 1000 * 1000).toString();
  }
}
