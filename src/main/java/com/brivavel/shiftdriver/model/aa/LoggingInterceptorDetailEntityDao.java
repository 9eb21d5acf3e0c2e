/*
 * Reads and writes log detail rows keyed by ParentId; get returns only the newest row for a
 * parent, since several rows may share one ParentId.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.query.Select;

public class LoggingInterceptorDetailEntityDao {
    public static LoggingInterceptorDetailEntity get(Long parentId) {
        LoggingInterceptorDetailEntity entity = new Select().from(LoggingInterceptorDetailEntity.class).where("ParentId = ?", parentId).orderBy("Timestamp DESC").executeSingle();
        return entity;
    }

    public static void save(LoggingInterceptorDetailEntity entity) {
        entity.save();
    }
}
