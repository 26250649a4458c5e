/*
 * Row view for one FIT file that renders its date and its received and total sizes from a
 * FitInformation. Both texts switch to the menu color once the download is complete. The text
 * views and sizeFormat must be assigned before setFit, which dereferences them.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.res.ResourceUtil;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.FitInformation;

public final class FitFileItemView extends LinearLayout {
	public TextView dateTextView;
	public TextView sizeTextView;
	public CheckBox checkBox;
	public int position;
	public FitInformation fit;
	public String fileName;
	/**
	 * Takes three arguments: received kilobytes, total kilobytes and the unit string. The
	 * formatted result is parsed as HTML.
	 */
	public String sizeFormat;

	public FitFileItemView(Context context) {
		super(context);
	}

	public String getFileName() {
		return this.fileName;
	}

	public FitInformation getFit() {
		return this.fit;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFit(FitInformation fit) {
		this.fit = fit;
		if (fit != null) {
			boolean complete = fit.fileSize == fit.receivedSize;
			int colorId = complete ? R.color.menu_text : R.color.black;
			int color = ResourceUtil.getColor(this.getContext(), colorId);
			String date = AndroidCompatHelper.formatDate(this.getContext(), fit.dateTime)
					+ DateFormat.format(" kk:mm", fit.dateTime).toString();
			this.dateTextView.setText(date);
			this.dateTextView.setTextColor(color);
			// Sizes are shown in kilobytes; the total is rounded up
			int totalKb = (fit.fileSize + 1023) / 1024;
			// A partial download is rounded down instead. For example, 1500 of 3000 bytes shows 1
			// of 3 kb. A complete file shows the rounded total twice, so the two numbers match.
			int receivedKb = complete ? totalKb : fit.receivedSize / 1024;
			this.sizeTextView.setText(AndroidCompatHelper.fromHtml(
					String.format(this.sizeFormat, Integer.valueOf(receivedKb), Integer.valueOf(totalKb), " kb")));
			this.sizeTextView.setTextColor(color);
			return;
		}
		// A null fit clears both texts but leaves their colors as they were.
		this.dateTextView.setText(null);
		this.sizeTextView.setText(null);
	}
}
