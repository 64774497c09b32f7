// Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): only what this project uses.
package c.g.a.a.b;

/**
 * Type converter: turns a model field of type M into the value D stored in its column and back.
 */
public abstract class f_2<D, M> {
    public abstract D getDBValue(M model);

    public abstract M getModelValue(D data);
}
