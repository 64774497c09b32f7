// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package com.raizlabs.android.dbflow.sql.language;

import c.g.a.a.e.a.p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A condition on one column: equal to a value, not null, or (not) in a set of values. */
public class Condition implements p {
    private final NameAlias column;
    private String operation;
    private Object value;
    private boolean hasValue;

    private Condition(NameAlias column) {
        this.column = column;
    }

    public static Condition column(NameAlias column) {
        return new Condition(column);
    }

    public Condition eq(Object value) {
        // The value is bound as a ? argument and passed along with the SQL; DBFlow 3 writes the
        // value into the SQL text itself.
        this.operation = "=?";
        this.value = value;
        this.hasValue = true;
        return this;
    }

    public Condition isNotNull() {
        this.operation = " IS NOT NULL";
        this.hasValue = false;
        return this;
    }

    public In in(Collection<?> values) {
        return new In(column, values, false);
    }

    public In notIn(Collection<?> values) {
        return new In(column, values, true);
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        if (operation == null) {
            throw new IllegalStateException("Condition on " + column.getQuery() + " has no operation");
        }
        sql.append(column.getQuery()).append(operation);
        if (hasValue) {
            args.add(value);
        }
    }

    /** column IN (?, ...) or NOT IN; an empty set matches no row (NOT IN: every row). */
    public static class In implements p {
        private final NameAlias column;
        private final List<Object> values;
        private final boolean negated;

        In(NameAlias column, Collection<?> values, boolean negated) {
            this.column = column;
            this.values = new ArrayList<>(values);
            this.negated = negated;
        }

        @Override
        public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
            sql.append(column.getQuery()).append(negated ? " NOT IN (" : " IN (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(values.get(i));
            }
            sql.append(')');
        }
    }
}
