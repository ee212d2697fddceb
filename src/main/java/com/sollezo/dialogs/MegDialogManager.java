/*
 * Builds and shows the app's alert dialogs and in-app snackbar notifications, all from one held
 * Context that most methods cast to Activity. Each dialog method checks that context, builds an
 * AlertDialog with the app's dialog theme and localized strings, and calls show() only when the
 * dialog is not already showing and the activity is not finishing. Button callbacks are sent to
 * small helper methods that dismiss or cancel the dialog, navigate through FragmentLauncher or
 * meglinks, log the user out, or record a preference. The snackbar methods share createSnackbar,
 * which picks the anchor view, duration, colors and icon. The action of each snackbar builds a
 * meglink, opens it and dismisses the snackbar. The static reminder dialogs take their own Context
 * or Activity and do not touch the instance state.
 */
package com.sollezo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.menu.MenuManager;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.database.AttendeeQueries;
import com.sollezo.notifications.NotificationUtils;
import com.sollezo.retrofit.NetworkingCall;
import com.sollezo.shortcuts.ShortcutsManager;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.Hashtable;

/**
 * Most instance methods cast the held context to Activity, so a manager should be built with an
 * Activity. A Context that is not an Activity would make those casts throw ClassCastException.
 */
public class MegDialogManager {

	/**
	 * This field is public and not final, so it can be swapped or nulled after construction. That
	 * is why most show methods check it for null before they build anything.
	 */
	public Context context;

	/**
	 * Fetched once in the constructor. A few callbacks also call
	 * MessageManager.getInstance(context) again instead of using this field.
	 */
	public final MessageManager messageManager;

	public MegDialogManager(final Context context) {
		this.context = context;
		messageManager = MessageManager.getInstance(context);
	}

