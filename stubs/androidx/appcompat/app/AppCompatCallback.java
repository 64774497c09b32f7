// Stand-in for androidx.appcompat (androidx.appcompat.app): only what this project uses.
package androidx.appcompat.app;

/**
 * Told of action mode events by an AppCompatDelegate; the delegate here starts none.
 */
public interface AppCompatCallback {
}
