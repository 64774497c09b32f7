// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.f;

import android.content.ContentValues;
import android.database.Cursor;

import c.g.a.a.e.a.a.a_2;
import c.g.a.a.e.a.a.b_2;
import c.g.a.a.f.b.f_2;
import c.g.a.a.f.b.g_2;

import com.raizlabs.android.dbflow.config.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model adapter of one table. A table's generated subclass says how a model binds to the insert
 * statement and the content values, how a cursor row loads into a model, and which condition
 * finds the model's row; this class runs the saves, updates, deletes and loads with it.
 */
public abstract class h_2<T> {
    private final c_2 databaseDefinition;

    public h_2(c_2 databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract void bindToInsertStatement(f_2 statement, T model, int start);

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToStatement(f_2 statement, T model);

    public abstract boolean exists(T model, g_2 wrapper);

    public abstract b_2[] getAllColumnProperties();

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract String getInsertStatementQuery();

    public abstract Class<T> getModelClass();

    public abstract c.g.a.a.e.a.f_2 getPrimaryConditionClause(T model);

    public abstract a_2 getProperty(String columnName);

    public abstract String getTableName();

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract T newInstance();

    /** Updates the model's row when it exists, else inserts it. */
    public void save(T model) {
        g_2 database = databaseDefinition.getWritableDatabase();
        if (exists(model, database)) {
            update(model);
        } else {
            insert(model);
        }
    }

    /** Inserts a row through the compiled statement; gives the new row id, or -1. */
    public long insert(T model) {
        f_2 statement = databaseDefinition.getWritableDatabase().compileStatement(getCompiledStatementQuery());
        try {
            bindToStatement(statement, model);
            // Only the new row id is returned here. DBFlow's insert also writes that id into the
            // model's auto-increment field, and this stub never does.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /** Writes every column of the model to its row; false when no row has the model's key. */
    public boolean update(T model) {
        ContentValues values = new ContentValues();
        bindToInsertValues(values, model);
        StringBuilder sql = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
        List<Object> args = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (!first) {
                sql.append(',');
            }
            first = false;
            sql.append(c.g.a.a.e.e_2.d(entry.getKey())).append("=?");
            args.add(entry.getValue());
        }
        sql.append(" WHERE ");
        getPrimaryConditionClause(model).appendConditionToQuery(sql, args);
        return databaseDefinition.getWritableDatabase().executeUpdateDelete(sql.toString(), args) > 0;
    }

    /** Deletes the model's row; false when there was none. */
    public boolean delete(T model) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(getTableName()).append(" WHERE ");
        List<Object> args = new ArrayList<>();
        getPrimaryConditionClause(model).appendConditionToQuery(sql, args);
        return databaseDefinition.getWritableDatabase().executeUpdateDelete(sql.toString(), args) > 0;
    }

    /** Loads every row of the cursor into a new model. */
    public List<T> loadList(Cursor cursor) {
        List<T> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            T model = newInstance();
            loadFromCursor(cursor, model);
            list.add(model);
        }
        return list;
    }

    public c_2 getDatabaseDefinition() {
        return databaseDefinition;
    }
}
