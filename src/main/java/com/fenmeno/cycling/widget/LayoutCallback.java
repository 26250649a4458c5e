/*
 * One global layout listener type serves several views, chosen by kind. It runs a size-dependent
 * setup once measured sizes are known, then removes itself. Kinds 0 to 2 record a measured width
 * on a button or text view and shrink its text. Kind 7 sets a SlidePanel's open offset from its
 * width. Every other kind treats target as a TripGraphView and lays out its distance labels.
 * target must have the type its kind expects, or the cast throws.
 */
package com.fenmeno.cycling.widget;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.TripV3;

import app.core2.ViewUtils;
import app.ui.SlidePanel;
import app.ui.TripGraphView;
import androidx.core.content.ContextCompat;


public final class LayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object target;

    public LayoutCallback(final Object obj, final int i) {
        kind = i;
        target = obj;
    }

    @Override
    public final void onGlobalLayout() {
        int i = 0;
        // Each kind unregisters itself, so it runs once, as soon as sizes are known. (Kinds 3 to 6
        // were appcompat's own popup and spinner listeners, which that library runs itself.)
        switch (kind) {
            case 0:
                final CButton cButton = (CButton) target;
                // targetWidth is stored before the text is fitted, and fitting runs only once
                // measurePaint has been set.
                cButton.targetWidth = cButton.getMeasuredWidth();
                if (cButton.measurePaint != null) {
                    cButton.fitTextSize(cButton.getTextSize());
                }
                ViewUtils.removeLayoutListener(cButton.getViewTreeObserver(), this);
                return;
            case 1:
                final ShrinkedRadioButton shrinkedRadioButton = (ShrinkedRadioButton) target;
                shrinkedRadioButton.targetWidth = shrinkedRadioButton.getMeasuredWidth();
                shrinkedRadioButton.getMeasuredHeight();
                shrinkedRadioButton.shrinkText();
                ViewUtils.removeLayoutListener(shrinkedRadioButton.getViewTreeObserver(), this);
                return;
            case 2:
                final ShrinkedTextView shrinkedTextView = (ShrinkedTextView) target;
                shrinkedTextView.targetWidth = shrinkedTextView.getMeasuredWidth();
                shrinkedTextView.getMeasuredHeight();
                shrinkedTextView.shrinkToFit(shrinkedTextView.getTextSize());
                ViewUtils.removeLayoutListener(shrinkedTextView.getViewTreeObserver(), this);
                return;
            case 7:
                final SlidePanel slidePanel = (SlidePanel) target;
                // Multiplying before dividing keeps precision: width 600 gives -3000 / 6 = -500,
                // and width 100 gives -83.
                slidePanel.openOffset = -slidePanel.getWidth() * 5 / 6;
                ViewUtils.removeLayoutListener(slidePanel.getViewTreeObserver(), this);
                return;
            default:
                final TripGraphView tripGraphView = (TripGraphView) target;
                // The first divider's right edge is stored as the graph's first offset and is also
                // where the "0" label goes.
                tripGraphView.mGraphOffset1 = tripGraphView.findViewById(R.id.view_divider0).getRight();
                final LinearLayout linearLayout = tripGraphView.findViewById(R.id.group_dividers);
                final FrameLayout frameLayout = tripGraphView.findViewById(R.id.group_numbers);
                final float density = tripGraphView.getContext().getResources().getDisplayMetrics().density;
                // dp values are turned into pixels with the screen density; for example, density 2
                // gives 20 and 120.
                final int tenDp = (int) (density * 10.0f);
                final int sixtyDp = (int) (density * 60.0f);
                final int color = ContextCompat.getColor(tripGraphView.getContext(), R.color.black);
                final float dimension = tripGraphView.getResources().getDimension(R.dimen.text_size_micro);
                tripGraphView.addLabel(frameLayout, tripGraphView.findViewById(R.id.view_divider0).getRight(), tenDp, sixtyDp, color, dimension).setText("0");
                // One label per divider is stored in mDistanceViews at the divider's index, so
                // that array needs at least as many slots as group_dividers has children.
                while (i < linearLayout.getChildCount()) {
                    final TextView label = tripGraphView.addLabel(frameLayout, linearLayout.getChildAt(i).getRight(), tenDp, sixtyDp, color, dimension);
                    final TextView[] distanceViews = tripGraphView.mDistanceViews;
                    distanceViews[i] = label;
                    label.setText("0");
                    // Only the labels at indexes 4 and 9 stay visible. The rest become invisible,
                    // which keeps their space in the layout.
                    if (i != 4 && i != 9) {
                        distanceViews[i].setVisibility(4);
                    }
                    ++i;
                }
                // The graph is refreshed only after the labels exist, and distance text is set
                // only when a trip is already attached.
                TripGraphView.refreshGraph(tripGraphView);
                final TripV3 trip = tripGraphView.mTrip;
                if (trip != null) {
                    tripGraphView.setDistanceText(trip.mDistance);
                }
                ViewUtils.removeLayoutListener(tripGraphView.getViewTreeObserver(), this);
                return;
        }
    }
}
