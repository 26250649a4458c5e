/*
 * Routes taps on side-menu items to actions, using an integer code fixed when each listener is
 * built. onClick switches on that code, reading shared views and service objects from the owning
 * SideMenuView. In the page branches, a tap on the page already shown only toggles the slide view.
 * Otherwise some branches delegate page building to the panel. Others build a controller from the
 * panel's logger binding, sensor store and loader manager, fill a new container once (header-sized
 * spacer, ViewFlipper, inner view) and pass both to panel.showPage. The remaining codes open a
 * file picker, send a local broadcast or open fixed web addresses.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceBinding;
import app.broadcast.UploaderServiceConnection;
import ble.protocol.ApiEndpoints;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.crash.FileBrowserDialog;
import app.intent.Utils;
import app.ble.SensorStore;
import app.trip.FileTypeFilter;
import app.trip2.ActivityHolder;
import app.trip2.DeviceController;
import app.trip2.DeviceSettingsManager;
import app.trip2.EmptyTripRepository;
import app.trip2.ExternalServiceAccount;
import app.trip2.RideState;
import app.trip2.TripDelegate;

import java.io.File;
import java.util.Collections;

/**
 * One instance is attached per menu item; the instance keeps no state between clicks beyond its
 * two final fields.
 */
public final class MenuClickListener implements View.OnClickListener {

  /**
   * Chooses the switch branch; codes 0 to 11 have their own cases, and any other value, such as 12
   * or -1, falls to default and opens the activity header page.
   */
  public final int action;
  /**
   * Side menu whose currentView, slideView, functionView, operationView and service fields every
   * branch reads; the listener only reads this reference and never reassigns it.
   */
  public final SideMenuView panel;



  /**
   * Stores both values without checks, so a null panel only fails later, when onClick first
   * dereferences it.
   */
  public MenuClickListener(final SideMenuView panel, final int action) {
    this.action = action;
    this.panel = panel;
  }

