/*
 * Static helpers that drive page navigation inside a ViewFlipper and build shared pieces of UI.
 * showNextPage and showPreviousPage release the outgoing ScreenController and pass a parameter to
 * the incoming one through dispatchToPage. They also keep currentPage pointing at the active page,
 * using static animations that callers assign beforehand. createCells lays out table rows through
 * addTableRow for a numbered layout, and the dialog helpers register local receivers before
 * showing each dialog so its result is caught. The remaining methods build unit, upload and
 * firmware texts.
 */
package app.ui;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.DraggableButton;
import app.ui.handler.MultiActionHandler;
import app.compat.FragmentManagerDelegate;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.broadcast.AndroidCompatHelper;
import app.firmware.FirmwareUpdateDialogReceiver;
import app.intent.Utils;
import app.trip2.RideState;
import app.sensor.Channel;
import ble.protocol.ApiEndpoints;
import ble.protocol.TypeFlags;
import app.core.MultiTaskHandler;

public abstract class PageTransitions 
{
	/** 画面遷移時のアニメーション。 */
	public static Animation slideInNext;
	/**
	 * These animations must be assigned before navigation; a null one simply makes that side of
	 * the transition unanimated.
	 */
	public static Animation slideInPrevious;
	public static Animation slideOutPrevious;
	public static Animation slideOutNext;
	public static Animation fadeIn;
	public static Animation fadeOut;

	/**
	 * Tracks the page that last received a Call, or a non-transient Result; showPreviousPage with
	 * finish clears it after sending onMove(Back).
	 */
	public static ScreenController currentPage;
	
	public static boolean dialogShown;
	
	public static final AnimationEndListener pageState = new AnimationEndListener();

	/** 詳細なエラーをダイアログで表示する. */
	public static void showSimpleDialog(final Context context, FragmentManagerDelegate dlgManager, int messageResId, String detailErr, DismissListener listener)
	{
		// The receiver is registered before the dialog is shown so that the result broadcast
		// cannot arrive with nobody listening.
		final LocalReceiverManager localReceiverManager = new LocalReceiverManager(context, "Activity");
		localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(listener, localReceiverManager, 7));
		localReceiverManager.registerWithSystem();
		
