/*
 * Handles clicks on the server setting page, chosen by kind. Kinds 0, 1 and 5, and every value
 * above 5, open the next page in the parent flipper through a ServerPageFactory of kind 4, 5, 2
 * and 3 respectively. Kind 2 toggles the option and passes the new state to the controller, and
 * kinds 3 and 4 each select one of two MapProvider values.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;

public final class ServerClickListener implements View.OnClickListener {
    public final int kind;
    public final ServerSettingView view;

    public ServerClickListener(ServerSettingView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ServerSettingView settingView = view;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(settingView), false, null, new ServerPageFactory(settingView, 4));
                return;
            }
            case 1: {
                ServerSettingView settingView = view;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(settingView), false, null, new ServerPageFactory(settingView, 5));
                return;
            }
            case 2: {
                ServerSettingView settingView = view;
                settingView.option.toggle();
                // The controller gets the inverse of option.checked as read after toggle(), so a
                // toggle that leaves checked true passes false.
                settingView.controller.setState(!settingView.option.checked, false);
                return;
            }
            case 3:
                ServerSettingView.selectServer(view, MapProvider.FenmenoAtlas);
                return;
            case 4:
                ServerSettingView.selectServer(view, MapProvider.FenmenoAtlasTest);
                return;
            case 5: {
                ServerSettingView settingView = view;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(settingView), false, null, new ServerPageFactory(settingView, 2));
                return;
            }
            default: {
                ServerSettingView settingView = view;
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(settingView), false, null, new ServerPageFactory(settingView, 3));
                return;
            }
        }
    }
}