  @Override
  public final void onClick(final View v) {

    switch (this.action) {
      case 0: {
        final SideMenuView sideMenu = this.panel;
        // When the flipper panel is already current, the tap only toggles the slide view instead
        // of building a second copy of the page.
        if (sideMenu.currentView instanceof FlipperPanel) {
          sideMenu.slideView.toggle();
        } else {
          sideMenu.buildListPages(false);
        }
        break;
      }
      case 1: {
        // Filter handed to the picker below to limit which files in the directory it lists.
        FileTypeFilter crashFilter = new FileTypeFilter(8);
        SideMenuView target = this.panel;

        // dir = context.getFilesDir() + "/temp"
        String dir = new File(
            Utils.appendFilePath(
                target.getContext().getFilesDir(),
                new StringBuilder(),
                "/temp")
        ).getPath();

        // Collections.reverseOrder() reverses the natural ordering of the listed entries, so names
        // sorted "a", "b" would be shown as "b", "a".
        FileBrowserDialog picker = new FileBrowserDialog(
            dir,
            crashFilter,
            Collections.reverseOrder(),
            false
        );
        // The listener is set on the picker before the dialog is created, so it is already in
        // place when the dialog appears.
        picker.listener = new BluetoothHandler(target, 3);

        // Each click builds and shows a new dialog; no picker is kept between clicks.
        picker.createDialog(target.getContext())
            .buildDialog()
            .show();
        break;
      }
      case 2: {
        SideMenuView sideMenu = this.panel;
        // Same toggle-or-build rule as above, keyed on the ViewContainer type.
        if (sideMenu.currentView instanceof ViewContainer) {
          sideMenu.slideView.toggle();
        } else {
          // Build trip repository
          Context ctx = sideMenu.getContext();
          ServiceBinding binding = sideMenu.loggerServiceConnection;
          UploaderServiceConnection uploader = sideMenu.uploaderServiceConnection;
          SensorStore preferences = sideMenu.bluetoothSmartDevice;
          ActivityHolder activityHolder = sideMenu.wifiController;
          LoaderManagerDelegate loaderManager = sideMenu.serviceHolder;
          // The uploader and activity holder are not constructor arguments, so they are set as
          // fields here, together with the values already passed in, before loadTripList runs.
          EmptyTripRepository trip = new EmptyTripRepository(ctx, loaderManager, binding, preferences);
          trip.context4 = ctx;
          trip.loaderManager = loaderManager;
          trip.store3 = uploader;
          trip.eventBus = preferences;
          trip.activityHolder = activityHolder;

          // The trip list load starts before any view exists; the repository is then passed to
          // both the container and showPage.
          trip.loadTripList();

          Context viewCtx =  sideMenu.getContext();
          FragmentManagerDelegate activityMgr = sideMenu.activityHolder;
          ViewContainer pageContainer = new ViewContainer(viewCtx, activityMgr, trip);
          pageContainer.setSlideView( sideMenu.slideView);
          pageContainer.setFunctionView(sideMenu.functionView);
          OperationView operationView = sideMenu.operationView;
          // Unlike the device, account and activity branches, this page makes the operation view
          // visible, and the lazy setup below needs it to be non-null.
          operationView.setVisibility(View.VISIBLE);
          pageContainer.setOperationView(operationView);
          // Menu buttons are refreshed and sub-views hidden before the new page is built and
          // shown.
          sideMenu.updateMenuButtons();
          sideMenu.hideSubViews();
          // If any of the three views is null, setup is skipped and showPage receives a container
          // with no flipper or upload screen.
          if (!pageContainer.showing && pageContainer.slideView != null && pageContainer.functionView != null && pageContainer.operationView != null) {
            Context ctxFlipper = pageContainer.getContext();
            pageContainer.flipper = new ViewFlipper(ctxFlipper);
            pageContainer.addView(pageContainer.flipper, new LinearLayout.LayoutParams(-1, -1));

            Context ctxUpload = pageContainer.getContext();

              // The upload screen becomes the flipper's child and gets the container's controller
              // and model, plus the same three shared views.
              UploadScreen uploadScreen = new UploadScreen(ctxUpload);
              uploadScreen.listener = new DispatchReceiver(uploadScreen, 10);
              uploadScreen.manager = pageContainer.controller;
              uploadScreen.repository = pageContainer.model;
              uploadScreen.setOnItemClickListener(new TripItemClickListener());
              uploadScreen.setSlideView(pageContainer.slideView);
              uploadScreen.setFunctionView(pageContainer.functionView);
              uploadScreen.setOperationView(pageContainer.operationView);
              uploadScreen.setType(ListItemType.CheckBox);
              // Starts with an empty array, so the list shows zero checkbox items until data is
              // set again.
              uploadScreen.setData(new String[0], 0, false);
              pageContainer.flipper.addView(uploadScreen, new FrameLayout.LayoutParams(-1, -1));
              // Marks setup as done so the guard above does not add a second flipper to this
              // container.
              pageContainer.showing = true;

          }
          // This branch passes false as the third argument; the device-controller and account
          // branches pass true.
          sideMenu.showPage(trip, pageContainer, false);
        }
        break;
      }
      case 3: {
        SideMenuView panel = this.panel;
        // Besides toggling, this branch clears pageActive and makes the panel's current page
        // visible again.
        if (panel.currentView instanceof ScreenContainer) {
          panel.slideView.toggle();
          panel.pageActive = false;
          panel.setPageVisible(panel.currentPage, true);
        } else {
          // Only the FLAG_SPECIAL bit is tested, so a status with that bit set plus any other bits
          // still shows the busy error, and no page is built.
          if ((SideMenuView.queryCcStatus(panel) & RideState.FLAG_SPECIAL) != 0) {
            SideMenuView.showCcBusyError(panel);
          } else {
            Context ctx;
            ctx = panel.getContext();
            ServiceBinding binding = panel.loggerServiceConnection;
            SensorStore preferences = panel.bluetoothSmartDevice;
            LoaderManagerDelegate loaderManager = panel.serviceHolder;
            // The constructor arguments are also assigned to fields right after construction, all
            // before the controller reaches the container.
            DeviceController deviceController = new DeviceController(ctx, loaderManager, binding, preferences);
            deviceController.context2 = ctx;
            deviceController.database = loaderManager;
            deviceController.bus = binding;
            deviceController.preferences = preferences;

            FragmentManagerDelegate activityMgr = panel.activityHolder;
            ScreenContainer pageContainer = new ScreenContainer(panel.getContext(), activityMgr, deviceController);

            pageContainer.setMapController(panel.mapController);
            pageContainer.setSlideView(panel.slideView);
            pageContainer.setFunctionView(panel.functionView);

            OperationView operationView = panel.operationView;
            // INVISIBLE rather than GONE keeps the operation view's layout space while this page
            // is up.
            operationView.setVisibility(View.INVISIBLE);
            panel.updateMenuButtons();
            panel.hideSubViews();

            // lazy init if not done yet
            if (!pageContainer.ready
                && pageContainer.slideView != null
                && pageContainer.functionView != null) {

              // add spacer with sensor height
              View spacer = new android.widget.Space(pageContainer.getContext());
              // The spacer height is the header's measurement for the Sensors style, so the
              // flipper below it starts under the header and fills the rest.
              int sensorsHeight = pageContainer.functionView.getSensorValue(HeaderStyle.Sensors);
              pageContainer.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sensorsHeight));

              // set up view flipper + general home view
              pageContainer.viewFlipper = new ViewFlipper(pageContainer.getContext());
              pageContainer.addView(pageContainer.viewFlipper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Collaborators for the home view are read back from the container's own fields, not
            // from the local variables above.
            FragmentManagerDelegate acctMgr = pageContainer.header;
            DeviceController ctrl = pageContainer.settings;
              GeneralHomeView home = new GeneralHomeView(pageContainer.getContext(), acctMgr, ctrl);
              home.setMapController(pageContainer.mapController);
              home.setSlideView(pageContainer.slideView);
              home.setFunctionView(pageContainer.functionView);
              pageContainer.viewFlipper.addView(home, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

              // The header is switched to the Sensors style, whose height sized the spacer above,
              // after the home view is added.
              pageContainer.functionView.setType(HeaderStyle.Sensors);
              pageContainer.ready = true;
            }

            // pageActive is cleared before showPage, matching the toggle path of this branch.
            panel.pageActive = false;
            panel.showPage(deviceController, pageContainer, true);
          }
        }
        break;
      }

      case 4: {
        // Nothing is started here directly: a receiver registered for this action on the local
        // broadcaster must handle it, and no result comes back to this listener.
        Intent intent = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
        intent.putExtra("activity", "com.fenmeno.cycling.NoticeActivity");
        intent.putExtra("requestCode", 7010);
        AndroidCompatHelper.getLocalBroadcaster(this.panel.getContext()).sendBroadcast(intent);
        break;
      }
      // Each of these link branches just passes a fixed address to panel.openUrl.
      case 5: { // online manual
        SideMenuView panel = this.panel;
        String option =  "https://vendor.example/manual/online_manual_portal/";
        panel.openUrl(option);
        break;
      }
      case 6: { // faq
        String faqUrl =  "https://www.vendor.example/manual/faq_portal/";
        this.panel.openUrl(faqUrl);
        break;
      }
      case 7: { // website
        SideMenuView panel = this.panel;
        String option = "https://www.vendor.example/";
        panel.openUrl(option);
        break;
      }
      case 8: { // privacy policy
        SideMenuView panel = this.panel;
        String url = ApiEndpoints.privacyUrl;
        String option = "https://www.vendor.example/terms/privacy/";
        panel.openUrl(option);
        break;
      }
      case 9: {
        SideMenuView panel = this.panel;
        // Delegates building to buildTripPage when the trip page is not current.
        if (panel.currentView instanceof PageFlipper) {
          panel.slideView.toggle();
        } else {
          panel.buildTripPage();
        }
        break;
      }
      case 10: {
        SideMenuView panel = this.panel;
        // Follows the same steps as the device-controller branch, without the busy check, using an
        // account controller and page.
        if (panel.currentView instanceof SlideContainerView) {
          panel.slideView.toggle();
          panel.pageActive = false;
          panel.setPageVisible(panel.currentPage, true);
        } else {
          Context ctx = panel.getContext();
          ServiceBinding binding = panel.loggerServiceConnection;
          SensorStore preferences = panel.bluetoothSmartDevice;
          ActivityHolder wifiController = panel.wifiController;
          LoaderManagerDelegate loaderManager = panel.serviceHolder;
          ExternalServiceAccount controller = new ExternalServiceAccount(ctx, loaderManager, binding, preferences);
          // The activity holder is not a constructor argument, so it is set as a field before the
          // controller reaches the page.
          controller.activity2 = wifiController;
          FragmentManagerDelegate activityMgr = panel.activityHolder;
          SlideContainerView page = new SlideContainerView(panel.getContext(), activityMgr, controller);
          page.setSlideView(panel.slideView);
          page.setFunctionView(panel.functionView);
          OperationView operationView = panel.operationView;
          operationView.setVisibility(View.INVISIBLE);
          panel.updateMenuButtons();
          panel.hideSubViews();
          // The attached flag keeps the spacer, flipper and account view from being added twice to
          // the same page.
          if (!page.attached && page.slideView != null && page.functionView != null) {
            View spacer = new Space(page.getContext());
            int sensorsHeight = page.functionView.getSensorValue(HeaderStyle.Sensors);
            page.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sensorsHeight));
            page.flipper = new ViewFlipper(page.getContext());
            page.addView(page.flipper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The account view gets the page's own collaborator fields, not the locals built
            // above.
            FragmentManagerDelegate acctMgr = page.psyHost;
            ExternalServiceAccount acctCtrl = page.host;
            AccountView view = new AccountView(page.getContext(), acctMgr, acctCtrl);
            view.setSlideView(page.slideView);
            view.setFunctionView(page.functionView);
            page.flipper.addView(view, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            page.functionView.setType(HeaderStyle.Sensors);
            page.attached = true;
          }
          panel.pageActive = false;
          panel.showPage(controller, page, true);
        }

        break;
      }
      case 11: { // device
        SideMenuView panel = this.panel;
        // The busy check sits in an else-if, so an already open device page can still be toggled
        // while the flag is set.
        if (panel.currentView instanceof MainPageView) {
          panel.slideView.toggle();
        } else if ((SideMenuView.queryCcStatus(panel) & RideState.FLAG_SPECIAL) != 0) {
          SideMenuView.showCcBusyError(panel);
        } else {
          Context ctx = panel.getContext();
          ServiceBinding binding = panel.loggerServiceConnection;
          SensorStore preferences = panel.bluetoothSmartDevice;
          LoaderManagerDelegate loaderManager = panel.serviceHolder;
          DeviceSettingsManager model = new DeviceSettingsManager(ctx, loaderManager, binding, preferences);
          model.dispatcher3 = binding;
          model.settingStore = preferences;
          ctx.getSharedPreferences("device", Context.MODE_PRIVATE);

          FragmentManagerDelegate activityMgr = panel.activityHolder;
          MainPageView page = new MainPageView(panel.getContext(), activityMgr, model);

          page.setMapController(panel.mapController);
          page.setSlideView(panel.slideView);
          page.setFunctionView(panel.functionView);
          panel.operationView.setVisibility(View.INVISIBLE);
          // The operation view and the list views are passed to the page before setup, because
          // setup copies them from the page into the device view.
          page.setOperationView(panel.operationView);
          page.setFunctionListView(panel.functionListView);
          page.setFunctionLapListView(panel.functionLapListView);
          page.setFunctionSwitchListView(panel.functionSwitchListView);
          page.setPostalAddressListView(panel.altitudePresetListView);
          page.setDestinationItemHeight(panel.destinationItemHeight);
          panel.updateMenuButtons();
          panel.hideSubViews();
          if (!page.initialized && page.slideView != null && page.functionView != null) {
            // The title is set before the flipper and device view are created.
            page.functionView.setTitle(R.string.device);

            // The flipper is created before the spacer but added after it, so the layout order is
            // spacer first, then flipper.
            page.viewFlipper = new ViewFlipper(page.getContext());
            View spacer = new Space(page.getContext());
            int sensorsHeight = page.functionView.getSensorValue(HeaderStyle.Sensors);
            page.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sensorsHeight));
            page.addView(page.viewFlipper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            FragmentManagerDelegate acctMgr = page.controller;
            DeviceSettingsManager settingsContents = page.dataSource;
            DeviceView deviceSettingsView = new DeviceView(page.getContext(), acctMgr, settingsContents);
            deviceSettingsView.setMapController(page.mapController);
            deviceSettingsView.setSlideView(page.slideView);
            deviceSettingsView.setFunctionView(page.functionView);
            deviceSettingsView.setOperationView(page.operationView);
            deviceSettingsView.setFunctionListView(page.functionListView);
            deviceSettingsView.setFunctionLapListView(page.functionLapListView);
            deviceSettingsView.setFunctionSwitchListView(page.functionSwitchListView);
            deviceSettingsView.setPostalAddressListView(page.postalAddressListView);
            deviceSettingsView.setDestinationItemHeight(page.destinationItemHeight);
            // The device view is the flipper's child and reuses every shared view the page
            // received above.
            page.viewFlipper.addView(deviceSettingsView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            if (page.functionView != null) {
              page.functionView.setType(HeaderStyle.Sensors);
            }
            // Marks setup as done so a later pass over this page adds nothing again.
            page.initialized = true;
          }
          panel.showPage(model, page, false);
        }

        break;
      }
      default: {
        SideMenuView panel = this.panel;

        // Any code without its own case ends here and opens the activity header page.
        if (panel.currentView instanceof ActivityHeaderView) {
          panel.slideView.toggle();
        } else {
          Context ctx = panel.getContext();
          ServiceBinding binding = panel.loggerServiceConnection;
          SensorStore preferences = panel.bluetoothSmartDevice;
          LoaderManagerDelegate loaderManager = panel.serviceHolder;
          TripDelegate controller = new TripDelegate(ctx, loaderManager, binding, preferences);
          controller.context = ctx;
          controller.loaderManager = loaderManager;
          controller.deviceLink = preferences;
          FragmentManagerDelegate activityMgr = panel.activityHolder;
          ActivityHeaderView page = new ActivityHeaderView(panel.getContext(), activityMgr, controller);
          page.setSlideView(panel.slideView);
          page.setFunctionView(panel.functionView);
          // The operation height is read before the view is hidden; setup subtracts it when sizing
          // the summary area.
          page.setOperationHeight(panel.operationView.getHeight());
          panel.operationView.setVisibility(View.INVISIBLE);
          panel.updateMenuButtons();
          panel.hideSubViews();

          // The enabled flag stops the spacer and summary view from being added twice.
          if (!page.enabled && page.slideView != null && page.functionView != null) {

            Context spacerC = page.getContext();
            View spacer = new Space(spacerC);
            // This page sizes its spacer from the Title style, not Sensors.
            int titleHeight = page.functionView.getSensorValue(HeaderStyle.Title);
            page.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight));

            // remaining height below the title, excluding the operation area
            int totalHeight = page.slideView.getHeight();
            int titleH = page.functionView.sensorValues[HeaderStyle.Title.ordinal()];
            // Content height is the slide view height minus title and operation heights, for
            // example 1200 - 150 - 200 = 850 pixels. If the slide view has not been laid out yet,
            // getHeight returns 0.
            int contentH = totalHeight - titleH - page.operationHeight;
            Context ovC = page.getContext();
            FragmentManagerDelegate acctMgr = page.deviceSettings;
            TripDelegate settingStore = page.model;
            // The summary view gets the page's own fields, not the locals built above.
            ActivitySummaryView view = new ActivitySummaryView(ovC, acctMgr, settingStore);
            LinearLayout.LayoutParams lpOverview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentH);
            // The summary view gets an explicit height instead of MATCH_PARENT, so it stops above
            // the operation area.
            page.addView(view, lpOverview);

            // The menu button is shown only on this first setup; enabled then blocks any repeat.
            page.showMenuButton();
            page.enabled = true;
          }
          // Like the trip and device pages, this passes false to showPage and leaves pageActive
          // untouched.
          panel.showPage(controller, page, false);
        }

        break;
      }
    }
  }
}
