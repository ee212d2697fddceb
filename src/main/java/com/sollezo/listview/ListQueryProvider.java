/*
 * Holds the settings a list uses to build its database query (selection, projection, grouping,
 * sort, join, paging, section display and search columns) and carries them through a Parcel. The
 * default and copy constructors derive filterColumns from dbEntity through OmniSearchUtils. The
 * Parcel constructor restores filterColumn and filterColumns exactly as written. writeToParcel and
 * the Parcel constructor must handle the fields in the same order.
 */
package com.sollezo.listview;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.main.OmniSearchUtils;

/**
 * Container for list's query provider. The class implements Parcelable.
 */
public class ListQueryProvider implements Parcelable {

    public String query;
    public String[] projection;
    public String groupBy;
    public String sortOrder;
    public String sectionColumnName;
    public DatabaseEntityAliases dbEntity;
    public DatabaseEntityAliases alias;
    public boolean displaySection;
    public int pageSize;
    public int pageOffset;
    public String entityTitle;
    public boolean disableSearch;
    public String join;

    /**
     * These initializers are only the starting values: both the default constructor and a copy
     * from a non-null model replace filterColumns through initFilterColumns.
     */
    public String filterColumn = EntityColumns.TITLE;
    public String[] filterColumns = {filterColumn};

    /**
     * dbEntity is still null here, so filterColumns comes from getFilterColumnsForEntity(null).
     * Setting dbEntity later does not recompute it unless initFilterColumns is called again.
     */
    public ListQueryProvider() {
        initFilterColumns();
    }

    public final void initFilterColumns() {
        filterColumns = OmniSearchUtils.getFilterColumnsForEntity(dbEntity);
    }

    public static final Parcelable.Creator<ListQueryProvider> CREATOR
            = new Parcelable.Creator<ListQueryProvider>() {
        public ListQueryProvider createFromParcel(Parcel in) {
            return new ListQueryProvider(in);
        }

        public ListQueryProvider[] newArray(int size) {
            return new ListQueryProvider[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        // -1 marks a missing entity alias
        dest.writeInt(dbEntity == null ? -1 : dbEntity.ordinal());
        dest.writeInt(alias == null ? -1 : alias.ordinal());
        dest.writeString(sortOrder);
        dest.writeStringArray(projection);
        dest.writeByte(displaySection ? (byte) 1 : 0);
        dest.writeString(sectionColumnName);
        dest.writeInt(pageSize);
        dest.writeInt(pageOffset);
        dest.writeByte(disableSearch ? (byte) 1 : 0);
        dest.writeString(groupBy);
        dest.writeString(entityTitle);
        dest.writeString(join);
        dest.writeString(filterColumn);
        dest.writeStringArray(filterColumns);
    }

    /**
     * Field values are copied by reference, so the projection array is shared with the model.
     * filterColumn keeps its TITLE default, and filterColumns is recomputed from the copied
     * dbEntity. With a null model, every field keeps its default and filterColumns stays {TITLE}.
     */
    public ListQueryProvider(ListQueryProvider model) {
        if (model != null) {
            query = model.query;
            dbEntity = model.dbEntity;
            alias = model.alias;
            sortOrder = model.sortOrder;
            projection = model.projection;
            displaySection = model.displaySection;
            sectionColumnName = model.sectionColumnName;
            pageSize = model.pageSize;
            pageOffset = model.pageOffset;
            entityTitle = model.entityTitle;
            disableSearch = model.disableSearch;
            groupBy = model.groupBy;
            join = model.join;
            initFilterColumns();
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them; for example, a stored entity
     * value of 3 becomes DatabaseEntityAliases.values()[3], and -1 becomes null.
     */
    public ListQueryProvider(Parcel in) {
        query = in.readString();
        int tmpDbEntity = in.readInt();
        dbEntity = tmpDbEntity == -1 ? null : DatabaseEntityAliases.values()[tmpDbEntity];
        int tmpAlias = in.readInt();
        alias = tmpAlias == -1 ? null : DatabaseEntityAliases.values()[tmpAlias];
        sortOrder = in.readString();
        projection = in.createStringArray();
        displaySection = in.readByte() != 0;
        sectionColumnName = in.readString();
        pageSize = in.readInt();
        pageOffset = in.readInt();
        disableSearch = in.readByte() != 0;
        groupBy = in.readString();
        entityTitle = in.readString();
        join = in.readString();
        filterColumn = in.readString();
        filterColumns = in.createStringArray();
    }
}
