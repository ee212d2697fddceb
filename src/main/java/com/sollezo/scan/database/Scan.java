/*
 * Holds one scanned contact record, with its name, contact, company, category and sync fields, and
 * turns it into display text and sync payloads. textForKey maps a field key to that field's text,
 * with "" for any missing value, so callers can render fields generically. Name display falls back
 * from the stored full name, to a name composed from its parts, to the scan ID. Category and
 * deletion changes are serialized separately by toCategoryJSONObject and toDeletionJSONObject,
 * each with its own sync timestamp in seconds.
 */
package com.sollezo.scan.database;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.list.ScanCategory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Scan {

    /**
     * Last-resort label in getScanFullName when no name can be built.
     */
    public String scanID;
    public String uuid;
    public String category = null;
    /**
     * Epoch milliseconds; formatScanTimestamp reads it through Calendar.setTimeInMillis.
     */
    public long scanTimestamp = 0L;
    /**
     * Milliseconds of the last category change; sent divided by 1000 by toCategoryJSONObject.
     */
    public long syncCategoryTimestamp = 0L;
    /**
     * Milliseconds of the deletion change; sent divided by 1000, with the deleted flag, by
     * toDeletionJSONObject.
     */
    public long syncDeletionTimestamp = 0L;

    public boolean deleted = false;

    public String etag;

    public String firstName = null;
    public String lastName = null;
    public String fullName = null;
    /**
     * When non-null, getFirstLetter returns this value without looking at lastName.
     */
    public String firstLetter = null;
    public String academicDegree = null;

    public String email = null;
    public String webSite = null;
    public String phone = null;
    public String fax = null;
    public String street = null;
    public String zip = null;
    public String city = null;
    public String country = null;

    public String company1;
    public String company2;
    public String company3;

    /**
     * The scan must be non-null for any non-empty key. A null or empty key and any unrecognised
     * key all give "", so the result is never null for a recognised text field, e.g. "city" with a
     * null city gives "". "scan_timestamp" is the only key that is formatted rather than copied.
     */
    public static String textForKey(String key, Scan scan) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }

        switch (key) {
            case "first_name":
                return scan.getFirstName() != null ? scan.getFirstName() : "";
            case "last_name":
                return scan.getLastName() != null ? scan.getLastName() : "";
            case "academic_degree":
                return scan.getAcademicDegree() != null ? scan.getAcademicDegree() : "";
            case "company_1":
                return scan.getCompany1() != null ? scan.getCompany1() : "";
            case "company_2":
                return scan.getCompany2() != null ? scan.getCompany2() : "";
            case "company_3":
                return scan.getCompany3() != null ? scan.getCompany3() : "";
            case "email":
                return scan.getEmail() != null ? scan.getEmail() : "";
            case "website":
                return scan.getWebSite() != null ? scan.getWebSite() : "";
            case "phone":
                return scan.getPhone() != null ? scan.getPhone() : "";
            case "fax":
                return scan.getFax() != null ? scan.getFax() : "";
            case "street":
                return scan.getStreet() != null ? scan.getStreet() : "";
            case "zip":
                return scan.getZip() != null ? scan.getZip() : "";
            case "city":
                return scan.getCity() != null ? scan.getCity() : "";
            case "country":
                return scan.getCountry() != null ? scan.getCountry() : "";
            case "category":
                return scan.getCategory() != null ? scan.getCategory() : "";
            case "scan_timestamp":
                return scan.formatScanTimestamp();
            default:
                return "";
        }
    }

    public String getAcademicDegree() {
        return academicDegree;
    }

    public String getCompany2() {
        return company2;
    }

    public String getCompany3() {
        return company3;
    }

    /**
     * The fallback letter is computed on each call and not written back to the field, so a later
     * setLastName changes the result.
     */
    public String getFirstLetter(){
        if(firstLetter != null){
            return firstLetter;
        }

        // "*" is the result for a missing last name. "Smith" gives "S", and "X" gives "X".
        String firstLetter = "*";
        // substring(0, 1) cannot fail here because isEmpty has already excluded null and "".
        try {
            if (!TextUtils.isEmpty(getLastName())) {
                firstLetter = getLastName().substring(0, 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return firstLetter;
    }

    public String getFirstName() {
        return firstName;
    }

    public final String getFullName() {
        return fullName;
    }

    // Builds "degree first last" from the parts that are present, unless a full name is given.
    public final String composeName(String fullName, String academicDegree, String firstname, String lastname) {
        if (!TextUtils.isEmpty(fullName)) {
            return fullName;
        }

        String name = "";
        if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {
            name = firstname + " " + lastname;
        }

        if (TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {
            name = lastname;
        }

        if (!TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)) {
            name = firstname;
        }

        // The degree is added only to a non-empty name. ("", "Dr.", "Ann", "Lee") gives "Dr. Ann
        // Lee", but a degree with no first or last name gives "", not "Dr.".
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(academicDegree)) {
            name = academicDegree + " " + name;
        }
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getCity() {
        return city;
    }

    public String getCompany1() {
        return company1;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns null when the scan has no category. Otherwise the category string is converted to a
     * CategoryType and the icon is resolved through ScanCategory.
     */
    public Drawable getDrawable(Context context){
        String category = getCategory();
        if(TextUtils.isEmpty(category)){
            return null;
        }
        ScanCategory scanCategory = new ScanCategory(context, ScanUtils.toCategoryType(category));
        return scanCategory.getDrawable();
    }

    public String getEmail() {
        return email;
    }

    public String getEtag() {
        return etag;
    }

    public String getFax() {
        return fax;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * A stored full name wins over its parts. Otherwise composeName builds one, and if that is
     * also empty the scan ID is shown. For example, a scan with no name fields and ID "A1"
     * displays "A1".
     */
    public String getScanFullName() {

        //get full_name
        String name;
        if(!TextUtils.isEmpty(getFullName())){
            name = getFullName();
        }else {
            // Passing null as the full name makes composeName build the name from the degree,
            // first name and last name.
            name = composeName(null, getAcademicDegree(), getFirstName(), getLastName());
        }

        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return getScanID();
        }
    }

    public String getScanID() {
        return scanID;
    }

    public long getScanTimestamp() {
        return scanTimestamp;
    }

    public String getStreet() {
        return street;
    }

    public long getSyncCategoryTimestamp() {
        return syncCategoryTimestamp;
    }

    public long getSyncDeletionTimestamp() {
        return syncDeletionTimestamp;
    }

    public String getTextForScanKey(String key) {
        return textForKey(key, this);
    }

    public String getUuid() {
        return uuid;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getZip() {
        return zip;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The Calendar only supplies the device's default time zone; the Date it yields has the same
     * millisecond value as scanTimestamp. The pattern gives an ISO-style local time with a zone
     * offset, in the device-language locale.
     */
    public final String formatScanTimestamp() {

        Calendar startUtcDate = Calendar.getInstance(TimeZone.getDefault());
        startUtcDate.setTimeInMillis(scanTimestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", new Locale(LocalizationManager.getDeviceLanguage()));
        formatter.setTimeZone(startUtcDate.getTimeZone());
        return formatter.format(new Date(startUtcDate.getTimeInMillis()));
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setAcademicDegree(String academicDegree) {
        this.academicDegree = academicDegree;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany1(String company1) {
        this.company1 = company1;
    }

    public void setCompany2(String company2) {
        this.company2 = company2;
    }

    public void setCompany3(String company3) {
        this.company3 = company3;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setScanID(String scanID) {
        this.scanID = scanID;
    }

    public void setScanTimestamp(long scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSyncCategoryTimestamp(long syncCategoryTimestamp) {
        this.syncCategoryTimestamp = syncCategoryTimestamp;
    }

    public void setSyncDeletionTimestamp(long syncDeletionTimestamp) {
        this.syncDeletionTimestamp = syncDeletionTimestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Integer division truncates to whole seconds, e.g. 1500 ms becomes 1. If put throws, the
     * exception is printed and the partly filled object is returned, never null. Under org.json
     * rules, a null category leaves the value key out.
     */
    public JSONObject toCategoryJSONObject() {

        JSONObject object = new JSONObject();
        try {
            object.put(ScansManager.TIMESTAMP_KEY, this.getSyncCategoryTimestamp() / 1000);
            object.put(ScansManager.VALUE_KEY, this.getCategory());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Same seconds conversion as toCategoryJSONObject, paired with the current deleted flag rather
     * than the category.
     */
    public JSONObject toDeletionJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put(ScansManager.TIMESTAMP_KEY, this.getSyncDeletionTimestamp() / 1000);
            object.put(ScansManager.DELETED_KEY, this.isDeleted());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}
