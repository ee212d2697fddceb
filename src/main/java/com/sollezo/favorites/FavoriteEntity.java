package com.sollezo.favorites;

import com.sollezo.database.DatabaseEntityHelper;

/**
 * One entity group of the favorites overview: its alias, display title and number of items.
 */
public class FavoriteEntity {

    public DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias;
    public String title;
    public int count;

    public FavoriteEntity(DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias, String title, int count) {
        this.databaseEntityAlias = databaseEntityAlias;
        this.title = title;
        this.count = count;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getDatabaseEntityAlias() {
        return databaseEntityAlias;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
