/*
 * Exports a list of scans to a file in one of three text formats, then opens a mail app with that
 * file attached. exportToFile chooses toJSON, toXML or toXLS from the option string. Each of these
 * walks EXPORT_KEYS in order for every scan, reading values through getTextForScanKey. The XML and
 * spreadsheet writers pass every value through escapeXml. Any I/O or JSON failure ends in a toast
 * and a null return.
 */
package com.sollezo.scan;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.dialogs.DialogUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.utils.FileUtils;
import com.sollezo.utils.ShareUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes selected scans to a file in the user data folder ({@code exports/scans_<time>.<ext>}):
 * as a JSON array, as XML, or as an Excel (SpreadsheetML) sheet, one row per scan; the file is then shared by
 * e-mail.
 */
public class ScansExportManager {

    /**
     * The values exportToFile compares against. Any other option, including null, falls through to
     * XLS.
     */
    public static final String JSON_OPTION = "JSON";
    public static final String XML_OPTION = "XML";
    public static final String XLS_OPTION = "XLS";

    /**
     * Exported fields, as Scan.textForKey knows them.
     */
    public static final String[] EXPORT_KEYS = {"academic_degree", "first_name", "last_name", "company_1", "company_2",
            "company_3", "email", "website", "phone", "fax", "street", "zip", "city", "country", "category", "scan_timestamp"};

    /**
     * Holds the application context passed in by getInstance, so an export does not keep an
     * Activity alive.
     */
    public final Context context;

    public ScansExportManager(Context context) {
        this.context = context;
    }

    /**
     * Creates a fresh manager on every call; there is no shared instance and no state beyond the
     * context.
     */
    public static ScansExportManager getInstance(Context context) {
        return new ScansExportManager(context.getApplicationContext());
    }

    /**
     * Writes the scans in the chosen format and hands the file to a mail app.
     *
     * @return the file written, or null on failure
     */
    public File exportToFile(String option, List<Scan> scans) {
        File file = null;
        try {
            String content;
            String extension;
            // equals is called on the constant, so a null option does not throw and selects XLS.
            if (JSON_OPTION.equals(option)) {
                content = toJSON(scans);
                extension = "json";
            } else if (XML_OPTION.equals(option)) {
                content = toXML(scans);
                extension = "xml";
            } else {
                content = toXLS(scans);
                extension = "xls";
            }

            File folder = new File(StorageUtils.getInstance().getUserDataStoragePath(), "exports");
            // A folder that cannot be created becomes an IOException, which goes to the same toast
            // path as a failed write.
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }

            file = new File(folder, "scans_" + System.currentTimeMillis() + "." + extension);
            // Written as UTF-8 to match the encoding the XML and XLS headers declare;
            // try-with-resources closes the stream before the file is attached.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(content);
            }

            ArrayList<Uri> attachments = new ArrayList<>();
            // FileUtils here is the app's own utility, which turns the file into a Uri that the
            // mail app can be granted.
            attachments.add(FileUtils.getUriFromFile(context, file));
            ShareUtils.sendEmail(context, null, LocalizationManager.getString("scans"), null, attachments);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // The file is reported as null even if it was written and only sending failed, so
            // callers treat any failure the same way.
            file = null;
            DialogUtils.showToast(context, LocalizationManager.getString("scans_export_failed"), Toast.LENGTH_LONG);
        }
        return file;
    }

    public String toJSON(List<Scan> scans) throws JSONException {
        JSONArray array = new JSONArray();
        for (Scan scan : scans) {
            JSONObject object = new JSONObject();
            for (String key : EXPORT_KEYS) {
                object.put(key, scan.getTextForScanKey(key));
            }
            array.put(object);
        }
        // Indented by two spaces per level to keep the export readable.
        return array.toString(2);
    }

    public String toXML(List<Scan> scans) {
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scans>\n");
        for (Scan scan : scans) {
            builder.append("  <scan>\n");
            for (String key : EXPORT_KEYS) {
                // Each key is used as an element name as it stands, so EXPORT_KEYS must stay valid
                // XML names; only the values are escaped.
                builder.append("    <").append(key).append('>')
                        .append(escapeXml(scan.getTextForScanKey(key)))
                        .append("</").append(key).append(">\n");
            }
            builder.append("  </scan>\n");
        }
        return builder.append("</scans>\n").toString();
    }

    /**
     * An Excel 2003 XML workbook: a header row with the field names, then one row per scan.
     */
    public String toXLS(List<Scan> scans) {
        // The mso-application instruction lets Excel open the file as a spreadsheet, and the ss
        // namespace is needed for the ss:Type and ss:Name attributes.
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<?mso-application progid=\"Excel.Sheet\"?>\n")
                .append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"")
                .append(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n")
                .append("<Worksheet ss:Name=\"Scans\">\n<Table>\n<Row>");
        // The header row repeats EXPORT_KEYS in the same order as the data cells, which keeps the
        // columns aligned.
        for (String key : EXPORT_KEYS) {
            appendCell(builder, key);
        }
        builder.append("</Row>\n");

        for (Scan scan : scans) {
            builder.append("<Row>");
            for (String key : EXPORT_KEYS) {
                appendCell(builder, scan.getTextForScanKey(key));
            }
            builder.append("</Row>\n");
        }
        return builder.append("</Table>\n</Worksheet>\n</Workbook>\n").toString();
    }

    public static void appendCell(StringBuilder builder, String text) {
        // Every cell is typed String, so values like zip or phone keep their leading zeros and are
        // not turned into numbers.
        builder.append("<Cell><Data ss:Type=\"String\">").append(escapeXml(text)).append("</Data></Cell>");
    }

    public static String escapeXml(String text) {
        // "&" is replaced first so the entities made by the later replacements are not escaped
        // again; otherwise "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
