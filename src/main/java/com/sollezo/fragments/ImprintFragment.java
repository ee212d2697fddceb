/*
 * Builds an imprint screen whose header and optional footer each show one of two hard-coded
 * contact sets: a logo, a label, an address block, phone, fax, email and website, plus email and
 * website buttons. initFragment reads an identifier and a title key from a bundle, loads the
 * content list from CurrentEventConfigurationProvider, and derives headerType and footerType from
 * the identifier and the list's first two entries. onCreateView then picks the background and
 * fills the header, and fills the footer only when footerType is not None. Clicks on the phone,
 * email and website views take their target from the view tag, log an event and hand off to
 * ShareUtils or FragmentLauncher. They are ignored when there is no meglink.
 */
package com.sollezo.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.ShareUtils;

import java.util.ArrayList;

/**
 * Shows an imprint page with a header and an optional footer. Each one fills in one of two fixed
 * contact sets, Globit or Sollezo. Call initFragment before onCreateView, because the setup code
 * dereferences headerType.
 */
public class ImprintFragment extends BaseFragment {

    /**
     * Bundle key read by initFragment to choose the header and footer types.
     */
    public static String IDENTIFIER_BUNDLE_KEY = "identifier";

    /**
     * Bundle key read by initFragment for pageTitle, which is a localization key.
     */
    public static String TITLE_BUNDLE_KEY = "title";

    /**
     * Has no None value. headerType stays null until applyHeaderType assigns it.
     */
    public enum HeaderType {
        Sollezo,
        Globit
    }

    public enum FooterType {
        Sollezo,
        Globit,
        None
    }

    /**
     * Content entries are compared with these after trimming and ignoring case.
     */
    public String globitName = "globit";
    public String sollezoName = "sollezo";

    //region First company details
    public String globitEmail = "info@vendor.example";
    public String globitWebsite = "www.vendor.example";
    public String globitUrl = "http://www.vendor.example";
    public String globitPhone = "+00 111111111-0";
    /**
     * This value, not the displayed globitPhone, becomes the phone view's tag and is what onClick
     * passes to ShareUtils.callPhone.
     */
    public String globitPhoneTag = "00001111111110";
    public String globitFax = "+00 111111111-29";
    public String globitAddress = "Example Street 1";
    public String globitCity = "00000 Sample City";
    public String globitCountry = "Germany";
    //endregion

    //region Second company details
    public String sollezoEmail = "eventapp@publisher.example";
    public String sollezoWebsite = "www.publisher.example";
    public String sollezoUrl = "http://www.publisher.example";
    public String contactPerson = "Jane Doe";
    public String sollezoPhone = "+00 22222222222";
    /**
     * Plays the same tag role for the second set as globitPhoneTag does for the first.
     */
    public String sollezoPhoneTag = "00022222222222";
    public String sollezoAddress = "Example Street 2";
    public String sollezoCity = "00000 Sample Town";
    public String sollezoCountry = "Germany";
    //endregion

    public ArrayList<String> contentList;

    /**
     * isHeaderGlobit and getHeaderBackgroundColor dereference this, so any identifier that
     * applyHeaderType does not handle leaves it null and makes setupHeader throw.
     */
    public HeaderType headerType;
    /**
     * Starts as None, so the footer is not built unless applyFooterType picks a type.
     */
    public FooterType footerType = FooterType.None;
    /**
     * A localization key, not display text. onResume resolves it.
     */
    public String pageTitle = null;

    /**
     * Null before loadContentList runs, or whenever the provider returns null.
     */
    public final ArrayList<String> getContentList(){
        return contentList;
    }

    //region Footer
    public final boolean isFooterGlobit(){
        return footerType.equals(FooterType.Globit);
    }
    //endregion

    //region Header
    public final boolean isHeaderGlobit(){
        return headerType.equals(HeaderType.Globit);
    }
    //endregion


    public final void applyFooterType(String identifier){
        // For "meg" and "about_this_app", the footer follows the entry at index 1 of the content
        // list. For example, ["globit", " Sollezo "] gives FooterType.Sollezo. Fewer than two
        // entries, or an unmatched entry, leaves None. Every other identifier always gives None. A
        // null identifier throws in the switch.
        switch (identifier) {
            case "meg":
            case "about_this_app":
                footerType = FooterType.None;
                // With no list, or the footer disabled, the type stays None.
                if (getContentList() == null)
                    return;
                if (!isFooterEnabled())
                    return;
                if(getContentList().size() > 1){
                    if(getContentList().get(1).trim().equalsIgnoreCase(globitName))
                        footerType = FooterType.Globit;
                    else if(getContentList().get(1).trim().equalsIgnoreCase(sollezoName))
                        footerType = FooterType.Sollezo;
                }
                break;
            case "globit":
            case "sollezo":
            default:
                footerType = FooterType.None;
                break;
        }
    }

