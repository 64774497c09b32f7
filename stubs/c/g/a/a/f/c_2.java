// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.f;

import com.raizlabs.android.dbflow.config.FlowManager;

/** Base of a table's model: saves, updates and deletes itself through its table's adapter. */
public class c_2 {
    @SuppressWarnings("unchecked")
    private h_2<Object> adapter() {
        return (h_2<Object>) FlowManager.getInstanceAdapter(getClass());
    }

    /** Inserts the row, or updates it when a row with the same key exists. */
    public void save() {
        adapter().save(this);
    }

    /** Deletes the row with this model's key. */
    public void delete() {
        adapter().delete(this);
    }

    /** Writes this model to the row with its key; nothing happens when there is none. */
    public void update() {
        adapter().update(this);
    }
}
