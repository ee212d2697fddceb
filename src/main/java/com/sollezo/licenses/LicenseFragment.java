package com.sollezo.licenses;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.MainUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseFragment extends BaseFragment {

    public ViewGroup sectionLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = View.inflate(getActivity(), R.layout.license_fragment_layout, null);
        // Any failure during lookup or parsing, including a JSONException from malformed JSON, is
        // printed and swallowed, so the layout is still returned, possibly with no sections.
        try {
            sectionLayout = fragmentLayout.findViewById(R.id.section_layout);
            loadLicenses();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        setTitle(LocalizationManager.getString("licenses"));
        super.onResume();
        configureDrawerIndicatorVisibility(false);
    }

    public final void addLicenseSection(LicenseItem licenseItem) {

        // Returns without adding a section when the fragment is detached, because inflating the
        // section needs the activity.
        if (getActivity() == null) {
            return;
        }

        final View section = View.inflate(getActivity(), R.layout.licenses_section_layout, null);
        TextView title = section.findViewById(R.id.license_title);
        title.setTextColor(ColorUtils.getPrimaryColor());
        title.setText(licenseItem.getTitle());

        if (!TextUtils.isEmpty(licenseItem.getCopyright())) {
            TextView copyright = section.findViewById(R.id.license_copyright);
            copyright.setVisibility(View.VISIBLE);
            copyright.setText("Copyright © " + licenseItem.getCopyright());
        }

        TextView body = section.findViewById(R.id.license_text);
        body.setText(licenseItem.getText());

        if (!TextUtils.isEmpty(licenseItem.getLink())) {
            TextView link = section.findViewById(R.id.license_link);
            link.setVisibility(View.VISIBLE);
            // The movement method is what passes touches on the text to the ClickableSpan; without
            // it taps on the link do nothing.
            link.setMovementMethod(BetterLinkMovementMethod.newInstance());
            link.setLinksClickable(true);
            link.setText(createLinkSpan(licenseItem.getLink()));
        }

        // Index 0 inserts each section at the top, so sections appear in reverse JSON order: items
        // A, B, C are shown as C, B, A.
        sectionLayout.addView(section, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final SpannableString createLinkSpan(final String link) {
        final SpannableString spanString = new SpannableString(link);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(@NotNull View view) {
                // The link opens only when MainUtils reports custom tab support; otherwise the tap
                // is ignored.
                if (MainUtils.isChromeCustomTabsSupported(getActivity())) {
                    MainUtils.openInBrowser(getActivity(), link);
                }
            }

            public void updateDrawState(@NotNull TextPaint ds) {
                super.updateDrawState(ds);
                // Drops the default link underline and draws the link in license_text_color.
                // getActivity() is dereferenced here, so drawing assumes the fragment is attached.
                ds.setUnderlineText(false);
                ds.setColor(getActivity().getResources().getColor(R.color.license_text_color));
            }
        };

        // The span covers the whole string, so the entire link text is tappable.
        spanString.setSpan(clickableSpan, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    public final void loadLicenses() throws JSONException {
        // Clearing first keeps repeated calls from stacking duplicate sections.
        sectionLayout.removeAllViews();

        final String json = readRawResource(getActivity(), R.raw.licenses);
        final List<LicenseItem> licenseItems = parseLicenses(json);

        if (licenseItems == null) {
            return;
        }

        for (LicenseItem item : licenseItems) {
            addLicenseSection(item);
        }
    }

    public final ArrayList<LicenseItem> parseLicenses(String json) throws JSONException {
        ArrayList<LicenseItem> licenseItems = new ArrayList<>();
        // An empty resource string yields an empty list instead of a parse error.
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray licensesJSONArray = jsonObject.getJSONArray("licences");
            for (int i = 0; i < licensesJSONArray.length(); i++) {
                JSONObject licenseJSON = licensesJSONArray.getJSONObject(i);
                final String title = licenseJSON.getString("title");
                final String copyright = licenseJSON.has("copyright") ? licenseJSON.getString("copyright") : null;
                final String text = licenseJSON.getString("text");
                final String link = licenseJSON.has("link") ? licenseJSON.getString("link") : null;
                LicenseItem licenseItem = new LicenseItem(title, copyright, text, link);
                licenseItems.add(licenseItem);
            }
        }
        return licenseItems;
    }

    /**
     * Copies the stream one byte at a time into a buffer, then decodes it with the platform
     * default charset. On IOException whatever was read so far is returned, possibly an empty
     * string.
     */
    public final String readRawResource(Context context, int resourceId) {
        ByteArrayOutputStream rawByteArray = new ByteArrayOutputStream();
        int i;
        try {
            InputStream is = context.getResources().openRawResource(resourceId);

            while ((i = is.read()) != -1) {
                rawByteArray.write(i);
            }

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rawByteArray.toString();
    }
}
