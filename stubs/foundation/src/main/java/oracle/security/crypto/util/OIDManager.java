// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.util.Hashtable;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A registry of implementation classes, keyed by OID and category (for example
 * "registrationControl" or "infoTypeAndValue"). One manager is the global one.
 */
public class OIDManager
{
    private static volatile OIDManager current = new OIDManager(null);

    /** category -> (OID -> Class) */
    private final Hashtable table = new Hashtable();

    /**
     * Creates a manager that starts with a copy of the mappings of <code>base</code> (which may
     * be null).
     */
    public OIDManager(OIDManager base)
    {
        if (base != null) {
            synchronized (base.table) {
                java.util.Enumeration e = base.table.keys();
                while (e.hasMoreElements()) {
                    Object cat = e.nextElement();
                    table.put(cat, ((Hashtable)base.table.get(cat)).clone());
                }
            }
        }
    }

    /**
     * Returns the global manager; never null.
     */
    public static OIDManager getOIDManager()
    {
        return current;
    }

    /**
     * Installs <code>m</code> as the global manager.
     */
    public static void setOIDManager(OIDManager m)
    {
        if (m == null)
            throw new NullPointerException("OIDManager");
        current = m;
    }

    public void setMapping(ASN1ObjectID oid, String category, Class cls)
    {
        synchronized (table) {
            Hashtable t = (Hashtable)table.get(category);
            if (t == null) {
                t = new Hashtable();
                table.put(category, t);
            }
            t.put(oid, cls);
        }
    }

    /**
     * Returns the class registered for the OID in the category, or null.
     */
    public Class getMapping(ASN1ObjectID oid, String category)
    {
        synchronized (table) {
            Hashtable t = (Hashtable)table.get(category);
            return t == null ? null : (Class)t.get(oid);
        }
    }
}
