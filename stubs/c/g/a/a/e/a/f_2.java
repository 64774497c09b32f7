// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.e.a;

import java.util.ArrayList;
import java.util.List;

/** Condition group: its conditions joined with AND. */
public class f_2 implements p {
    private final List<p> conditions = new ArrayList<>();

    /** A new, empty group. */
    public static f_2 k() {
        return new f_2();
    }

    /** Adds a condition joined with AND. */
    public f_2 a(p condition) {
        conditions.add(condition);
        return this;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        if (conditions.isEmpty()) {
            sql.append("1");
            return;
        }
        sql.append('(');
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            conditions.get(i).appendConditionToQuery(sql, args);
        }
        sql.append(')');
    }
}
