package com.sollezo.licenses;

/**
 * One open-source license notice: library title, copyright holder, license text and link
 * (copyright and link may be null).
 */
public class LicenseItem {

    private final String title;
    private final String copyright;
    private final String text;
    private final String link;

    public LicenseItem(String title, String copyright, String text, String link) {
        this.title = title;
        this.copyright = copyright;
        this.text = text;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
