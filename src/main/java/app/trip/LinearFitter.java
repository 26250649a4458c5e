/*
 * Fits a least-squares line to the samples pushed by CommandDispatcher's kind 0 branch. fit
 * computes a slope and intercept. When forced, or when the summed squared residual exceeds 50, it
 * restarts the window from the last two samples and takes their difference as the slope. If the
 * previous slope lies strictly between 0 and 10, slope times (count-2) is first added to drift. A
 * zero denominator, as with fewer than two samples, leaves every field unchanged.
 */
package app.trip;

import app.core2.AdaptiveSampler;

public final class LinearFitter {
	public AdaptiveSampler listener;
	public CommandDispatcher owner;
	public float lastSlope;
	public float drift;
	public float[] samples;
	public int count;
	public float slope;
	// least-squares line fit; on a reset only the last two samples are kept
	public final void fit(boolean force) {
		float sumSquares=0;
		float sumX=0;
		float sumXY=0;
		float sumY=0;

		for(int i=0; i < this.count; ++i) {
			float x=i;
			float y=this.samples[i];
			sumXY=sumXY + x * y;
			sumX=sumX + x;
			sumY=sumY + y;
			sumSquares=sumSquares + (float)(i * i);
		}

		float n=this.count;
		float denominator=n * sumSquares - sumX * sumX;
		if(denominator != 0f) {
			float newSlope=(n * sumXY - sumX * sumY) / denominator;
			float intercept=(sumSquares * sumY - sumXY * sumX) / denominator;
			float error=0;
			int i=0;
			while(true) {
				if(i >= this.count) {
					break;
				}

				float residual=this.samples[i] - (i * newSlope + intercept);
				error=error + residual * residual;
				i=i + 1;
			}

			if(force || error > 50f) {
				float previous=this.slope;
				if(previous > 0f && previous < 10f) {
					// Example: a previous slope of 2 with count 100 adds 196 to drift.
					this.drift=this.drift + previous * (this.count - 2);
				}

				int last=this.count;
				float first=this.samples[last - 2];
				float second=this.samples[last - 1];
				this.count = 1;
				this.samples[0]=first;
				this.count = 2;
				this.samples[1]=second;
				newSlope=second - first;
			}

			this.slope=newSlope;
		}
	}
}