	/**
	 * The message passes through Html.fromHtml, so the localized text may carry simple markup. The
	 * Cancel button has a null listener, which relies on AlertDialog's default of closing on any
	 * button press.
	 */
	public void showRestrictedEventDialog(final Meglink meglink) {
		if(context == null) {
			return;
		}

		final Activity activity = (Activity) context;
		final AlertDialog alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
				.setTitle(LocalizationManager.getString("restricted_event_login_title"))
				.setMessage(Html.fromHtml(LocalizationManager.getString("restricted_event_login_message")))
				.setPositiveButton(LocalizationManager.getString("login"), (dialog, which) -> openLoginScreenForEvent(activity, meglink, dialog, which))
				.setNegativeButton(LocalizationManager.getString("cancel"), null)
				.create();

		// The isFinishing check keeps a window from being attached to an activity that is going
		// away. Adding a window to a dead activity token can throw.
		if(null != alertDialog && !alertDialog.isShowing() && !activity.isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Matches the shape of a dialog click listener so it can be used from the lambda. It only
	 * forwards the meglink that hit the restriction to the login screen opener.
	 */
	public static void openLoginScreenForEvent(final Activity activity, final Meglink meglink, final DialogInterface dialog, final int which) {
		NetworkingFragmentUtils.openLoginScreen(activity, meglink);
	}

	/**
	 * setCancelable(false) turns off back-press and outside-touch dismissal. The user must press
	 * Login or Cancel, and Cancel is the only path that runs resetShortcutSelection.
	 */
	public void showRestrictedMenuSectionOrItemDialog(final Meglink meglink, final String title, final String message) {
		if(context == null) {
			return;
		}

		final Activity activity = (Activity) context;
		final AlertDialog alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
				.setTitle(title)
				.setCancelable(false)
				.setMessage(Html.fromHtml(message))
				.setPositiveButton(LocalizationManager.getString("login"),
						(dialog, which) -> openLoginScreenForSection(activity, meglink, dialog, which))
				.setNegativeButton(LocalizationManager.getString("cancel"),
						(dialog, which) -> resetShortcutSelection(dialog, which))
				.create();

		if(null != alertDialog && !alertDialog.isShowing() && !activity.isFinishing()) {
			alertDialog.show();
		}
	}

	public static void openLoginScreenForSection(final Activity activity, final Meglink meglink, final DialogInterface dialog, final int which) {
		NetworkingFragmentUtils.openLoginScreen(activity, meglink);
	}

	/**
	 * Restores the shortcut that was pre-selected before the restricted item was tapped. The
	 * selection is set before the two broadcasts, so the menu and the shortcuts adapter read the
	 * restored state when they redraw.
	 */
	private void resetShortcutSelection(final DialogInterface dialog, final int which) {
		ShortcutsManager.getInstance(context).setShortcutSelected(ShortcutsManager.getInstance(context).getShortcutMeglinkPreSelected());
		BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_MENU);
		BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
	}

	/**
	 * createSnackbar returns null when there is no context or no anchor view, and the method then
	 * returns quietly. In edit mode the snackbar is built but never shown.
	 */
	public void showSessionReminderSnackbarNotification(final String message, final String meglink, final String messageIdentifier) {
        final Snackbar snackbar = createSnackbar(message, null, R.drawable.menu_icons_sessions_normal);
		
		if(null == snackbar) {
			return;
		}
		
		// Needs an Activity context. This cast runs only after createSnackbar has already
		// confirmed the context is non-null.
		if(FragmentUtils.isEditModeEnabled((Activity) context)) {
			return;
		}
		
		snackbar.setAction(LocalizationManager.getString("show"), view -> openSessionMeglink(meglink, messageIdentifier, snackbar, view));
		snackbar.show();
	}

	/**
	 * Marks the inbox message read by its meglink, then builds a SESSION detail meglink from the
	 * identifier. How the link opens depends on the host: EventsListActivity redirects through
	 * MeglinkUtils, and MainActivity launches a fragment. Any other activity opens nothing, but
	 * the snackbar is still dismissed.
	 */
	private void openSessionMeglink(final String meglink, final String messageIdentifier, final Snackbar snackbar, final View view) {
        MessageManager.getInstance(context).markMessageAsRead(meglink);
        final String sessionMeglink = MeglinkUtils.getDetailViewWithIdentifierMeglink(messageIdentifier, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, meglink);
        if (context instanceof EventsListActivity) {
            MeglinkUtils.redirectToMeglink(context, sessionMeglink);
        } else if (context instanceof MainActivity) {
            FragmentLauncher.handleMeglink((Activity) context, new Meglink(sessionMeglink));
        }
        snackbar.dismiss();
	}

	public void showNetworkingMessageSnackbarNotification(final String attendeeUuid, final String eventUuid, final boolean isCurrentEventMode) {
		// Can return null for an unknown uuid. The text then falls back to the generic new-message
		// string, and the null attendee is carried into the action callback.
		final Attendee attendee = AttendeeQueries.getInstance(context).getAttendeeFromUuid(attendeeUuid);
		final String message = LocalizationManager.getString("new_message");

		// The new_message_from string goes through String.format with the attendee's full name, so
		// that localized string needs a placeholder for the name.
		final Snackbar snackbar = createSnackbar(attendee != null ? String.format(LocalizationManager.getString("new_message_from"), attendee.getFullName()) : message,
				null, R.drawable.menu_icons_q_and_a_normal);

		if(null == snackbar) {
			return;
		}

		if(FragmentUtils.isEditModeEnabled((Activity) context)) {
			return;
		}

		snackbar.setAction(LocalizationManager.getString("show"), (view -> openConversationMeglink(attendee, isCurrentEventMode, eventUuid, snackbar, view)));
		snackbar.show();
	}

	private void openConversationMeglink(final Attendee attendee, final boolean isCurrentEventMode, final String eventUuid, final Snackbar snackbar, final View view) {
		String meglink = null;
		if(null != attendee) {
			final Hashtable<String, String> dictionary = new Hashtable<>();
			dictionary.put("attendee_uuid", attendee.getUuid());
			meglink = MeglinkUtils.getLinkWithParameters("meglink://networking/conversation", dictionary);
			if(!isCurrentEventMode) {
				final Event event = EventsManager.getInstance().getEventWithUuid(eventUuid);
				if(null != meglink && null != event) {
					// String.replace rewrites every occurrence of the scheme text, not just the
					// leading one. The rewrite happens only when the event uuid resolves to a
					// known event.
					meglink = meglink.replace("meglink://", "meglink://events/" + event.getIdentifier() + "/");
				}
			}

			if(null != EventsManager.getInstance().getCurrentEvent() && isCurrentEventMode) {
				meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(meglink);
			}
		}

		FragmentLauncher.handleMeglink((Activity) context, new Meglink(meglink));

		snackbar.dismiss();
	}

	public void showNetworkingMeetingMessageSnackbarNotification(final String meetingUuid, final int state, final String eventUuid, final boolean isCurrentEventMode) {
		// Maps the numeric meeting state to a localized text: 1 new, 2 accepted, 3 declined, and
		// both 4 and 5 cancelled. Any other state gives an empty snackbar message. For example,
		// state 5 shows meeting_cancelled_notification.
		final String state_text = state == 1 ? LocalizationManager.getString("new_meeting_notification") :
				state == 2 ? LocalizationManager.getString("meeting_accepted_notification") :
						state == 3 ? LocalizationManager.getString("meeting_declined_notification") :
								state == 4 || state == 5 ? LocalizationManager.getString("meeting_cancelled_notification") : "";

		final Snackbar snackbar = createSnackbar(state_text, null, R.drawable.menu_icons_meetings_normal);

		if(null == snackbar) {
			return;
		}

		if(FragmentUtils.isEditModeEnabled((Activity) context)) {
			return;
		}

		snackbar.setAction(LocalizationManager.getString("show"),
				(view -> openMeetingMeglink(meetingUuid, isCurrentEventMode, eventUuid, snackbar, view)));
		snackbar.show();
	}

	/**
	 * Follows the same steps as openConversationMeglink, but with a meeting_uuid parameter on the
	 * networking/meetings path. A null meetingUuid likewise leaves the link null.
	 */
	private void openMeetingMeglink(final String meetingUuid, final boolean isCurrentEventMode, final String eventUuid, final Snackbar snackbar, final View view) {
		String meglink = null;

		if(null != meetingUuid) {
			final Hashtable<String, String> dictionary = new Hashtable<>();
			dictionary.put("meeting_uuid", meetingUuid);
			meglink = MeglinkUtils.getLinkWithParameters("meglink://networking/meetings", dictionary);
			if(!isCurrentEventMode) {
				final Event event = EventsManager.getInstance().getEventWithUuid(eventUuid);
				if(null != meglink && null != event) {
					meglink = meglink.replace("meglink://", "meglink://events/" + event.getIdentifier() + "/");
				}
			}

			if(null != EventsManager.getInstance().getCurrentEvent() && isCurrentEventMode) {
				meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(meglink);
			}
		}

		FragmentLauncher.handleMeglink((Activity) context, new Meglink(meglink));

		snackbar.dismiss();
	}

	/**
	 * When a caller icon is given it is shown untinted. Otherwise the email action icon is loaded
	 * and tinted with the notification action color.
	 */
	public void showPushNotificationSnackbar(final String message, final String meglink, final Drawable iconDrawable) {
		final Snackbar snackbar = createSnackbar(message, iconDrawable, R.drawable.action_email);

		if(null == snackbar) {
			return;
		}

		if(FragmentUtils.isEditModeEnabled((Activity) context)) {
			return;
		}

		snackbar.setAction(LocalizationManager.getString("show"),
				(view -> openPushNotificationLink(meglink, snackbar, view)));
		snackbar.show();
	}

	/**
	 * Passing 0 to setSystemUiVisibility clears every system UI flag, so hidden status or
	 * navigation bars come back before the new screen opens. The message is then marked read and
	 * the navigation is logged before the meglink is handed to FragmentLauncher.
	 */
	private void openPushNotificationLink(final String meglink, final Snackbar snackbar, final View view) {
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(0);

		messageManager.markMessageAsReadByMeglink(meglink);
		MessageManager.getInstance(context).markMessageAsReadByMeglink(meglink);

		LoggingUtils.logEvent(context, null, "navigation", "open_notification_link", meglink);
		FragmentLauncher.handleMeglink((Activity) context, new Meglink(meglink));

		snackbar.dismiss();
	}
	
	/**
	 * Anchors on the activity's content view and falls back to the BaseActivity coordinator
	 * layout. It returns null when neither is available, and callers treat that null as "show
	 * nothing". The finished snackbar is returned unshown, so callers can attach their action
	 * first.
	 */
	public final Snackbar createSnackbar(final String message, final Drawable iconDrawable, final int iconDrawableResource) {
		if(null == context) {
			return null;
		}

		View decorView = null;
		if(context instanceof Activity) {
			decorView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		}
		if(null == decorView && context instanceof BaseActivity) {
			decorView = ((BaseActivity) context).getSnackBarCoordinatorLayout();
		}
		if(null == decorView) {
			return null;
		}
		// Uses LENGTH_LONG only when the menu has an inbox item and a current event exists.
		// Otherwise it uses LENGTH_INDEFINITE, which stays until the action or an explicit
		// dismissal.
		final Snackbar snackbar = Snackbar.make(decorView, message, MenuManager.getInstance(context)
                .hasInboxItem() && null != EventsManager.getInstance().getCurrentEvent() ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
		snackbar.setActionTextColor(ColorUtils.getNotificationActionColor());

		if(MenuManager.getInstance(context).hasInboxItem() && null != EventsManager.getInstance().getCurrentEvent()) {
			// Under the same condition, the preset length is replaced by the configured number of
			// seconds converted to milliseconds. For example, a configured 5 gives
			// setDuration(5000).
			snackbar.setDuration(getNotificationDuration() * 1000);
		}
		
		final int backgroundColor = ColorUtils.getNotificationBackgroundColor();
		// A configured color of 0 is treated as unset, and the snackbar keeps its default
		// background.
		if(0 != backgroundColor) {
			snackbar.getView().setBackgroundColor(backgroundColor);
		}
 
		// The Material library's snackbar_text id locates the message TextView, so its text color
		// and leading icon can be styled.
		final TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(ColorUtils.getNotificationTextColor());
		
        Drawable icon;
		if(null != iconDrawable) {
			// mutate() gives this drawable its own state. The tint applied to a resource icon then
			// does not leak into other places that load the same drawable.
			icon = iconDrawable.mutate();
		} else {
			icon = context.getResources().getDrawable(iconDrawableResource).mutate();
			icon.setColorFilter(ColorUtils.getNotificationActionColor(), PorterDuff.Mode.SRC_IN);
		}
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// The padding value is in pixels and sets the gap between the leading icon and the message
		// text.
		textView.setCompoundDrawablePadding(20);

		return snackbar;
	}

	/**
	 * The message is set as plain text, not HTML. The icon is optional, and View opens the meglink
	 * while Cancel only dismisses.
	 */
	public void showPushNotificationDialog(final String message, final String meglink, final Drawable iconDrawable) {
		if(null == context) {
			return;
		}
		
		final Activity activity = (Activity) context;
		final AlertDialog.Builder builder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context));
		builder.setMessage(message);
		if(null != iconDrawable) {
			builder.setIcon(iconDrawable);
		}

		builder.setPositiveButton(LocalizationManager.getString("view"),
				(dialog, which) -> markReadAndOpenMeglink(meglink, dialog, which));

		builder.setNegativeButton(LocalizationManager.getString("cancel"),
				(dialog, which) -> dismissDialog(dialog, which));
		
		final AlertDialog dialog = builder.create();
		if(null != dialog && !dialog.isShowing() && !activity.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * The dialog is dismissed before navigating, so it is already closed even if marking or
	 * launching fails. Any exception from those steps is caught and printed, and does not
	 * propagate out of the click handler.
	 */
	private void markReadAndOpenMeglink(final String meglink, final DialogInterface dialog, final int which) {
		dialog.dismiss();
		try {
			messageManager.markMessageAsReadByMeglink(meglink);
			MessageManager.getInstance(context).markMessageAsReadByMeglink(meglink);
			FragmentLauncher.handleMeglink((Activity) context, new Meglink(meglink));
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	public static void dismissDialog(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

	/**
	 * Returns the duration in seconds. It reads the app configuration when there is no current
	 * event, and the current event's configuration otherwise. createSnackbar calls it only when a
	 * current event exists, so there it always reads the event value.
	 */
	public static int getNotificationDuration() {
        if (null == EventsManager.getInstance().getCurrentEvent()) {
            return AppConfigurationProvider.getNotificationDuration();
        }
        return CurrentEventConfigurationProvider.getNotificationDuration();
    }
	
	/**
	 * Returns without a dialog when the meglink is null, has no event identifier, or names an
	 * event EventsManager does not know. The prompt text is formatted with the resolved event's
	 * title.
	 */
	public void showChangeEventDialog(final Meglink meglink) {
		if (context == null) {
			return;
		}
		if(null == meglink) {
			return;
		}

		final String eventIdentifier = meglink.getEventIdentifier();
		final Event event = null != eventIdentifier ? EventsManager.getInstance().getEventFromIdentifier(eventIdentifier) : null;
		if(null == event) {
			return;
		}

		final AlertDialog alertDialog = new AlertDialog.Builder(StylesAndThemesUtils
				.getAlertDialogTheme(context))
				.setTitle(LocalizationManager.getString("open_event_prompt_title"))
				.setMessage(String.format(LocalizationManager.getString("open_event_prompt_message"), event.getEventTitle()))
				.setPositiveButton(LocalizationManager.getString("yes"),
						(dialog, which) -> openEventsList(meglink, dialog, which))
				.setNegativeButton(LocalizationManager.getString("no"),
						(dialog, which) -> dismissEventDialog(dialog, which))
				.create();

		if (alertDialog != null && !alertDialog.isShowing()) {
			// Unlike the other dialogs, this one also skips showing when the activity is already
			// destroyed, not only when it is finishing.
			if(((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
				return;
			}
			alertDialog.show();
		}
	}

	/**
	 * Dismisses first, then hands the original meglink to the events list launcher so the chosen
	 * event can open it.
	 */
	private void openEventsList(final Meglink meglink, final DialogInterface dialog, final int which) {
		dialog.dismiss();
		FragmentUtils.launchEventsList(context, meglink);
	}

	public static void dismissEventDialog(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

	/**
	 * The alert icon is tinted red when it loads, and the plain resource icon is the fallback. The
	 * logout button runs logoutAndOpenLoginScreen, and Cancel just closes the dialog.
	 */
	public void showCloseNetwokingLogoutDialog(final Meglink meglink) {
		if (context == null) {
			return;
		}

		final Activity activity = (Activity) context;
		final AlertDialog.Builder builder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context));

		Drawable icon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
		if(icon != null) {
			icon.setColorFilter(activity.getResources().getColor(R.color.red_color), PorterDuff.Mode.SRC_IN);
			builder.setIcon(icon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		final AlertDialog logoutDialog = builder
				.setTitle(LocalizationManager.getString("closed_networking_logout_alert_title"))
				.setMessage(LocalizationManager.getString("closed_networking_logout_alert_message"))
				.setPositiveButton(LocalizationManager.getString("menu_section_networking_logout"),
						(dialog, id) -> logoutAndOpenLoginScreen(activity, meglink, dialog, id))
				.setNegativeButton(LocalizationManager.getString("cancel"),
						null)
				.create();

		if(logoutDialog != null && !logoutDialog.isShowing() && !activity.isFinishing()) {
			logoutDialog.show();
		}
	}

	/**
	 * The order is fixed by the code. The user is logged out first, then both networking flags are
	 * set to true, then the login screen opens for the given meglink.
	 */
	public static void logoutAndOpenLoginScreen(final Activity activity, final Meglink meglink, final DialogInterface dialog, final int id) {
		NetworkingLogoutUtils.logoutUser(activity);

		NetworkingManager.getInstance(activity).setAccessCodeAuthenticationSuccessful(true);
		NetworkingManager.getInstance(activity).setAttendeeSignedUpSuccessfully(true);

		NetworkingFragmentUtils.openLoginScreen(activity, meglink);
	}

	/**
	 * Handles clicks by button id inside an anonymous AuthenticationDialog subclass. The entered
	 * password is compared with the configured documents password, exactly or ignoring case
	 * depending on configuration. For example, entering "hall" against a configured "Hall" passes
	 * only when case sensitivity is off.
	 */
	public void showDocumentsAuthenticationDialog(final String uuid, final Meglink meglink) {
        final Activity activity = (Activity) context;
        new AuthenticationDialog(activity, false) {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btnAuthenticationDialogVerify) {
                    final String enteredPassword = getEnteredPassword();
                    final String password = CurrentEventConfigurationProvider.getDocumentsPasswordValue();
                    final boolean caseSensitive = CurrentEventConfigurationProvider.isDocumentsPasswordCaseSensitiveEnabled();

                    final boolean isPasswordValid = caseSensitive ? enteredPassword.equals(password) : enteredPassword.equalsIgnoreCase(password);

                    // On success, documents are marked authenticated for the activity. The meglink
                    // and a ListQueryProvider whose query is the given uuid are then bundled and
                    // passed to FragmentLauncher.
                    if (isPasswordValid) {
                        dismiss();

                        DocumentUtils.setDocumentAuthenticated(activity, true);
                        final ListQueryProvider listQueryProvider = new ListQueryProvider();
                        listQueryProvider.query = uuid;
                        final Bundle bundle = new Bundle();
                        bundle.putParcelable("MEGLINK_BUNDLE", meglink);
                        bundle.putParcelable("QUERY_PROVIDER_BUNDLE", listQueryProvider);
                        FragmentLauncher.handleMeglink(activity, bundle);
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(activity))
                                .setMessage(LocalizationManager.getString("invalid_password_message"))
                                .setPositiveButton(LocalizationManager.getString("ok"), null)
                                .create();
                        // On failure, the dialog's inline error text is cleared and a separate
                        // alert reports the invalid password. The authentication dialog stays open
                        // for another try.
                        setErrorMessage("");

                        if (dialog != null && !dialog.isShowing() && null != activity && !activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                } else if (view.getId() == R.id.btnAuthenticationDialogCancel) {
                    dismiss();
                }
            }
        }.show();
    }

	/**
	 * Uses the same red-tinted alert icon as the logout dialogs. Confirming calls
	 * NetworkingCall.deleteUserProfile, and Cancel only closes the dialog.
	 */
	public void showDeleteUserDialog() {
		if (context == null) {
			return;
		}

		final Activity activity = (Activity) context;
		final AlertDialog.Builder builder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context));
		builder.setTitle(LocalizationManager.getString("delete_user_profile_title"));

		Drawable icon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
		if(icon != null) {
			icon.setColorFilter(activity.getResources().getColor(R.color.red_color), PorterDuff.Mode.SRC_IN);
			builder.setIcon(icon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		// Sollezo-only apps get their own deletion message. Everything else about the dialog is the
		// same.
		final String messageLocalizationKey = AppConfigurationProvider.isSollezoOnly() ? "delete_user_profile_message_sollezo" : "delete_user_profile_message";
		builder.setMessage(LocalizationManager.getString(messageLocalizationKey));
		builder.setPositiveButton(LocalizationManager.getString("delete_user_profile"),
				(dialog, id) -> confirmDeleteUserProfile(activity, dialog, id));
		builder.setNegativeButton(LocalizationManager.getString("cancel"),
				null);

		final AlertDialog alertDialog = builder.create();

		if (alertDialog != null && !alertDialog.isShowing() && !activity.isFinishing()) {
			alertDialog.show();
		}
	}

	public static void confirmDeleteUserProfile(final Activity activity, final DialogInterface dialog, final int id) {
		NetworkingCall.deleteUserProfile(activity);
	}

	/**
	 * When sync is enabled, the dialog uses the simple logout message. Otherwise it uses the full
	 * one. Yes calls NetworkingCall.logoutUser.
	 */
	public void showLogoutDialog() {
		if (context == null) {
			return;
		}

		final Activity activity = (Activity) context;
		final AlertDialog.Builder builder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context));
		builder.setTitle(LocalizationManager.getString("logout_alert_title"));

		Drawable icon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
		if(icon != null) {
			icon.setColorFilter(activity.getResources().getColor(R.color.red_color), PorterDuff.Mode.SRC_IN);
			builder.setIcon(icon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		final String messageLocalizationKey = SyncManager.getInstance(activity).isSyncEnabled() ? "logout_alert_message_simple" : "logout_alert_message";
		builder.setMessage(LocalizationManager.getString(messageLocalizationKey));
		builder.setPositiveButton(LocalizationManager.getString("yes"),
				(dialog, id) -> confirmLogoutUser(activity, dialog, id));
		builder.setNegativeButton(LocalizationManager.getString("cancel"),
				null);

		final AlertDialog alertDialog = builder.create();

		if (alertDialog != null && !alertDialog.isShowing() && !activity.isFinishing()) {
			alertDialog.show();
		}
	}

	public static void confirmLogoutUser(final Activity activity, final DialogInterface dialog, final int id) {
		NetworkingCall.logoutUser(activity);
	}

	/**
	 * The caller supplies the OK listener, so whatever follows the extraction error is decided at
	 * the call site.
	 */
	public void showExtractionCrashDialog(final DialogInterface.OnClickListener onClickListener) {
		if(context == null) {
			return;
		}
		final String title = LocalizationManager.getString("extraction_error_title");
		final String message = LocalizationManager.getString("extraction_error_message");

		final AlertDialog alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(LocalizationManager.getString("ok"), onClickListener)
				.create();

		if(null != alertDialog && !alertDialog.isShowing() && !((Activity) context).isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Only the two buttons record the preference. A back-press or outside-touch cancel calls
	 * neither listener, so the displayed flag is left unchanged.
	 */
	public void showNotificationsDisabledDialog() {
		if (context == null) {
			return;
		}

		final Activity activity = (Activity) context;
		final AlertDialog.Builder builder = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context));
		builder.setTitle(LocalizationManager.getString("notification_disabled_title"));

		Drawable icon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
		if(icon != null) {
			icon.setColorFilter(activity.getResources().getColor(R.color.red_color), PorterDuff.Mode.SRC_IN);
			builder.setIcon(icon);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		builder.setMessage(LocalizationManager.getString("notification_disabled_message"));
		builder.setPositiveButton(LocalizationManager.getString("open_settings_app"),
				(dialog, id) -> openNotificationSettings(activity, dialog, id));
		builder.setNegativeButton(LocalizationManager.getString("cancel"),
				(dialog, id) -> onNotificationsDisabledDismissed(dialog, id));

		final AlertDialog alertDialog = builder.create();

		if (alertDialog != null && !alertDialog.isShowing() && !activity.isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Records the flag as true before leaving for the device notification settings.
	 */
	private void openNotificationSettings(final Activity activity, final DialogInterface dialog, final int id) {
		dialog.dismiss();
		NotificationUtils.setNotificationsDisabledDialogDisplayed(context, true);
		MainUtils.openDeviceNotificationSettings(activity);
	}

	/**
	 * Records the flag as false when the user declines.
	 */
	private void onNotificationsDisabledDismissed(final DialogInterface dialog, final int id) {
		dialog.dismiss();
		NotificationUtils.setNotificationsDisabledDialogDisplayed(context, false);
	}

	/**
	 * Each button settles the WebView's pending certificate error through the handler it was
	 * given. This method does not check context for null before building.
	 */
	public void showOnReceivedSslErrorDialog(final WebView view, final SslErrorHandler handler) {
		final AlertDialog alertDialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
				.setTitle(LocalizationManager.getString("ssl_error_title"))
				.setMessage(LocalizationManager.getString("ssl_error_message"))
				.setPositiveButton(LocalizationManager.getString("continue"),
						(dialog, which) -> proceedSslError(handler, dialog, which))
				.setNegativeButton(LocalizationManager.getString("cancel"),
						(dialog, which) -> cancelSslError(handler, view, dialog, which))
				.create();

		if (alertDialog != null && !alertDialog.isShowing() && !((Activity) context).isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Proceeding tells the WebView to load the page despite the certificate error. The dialog is
	 * then cancelled, not dismissed.
	 */
	public static void proceedSslError(final SslErrorHandler handler, final DialogInterface dialog, final int which) {
		handler.proceed();
		dialog.cancel();
	}

	/**
	 * Cancels the load and clears the WebView's stored SSL preferences, so an earlier decision to
	 * proceed past an error is not reused.
	 */
	public static void cancelSslError(final SslErrorHandler handler, final WebView view, final DialogInterface dialog, final int which) {
		handler.cancel();
		view.clearSslPreferences();
		dialog.cancel();
	}

	/**
	 * Static, so it can be called without a manager instance. The context must still be an
	 * Activity because of the isFinishing cast.
	 */
	public static void showSyncOfflineReminderDialog(final Context context) {
		if(null == context) {
			return;
		}

		final AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
				.setTitle(LocalizationManager.getString("content_sync_offline_reminder_title"))
				.setMessage(LocalizationManager.getString("content_sync_offline_reminder_message"))
				.setPositiveButton(LocalizationManager.getString("ok"), MegDialogManager::cancelOfflineReminder)
				.create();

		if(dialog != null && !dialog.isShowing() && !((Activity) context).isFinishing()) {
			dialog.show();
		}
	}

	public static void cancelOfflineReminder(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}

	/**
	 * Login now opens the profile screen with no meglink and then cancels the dialog. Cancel
	 * closes the dialog without navigating.
	 */
	public static void showSyncLoginReminderDialog(final Activity activity) {
		if(null == activity) {
			return;
		}

		final AlertDialog dialog = new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(activity))
				.setTitle(LocalizationManager.getString("content_sync_login_reminder_title"))
				.setMessage(LocalizationManager.getString("content_sync_login_reminder_message"))
				.setPositiveButton(LocalizationManager.getString("content_sync_login_reminder_login_now"),
						(dialog1, which) -> openMyProfileScreen(activity, dialog1, which))
				.setNegativeButton(LocalizationManager.getString("cancel"),
						(dialog1, which) -> cancelDialog(dialog1, which))
				.create();


		if(dialog != null && !dialog.isShowing() && !activity.isFinishing()) {
			dialog.show();
		}
	}

	public static void cancelDialog(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}

	/**
	 * Navigation happens before the dialog is cancelled.
	 */
	public static void openMyProfileScreen(final Activity activity, final DialogInterface dialog, final int which) {
		NetworkingFragmentUtils.openMyProfileScreen(activity, null);
		dialog.cancel();
	}
}
