/*
 * Reads logged request rows newest first and splits them by whether the URI contains
 * "/crumbs/new". Between them, the two filtered lists hold every row, and each keeps the
 * descending timestamp order.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class LoggingInterceptorEntityDao {
    public static List<LoggingInterceptorEntity> getAllTimestampDesc() {
        List<LoggingInterceptorEntity> entities = new Select().from(LoggingInterceptorEntity.class).orderBy("Timestamp DESC").execute();
        return entities;
    }

    /**
     * Filtering happens in memory after the whole table is loaded, not in SQL.
     */
    public static List<LoggingInterceptorEntity> getAllTimestampDescCrumbs() {
        List<LoggingInterceptorEntity> entities = new ArrayList<>();
        for (LoggingInterceptorEntity entity : getAllTimestampDesc()) {
            // Matches the substring anywhere in the URI, so a host prefix or query string does not
            // change the result.
            if (entity.uri.contains("/crumbs/new")) {
                entities.add(entity);
            }
        }
        return entities;
    }

    public static List<LoggingInterceptorEntity> getAllTimestampDescNoCrumbs() {
        List<LoggingInterceptorEntity> entities = new ArrayList<>();
        for (LoggingInterceptorEntity entity : getAllTimestampDesc()) {
            if (!entity.uri.contains("/crumbs/new")) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Returns the row id that Model.save gives back.
     */
    public static Long save(LoggingInterceptorEntity entity) {
        return entity.save();
    }
}
