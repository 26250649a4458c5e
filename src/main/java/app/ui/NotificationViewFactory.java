/*
 * Builds the pages of the notification settings screen, one factory per type. Type 0 makes a
 * PercentRadioGroup, type 1 an IntervalSettingView, and any other value a MailServiceSelectorView.
 * accepts reports whether a view belongs to the class this factory's type builds. Each page is a
 * vertical layout inflated into itself, gets the owner's model and shares the owner's
 * functionView.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.fenmeno.cycling.R;

import app.compat.FragmentManagerDelegate;
import app.trip2.BaseController;

public final class NotificationViewFactory implements SlideTarget {

    public final int type;
    public final NotificationSettingsView owner;

    public NotificationViewFactory(NotificationSettingsView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final boolean accepts(View v) {
        switch (type) {
            case 0:
                return (v instanceof PercentRadioGroup);
            case 1:
                return (v instanceof IntervalSettingView);
            default:
                return (v instanceof MailServiceSelectorView);
        }
    }

    @Override
    public final View getContentView() {
        switch (this.type) {
            case 0: {
                NotificationSettingsView owner = this.owner;
                Context context = owner.getContext();
                BaseController model = owner.model;
                PercentRadioGroup view = new PercentRadioGroup(context);
                view.config = model;
                view.setOrientation(LinearLayout.VERTICAL);
                // The value and interval pages start below a general_padding_top gap.
                view.setPadding(0, view.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
                View.inflate(view.getContext(), R.layout.general_notification_value, view);
                view.setFunctionView(owner.functionView);
                return view;
            }
            case 1: {
                NotificationSettingsView owner = this.owner;
                Context context = owner.getContext();
                BaseController model = owner.model;
                IntervalSettingView view = new IntervalSettingView(context);
                view.spec = model;
                view.setOrientation(LinearLayout.VERTICAL);
                view.setPadding(0, view.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
                View.inflate(view.getContext(), R.layout.general_notification_interval, view);
                view.setFunctionView(owner.functionView);
                return view;
            }
            // The mail page gets no top padding and is the only one handed the owner's navigator,
            // alongside the model.
            default: {
                NotificationSettingsView owner = this.owner;
                Context context = owner.getContext();
                FragmentManagerDelegate navigator = owner.navigator;
                BaseController model = owner.model;
                MailServiceSelectorView view = new MailServiceSelectorView(context);
                view.host = navigator;
                view.settingsHost = model;
                view.setOrientation(LinearLayout.VERTICAL);
                View.inflate(view.getContext(), R.layout.general_notification_mail2, view);
                view.setFunctionView(owner.functionView);
                return view;
            }
        }
    }
}