		// A null detailErr adds nothing, so the message is then just the resource text.
		SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(
				(context.getString(messageResId) + (detailErr == null ? "" : detailErr)),
				context.getString(R.string.dialog_ok), null);
		dlg.showNowIn(context, dlgManager);
	}
	
	/** 次のページに移動する. */
	@SuppressWarnings("deprecation")
	public static void showNextPage(ViewFlipper flipper, boolean transient_, Object param, SlideTarget slideTarget)
	{
		// Pages after the shown one act as a forward stack: the existing next child is reused when
		// slideTarget accepts it, otherwise everything from the next position on is dropped and
		// replaced.
		if (flipper == null)
			return;
		
		View current = null;
		View next = null;
		
		final int count = flipper.getChildCount();
		int index = -1;
		if (count > 0)
		{
			index = flipper.getDisplayedChild();
			current = flipper.getChildAt(index);
			next = flipper.getChildAt(index + 1);
		}
		
		// 次の画面の設定
		if (next == null || !slideTarget.accepts(next))
		{
			// Example: 3 children showing index 0 gives index 1 and removeCount 2, so children 1
			// and 2 go and the new view becomes child 1; an empty flipper gives index 0 and
			// removes nothing.
			index++;
			final int removeCount = count - index;
			if (removeCount > 0)
				flipper.removeViews(index, removeCount);
			next = slideTarget.getContentView();
			flipper.addView(next, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		
		// 現在の画面を停止
		if (current instanceof ScreenController)
		{
			// The old page is disabled and released before the new one is set up, so the two never
			// react to input at the same time.
			current.setEnabled(false);
			((ScreenController)current).release();
		}
		
		if (next instanceof ScreenController)
		{
			PageTransitions.dispatchToPage(next, CallResultType.Call, param);
			PageTransitions.currentPage = (ScreenController)next;
		}
		
		if (transient_)
		{
			flipper.setInAnimation(fadeIn);
			// A transient page fades in over the current one, which leaves without animation.
			flipper.setOutAnimation(null);
		}
		else
		{
			flipper.setInAnimation(slideInNext);
			flipper.setOutAnimation(slideOutNext);
		}
		
		// ViewFlipper wraps past the last child to child 0, so a freshly added only child stays
		// displayed.
		flipper.showNext();
	}
	
	/** 直前のページに戻る。 */
	@SuppressWarnings("deprecation")
	public static void showPreviousPage(ViewFlipper flipper, Object param, boolean forward, boolean transient_, boolean finish)
	{
		if (flipper == null)
			return;
		
		View current = null;
		View previous = null;
		
		final int count = flipper.getChildCount();
		if (count > 0)
		{
			final int index = flipper.getDisplayedChild();
			current = flipper.getChildAt(index);
			// At index 0 there is no previous page; the page then gets no Result, and showPrevious
			// wraps to the last child.
			previous = index > 0 ? flipper.getChildAt(index - 1): null;
		}
		
		if (current instanceof ScreenController)
		{
			current.setEnabled(false);
			((ScreenController)current).release();
		}
		
		if (previous instanceof ScreenController)
		{
			dispatchToPage(previous, CallResultType.Result, param);
			// A transient return leaves currentPage unchanged, so the page that was current keeps
			// receiving navigation events.
			if (!transient_)
				PageTransitions.currentPage = (ScreenController)previous;
		}
		
		if (finish)
		{
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			
			// When previous was a ScreenController and not transient, currentPage is now that
			// page, so it is the one told about the Back move before the pointer is cleared.
			if (!transient_ && PageTransitions.currentPage != null)
			{
				PageTransitions.currentPage.onMove(Direction.Back);
				PageTransitions.currentPage = null;
			}
		}
		else
		{
			if (transient_)
			{
				flipper.setInAnimation(null);
				flipper.setOutAnimation(fadeOut);
			}
			else
			{
				flipper.setInAnimation(slideInPrevious);
				flipper.setOutAnimation(slideOutPrevious);
			}
		}
		
		flipper.showPrevious();
		
		// After the move, every child past the displayed one is removed; example: 4 children
		// showing 2 moves to 1, then children 2 and 3 are removed.
		if (forward)
		{
			final int count2 = flipper.getChildCount();
			if (count2 > 0)
			{
				final int index = flipper.getDisplayedChild() + 1;// 表示中のページより後ろを削除
				final int removeCount = count2 - index;
				if (removeCount > 0)
					flipper.removeViews(index, removeCount);
			}
		}
	}

	/**
	 * The caller must pass a ScreenController, since the casts below are unchecked. Call delivers
	 * param through refresh and Result delivers it through onPageEvent; setup2 runs afterwards in
	 * both cases, so a page sees its parameter before it rebuilds its views.
	 */
	public static void dispatchToPage(View page, CallResultType type, Object param)
	{
		page.setEnabled(true);

		if (type == CallResultType.Call)
			((ScreenController)page).refresh(param);
		else if (type == CallResultType.Result)
			((ScreenController)page).onPageEvent(param);
		((ScreenController)page).setup2();
	}

	/** 表示中のページを更新する.*/
	public static void callCurrentPage(ViewFlipper flipper)
	{
		if (flipper == null || flipper.getChildCount() <= 0)
			return;
		// Re-runs refresh with null and then setup2 on the shown page, without changing
		// currentPage or animations.
		View page = flipper.getChildAt(flipper.getDisplayedChild());
		if (page instanceof ScreenController)
			dispatchToPage(page, CallResultType.Call, null);
	}


	/** 表示中のページを解放し、アニメーションをリセットする。 */
	public static void resetPageAnimations(ViewFlipper flipper)
	{
		if (flipper == null)
			return;

		final int count = flipper.getChildCount();
		if (count > 0)
		{
			// 表示されているページを解放
			View current = flipper.getChildAt(flipper.getDisplayedChild());
			if (current instanceof ScreenController)
			{
				// Releases the page without clearing currentPage, so a later navigation still sees
				// the old pointer.
				current.setEnabled(false);
				((ScreenController)current).release();
			}
		}
		
		// Animationをリセット
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
	}

	public static String getFirmwareFilePath(Context context, String firmwareType)
	{
		// Keeps only the extension of firmwareType; for example "fw.bin" gives the files directory
		// plus "/firmwares/mcu.bin", and a name with no dot gives ".../mcu".
		int pos = firmwareType.lastIndexOf('.');
		return context.getFilesDir().getPath() + "/firmwares/" + "mcu" + (pos < 0 ? "" : firmwareType.substring(pos));
	}

	public static String getUnitsString(Context context, String s)
	{
		// The result is markup with the value at scale 1 and a " %s" placeholder at a
		// resource-defined smaller scale, left for a later String.format to fill with the unit.
		int fontScaleSmall = context.getResources().getInteger(R.integer.units_strings_small_scale);
		return 
			AndroidCompatHelper.wrapInTag(1, "big", s) +
			AndroidCompatHelper.wrapInTag(fontScaleSmall, "small", " %s");
	}

	public static String getUnitsStringXSmall(Context context, String s)
	{
		// Same as getUnitsString but with the extra-small scale resource.
		int fontScaleSmall = context.getResources().getInteger(R.integer.units_strings_x_small_scale);
		return 
			AndroidCompatHelper.wrapInTag(1, "big", s) +
			AndroidCompatHelper.wrapInTag(fontScaleSmall, "small", " %s");
	}

	public static String getUnitsStringXXSmall(Context context, String s)
	{
		// Same as getUnitsString but with the extra-extra-small scale resource.
		int fontScaleSmall = context.getResources().getInteger(R.integer.units_strings_xx_small_scale);
		return 
			AndroidCompatHelper.wrapInTag(1, "big", s) +
			AndroidCompatHelper.wrapInTag(fontScaleSmall, "small", " %s");
	}

	/** 表示するテーブルに、セルを一行生成し、親要素に設定する。
	 * @param ctx
	 * @param viewGroup	一行を追加するテーブル
	 * @param indexStart	最初のセルのインデックス
	 * @param indexCount	追加するセルの個数
	 * @param span	各セルのspan
	 * @param scaleLastCell	最後のセルに詰め物を追加するか
	 * @param action	セルの種類と生成元
	 * @return	追加されたセル */
	public static View[] addTableRow(Context ctx, TableLayout viewGroup, int indexStart, int indexCount, int span, boolean scaleLastCell, MultiActionHandler action)
	{
		// action.kind selects the owner view: 6 to 9 map to specific view classes, and any other
		// kind is treated as a DisplayListItemView.
		final View[] cells = new View[indexCount];

		TableRow row = new TableRow(ctx);
		for (int i = 0; i < indexCount; i++)
		{
			View cell = null;
			// The filler Space does not consume a column index, so the next row can start at
			// indexStart + 1; for example layout 7 gets cell 0 plus a spacer in its first row.
			if (scaleLastCell && i == indexCount - 1)
			{
				switch (action.kind)
				{
				case 6:
					cell = new Space(((DivisionSelectorView)action.target).getContext());
					break;
					
				case 7:
					cell = new Space(((DivisionGridView)action.target).getContext());
					break;
					
				case 8:
					cell = new Space(((LapLayoutView)action.target).getContext());
					break;
					
				case 9:
					cell = new Space(((LapPageSettingsView)action.target).getContext());
					break;
					
				default:
				{
					DisplayListItemView dlv = (DisplayListItemView)action.target;
					cell = new Space(dlv.getContext());
					break;
				}
				}
				cells[i] = cell;
			}
			else
			{
				// Column numbering continues across rows because createCells passes each row's
				// starting index.
				int columnIndex = indexStart + i;
				
				switch (action.kind)
				{
				case 6:
				{
					DivisionSelectorView dsv = (DivisionSelectorView)action.target;
					cell = new View(ctx);
					ViewUtils.setBackgroundKeepPadding(cell, ApiEndpoints.cellBackgrounds[action.index][columnIndex]);
					break;
				}
				
				case 7:
				{
					DivisionGridView dgv = (DivisionGridView)action.target;
					// Kinds 7 and 9 make draggable cells tied to their column index and fill them
					// from the owner's per-column data at that index.
					DraggableButton draggableButton = new DraggableButton(dgv.getContext(), columnIndex);
					cell = draggableButton;
					draggableButton.setTextColor(dgv.pageCount);
					draggableButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dgv.cellSpacing);
					draggableButton.setAutoShrink(true);
					dgv.updateCell(draggableButton, dgv.screenLayoutPending.channelData[columnIndex]);
					ViewUtils.setBackgroundKeepPadding(cell, ApiEndpoints.cellBackgrounds[action.index][columnIndex]);
					break;
				}
				
				case 8:
				{
					LapLayoutView llv = (LapLayoutView)action.target;
					cell = new View(ctx);
					ViewUtils.setBackgroundKeepPadding(cell, ApiEndpoints.cellBackgrounds[action.index][columnIndex]);
					break;
				}
				
				case 9:
				{
					LapPageSettingsView lpsv = (LapPageSettingsView)action.target;
					Button button = new DraggableButton(lpsv.getContext(), columnIndex);
					cell = button;
					DraggableButton draggableButton = (DraggableButton)button;
					draggableButton.setTextColor(lpsv.columnCount);
					draggableButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, lpsv.dpScale);
					draggableButton.setAutoShrink(true);
					lpsv.bindItemView(draggableButton, lpsv.lapScreen.configData[columnIndex]);
					ViewUtils.setBackgroundKeepPadding(cell, ApiEndpoints.cellBackgrounds[action.index][columnIndex]);
					break;
				}
				
				default:
				{
					DisplayListItemView dlv = (DisplayListItemView)action.target;
					cell = new View(ctx);
					Integer cellBackgroundResource;
					AmplifierMode amplifierMode = dlv.type;
					// Normal uses the per-layout table; the three PA400B modes use their own
					// one-dimensional tables, and any other mode leaves the cell without a
					// background.
					if (amplifierMode == AmplifierMode.Normal)
					{
						cellBackgroundResource = ApiEndpoints.cellBackgrounds[action.index][columnIndex];
					}
					else if (amplifierMode == AmplifierMode.PA400B_Upper)
					{
						cellBackgroundResource = ApiEndpoints.upperCellBackgrounds[columnIndex];
					}
					else if (amplifierMode == AmplifierMode.PA400B_Middle)
					{
						cellBackgroundResource = ApiEndpoints.middleCellBackgrounds[columnIndex];
					}
					else if (amplifierMode == AmplifierMode.PA400B_Lower)
					{
						cellBackgroundResource = ApiEndpoints.lowerCellBackgrounds[columnIndex];
					}
					else
					{
						cellBackgroundResource = null;
					}
					if (null != cellBackgroundResource)
						ViewUtils.setBackgroundKeepPadding(cell, cellBackgroundResource.intValue());
					break;
				}
				}
				
				cells[i] = cell;
			}
			
			TableRow.LayoutParams lp;
			switch (action.kind)
			{
			case 6:
			{
				lp = new TableRow.LayoutParams();
				break;
			}
			case 7:
			{
				lp = new TableRow.LayoutParams();
				// 1列の場合は、width, heightを設定をしない
				if (indexCount > 1)
				{
					lp.width = 0;
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.weight = 1f;
				}
				break;
			}
			case 8:
			{
				lp = new TableRow.LayoutParams();
				break;
			}
			case 9:
			{
				lp = new TableRow.LayoutParams();
				if (indexCount > 1)
				{
					lp.width = 0;
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.weight = 1f;
				}
				break;
			}
			default:
			{
				lp = new TableRow.LayoutParams();
				break;
			}
			}
			
			// Span 2 on a single cell lets it stretch across both columns of a two-column table,
			// while paired cells use span 1.
			lp.span = span;
			row.addView(cells[i], lp);
		}
		
		TableLayout.LayoutParams rlp;
		switch (action.kind)
		{
			case 6:
				// Weight 1 shares the table's height among rows; kinds 7 and 9 instead give each
				// row a fixed height taken from their owner view.
				rlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				rlp.weight = 1;
				break;
			case 7:
				rlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((DivisionGridView)action.target).cellWidth);
				rlp.weight = 1;
				break;
			case 8:
				rlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				rlp.weight = 1;
				break;
			case 9:
				rlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((LapPageSettingsView)action.target).cellHeight);
				rlp.weight = 1;
				break;
			default:
				rlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				rlp.weight = 1;
				break;
		}

		viewGroup.addView(row, rlp);
		
		return cells;
	}

	/** レイアウトの種類に応じて、テーブルに行を追加してセルを生成する。
	 * @return	追加されたセル */
	public static View[] createCells(Context ctx, TableLayout viewGroup, int layoutType, MultiActionHandler action)
	{
		// The array length comes from Channel.getCellCount and must cover each slot filled below;
		// for example layout 8 fills eight slots across four rows. A layout number with no branch
		// adds no rows and returns an array of nulls.
		final View[] cells = new View[Channel.getCellCount(layoutType)];
		if (layoutType == 1)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			return cells;
		}
		if (layoutType == 2)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			return cells;
		}
		if (layoutType == 3)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			cells[2] = addTableRow(ctx, viewGroup, 2, 1, 2, false, action)[0];
			return cells;
		}
		if (layoutType == 4)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			View[] row1 = addTableRow(ctx, viewGroup, 2, 2, 1, false, action);
			cells[2] = row1[0];
			cells[3] = row1[1];
			return cells;
		}
		if (layoutType == 5)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			View[] row1 = addTableRow(ctx, viewGroup, 1, 2, 1, false, action);
			cells[1] = row1[0];
			cells[2] = row1[1];
			View[] row2 = addTableRow(ctx, viewGroup, 3, 2, 1, false, action);
			cells[3] = row2[0];
			cells[4] = row2[1];
			return cells;
		}
		if (layoutType == 6)
		{
			View[] row1 = addTableRow(ctx, viewGroup, 0, 2, 1, false, action);
			cells[0] = row1[0];
			cells[1] = row1[1];
			View[] row2 = addTableRow(ctx, viewGroup, 2, 2, 1, false, action);
			cells[2] = row2[0];
			cells[3] = row2[1];
			View[] row3 = addTableRow(ctx, viewGroup, 4, 2, 1, false, action);
			cells[4] = row3[0];
			cells[5] = row3[1];
			return cells;
		}
		if (layoutType == 7)
		{
			// The second cell of this row is a spacer, so only its first cell is kept, and
			// numbering resumes at 1 on the next row.
			cells[0] = addTableRow(ctx, viewGroup, 0, 2, 1, true, action)[0];
			View[] row1 = addTableRow(ctx, viewGroup, 1, 2, 1, false, action);
			cells[1] = row1[0];
			cells[2] = row1[1];
			View[] row2 = addTableRow(ctx, viewGroup, 3, 2, 1, false, action);
			cells[3] = row2[0];
			cells[4] = row2[1];
			View[] row3 = addTableRow(ctx, viewGroup, 5, 2, 1, false, action);
			cells[5] = row3[0];
			cells[6] = row3[1];
			return cells;
		}
		if (layoutType == 8)
		{
			View[] row1 = addTableRow(ctx, viewGroup, 0, 2, 1, false, action);
			cells[0] = row1[0];
			cells[1] = row1[1];
			View[] row2 = addTableRow(ctx, viewGroup, 2, 2, 1, false, action);
			cells[2] = row2[0];
			cells[3] = row2[1];
			View[] row3 = addTableRow(ctx, viewGroup, 4, 2, 1, false, action);
			cells[4] = row3[0];
			cells[5] = row3[1];
			View[] row4 = addTableRow(ctx, viewGroup, 6, 2, 1, false, action);
			cells[6] = row4[0];
			cells[7] = row4[1];
			return cells;
		}
		if (layoutType == 9)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			cells[2] = addTableRow(ctx, viewGroup, 2, 1, 2, false, action)[0];
			return cells;
		}
		if (layoutType == 10)
		{
			// Layout 10 gives cell 0 plus a spacer, then a full-width cell 1, then two rows of
			// paired cells numbered 2 to 5.
			cells[0] = addTableRow(ctx, viewGroup, 0, 2, 1, true, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			View[] row1 = addTableRow(ctx, viewGroup, 2, 2, 1, false, action);
			cells[2] = row1[0];
			cells[3] = row1[1];
			View[] row2 = addTableRow(ctx, viewGroup, 4, 2, 1, false, action);
			cells[4] = row2[0];
			cells[5] = row2[1];
			return cells;
		}
		if (layoutType == 11)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			return cells;
		}
		if (layoutType == 12)
		{
			cells[0] = addTableRow(ctx, viewGroup, 0, 1, 2, false, action)[0];
			cells[1] = addTableRow(ctx, viewGroup, 1, 1, 2, false, action)[0];
			cells[2] = addTableRow(ctx, viewGroup, 2, 1, 2, false, action)[0];
			cells[3] = addTableRow(ctx, viewGroup, 3, 1, 2, false, action)[0];
		}
		return cells;
	}

	/** アップロード/投稿の進捗メッセージ. **/
	public static SpannableStringBuilder buildUploadMessage(Context context, String deviceName, int totalChunks, int chunkCount, int task) {
		
		int type;
		// task is a single bit value that selects the service-name string shown after the counter.
		switch (task)
		{
		case 1: type = R.string.fenmeno_atlas; break;
		case 2: type = R.string.strava; break;
		case 4: type = R.string.training_peaks; break;
		case 8: type = R.string.facebook; break;
		case 16: type = R.string.twitter; break;
		default: type = 0;
		}
		
		String dText;
		// Values below 8 are worded as uploads; 8 and above are worded as posts.
		if (task < 8)
		{
			String operation = context.getString(R.string.mes_uploading);
			// chunkCount is zero-based, so chunkCount 0 with totalChunks 3 displays "1/3"; a null
			// deviceName drops that line.
			dText = deviceName != null ? String.format("%s\n%s\n%d/%d %s", operation, deviceName, chunkCount + 1, totalChunks, context.getString(type)) : String.format("%s\n%d/%d %s", operation, chunkCount + 1, totalChunks, context.getString(type));
		}
		else
		{
			String operation = context.getString(R.string.mes_posting);
			dText = deviceName != null ? String.format("%s\n%s\n%d/%d %s", operation, deviceName, chunkCount + 1, totalChunks, context.getString(type)) : String.format("%s\n%d/%d %s", operation, chunkCount + 1, totalChunks, context.getString(type));
		}
		
		SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
		AlignmentSpan alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
		int start = messageBuilder.length();
		messageBuilder.append(dText);
		// The span covers the whole text, so each line is centered.
		messageBuilder.setSpan(alignment, start, messageBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return messageBuilder;
	}
	
	public static void showTransferProgressDialog(Context ctx, FragmentManagerDelegate dlgManager, String deviceName, int deviceType, DeviceListener deviceListener)
	{
		ProgressDialogFragment dlg = ProgressDialogFragment.newInstance(
				-1,
				ctx.getString(R.string.mes_transferring_firmware),
				TypeFlags.isBit80Set(deviceType) ? null : ctx.getString(R.string.dialog_cancel));
		dlg.setCancelable(false);
	
		final LocalReceiverManager localReceiverManager = new LocalReceiverManager(ctx, "Activity");
		// All three receivers share one manager and are registered before the dialog appears, so
		// early progress or result broadcasts are not lost.
		localReceiverManager.register("ACTION_PROGRESS_DIALOG_RESULT", new TransferProgressReceiver(dlgManager, deviceName, deviceListener));
		localReceiverManager.register("ACTION_FIRMWARE_TRANSFER_PROGRESS", new TransferProgressReceiver(deviceListener, deviceName, dlgManager));
		localReceiverManager.register("ACTION_FIRMWARE_TRANSFER_RESULT", new MultiTaskHandler(dlgManager, localReceiverManager, deviceName, deviceListener));
		localReceiverManager.registerWithSystem();
			
		dlg.showNowIn(ctx, dlgManager);
	}
	
	/** ファームウェア更新 */
	public static void showFirmwareUpdateDialog(Context ctx, FragmentManagerDelegate dlgManager, String deviceName, int deviceType)
	{
		final LocalReceiverManager localReceiverManager = new LocalReceiverManager(ctx, "Activity");
		// The OK or later answer is handled by FirmwareUpdateDialogReceiver through the
		// simple-dialog result action.
		localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new FirmwareUpdateDialogReceiver(localReceiverManager, dlgManager, deviceName, deviceType));
		localReceiverManager.registerWithSystem();
		
		SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(
				Utils.newBuilderPair(ctx.getString(R.string.mes_firmware_update_available3), "\n\n").append(getFirmwareVersionText(ctx, RideState.INSTANCE.label, "3.0.8.a")).toString(),
				ctx.getString(R.string.dialog_ok),
				ctx.getString(R.string.dialog_later));
		dlg.showNowIn(ctx, dlgManager);
	}
	
	public static boolean isFirmwareUpdatable(int deviceType, String version)
	{
		// Comparison is case-insensitive and character by character rather than numeric; known
		// device types and a null version are never updatable.
		if (TypeFlags.isKnownType(deviceType) || version == null || version.compareToIgnoreCase("3.0.8.a") >= 0)
			return false;
		// Example: "2.5.0.a" lies between the two bounds and returns true, while "0.9.0.a" sorts
		// below "1.0.0.A" and returns false.
		return version == null || version.compareToIgnoreCase("1.0.0.A") >= 0;
	}
	
	public static String getFirmwareVersionText(Context context, String str, String ver)
	{
		// Builds the firmware-version heading with str and then the latest-version heading with
		// ver, separated by newlines.
		return Utils.newBuilderPair(context.getString(R.string.firmware_version) + "\n" + str, "\n").append(context.getString(R.string.latest_firmware_version)).append("\n").append(ver).toString();
	}
}
