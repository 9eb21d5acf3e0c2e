/*
 * Keeps JSON snapshots in the AppDataEntity table: save adds a new row stamped with the current
 * time rather than replacing one, and get reads back the newest row.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;

public class AppDataEntityDao {
    public static AppDataEntity get() {
        // Sorting newest first lets executeSingle pick the row from the latest save.
        return new Select().from(AppDataEntity.class).orderBy("Timestamp DESC").executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(AppDataEntity.class).where("Timestamp is not null").execute();
    }

    public static void save(String jsonstr) {
        AppDataEntity appDataEntity = new AppDataEntity();
        appDataEntity.timestamp = new Date();
        appDataEntity.json = jsonstr;

        save(appDataEntity);
    }

    public static void save(AppDataEntity appDataEntity) {
        appDataEntity.save();
    }
}
