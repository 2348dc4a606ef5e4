/*
 * Node of a tree built while assembling JSON-like values: each node links to its parent, holds a
 * fields map created on first use and an items list, and records whether it is keyed or inside an
 * array. A key is first stored in pendingKey and then consumed by commitValue together with the
 * value that follows it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class JsonBuildNode
{
    public LinkedHashMap fields;
    
    public ArrayList items;
    
    public final JsonBuildNode parent;
    
    public final boolean keyed;
    
    public final boolean inArray;
    
    public String pendingKey;

    public JsonBuildNode(final JsonBuildNode parent) {
        this.parent = parent;
        this.inArray = false;
        this.keyed = false;
    }
    
    public JsonBuildNode(final JsonBuildNode parent, final boolean inArray) {
        this.parent = parent;
        this.inArray = inArray;
        this.keyed = true;
    }
    
    // Repeated keys collect their values in a list.
    public final void putValue(final Object value, final String key) {
        final Map fields = this.fields;
        if (fields == null) {
            final LinkedHashMap newFields = new LinkedHashMap();
            this.fields = newFields;
            newFields.put(key, value);
            return;
        }
        final Object previous = fields.put(key, value);
        if (previous != null) {
            Object merged;
            // When the earlier value is itself a List the new value is appended to it rather than
            // wrapped, so a key first given [1,2] and then 3 ends as [1,2,3]; putting 1 then 2
            // under a gives a=[1,2].
            if (previous instanceof List) {
                ((List)previous).add(value);
                merged = previous;
            }
            else {
                final ArrayList<Object> list = new ArrayList<Object>();
                list.add(previous);
                list.add(value);
                merged = list;
            }
            this.fields.put(key, merged);
        }
    }

    public final void commitValue(final Object value) {
        final String pendingKey = this.pendingKey;
        // Throws NullPointerException when no key is pending; the key is cleared before storing so
        // each is used once, and outside inArray mode a repeated key simply overwrites.
        Objects.requireNonNull(pendingKey);
        this.pendingKey = null;
        if (this.inArray) {
            this.putValue(value, pendingKey);
            return;
        }
        LinkedHashMap fields;
        if ((fields = this.fields) == null) {
            fields = new LinkedHashMap();
            this.fields = fields;
        }
        fields.put(pendingKey, value);
    }
}
