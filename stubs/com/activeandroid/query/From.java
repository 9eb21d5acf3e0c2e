// Stand-in for ActiveAndroid's From (com.activeandroid.query): the FROM part of a Select or Delete with its
// WHERE, OR and ORDER BY clauses. Clauses may be given in any order and are emitted in SQL order; values are
// bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {
    private final boolean select;
    private final Class<? extends Model> type;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String orderBy;

    From(boolean select, Class<? extends Model> type) {
        this.select = select;
        this.type = type;
    }

    public From where(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return append(" OR ", clause, args);
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * A Select returns its rows as models (an empty list when none match); a Delete deletes the
     * matching rows and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (!select) {
            ActiveAndroid.execSQL(sql(null), args.toArray());
            return null;
        }
        return (List<T>) ActiveAndroid.rawQuery(type, sql(null), args.toArray());
    }

    /**
     * The first row of the Select, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        @SuppressWarnings("unchecked")
        List<T> rows = (List<T>) ActiveAndroid.rawQuery(type, sql("1"), args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    private From append(String operator, String clause, Object[] clauseArgs) {
        where.append(where.length() == 0 ? "" : operator).append('(').append(clause).append(')');
        Collections.addAll(args, clauseArgs);
        return this;
    }

    private String sql(String limit) {
        StringBuilder sql = new StringBuilder(select ? "SELECT *" : "DELETE").append(" FROM ").append(type.getAnnotation(Table.class).name());
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
