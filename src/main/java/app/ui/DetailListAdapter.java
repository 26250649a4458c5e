/*
 * Adapts four different list screens to Android's list widget, choosing the behaviour on each call
 * by kind: a timeline of trip or FIT file rows with padding, label and footer rows; three rows per
 * Di2 switch setting; notices; and laps. Counts and items come from the owner's data, and timeline
 * and lap data are read inside blocks synchronized on the owning view, so they match what other
 * code holds under that lock. getItemViewType sorts timeline entries by their strings, and getView
 * builds a view only when the list passes none to recycle, then binds it for the position.
 * isEnabled makes only file rows tappable on the timeline and follows each switch's state on the
 * Di2 screen.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.sensor.ByteTriple;
import app.trip2.CacheStore;
import app.trip2.FitInfoRegistry;
import app.trip2.RecordState;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.FitInformation;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Notice;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.ClickDispatcher;

import java.util.ArrayList;

/**
 * One adapter serves four owner types chosen by kind: 0 TimelineListView, 1 Di2SwitchView, 2
 * NoticeListView, any other value LapListView. Every method casts owner by kind, so a mismatched
 * pair throws ClassCastException on first use.
 */
public final class DetailListAdapter extends BaseAdapter {
	public final ViewGroup owner;
	/**
	 * Selects the owner type for every override below; it is set once in the constructor and never
	 * changes.
	 */
	public final int kind;
	
	public DetailListAdapter(ViewGroup owner, int kind) {
		super();		
		
		this.kind = kind;
		this.owner = owner;
	}

	/**
	 * Reads under the list view's monitor so the count is not taken halfway through other code
	 * synchronized on the same view.
	 */
	private int getRowCount() {
		synchronized( (TimelineListView)owner ) {
			return ((TimelineListView)owner).displayCount;
		}
	}

	/**
	 * Returns the raw timeline entry under the same lock as getRowCount. Entries are strings
	 * (padding markers, labels containing '/', the limit bar marker or file names), which
	 * getItemViewType and getView rely on when they cast.
	 */
	private Object getEntry(int position) {
		synchronized( (TimelineListView)owner ) {
			return ((TimelineListView)owner).displayItems[position];
		}
	}

	@Override
	public int getCount() {		
		switch (kind) {
		case 0:
			return getRowCount();
		case 1:
			// Each switch setting gives three rows, one each for click, double click and long
			// click as getView lays them out, so two settings give six rows.
			return ((Di2SwitchView)owner).switchSettings.length * 3;
		case 2:
			return ((NoticeListView)owner).notices.size();
		default:
			// Lap data is read from, and locked on, the view the observer targets rather than
			// owner itself.
			SwitchingCallback observer = ((LapListView)owner).dataObserver;
			int size;

			synchronized( (LapListView)observer.target ) {
				LapListView lapView = (LapListView)observer.target;

				size = lapView.laps.size();
				// the lap being recorded is shown as an extra row
				if( lapView.showMilestones && lapView.lapList!=RecordState.Ready ) {
					size++;
				}
			}
			return size;
		}			
	}
	
	@Override
	public Object getItem(int position) {
		switch (kind) {
		case 0:
			return getEntry(position);
		case 1:
			// Rows 0 to 2 share setting 0, rows 3 to 5 share setting 1, and so on.
			return ((Di2SwitchView)owner).switchSettings[position / 3];
		case 2:
			return ((NoticeListView)owner).notices.get(position);
		default:
			SwitchingCallback observer = ((LapListView)owner).dataObserver;

			synchronized( (LapListView)observer.target ) {
				LapListView lapView = (LapListView)observer.target;

				// the lap being recorded comes first, then the stored laps newest first
				if( lapView.showMilestones && lapView.lapList!=RecordState.Ready ) {
					if( position==0 ) {
						return lapView.currentLap;
					}
					position--;
				}

				// Example: with three stored laps and the current lap shown, position 0 returns
				// the current lap, position 1 becomes 0 and gives laps.get(2), the last added, and
				// position 3 becomes 2 and gives laps.get(0).
				ArrayList laps = lapView.laps;

				return laps.get(laps.size() - position - 1);
			}
		}			
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions for every kind, so an id names a row slot, not a particular record.
		switch (kind) {
		case 0:
			return position;
		case 1:
			return position;	
		case 2:
			return position;
		default:
			return position;
		}				
	}
	
