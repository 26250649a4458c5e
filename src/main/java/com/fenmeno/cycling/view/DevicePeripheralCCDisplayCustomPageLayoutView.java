/*
 * Lets the user pick one of twelve screen division layouts for a display page and writes the
 * choice back into a ScreenSetting.DivisionSetting. The constructor inflates one of three layouts
 * by device type, collects the twelve radio buttons and fills a preview table for each division
 * from DivisionTable.GpsLevels. Callers must supply the setting through bindData and the function
 * view through setFunctionView before activate, which wires the confirm button and the button
 * clicks and checks the current division. deactivate removes those listeners. On confirm, the
 * flipper goes back to the previous page with TRUE.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.model.DeviceModel;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.util.ViewUtils;

import java.util.Arrays;

public class DevicePeripheralCCDisplayCustomPageLayoutView extends ScrollView implements ViewFlipperChild.FlipPage {
	
	private static final String tag = DevicePeripheralCCDisplayCustomPageLayoutView.class.getSimpleName();
	
	/**
	 * Slot i holds the button for division i+1, so slots 8 to 11 (buttons 3b, 6b, 2b, 4b) stand
	 * for divisions 9 to 12. A slot is null when the inflated layout has no such button, and every
	 * loop over this array skips nulls.
	 */
	private RadioButton[] divButtons = new RadioButton[12];

	private RadioGroup divGroup;

	private FragmentManager fragmentManager;
	
	private DeviceModel deviceModel;
	
	private DeviceSyncController pagePresenter;
	
	/**
	 * Chooses which of the three layout resources the constructor inflates.
	 */
	public enum Type {
		SC100B,
		SC100B_V3,
		GPS200,
	}
	
	private Type deviceType;
	
	public DevicePeripheralCCDisplayCustomPageLayoutView(Context context,	FragmentManager manager, DeviceModel deviceModel, Type type) {
		
		super(context);

		fragmentManager = manager;
		
		this.deviceModel = deviceModel;
		
		this.pagePresenter = new DeviceSyncController(context, fragmentManager, deviceModel);

		this.deviceType = type;
		
		// The layouts need not hold the same buttons, tables or groups, so later lookups check for
		// null where a view may be absent.
		if (this.deviceType == Type.SC100B) {
			inflate(getContext(), R.layout.device_peripheral_cc_display_custom_page_layout, this);
		}
		else if (this.deviceType == Type.SC100B_V3) {
			inflate(getContext(), R.layout.device_peripheral_cc_display_custom_page_layout_v3, this);
		}
		else if (this.deviceType == Type.GPS200){
			inflate(getContext(), R.layout.device_peripheral_cc_display_custom_page_layout_gps200, this);
		}
		
		findViewById(R.id.group_scroll);
		
		divGroup = (RadioGroup) findViewById(R.id.group_div);
		divButtons[0] = (RadioButton) findViewById(R.id.button_div1);
		divButtons[1] = (RadioButton) findViewById(R.id.button_div2);
		divButtons[2] = (RadioButton) findViewById(R.id.button_div3);
		divButtons[3] = (RadioButton) findViewById(R.id.button_div4);
		divButtons[4] = (RadioButton) findViewById(R.id.button_div5);
		divButtons[5] = (RadioButton) findViewById(R.id.button_div6);
		divButtons[6] = (RadioButton) findViewById(R.id.button_div7);
		divButtons[7] = (RadioButton) findViewById(R.id.button_div8);
		divButtons[8] = (RadioButton) findViewById(R.id.button_div3b);
		divButtons[9] = (RadioButton) findViewById(R.id.button_div6b);
		divButtons[10] = (RadioButton) findViewById(R.id.button_div2b);
		divButtons[11] = (RadioButton) findViewById(R.id.button_div4b);

		
		// The second argument is the division number, 1 to 12, and it is used as the row index
		// into DivisionTable.GpsLevels.levels. The b variants take 9 to 12, in the same order as
		// divButtons.
		setupTable(R.id.table_div1, 1);
		setupTable(R.id.table_div2, 2);
		setupTable(R.id.table_div3, 3);
		setupTable(R.id.table_div4, 4);
		setupTable(R.id.table_div5, 5);
		setupTable(R.id.table_div6, 6);
		setupTable(R.id.table_div7, 7);
		setupTable(R.id.table_div8, 8);
		setupTable(R.id.table_div3b, 9);
		setupTable(R.id.table_div6b, 10);
		setupTable(R.id.table_div2b,11);
		setupTable(R.id.table_div4b,12);
	}
	
	/**
	 * A table missing from the inflated layout is skipped. Otherwise TableFiller builds its cells
	 * through the factory below, and the first two columns are then made stretchable.
	 */
	private void setupTable(final int rootId, final int count) {
		
		TableLayout table = (TableLayout) findViewById(rootId);
		
		if (table != null) {
			TableFiller.fill(getContext(), table, count, new TableFiller.CellFactory() {
				
				@Override
				public View createSpacer() {
					return new Space(getContext());
				}
				
				@Override
				public View createCell(Context context, int index) {
					View view = new View(context);
					new StringBuilder("count ").append(count).append(" index ").append(index);
					// The preview cell at index of division count takes its background from
					// levels[count][index]. That table therefore needs a row for each number 1 to
					// 12, with an entry for every cell index TableFiller asks for.
					ViewUtils.applyBackground(view, DivisionTable.GpsLevels.levels[count][index]);
					return view;
				}

				@Override
				public TableLayout.LayoutParams createColumnParams() {
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					// A weight of 1 on every params object returned here gives each user of them
					// an equal share of the space.
					params.weight = 1f;
					return params;
				}

				@Override
				public TableRow.LayoutParams createRowParams(int rowIndex) {
					return new TableRow.LayoutParams();
				}
				
			});
			
			table.setColumnStretchable(0, true);
			table.setColumnStretchable(1, true);
		}
	}

	/**
	 * Set by setFunctionView. It supplies the page title and the confirm button that activate and
	 * deactivate wire up.
	 */
	private FunctionView functionView;
	
	/**
	 * Data of any other type is ignored, and any setting bound earlier is kept.
	 */
	@Override
	public void bindData(Object data) {
		if (data instanceof ScreenSetting.DivisionSetting) {
			screenSetting = (ScreenSetting.DivisionSetting) data;
		}
	}
	
	/**
	 * The confirm handler writes division and values into this object, which is the same reference
	 * passed to bindData, so the caller sees the change.
	 */
	ScreenSetting.DivisionSetting screenSetting;

	/**
	 * Requires setFunctionView and bindData first, since the first step uses functionView and the
	 * last step reads screenSetting.division.
	 */
	@Override
	public void activate() {
		
		functionView.setTitle(R.string.page_layout);

		final Button button = functionView.getButton();
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Maps the checked id to a division number. The b buttons give 9 to 12, and with
				// no button checked selectedDiv stays 0.
				int checkedButtonId = ((RadioGroup)findViewById(R.id.group_div)).getCheckedRadioButtonId();
								
				int selectedDiv = 0;
				
				if (checkedButtonId == R.id.button_div1) {
					selectedDiv = 1;
				}
				else if (checkedButtonId == R.id.button_div2) {
					selectedDiv = 2;
				}
				else if (checkedButtonId == R.id.button_div2b) {
					selectedDiv = 11;
				}
				else if (checkedButtonId == R.id.button_div3) {
					selectedDiv = 3;
				}
				else if (checkedButtonId == R.id.button_div3b) {
					selectedDiv = 9;
				}
				else if (checkedButtonId == R.id.button_div4) {
					selectedDiv = 4;
				}
				else if (checkedButtonId == R.id.button_div4b) {
					selectedDiv = 12;
				}
				else if (checkedButtonId == R.id.button_div5) {
					selectedDiv = 5;
				}
				else if (checkedButtonId == R.id.button_div6) {
					selectedDiv = 6;
				}
				else if (checkedButtonId == R.id.button_div6b) {
					selectedDiv = 10;
				}
				else if (checkedButtonId == R.id.button_div7) {
					selectedDiv = 7;
				}
				else if (checkedButtonId == R.id.button_div8) {
					selectedDiv = 8;
				}
				
				// Division changes rebuild values as a same-length array that keeps only the first
				// valueCount(selectedDiv) entries and leaves the rest zero. For example, a count
				// of 2 with six values keeps values[0] and values[1]. The length bound in the loop
				// stops a larger count from overrunning. When the division is the same, values is
				// left untouched.
				if (selectedDiv != screenSetting.division) {
					
					byte[] values = new byte[screenSetting.values.length];
					
					Arrays.fill(values, (byte)0);
					
					int count = ScreenSetting.DivisionSetting.valueCount(selectedDiv);
					
					for (int i = 0; i < count && i < screenSetting.values.length; i++) {
						values[i] = screenSetting.values[i];
					}
					
					screenSetting.division = (byte) selectedDiv;
					screenSetting.values = values;
				}
				
				// Goes back to the previous flipper page with TRUE, whether or not the division
				// changed.
				ViewFlipperChild.showPreviousWithData(ViewUtils.findFlipper(DevicePeripheralCCDisplayCustomPageLayoutView.this), Boolean.TRUE);
			}
		});
		button.setBackgroundResource(ButtonStyles.IconResources.buttonBackgroundId);
		
		Drawable drawable = getResources().getDrawable(ButtonStyles.Icons.iconId);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		
		// Each click goes through setChecked so the check-mark icon and the group selection stay
		// in step. The final copy of i lets the listener capture the slot index.
		for (int i = 0; i < divButtons.length; i++) {
			RadioButton button2 = divButtons[i];
			if (button2 != null) {
				final int index = i;
				button2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setChecked(index);
					}
				});
			}
		}
		
		// The first and last groups get their own backgrounds. group_div6b is looked up with a
		// null check because the layout may omit it.
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div1), ButtonStyles.LayoutColors.firstGroupBackgroundId);
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div2), ButtonStyles.LayoutColors.groupBackgroundId);
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div3), ButtonStyles.LayoutColors.groupBackgroundId);
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div4), ButtonStyles.LayoutColors.groupBackgroundId);
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div5), ButtonStyles.LayoutColors.groupBackgroundId);
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div6), ButtonStyles.LayoutColors.groupBackgroundId);
		FrameLayout div6bFrameLayout = (FrameLayout) findViewById(R.id.group_div6b);
		if (div6bFrameLayout != null) {
			ViewUtils.applyBackground(div6bFrameLayout, ButtonStyles.LayoutColors.groupBackgroundId);
		}
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div7), ButtonStyles.LayoutColors.groupBackgroundId);
		ViewUtils.applyBackground((FrameLayout) findViewById(R.id.group_div8), ButtonStyles.LayoutColors.lastGroupBackgroundId);
		
		divGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
			}
		});
		
		// division is 1-based while setChecked takes a slot index. Division 10, for example, gives
		// index 9, the 6b button. A division of 0 leaves every button as the layout set it.
		if (this.screenSetting.division > 0) {
			setChecked(this.screenSetting.division - 1);
		}
		
	}

	@Override
	public void deactivate() {
		// Removes the handlers that activate installed, so the function view's button no longer
		// runs this page's confirm code.
		functionView.getButton().setOnClickListener(null);
		
		for (int i = 0; i < divButtons.length; i++) {
			RadioButton button = divButtons[i];
			if (button != null) {
				button.setOnClickListener(null);
			}
		}
		
		((RadioGroup)findViewById(R.id.group_div)).setOnCheckedChangeListener(null);
	}

	@Override
	public void onAnimationFinished(ViewFlipperChild.AnimationType type) {
		
	}

	@Override
	public void prepareWithData(Object data) {
		
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * Sets each button's checked state by hand and shows the check icon on the right of the
	 * selected one only. It then maps index+1 back to a view id for the group. Index 10, for
	 * example, gives division 11 and button_div2b, matching divButtons[10].
	 */
	final void setChecked(int index) {
		
		for (int i = 0; i < divButtons.length; i++) {
			RadioButton button = divButtons[i];
			if (button != null) {
				button.setChecked(index == i);
				button.setCompoundDrawablesWithIntrinsicBounds(0, 0, index == i ? ButtonStyles.Icons.checkedIconId : 0, 0);
			}
		}
		
		int div = index + 1;
		
		divGroup.check(div == 1 ? R.id.button_div1 :
			(div == 2 ? R.id.button_div2 :
				(div == 11 ? R.id.button_div2b :
					(div == 3 ? R.id.button_div3 :
						(div == 9 ? R.id.button_div3b :
							(div == 4 ? R.id.button_div4 : 
								(div == 12 ? R.id.button_div4b :
									(div == 5 ? R.id.button_div5 :
										(div == 6 ? R.id.button_div6 : 
											(div == 10 ? R.id.button_div6b :
											(div == 7 ? R.id.button_div7 :
												(div == 8 ? R.id.button_div8 :
													0))))))))))));
	}

	/**
	 * Must be called before activate or deactivate, because both dereference this field.
	 */
	public void setFunctionView(FunctionView functionView) {
		this.functionView = functionView;
	}

}
