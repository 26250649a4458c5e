/*
 * Shows the list of recorded activities under a header, with a bottom operation bar for choosing
 * entries to delete. startUpdates sets the header and bar and registers a receiver group named
 * "L". stopRefresh undoes this. performAction removes the selected entries and redraws the
 * adapter. A delete receiver stays registered for ACTION_FILES_DELETED while the view is attached.
 * The import button controller must be set before startUpdates or stopRefresh runs.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.cycling.callback.DispatchReceiver;
import app.trip2.TripManager;

import app.res.ResourceUtil;
import widget.ItemListView;

public final class FileListView extends TimelineListView
{
    public static final int DEFAULT_INDEX = 0;
    
	public final FragmentManagerDelegate header;
	public final TripManager dataSource;
    public String title;
    public ImportButtonHelper importButtonController;
    /**
     * Main gives a tab header with a menu icon and Sub gives a title header with a back icon. The
     * top padding follows the same choice.
     */
    public PageLevel method = PageLevel.Main;
    public TitleEditView titleEditor;
    public int indicatorHeight;
    public MapController mapController;
    /**
     * Listens for ACTION_FILES_DELETED on the local broadcaster only between attach and detach.
     */
    public final DispatchReceiver deleteReceiver = new DispatchReceiver(this, 12);

	public FileListView(Context context, FragmentManagerDelegate header, TripManager dataSource)
	{
		super(context);
		this.header = header;
		this.dataSource = dataSource;

        // Item clicks are routed to an ItemListView bound to this list.
        setOnItemClickListener(new ItemListView(this, 2));
	}

    @Override
    public int getFirstPaddingSize()
    {
        // The top padding comes from functionView.getSensorValue for the header style that matches
        // the page level, so the first row starts below that header.
        int size = 0;

        if (method == PageLevel.Main)
        {
            size = this.functionView.getSensorValue(HeaderStyle.Tab);
        }
        else
        {
            size = this.functionView.getSensorValue(HeaderStyle.Title);
        }

        return size;
    }

    @Override
    public int getLastPaddingSize() {
        // Follows the operation bar's current height, which Android reports as 0 before layout.
        return operationView.getHeight();
    }

    @Override
    public final void stopRefresh()
    {
        // Reverses startUpdates: drops the "L" receivers, clears both click listeners, hides the
        // filter's right section and switches the import button off. importButtonController must
        // already be set, or this call throws.
        LocalReceiverManager.unregister(getContext(), "L");
        functionView.getButton().setOnClickListener(null);
        operationView.getRightButton().setOnClickListener(null);
        filterController.setRightSectionVisible(false);
        importButtonController.refresh(false);
    }

    @Override
    public final void performAction(int action)
    {
        // Two passes over the first displayCount entries. The first counts the selected flags so
        // the array is sized exactly. The second copies the matching displayItems in order.
        // Example: flags true, false, true give targets {item0, item2}.
        int count = 0;

        for (int i = 0; i < displayCount; ++i)
        {
            if (selectedFlags[i])
            {
                ++count;
            }
        }

        String[] targets = new String[count];
        int index = 0;

        for (int i = 0; i < displayCount; ++i)
        {
            if (selectedFlags[i])
            {
                targets[index] = displayItems[i];
                ++index;
            }
        }

        // The adapter is told to redraw only after removeEntries returns.
        removeEntries(targets);
        ((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }

    @Override
    public final void startUpdates()
    {
        HeaderStyle type = method == PageLevel.Main ? HeaderStyle.Tab : HeaderStyle.Title;
        functionView.setType(type);

        functionView.getTextView();

        // A title given through setTitle replaces the default activity-list title.
        if (title != null)
        {
            functionView.setTitleText(title, false);
        }
        else
        {
            functionView.setTitle(R.string.activity_list);
        }

        functionView.getBottomTextView().setVisibility(GONE);

        View button = functionView.getButton();
        button.setVisibility(VISIBLE);
        // The header button and the check button share ActionClickListener3, with kinds 0 and 1.
        button.setOnClickListener(new ActionClickListener3(this, 0));
        int menuIcon;

        if (method == PageLevel.Main)
        {
            menuIcon = R.drawable.i05_btn_menu;
        }
        else
        {
            menuIcon = R.drawable.i11_btn_back;
        }

        button.setBackgroundResource(menuIcon);

        filterController.setRightSectionVisible(true);

        View leftText = operationView.getLeftTextView();
        View leftLabel = operationView.getLeftCaption();
        TextView rightLabel = operationView.getRightCaption();
        View leftButton = operationView.getLeftButton();
        View rightButton = operationView.getRightButton();
        View centerContent = operationView.getCenterButton();

        // Puts the bar into selection mode. The left text and the center are hidden. The left
        // caption, the "select to delete" caption and both buttons are shown, with a check icon on
        // the right and a semitransparent background.
        leftText.setVisibility(INVISIBLE);
        leftLabel.setVisibility(VISIBLE);
        rightLabel.setText(R.string.select_to_delete);
        rightLabel.setVisibility(VISIBLE);
        leftButton.setVisibility(VISIBLE);
        rightButton.setBackgroundResource(R.drawable.i05_btn_check);
        rightButton.setVisibility(VISIBLE);
        centerContent.setVisibility(INVISIBLE);
        int bgColor = ResourceUtil.getColor(getContext(), R.color.semitransparent);
        operationView.setBackgroundColor(bgColor);
        rightButton.setOnClickListener(new ActionClickListener3(this, 1));
        importButtonController.refresh(true);

        // The group is named "L" to match the static unregister calls in stopRefresh and
        // onDetachedFromWindow.
        LocalReceiverManager broadcaster = new LocalReceiverManager(getContext(), "L");
        broadcaster.register("ACTION_CHANGE_TO_IMPORT_LIST", new DispatchHandler(this, broadcaster, 17));
        broadcaster.registerWithSystem();
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FILES_DELETED");
        // Paired with the unregisterReceiver call in onDetachedFromWindow.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(deleteReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow()
    {
        // Detaching also drops the "L" group, so receivers from startUpdates go away even if
        // stopRefresh was never called.
        LocalReceiverManager.unregister(getContext(), "L");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(deleteReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Must be called before startUpdates or stopRefresh, because both call refresh on this
     * controller without a null check.
     */
    public void setImportButtonController(ImportButtonHelper controller)
    {
        this.importButtonController = controller;
    }

    public void setIndicatorHeight(int height)
    {
        this.indicatorHeight = height;
    }

    public void setMapController(MapController m)
    {
        mapController = m;
    }

    /**
     * The change takes effect at the next startUpdates or padding query. It does not redraw the
     * header by itself.
     */
    public void setMethod(PageLevel level)
    {
        this.method = level;
    }

    public void setTitle(String string)
    {
        this.title = string;
    }

    public void setTitleEditView(TitleEditView t)
    {
        this.titleEditor = t;
    }

}