	@Override
	public int getItemViewType(int position) {
		switch (kind) {
		case 0:
			// Timeline types: padding markers give 0 (Space), strings containing '/' give 1 (plain
			// label), the limit bar marker gives 3 (footer) and anything else, a file name, gives
			// 2. These four values match getViewTypeCount, so the list hands getView a recycled
			// view only of the same type.
			String value = (String)getItem(position);
		
			if( !value.equals("firstPadding") && !value.equals("lastPadding") ){
		 		if( value.indexOf("/")!=-1 ) {
		 			return 1;
		 		} else if( value.equals("limitBar") ) {
		 			return 3;
		 		} else {
		 			return 2;
		 		}
			} else {
		 		return 0;
			}				
		case 1:
			return 0;
		case 2:
			return 0;
		default:
			return 0;
		}	
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is created only when the list passes none; every branch then binds the current
		// item, so binding must set each field that can differ between rows.
		View view = convertView;
		ViewGroup group = owner;

		switch (kind) {
		case 0:
			final TimelineListView listView = (TimelineListView)group;
			final int viewType = getItemViewType(position);
	
			if( view==null ) {
				if( viewType==0 ) {
					view = new Space(listView.getContext());				
				} else if( viewType==1 ) {
					final TextView label = new TextView(listView.getContext());
					label.setTextColor(0xff000000);
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, listView.textSize);
					view = label;
				} else if( viewType==2 ) {
					final Context context = listView.getContext();
					// Checkbox mode picks the layouts that have a checkbox; the same flag turns
					// off row taps in isEnabled.
					final boolean checkable = listView.type==ListItemType.CheckBox;

					if( listView.itemType==PageMode.Activity ) {
						final TripItemView tripItem = new TripItemView(context);

						tripItem.setOrientation(LinearLayout.HORIZONTAL);
						tripItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						final int margin = tripItem.getResources().getDimensionPixelSize(R.dimen.default_margin);

						tripItem.setPadding(margin, margin, margin, margin);
						// Only the checkable layout has a checkbox; otherwise item.checkBox stays
						// null, which the binding code checks.
						View.inflate(context, checkable ? R.layout.list_item2 : R.layout.list_item, tripItem);
						tripItem.image = (ImageView)tripItem.findViewById(R.id.image_thumbnail);
						tripItem.nameView = (TextView)tripItem.findViewById(R.id.text_name);
						tripItem.dateView = (TextView)tripItem.findViewById(R.id.text_date);
						tripItem.distanceView = (TextView)tripItem.findViewById(R.id.text_distance);
						tripItem.atlasIndicator = tripItem.findViewById(R.id.view_atlas);
						tripItem.atlasIndicator.setSystemUiVisibility(8);
						tripItem.stravaIndicator = tripItem.findViewById(R.id.view_strava);
						tripItem.trainingPeaksIndicator = tripItem.findViewById(R.id.view_tp);

						final View arrow = tripItem.findViewById(R.id.view_arrow);

						if( arrow!=null ) {
							arrow.setBackgroundResource(R.drawable.i05_bar_grayonly_icon);
						}
						if( checkable ) {
							tripItem.checkBox = (CheckBox)tripItem.findViewById(R.id.checkbox);
							tripItem.checkBox.setOnClickListener(new ClickHandler3(tripItem, 4));
						}
						// Format kept for later binding: a number with two decimals followed by a
						// unit placeholder passed through wrapInTag with the small tag.
						tripItem.unitLabel = "%5.2f" + AndroidCompatHelper.wrapInTag(context.getResources().getInteger(R.integer.units_strings_small_scale), "small", "%s");
						view = tripItem;
					} else {
						final FitFileItemView fitItem = new FitFileItemView(context);

						fitItem.setOrientation(LinearLayout.HORIZONTAL);
						fitItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						final int margin = fitItem.getResources().getDimensionPixelSize(R.dimen.default_margin);

						fitItem.setPadding(margin, margin, margin, margin);
						View.inflate(context, checkable ? R.layout.fit_list_item2 : R.layout.fit_list_item, fitItem);
						fitItem.dateTextView = (TextView)fitItem.findViewById(R.id.text_date);
						fitItem.sizeTextView = (TextView)fitItem.findViewById(R.id.text_size);

						final View arrow = fitItem.findViewById(R.id.view_arrow);

						if( arrow!=null ) {
							arrow.setBackgroundResource(R.drawable.i05_bar_grayonly_icon);
						}
						if( checkable ) {
							fitItem.checkBox = (CheckBox)fitItem.findViewById(R.id.checkbox);
							fitItem.checkBox.setOnClickListener(new ClickDispatcher(fitItem, 24));
						}
						fitItem.sizeFormat = "%d / %d" + AndroidCompatHelper.wrapInTag(context.getResources().getInteger(R.integer.units_strings_small_scale), "small", "%s");
						view = fitItem;
					}
				} else if( viewType==3 ) {
					view = new ListFooterView(listView.getContext());
				}
			}
	
			if( viewType==0 ) {
				final Space space = (Space)view;
				// Padding height comes from the list view, first or last depending on the marker,
				// and is set on every bind because a recycled Space may have served the other
				// marker.
				final int pageSize = ((String)getItem(position)).equals("firstPadding") ? 
						listView.getFirstPaddingSize() : 
						listView.getLastPaddingSize();
					
					space.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageSize));
			} else if( viewType==1 ) { 		
				((TextView)view).setText((String)getItem(position));
			} else if( viewType==2 ) {
				if( listView.itemType==PageMode.Activity ) {
					TripItemView item = (TripItemView)view;
					String filename = (String)getItem(position);

					item.setFileName(filename);
					// Clearing the bitmap first stops a recycled row from showing the previous
					// trip's thumbnail.
					item.setBitmap(null);

					CacheStore cs = CacheStore.INSTANCE;
					// The cache is keyed by the first 15 characters of the file name, so a shorter
					// name throws; slot 0 holds the trip and slot 1 its bitmap.
					Object[] statics = cs.lookup(filename.substring(0, 15));

					if( statics[0]==null ) {
						boolean selected = listView.selectedFlags[position];
						
						item.bindTrip(null, listView.compact);					
						item.unitIndex = position;
						if( item.checkBox!=null ) {
							item.checkBox.setChecked(selected);
						}

						item.bindTrip(null, false);					
						item.setBitmap(null);
						// queue the trip for loading
						cs.pending.offer(filename.substring(0, 15));

						// While the trip is not loaded, a '1' five characters from the end of the
						// name shows icon_cc.
						if( filename.charAt(filename.length()-5)=='1' ) {
							item.setImage(R.drawable.icon_cc);
						}
					} else {
						TripV3 trip = (TripV3)statics[0];
						boolean selected = listView.selectedFlags[position];
						
						item.bindTrip(trip, listView.compact);					
						item.unitIndex = position;
						if( item.checkBox!=null ) {
							item.checkBox.setChecked(selected);
						}					
						// A nonzero upper byte of mFlags without bit 0x40 gives only an icon:
						// icon_cc for a summary, reload otherwise. In every other case a summary
						// still gets icon_cc, and other trips get the cached bitmap, or reload if
						// none is cached.
						if( (trip.mFlags>>8)!=0 && ((trip.mFlags>>8)&0x40)==0 ) {
							if( trip.mSummary==true ) {
								item.setImage(R.drawable.icon_cc);
							} else {
								item.setImage(R.drawable.reload);
							}
						} else {
							if( trip.mSummary==true ) {
								item.setImage(R.drawable.icon_cc);
							} else {
								if( statics[1]!=null ) {
									Bitmap bitmap = (Bitmap)statics[1];

									item.setBitmap(bitmap);
								} else {
									item.setImage(R.drawable.reload);
								}
							}
						}
					}
				} else {
					FitFileItemView item = (FitFileItemView)view;
					String filename = (String)getItem(position);

					item.setFileName(filename);

					// The file name is parsed as a start time to find its FIT information, so a
					// non-numeric name throws NumberFormatException.
					FitInformation fit = FitInfoRegistry.instance.findByStartTime(Long.parseLong(filename));
					// selectedFlags is indexed by list position, so it must be at least as long as
					// the display list.
					boolean selected = listView.selectedFlags[position];
					
					item.setFit(fit);
					item.position = position;
					if( item.checkBox!=null ) {
						item.checkBox.setChecked(selected);
					}
				}
			} else if( viewType==3 ) {
				final ListFooterView footer = (ListFooterView)view;
				footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			break;
		case 1:
			final Di2SwitchView di2View = (Di2SwitchView)group;
			SwitchListItemView switchItem;
			ByteTriple settings;
			String description;
			byte function;
			int channel;
			int index;
			
			if( view==null ) {
				view = switchItem = new SwitchListItemView(di2View.getContext());
			} else {
				switchItem = (SwitchListItemView)view;
			}
			
			settings = (ByteTriple)getItem(position);
			// Example: position 7 gives channel 3 and index 1, so the row reads as a double click
			// on channel 3 and takes tripleByteB.
			channel = position / 3 + 1;
			index = position % 3;
			description = "";
			function = 0;

			if( index==0 ) {
				description += (""+di2View.getContext().getString(R.string.di2_ch_click, channel));
				function = settings.tripleByteA;
			} else if( index==1 ) {
				description += (""+di2View.getContext().getString(R.string.di2_ch_double_click, channel));
				function = settings.tripleByteB;
			} else if( index==2 ) {
				description += (""+di2View.getContext().getString(R.string.di2_ch_long_click, channel));
				function = settings.tripleByteC;
			}

			// The same check drives isEnabled, so a row shown as unavailable also cannot be
			// tapped.
			boolean enabled = Di2SwitchView.isSwitchEnabled(di2View, position);

			// Disabled switches and out-of-range codes, including negative bytes, show function 0,
			// keeping the DI2_SWITCH_LABELS index within 0..5.
			if( enabled==false ) {
				function = 0;
			}
			if( function<0 || function>5 ) {
				function = 0;
			}

			switchItem.setTitle(description);
			switchItem.setFunction(Di2SwitchView.DI2_SWITCH_LABELS[function]);
			switchItem.setAvailability(enabled);
			break;
		case 2:
			NoticeItemView noticeItem;
			
			if( view==null ) {
				noticeItem = new NoticeItemView(((NoticeListView)owner).getContext());
				view = noticeItem;
			} else {
				noticeItem = (NoticeItemView)view;
			}
			noticeItem.setNotice((Notice)getItem(position));
			break;
		default:
			LapListView lapView = (LapListView)owner;
			LapItemView lapItem;
			
			if( view==null ) {
				lapItem = new LapItemView(lapView.getContext());
				view = lapItem;
			} else {
				lapItem = (LapItemView)view;
			}

			// setLap must run first because the binding reads lapItem.lap. Average binds sensor
			// data at the lap's start position and Maximum at its end; any other mode leaves the
			// row with only the lap set.
			lapItem.setLap((Lap)getItem(position));
			if( lapView.displayMode==AverageMode.Average ) {
				lapItem.bindLap(lapView.useMiles);
				lapItem.bindSensorData(lapItem.lap.startPosition, lapView.useMiles);
			} else if( lapView.displayMode==AverageMode.Maximum ) {
				lapItem.bindLap(lapView.useMiles);
				lapItem.bindSensorData(lapItem.lap.endPosition, lapView.useMiles);
			}
		}
		
		return view;
	}
	
	@Override
	public int getViewTypeCount() {
		switch (kind) {
		case 0:
			// Four timeline view types, numbered 0 to 3 by getItemViewType; the other kinds use a
			// single type.
			return 4;
		case 1:
			return 1;
		case 2:
			return 1;
		default:
			return 1;
		}		
	}
	
	@Override
	public boolean isEnabled(int position) {
		switch (kind) {
		case 0:
			final TimelineListView listView = (TimelineListView)owner;
			
			// In checkbox mode no row is tappable. Otherwise only file rows (type 2) are, so
			// padding, labels and the footer ignore taps.
			if( listView.type==ListItemType.CheckBox ) {
				return false;
			}
			
			int type = getItemViewType(position);
			
			return (type==2) ? true : false;
		case 1:
			return Di2SwitchView.isSwitchEnabled((Di2SwitchView)owner, position);
		case 2:
			return true;
		default:
			return true;
		}				
	}	
}
