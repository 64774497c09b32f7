// Stand-in for the Conviva Android SDK (legacy API, obfuscated names c.b.*): only what this project uses.
package c.b.a;

/**
 * Client settings: holds the customer key the client is created for.
 */
public class s {

    /** The customer (API) key. */
    public final String customerKey;

    public s(String customerKey) throws u {
        if (customerKey == null || customerKey.isEmpty()) {
            throw new u("Customer key must not be empty");
        }
        this.customerKey = customerKey;
    }
}