    /**
     * For "meg" and "about_this_app", the header defaults to Sollezo and becomes Globit only if
     * entry 0 matches globitName. For example, [" GLOBIT"] gives Globit. Identifiers not listed
     * here leave headerType unchanged.
     */
    public final void applyHeaderType(String identifier){
        // A null identifier throws NullPointerException here, as a String switch does.
        switch (identifier) {
            case "meg":
            case "about_this_app":
                headerType = HeaderType.Sollezo;
                if (getContentList() == null)
                    return;
                if(getContentList().size() > 0)
                    if(getContentList().get(0).trim().equalsIgnoreCase(globitName))
                        headerType = HeaderType.Globit;
                break;
            case "sollezo":
                headerType = HeaderType.Sollezo;
                break;
            case "globit":
                headerType = HeaderType.Globit;
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the list on each call. The result may be null.
     */
    public final void loadContentList(){
        contentList = CurrentEventConfigurationProvider.getContentList();
    }

    /**
     * Short-circuits on the config flag. Otherwise it needs a non-null list, which is why
     * applyFooterType checks for null first. For example, with the flag off, ["globit"] gives
     * false and ["globit","sollezo"] gives true.
     */
    public final boolean isFooterEnabled(){
        return CurrentEventConfigurationProvider.isShowFooterEnabled() || getContentList().size() > 1;
    }


    /**
     * Despite its name, the bundle must be non-null and carry the identifier and title keys. The
     * list is loaded first because both apply methods read it.
     */
    public void initFragment(Bundle savedInstanceState) {
        String identifier = savedInstanceState.getString(IDENTIFIER_BUNDLE_KEY);
        this.pageTitle = savedInstanceState.getString(TITLE_BUNDLE_KEY);
        loadContentList();
        applyHeaderType(identifier);
        applyFooterType(identifier);
    }

    /**
     * Every branch reads its target from the tag set during setup: the phone tag field, the email
     * address, or the website URL.
     */
    @Override
    public void onClick(View view) {
        Meglink meglink = getMegLink();

        if (meglink == null)
            return;

        if(view.getId() == R.id.imprint_phone) {
            LoggingUtils.logEvent(this.getActivity(), meglink.getLink(), "export", "phone_call", "imprint");
            ShareUtils.callPhone(this.getActivity(), (String) view.getTag());
        }
        else if(view.getId() == R.id.btnEmail) {
            LoggingUtils.logEvent(this.getActivity(), meglink.getLink(),  "export", "send_email", "imprint");
            String recipientEmailAddress = (String) view.getTag();
            ShareUtils.sendEmail(this.getActivity(), recipientEmailAddress, null);
        }
        else if (view.getId() == R.id.btnWebsite) {
            LoggingUtils.logEvent(this.getActivity(), meglink.getLink(),"navigation", "visit_website","imprint");
            Bundle megLinkBundle = new Bundle();

            megLinkBundle.putString("TITLE_BUNDLE", this.getTitle());
            // The website opens as a new meglink built from the URL tag, titled with this
            // fragment's title.
            megLinkBundle.putParcelable("MEGLINK_BUNDLE", new Meglink((String) view.getTag()));

            FragmentLauncher.handleMeglink(this.getActivity(), megLinkBundle);
        }
    }

    /**
     * The root uses the secondary background only in the Globit app with a Globit footer. Any
     * other case keeps the primary color.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imprint_fragment_layout, container, false);
        int backgroundColor = this.getActivity().getResources().getColor(R.color.primary_background_color);

        //Setting background color
        if (AppConfigurationProvider.isGlobitApp() && footerType.equals(FooterType.Globit))
            backgroundColor = this.getActivity().getResources().getColor(R.color.secondary_background_color);
        view.setBackgroundColor(backgroundColor);

        setupHeader(view);
        // Skips the footer views entirely when the type is None.
        if(footerType != null && !footerType.equals(FooterType.None))
            setupFooter(view);
        return view;
    }

    @Override
    public void onResume() {
        // pageTitle is a localization key; it stays the key, so each resume looks it up once.
        String title = "about_this_app_label";

        if (this.pageTitle != null)
            title = this.pageTitle;

        title = LocalizationManager.getString(title);

        getActivity().setTitle(title);

        // The title is set before the superclass resume runs.
        super.onResume();
    }

    /**
     * The view passed in is the buttons container. Both buttons get the same set's target and tint
     * color.
     */
    public final void setupContactButtons(View header, boolean useGlobitDetails){
        setupEmailButton(header,
                useGlobitDetails
                        ? globitEmail
                        : sollezoEmail,
                useGlobitDetails
                        ? R.color.globit_color
                        : R.color.sollezo_color);
        setupWebsiteButton(header,
                useGlobitDetails
                        ? globitUrl
                        : sollezoUrl,
                useGlobitDetails
                        ? R.color.globit_color
                        : R.color.sollezo_color);
    }

    public final void setupWebsiteButton(View header, String url, int colorId) {
        ImageButton btnWebsite = (ImageButton) header.findViewById(R.id.btnWebsite);
        btnWebsite.setTag(url);
        btnWebsite.setOnClickListener(this);
        // mutate() detaches this drawable from shared state so the tint does not spread to other
        // uses of the same resource. A button without a drawable keeps its tag and listener but is
        // not tinted.
        if (btnWebsite.getDrawable() != null) {
            btnWebsite.getDrawable().mutate();
            btnWebsite.getDrawable().setColorFilter(this.getActivity().getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
        }
    }

    public final void setupEmailButton(View view, String recipientAddress, int colorId) {
        ImageButton btnEmail = (ImageButton) view.findViewById(R.id.btnEmail);
        btnEmail.setTag(recipientAddress);
        btnEmail.setOnClickListener(this);

        if (btnEmail.getDrawable() != null) {
            btnEmail.getDrawable().mutate();
            btnEmail.getDrawable().setColorFilter(this.getActivity().getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The cast expects an ImageView with that id. A missing view throws.
     */
    public final void setViewImage(View rootView, int viewId, int imageDrawable){
        ((ImageView)rootView.findViewById(viewId)).setImageDrawable((this.getActivity().getResources().getDrawable(imageDrawable)));
    }

    public final void setViewText(View rootView, int viewId, String text){
        ((TextView)rootView.findViewById(viewId)).setText(text);
    }

    //region Footer
    public final void setupFooter(View container) {
        // Unlike the header, the footer views are looked up without null checks, so the layout
        // must contain them.
        if(container== null)
            return;
        View footer = container.findViewById(R.id.imprint_footer);
        // The footer is made visible only on this path.
        footer.setVisibility(View.VISIBLE);
        footer.setBackgroundColor(getFooterBackgroundColor());
        int footerLogo = isFooterGlobit()
                ? R.drawable.globit_logo_imprint
                : R.drawable.sollezo_logo_imprint;
        setViewImage(container, R.id.footer_image, footerLogo);
        String footerHeaderText =  LocalizationManager.getString(isFooterGlobit()
                ? "imprint_globit_label"
                : "imprint_sollezo_label");
        setViewText(container, R.id.footer_title, footerHeaderText);
        setupInfo(container.findViewById(R.id.footer_info), isFooterGlobit());
        setupContactButtons(container.findViewById(R.id.footer_buttons), isFooterGlobit());
    }
    //endregion

    //region Header
    public final void setupHeader(View container) {
        if(container== null)
            return;
        // imprint_top is optional and is the only header view checked for null.
        if(container.findViewById(R.id.imprint_top) != null)
            container.findViewById(R.id.imprint_top)
                    .setBackgroundColor(getHeaderBackgroundColor());
        int headerLogo = isHeaderGlobit()
                ? R.drawable.globit_logo_imprint
                : R.drawable.sollezo_logo_imprint;
        setViewImage(container, R.id.imprint_image, headerLogo);

        String headerText =  LocalizationManager.getString(isHeaderGlobit()
                ? "imprint_globit_label"
                : "imprint_sollezo_label");
        setViewText(container, R.id.imprint_title, headerText);
        setupContactButtons(container.findViewById(R.id.imprint_buttons), isHeaderGlobit());


    setupInfo(container.findViewById(R.id.imprint_info), isHeaderGlobit());


    }

    /**
     * With a Globit header and no footer, the result is primary, because the None footer does not
     * match Sollezo.
     */
    public final int getHeaderBackgroundColor() {
        // The header gets the secondary background only when the header is Globit and the footer
        // is Sollezo.
        return headerType.equals(HeaderType.Globit) && footerType.equals(FooterType.Sollezo)
                ? this.getActivity().getResources().getColor(R.color.secondary_background_color)
                : this.getActivity().getResources().getColor(R.color.primary_background_color);
    }
    //endregion

    //region Info
    public final void setupInfo(final View info, boolean isGlobit){
        // Only the Sollezo set shows a contact person. The Globit branch leaves that view's
        // visibility unchanged.
        if(!isGlobit){
            TextView contactPersonText = (TextView) info.findViewById(R.id.contact_person);
            contactPersonText.setVisibility(View.VISIBLE);
            contactPersonText.setText(contactPerson);
        }

        ((TextView) info.findViewById(R.id.imprint_address)).setText(
                isGlobit
                ? globitAddress
                : sollezoAddress);
        ((TextView) info.findViewById(R.id.imprint_city)).setText(
                isGlobit
                ? globitCity
                : sollezoCity);
        ((TextView) info.findViewById(R.id.imprint_country)).setText(
                isGlobit
                ? globitCountry
                : sollezoCountry);

        // The formatted number is only displayed. Calls use the matching tag field set below.
        String phone = isGlobit
                ? globitPhone
                : sollezoPhone;

        String iconPhone = isGlobit
                ? globitPhoneTag
                : sollezoPhoneTag;

        ImageView phoneImage = (ImageView) info.findViewById(R.id.imprint_phone_icon);
        // Unlike the button setup, this dereferences the drawable without a null check, so each
        // icon view here must have one.
        phoneImage.getDrawable().mutate();
        phoneImage.getDrawable().setColorFilter(this.getActivity().getResources().getColor(R.color.secondary_foreground_color), PorterDuff.Mode.SRC_IN);
        // Phone
        TextView tv = (TextView) info.findViewById(R.id.imprint_phone);
        tv.setText(phone);
        tv.setTag(iconPhone);
        tv.setOnClickListener(this);
        // Linkify also turns the displayed number into a phone link, alongside the click listener
        // set above.
        Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);

        // Only the Globit set has a fax number. The other set hides the whole fax row.
        if(!isGlobit) {
            info.findViewById(R.id.imprint_fax_layout).setVisibility(View.GONE);
        }
        else {
            info.findViewById(R.id.imprint_fax_layout).setVisibility(View.VISIBLE);
            ImageView faxImage = (ImageView) info.findViewById(R.id.imprint_fax_icon);
            faxImage.getDrawable().mutate();
            faxImage.getDrawable().setColorFilter(this.getActivity().getResources().getColor(R.color.secondary_foreground_color), PorterDuff.Mode.SRC_IN);
            ((TextView) info.findViewById(R.id.imprint_fax)).setText(globitFax);
        }

        ImageView emailImage = (ImageView) info.findViewById(R.id.imprint_email_icon);
        emailImage.getDrawable().mutate();
        emailImage.getDrawable().setColorFilter(this.getActivity().getResources().getColor(R.color.secondary_foreground_color), PorterDuff.Mode.SRC_IN);
        // Email
        ((TextView) info.findViewById(R.id.imprint_email)).setText(
                isGlobit
                ? globitEmail
                : sollezoEmail);

        ImageView linkImage = (ImageView) info.findViewById(R.id.imprint_website_icon);
        linkImage.getDrawable().mutate();
        linkImage.getDrawable().setColorFilter(this.getActivity().getResources().getColor(R.color.secondary_foreground_color), PorterDuff.Mode.SRC_IN);
        // Website
        TextView linkTv = ((TextView) info.findViewById(R.id.imprint_website));
        // Forced visible each time, whichever set is shown.
        linkTv.setVisibility(View.VISIBLE);
        linkTv.setText(
                isGlobit
                ? globitWebsite
                : sollezoWebsite);
    }
    //endregion

    public final int getFooterBackgroundColor() {
        // Globit gives secondary, and Sollezo gives primary. None never reaches this, because
        // setupFooter is skipped for it.
        return footerType.equals(FooterType.Globit)
                ? this.getActivity().getResources().getColor(R.color.secondary_background_color)
                : this.getActivity().getResources().getColor(R.color.primary_background_color);
    }
}
