// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import c.g.a.a.e.a.a.b_2;
import c.g.a.a.e.a.p;
import c.g.a.a.f.b.g_2;
import c.g.a.a.f.h_2;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A SELECT or DELETE with its WHERE conditions (joined with AND) and its ORDER BY. */
public class Where<T> {
    private final From<T> from;
    private final List<p> conditions;
    private final List<String> orderBy = new ArrayList<>();

    Where(From<T> from, p[] conditions) {
        this.from = from;
        this.conditions = conditions == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(conditions));
    }

    public Where<T> orderBy(b_2 property, boolean ascending) {
        orderBy.add(property.getNameAlias().getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public List<T> queryList() {
        return query(null);
    }

    /** The first row, or null. */
    public T querySingle() {
        List<T> list = query(" LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    public long count() {
        return count(database());
    }

    /** Whether any row matches, asked on the given database. */
    public boolean hasData(g_2 wrapper) {
        return count(wrapper) > 0;
    }

    /** Runs the statement: a DELETE removes the matching rows. */
    public void execute() {
        List<Object> args = new ArrayList<>();
        if (from.kind == From.DELETE) {
            String sql = "DELETE FROM " + adapter().getTableName() + whereClause(args);
            database().executeUpdateDelete(sql, args);
        } else {
            query(null);
        }
    }

    private List<T> query(String limit) {
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(from.columns).append(" FROM ")
                .append(adapter().getTableName()).append(whereClause(args));
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(",", orderBy));
        }
        if (limit != null) {
            sql.append(limit);
        }
        Cursor cursor = database().query(sql.toString(), args);
        try {
            return adapter().loadList(cursor);
        } finally {
            cursor.close();
        }
    }

    private long count(g_2 wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM " + adapter().getTableName() + whereClause(args);
        Cursor cursor = wrapper.query(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereClause(List<Object> args) {
        if (conditions.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" WHERE ");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            conditions.get(i).appendConditionToQuery(sql, args);
        }
        return sql.toString();
    }

    @SuppressWarnings("unchecked")
    private h_2<T> adapter() {
        return (h_2<T>) FlowManager.getInstanceAdapter(from.table);
    }

    private g_2 database() {
        return adapter().getDatabaseDefinition().getWritableDatabase();
    }
}
