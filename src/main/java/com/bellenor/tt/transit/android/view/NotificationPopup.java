/*
 * Shows a notification card with an action button and an optional close button, styled from an
 * INotification and wired to a host through INotificationPopupCallbacks. setNotification copies
 * the text, colors and close-button visibility into the inflated views. The click listeners set in
 * the constructor log an analytics event under GA_CATEGORY, then call the host callback before the
 * notification's own handler.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class NotificationPopup extends LinearLayout {
    public static String GA_CATEGORY = "NotifPopup";

    /**
     * Supplies the content and colors of one popup and reacts to its buttons; the action handler
     * receives the host's activity.
     */
    public interface INotification {
        CharSequence getText();
        int getBgColor();
        int getFgColor();
        String getGoogleAnalyticsLabel();
        boolean getShowCloseBtn();
        void onBtnActionClick(FragmentActivity activity, NotificationPopup notifPopup);
        void onBtnCloseClick(NotificationPopup notifPopup);
    }

    public interface INotificationPopupCallbacks {
        FragmentActivity getActivity();
        void onBtnActionClick(NotificationPopup notificationPopup);
        void onBtnCloseClick(NotificationPopup notificationPopup);
    }

    private INotification notification;
    private INotificationPopupCallbacks notificationPopupCallbacks;

    private final View card;
    private final Button btnAction;
    private final ImageButton btnClose;


    public NotificationPopup(Context context) {
        this(context, null);
    }

    public NotificationPopup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.notification_popup, this);

        setOrientation(LinearLayout.VERTICAL);

        card = findViewById(R.id.card);
        btnAction = (Button)findViewById(R.id.btn_action);
        btnClose = (ImageButton)findViewById(R.id.btn_close);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
				// An action tap needs both a notification and a host, since the host supplies the
				// activity passed to the notification; if either is missing, the tap does nothing,
				// not even logging.
				if (notification != null && notificationPopupCallbacks != null) {
					GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", notification.getGoogleAnalyticsLabel(), 0);
					notificationPopupCallbacks.onBtnActionClick(NotificationPopup.this);
					notification.onBtnActionClick(notificationPopupCallbacks.getActivity(), NotificationPopup.this);
				}
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
				// A close tap needs only a notification; the host callback is optional, and the
				// notification's own handler runs either way.
				if (notification != null) {
					GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", notification.getGoogleAnalyticsLabel(), 0);
					if (notificationPopupCallbacks != null) {
						notificationPopupCallbacks.onBtnCloseClick(NotificationPopup.this);
					}
					notification.onBtnCloseClick(NotificationPopup.this);
				}
            }
        });
    }

    public void setNotification(INotification notification) {
        // Reapplies the views only when the new notification differs according to
        // EqualsUtils.equalsCheckNull. The getters below are called on it, so it must not be null
        // once it passes that check.
        if (!EqualsUtils.equalsCheckNull(this.notification, notification)) {
            this.notification = notification;

            btnAction.setText(notification.getText());
            card.setBackgroundColor(notification.getBgColor());
            btnAction.setTextColor(notification.getFgColor());
			// The close icon is tinted with the same foreground color as the button text.
			ImageViewCompat.setImageTintList(btnClose, ColorStateList.valueOf(notification.getFgColor()));
            btnClose.setVisibility(notification.getShowCloseBtn() ? VISIBLE : GONE);
        }
    }

    public void setNotificationPopupCallbacks(INotificationPopupCallbacks notificationPopupCallbacks) {
        // Listeners read this field at tap time, so it can be set before or after the
        // notification.
        this.notificationPopupCallbacks = notificationPopupCallbacks;
    }
}
