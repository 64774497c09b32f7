// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.b;

import java.util.Date;

/** Stores a Date as its milliseconds since the epoch; null stays null both ways. */
public class d_2 extends f_2<Long, Date> {
    @Override
    public Long getDBValue(Date model) {
        return model == null ? null : model.getTime();
    }

    @Override
    public Date getModelValue(Long data) {
        return data == null ? null : new Date(data);
    }
}
