package com.sollezo.utils;

import android.app.Activity;
import android.app.Fragment;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.detailview.DetailViewFragment;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.availability.MeetingsAvailabilityFragment;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.editprofile.EditProfileFragment;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.login.ChangePasswordFragment;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.login.LoginFragment;
import com.sollezo.nativenetworking.login.OptInFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.sollezo.nativenetworking.login.ResendCredentialsFragment;
import com.sollezo.nativenetworking.meeting.MeetingsListFragment;
import com.sollezo.nativenetworking.messaging.conversation.ConversationFragment;
import com.sollezo.scan.list.ScansListFragment;

import java.util.Locale;

/**
 * Opens the networking screens (login, profile, attendees, meetings, conversations, scans).
 */
public class NetworkingFragmentUtils {

    private static void show(Activity activity, BaseFragment fragment, Meglink meglink, boolean showSubFragment) {
        if (activity == null) {
            return;
        }
        fragment.setShowSubFragment(showSubFragment && FragmentUtils.isMultiPaneEnabled(activity));
        FragmentLauncher.addFragmentToBackStack(activity, fragment, meglink, true);
    }

    /**
     * The screen for a networking meglink. Without a logged-in attendee it is the sign-up and login
     * screen (open registration) or the login screen, which then goes on to the link; the login
     * screen also for the links that end a verification or password reset. An opted-out attendee
     * gets the opt-in screen for the lists, which then goes on to the link.
     */
    public static BaseFragment getNetworkingFragment(Activity activity, Meglink meglink) {
        String link = meglink.getLink() != null ? meglink.getLink().toLowerCase(Locale.ROOT) : "";
        boolean logged = NetworkingManager.getInstance(activity).isAttendeeLogged();

        if (!logged && AppConfigurationProvider.isNetworkingRegistrationOpen()) {
            return SignUpLoginParentFragment.newInstance(meglink, false);
        }
        if (!logged || link.contains("email_verification_successful")
                || "password-reset-successful".equalsIgnoreCase(meglink.getAction())) {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setRedirectMeglink(meglink);
            return loginFragment;
        }
        if (NetworkingManager.getInstance(activity).isLoggedAttendeeOptedOut() && (meglink.isCollection() || meglink.getUuid() == null
                || link.endsWith("/attendees") || link.endsWith("/meetings"))) {
            return OptInFragment.newInstance(meglink);
        }
        if (link.contains("availability")) {
            return new MeetingsAvailabilityFragment();
        }
        if (link.contains("edit_profile") || link.contains("editprofile")) {
            return new EditProfileFragment();
        }
        // The side menu's links name the list itself (meglink://networking/attendees): its last piece is no uuid.
        boolean list = meglink.isCollection() || meglink.getUuid() == null || link.endsWith("/attendees") || link.endsWith("/meetings");
        // A meeting's news names the meeting as a parameter of the meetings link.
        if (meglink.hasParameter("meeting_uuid")) {
            return DetailViewFragment.getInstance(new Meglink(MeglinkUtils.getDetailViewWithIdentifierMeglink(
                    meglink.getEventIdentifier(), DatabaseEntityAliases.Meeting, meglink.getMeglinkParameterValue("meeting_uuid"))));
        }
        if (link.contains("meeting")) {
            return list ? new MeetingsListFragment() : DetailViewFragment.getInstance(meglink);
        }
        if (link.contains("scan")) {
            return meglink.isCollection() ? new ScansListFragment() : DetailViewFragment.getInstance(meglink);
        }
        return list ? new AttendeesListFragment() : DetailViewFragment.getInstance(meglink);
    }

    public static boolean isNetworkingFragment(Fragment fragment) {
        return fragment instanceof NetworkingBaseFragment
                || fragment instanceof ChangePasswordFragment
                || fragment instanceof ResendCredentialsFragment;
    }

    /**
     * The login screen; after logging in the app goes on to the given meglink.
     */
    public static void openLoginScreen(Activity activity, Meglink meglink) {
        LoginFragment fragment = new LoginFragment();
        fragment.setRedirectMeglink(meglink);
        show(activity, fragment, meglink, false);
    }

    /**
     * The login screen after an access code was refused.
     *
     * @param showSubFragment true to open it in the side pane (two-pane mode)
     */
    public static void openAccessCodeScreen(Activity activity, Meglink meglink, boolean showSubFragment) {
        FragmentUtils.clearFragmentBackStack(activity);
        LoginFragment fragment = new LoginFragment();
        fragment.setRedirectMeglink(meglink);
        show(activity, fragment, meglink, showSubFragment);
    }

    public static void openPasswordResendScreen(Activity activity, Meglink meglink) {
        show(activity, ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.PASSWORD), meglink, false);
    }

    public static void openChangePasswordScreen(Activity activity) {
        show(activity, ChangePasswordFragment.newInstance(), null, true);
    }

    public static void openEditProfileScreen(Activity activity, Meglink meglink) {
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setRedirectMeglink(meglink);
        show(activity, fragment, meglink, true);
    }

    public static void openAvailabilityScreen(Activity activity, Meglink meglink) {
        show(activity, new MeetingsAvailabilityFragment(), meglink, true);
    }

    public static void openAttendeesListScreen(Activity activity) {
        Meglink meglink = new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION);
        show(activity, new AttendeesListFragment(), meglink, false);
    }

    public static void openConversationScreen(Activity activity, Attendee attendee, boolean showSubFragment) {
        if (attendee == null) {
            return;
        }
        ConversationFragment fragment = ConversationFragment.newInstance();
        fragment.setRemoteAttendeeUuid(attendee.getUuid());
        show(activity, fragment, null, showSubFragment);
    }

    public static void openMeetingDetailViewScreen(Activity activity, String meetingUuid, boolean showSubFragment) {
        Meglink meglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.Meeting, meetingUuid));
        show(activity, DetailViewFragment.getInstance(meglink), meglink, showSubFragment);
    }

    public static void openScanDetailViewScreen(Activity activity, Meglink meglink) {
        show(activity, DetailViewFragment.getInstance(meglink), meglink, true);
    }

    /**
     * The logged-in attendee's own detail view, or the login screen when nobody is logged in.
     */
    public static void openMyProfileScreen(Activity activity, Meglink meglink) {
        Attendee attendee = NetworkingManager.getInstance(activity).getLoggedAttendee();
        if (attendee == null) {
            openLoginScreen(activity, meglink);
            return;
        }
        Meglink profileMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityAliases.ATTENDEES, attendee.getUuid()));
        show(activity, DetailViewFragment.getInstance(profileMeglink), profileMeglink, true);
    }
}
