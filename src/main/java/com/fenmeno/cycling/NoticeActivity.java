/*
 * Shows a notice list inside a ViewFlipper and returns to the main screen when finished. onCreate
 * builds the flipper and loads the shared page animations. It then assembles a NoticeListView with
 * its adapter and click handlers, adds it as the flipper's only page and starts a background
 * loader. The animations are static fields of PageTransitions and are shared with other screens.
 * For that reason the window attach and detach hooks call PageTransitions with this flipper.
 */
package com.fenmeno.cycling;

import app.compat.BaseActivity;
import app.compat.LoaderManagerDelegate;
import app.cycling.callback.BackgroundLoader;
import app.cycling.callback.CloseNoticeListener;
import app.ui.DetailListAdapter;
import app.ui.NoticeListView;
import app.ui.PageTransitions;
import widget.ItemListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity {

    /**
     * Created in onCreate, it holds the single notice page and is the flipper handed to
     * PageTransitions on attach and detach.
     */
    public ViewFlipper flipper = null;

    public NoticeListView noticeView;
    public List notices;

    public NoticeActivity() {
        new ArrayList<>();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The shared page animations for this flipper are reset before the superclass detaches;
        // this pairs with callCurrentPage on attach.
        PageTransitions.resetPageAnimations(flipper);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        PageTransitions.callCurrentPage(flipper);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_main);
        final Button button = findViewById(R.id.button);

        ((FrameLayout)findViewById(R.id.group_flipper)).addView(flipper = new ViewFlipper(this), new FrameLayout.LayoutParams(-1, -1));
        setupFlipper();

        final NoticeListView list = new NoticeListView(this);
        // The list view is assembled by hand: notice_list is inflated into it, and its ListView
        // gets a DetailListAdapter built with 2 and an item-click handler built with 4.
        list.notices = new ArrayList<>();
        list.setOrientation(LinearLayout.VERTICAL);
        View.inflate(list.getContext(), R.layout.notice_list, list);
        (list.noticeList = (ListView) list.findViewById(R.id.list)).setAdapter(new DetailListAdapter(list, 2));
        list.noticeList.setOnItemClickListener(new ItemListView(list, 4));
        noticeView = list;
        noticeView.setButton(button);

        // Clicks on the whole notice view go to a CloseNoticeListener bound to this activity.
        noticeView.setOnClickListener(new CloseNoticeListener(this));
        flipper.addView(noticeView, new FrameLayout.LayoutParams(-1, -1));

        final LoaderManagerDelegate loaderManagerDelegate = getLoaderManagerDelegate();
        // The loader runs under id 8 with no argument bundle, and this activity serves as both of
        // the first two BackgroundLoader arguments.
        final int NOTICE_LOADER_ID = 8;
        loaderManagerDelegate.restartLoader(NOTICE_LOADER_ID, null, new BackgroundLoader(this, this, loaderManagerDelegate, 0));
    }

    /**
     * Loads the page animations for this screen's flipper, as the main screen's startup does: a
     * notice may open while the main screen is gone and has cleared them. Only the incoming and
     * fade-in animations report to pageState.
     */
    public final void setupFlipper() {
        PageTransitions.slideInNext = AnimationUtils.loadAnimation(this, R.anim.right_in);
        PageTransitions.slideInNext.setAnimationListener(PageTransitions.pageState);
        PageTransitions.slideInPrevious = AnimationUtils.loadAnimation(this, R.anim.left_in);
        PageTransitions.slideInPrevious.setAnimationListener(PageTransitions.pageState);
        PageTransitions.slideOutPrevious = AnimationUtils.loadAnimation(this, R.anim.right_out);
        PageTransitions.slideOutNext = AnimationUtils.loadAnimation(this, R.anim.left_out);
        PageTransitions.fadeIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        PageTransitions.fadeIn.setAnimationListener(PageTransitions.pageState);
        PageTransitions.fadeOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
    }

    @Override
    public final void finish() {
        super.finish();

        // メイン画面に戻ります。
        PageTransitions.currentPage = null;
        // The superclass finish runs first, then MainActivity is started from the finishing
        // activity; NO_HISTORY keeps that MainActivity instance off the back stack once the user
        // leaves it.
        final Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
