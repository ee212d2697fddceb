package com.sollezo.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.DocumentUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;

/**
 * The event map: opening the map screen on a floor, location or annotation, and the floor map
 * files. A floor (a LOCATION row shown as map) has its map file at
 * {@code maps/<floor uuid>.pdf} in the event's assets folder, or an image
 * ({@code .png}, {@code .jpg}, {@code .jpeg}, {@code .webp}) when the event shows its maps as
 * images (setting {@code maps_as_images} of the event's general package). The files come with
 * the event's data package (folder {@code maps} of {@code android_data}) and are written to the
 * assets folder by the map binaries worker; missing ones are downloaded by the map screen.
 */
public class MapUtils {

    public static final String KEY_FLOOR_POSITION = "KEY_FLOOR_POSITION";
    public static final String KEY_FOCUSING_ANNOTATION = "KEY_FOCUSING_ANNOTATION";
    public static final String KEY_FOCUSING_LOCATION = "KEY_FOCUSING_LOCATION";
    public static final String KEY_MAP_DETAIL_VIEW = "KEY_MAP_DETAIL_VIEW";

    public static final String MAPS_FOLDER = "maps";
    public static final String MAPS_AS_IMAGES_SETTING = "maps_as_images";

    private static final String DATA_PACKAGE = "android_data";
    private static final String[] PDF_EXTENSIONS = {"pdf"};
    private static final String[] IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "webp"};

    /**
     * Opens the map screen. The two uuids may name an annotation and a location in either order
     * (callers differ); the annotation is focused, the location's floor (or the annotation's) is
     * shown first. Without either the map opens on the first floor.
     */
    public static void showInMap(Activity activity, Meglink meglink, DatabaseEntityAliases entity, String firstUuid, String secondUuid) {
        if (activity == null) {
            return;
        }
        AnnotationWrapper annotation = null;
        ContentValues location = null;
        for (String uuid : new String[]{firstUuid, secondUuid}) {
            if (TextUtils.isEmpty(uuid)) {
                continue;
            }
            if (annotation == null) {
                ContentValues values = DBQueriesProvider.getAnnotationQuery(uuid, EntityColumns.UUID, true).toContentValues(activity);
                if (values != null) {
                    annotation = new AnnotationWrapper(values);
                    continue;
                }
            }
            if (location == null) {
                location = DBQueriesProvider.getLocationFirstRowQuery(activity, uuid, EntityColumns.UUID, true).toContentValues(activity);
            }
        }
        // A location (e.g. a room) marked on the map by its own annotation
        if (annotation == null && location != null && !TextUtils.isEmpty(location.getAsString(EntityColumns.ANNOTATION))) {
            ContentValues values = DBQueriesProvider.getAnnotationQuery(location.getAsString(EntityColumns.ANNOTATION), EntityColumns.UUID, true)
                    .toContentValues(activity);
            if (values != null) {
                annotation = new AnnotationWrapper(values);
            }
        }

        MapParentViewFragment fragment = new MapParentViewFragment();
        fragment.setTitle(LocalizationManager.getString("menu_section_your_event_maps"));
        if (annotation != null) {
            fragment.getParameters().putParcelable(KEY_FOCUSING_ANNOTATION, annotation);
        }
        String focusingLocation = location != null ? location.getAsString(EntityColumns.UUID)
                : annotation != null ? annotation.getMapLocationUuid() : null;
        if (focusingLocation != null) {
            fragment.getParameters().putString(KEY_FOCUSING_LOCATION, focusingLocation);
        }
        ContentValues floor = location;
        if (annotation != null && annotation.getMapLocationUuid() != null) {
            floor = DBQueriesProvider.getLocationFirstRowQuery(activity, annotation.getMapLocationUuid(), EntityColumns.UUID, true)
                    .toContentValues(activity);
        }
        if (floor != null && floor.getAsInteger(EntityColumns.MAPFLOOR) != null) {
            fragment.getParameters().putInt(KEY_FLOOR_POSITION, floor.getAsInteger(EntityColumns.MAPFLOOR));
        }
        fragment.getParameters().putBoolean(KEY_MAP_DETAIL_VIEW, entity != DatabaseEntityAliases.MAP && (annotation != null || location != null));

        if (meglink != null && !meglink.showAsFullScreen()) {
            fragment.setShowSubFragment(true);
        }
        FragmentLauncher.addFragmentToBackStack(activity, fragment, meglink, true);
    }

    /**
     * Relative path (in the event's assets folder) of a floor's map file, or null for no floor.
     * Among the image types the one on the device is taken.
     */
    public static String getMapFilePath(Activity activity, ContentValues floor) {
        String uuid = floor != null ? floor.getAsString(EntityColumns.UUID) : null;
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        String[] extensions = showMapsImages(activity) ? IMAGE_EXTENSIONS : PDF_EXTENSIONS;
        for (String extension : extensions) {
            String path = MAPS_FOLDER + "/" + uuid + "." + extension;
            if (DocumentUtils.getLocalFile(path).exists()) {
                return path;
            }
        }
        return MAPS_FOLDER + "/" + uuid + "." + extensions[0];
    }

    /**
     * Whether the current event's floors are images rather than PDF files.
     */
    public static boolean showMapsImages(Context context) {
        Configuration general = getCurrentEventConfiguration(CurrentEventConfigurationProvider.GENERAL_PACKAGE);
        return general != null && general.getValues().optBoolean(MAPS_AS_IMAGES_SETTING, false);
    }

    /**
     * Writes the image map files of the current event's data package (all floors, or the one with
     * the given uuid) to the assets folder. False when there is no event or a file failed.
     */
    public static boolean writeMapImageBinariesToFile(Context context, String floorUuid) {
        return writeMapBinariesToFile(floorUuid, IMAGE_EXTENSIONS);
    }

    /**
     * As {@link #writeMapImageBinariesToFile}, for the PDF map files.
     */
    public static boolean writeMapPdfBinariesToFile(Context context, String floorUuid) {
        return writeMapBinariesToFile(floorUuid, PDF_EXTENSIONS);
    }

    private static boolean writeMapBinariesToFile(String floorUuid, String[] extensions) {
        Configuration data = getCurrentEventConfiguration(DATA_PACKAGE);
        if (data == null) {
            return false;
        }
        File[] sources = new File(data.getPackageDirectory(), MAPS_FOLDER).listFiles();
        if (sources == null) {
            return true;
        }
        boolean success = true;
        for (File source : sources) {
            String extension = FilenameUtils.getExtension(source.getName()).toLowerCase();
            String uuid = FilenameUtils.getBaseName(source.getName());
            if (!source.isFile() || !isOneOf(extension, extensions) || (floorUuid != null && !floorUuid.equals(uuid))) {
                continue;
            }
            File target = DocumentUtils.getLocalFile(MAPS_FOLDER + "/" + uuid + "." + extension);
            try {
                if (!target.exists() || target.length() != source.length() || target.lastModified() < source.lastModified()) {
                    FileUtils.copyFile(source, target);
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    private static boolean isOneOf(String value, String[] values) {
        for (String candidate : values) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Configuration getCurrentEventConfiguration(String packageName) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return event != null ? event.getConfiguration(packageName) : null;
    }

    /**
     * Background of the map and document viewers: the colour, with a soft shadow at the top
     * edge under the toolbar.
     */
    public static LayerDrawable getLayoutBackgroundColor(int color) {
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(60, 0, 0, 0), Color.TRANSPARENT});
        LayerDrawable background = new LayerDrawable(new Drawable[]{new ColorDrawable(color), shadow});
        background.setLayerHeight(1, 24);
        return background;
    }
}
