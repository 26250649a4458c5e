/*
 * A list row for one saved trip. It shows the trip name ellipsized on one line, the start date and
 * time, the distance in kilometres or miles, and three indicators tinted by flag bits. bindTrip
 * fills these views, or clears them when given null. The child view fields and unitLabel must be
 * assigned before bindTrip is called, because the constructor sets none of them. The row also
 * keeps a file name and an image, set through the other setters.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.core2.EllipsizeListener;
import app.core2.ViewUtils;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.TripV3;

public final class TripItemView extends LinearLayout {
    public String fileName;
    /**
     * Format string for the distance. It receives the distance as a float and the unit name, and
     * its result is parsed as HTML.
     */
    public String unitLabel;
    public int unitIndex;
    public TextView distanceView;
    public ImageView image;
    public TripV3 trip;
    public TextView nameView;
    public CheckBox checkBox;
    
    public TextView dateView;
    public View stravaIndicator;
    public View atlasIndicator;
    public View trainingPeaksIndicator;
    
    public TripItemView(Context context) {
        super(context);
    }
    
    public final String getFileName() {
        return this.fileName;
    }
    
    public final TripV3 getTrip() {
        return this.trip;
    }
    
    public final void bindTrip(TripV3 data, boolean useMiles) {
        this.trip = data;
        if (data != null) {
            TextView nameView = this.nameView;
            nameView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            nameView.setHorizontallyScrolling(true);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            // A new global layout listener is added to the name view each time a trip is bound.
            nameView.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(nameView, data
                    .mName, -1.0F));
            TextView nameViewInner = this.nameView;
            nameViewInner.setText(data.mName);
            
            String dateText = AndroidCompatHelper.formatDate(getContext(), data.mStartTime);
            
            // kk gives hours 1 to 24, so a ride starting five minutes after midnight shows 24:05.
            // The leading space separates the time from the date.
            String timeText = DateFormat.format(" kk:mm", data.mStartTime).toString();
            StringBuilder builder = new StringBuilder().append(dateText).append(timeText);
            String dateTimeText = builder.toString();
            this.dateView.setText(dateTimeText);
            // mDistance is divided by metres per mile or per kilometre, so it is in metres. For
            // example, 16093.44 gives 10.0 miles or about 16.09 km.
            float distance = data.mDistance / (useMiles ? 1609.344F : 1000.0F);
            String distanceText = String.format(this.unitLabel, distance, getResources().getString(useMiles ?
                    R.string.mile : R.string.km));
            TextView distanceView = this.distanceView;
            distanceView.setText(AndroidCompatHelper.fromHtml(distanceText));
            // When set, bit 0x1 tints atlasIndicator, 0x2 tints stravaIndicator and 0x4 tints
            // trainingPeaksIndicator in their own colours; a clear bit gives dark gray. Flags 5
            // colours the first and the third.
            int flags = data.mFlags;
            
            int darkGray = ResourceUtil.getColor(getContext(), R.color.dark_gray);
            ViewUtils.tintBackground(this.atlasIndicator, (flags & 0x1) != 0
                    ? ResourceUtil.getColor(getContext(), R.color.fenmeno_atlas) : darkGray);
            ViewUtils.tintBackground(this.stravaIndicator, (flags & 0x2) != 0
                    ? ResourceUtil.getColor(getContext(), R.color.strava) : darkGray);
            ViewUtils.tintBackground(this.trainingPeaksIndicator, (flags & 0x4) != 0
                    ? ResourceUtil.getColor(getContext(), R.color.training_peaks) : darkGray);
            // Whatever the flags, atlasIndicator is then set to GONE and the other two to VISIBLE.
            this.atlasIndicator.setVisibility(View.GONE);
            this.stravaIndicator.setVisibility(View.VISIBLE);
            this.trainingPeaksIndicator.setVisibility(View.VISIBLE);
            return;
        } else {
            // With no trip, the texts are cleared and the indicators become INVISIBLE, which keeps
            // their layout space.
            this.nameView.setText((String) null);
            TextView dateView = this.dateView;
            dateView.setText((String) null);
            TextView distanceView = this.distanceView;
            distanceView.setText((String) null);
            int visibility = View.INVISIBLE;
            this.atlasIndicator.setVisibility(visibility);
            this.stravaIndicator.setVisibility(visibility);
            this.trainingPeaksIndicator.setVisibility(visibility);
        }
    }
    
    public final void setBitmap(Bitmap bitmap) {
        // A null bitmap clears the image rather than leaving the previous picture in place.
        if (bitmap != null) {
            this.image.setImageBitmap(bitmap);
            return;
        }
        this.image.setImageDrawable(null);
    }
    
    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public final void setImage(int resId) {
        this.image.setImageResource(resId);
    }
}
