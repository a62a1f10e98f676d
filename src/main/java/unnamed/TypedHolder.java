package unnamed;

import android.util.SparseIntArray;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holder whose two untyped fields, data and target, mean different things depending on kind, fixed
 * at construction. Kind 3 holds an object and an ArrayList of "name=value" strings that addField
 * fills and toString formats. Kind 6 holds two synchronized weak maps from listeners to Boolean
 * flags, read by dispatchStatus; accept removes a Callback from such a map through a linked
 * holder. Kinds 7, 0, 1 and 4 only store the values they are built with. Each method casts its
 * fields, so it works only on holders of the matching kind.
 */
public final class TypedHolder implements CompletionListener {

    public final int kind;

    public Object data;

    public Object target;

    @Override
    public final void accept(CompletedTask task) {
        ((Map) ((TypedHolder) this.target).target).remove((Callback) this.data);
    }

    public final void addField(Object value, String name) {
        ((ArrayList) this.data).add(name + "=" + value);
    }

    public final void attach(Subscriber subscriber) {
        // Stores the subscriber and points its holder back at this holder; the recursive call
        // finds data already set and returns, and null just clears data.
        if (this.data != subscriber) {
            this.data = subscriber;
            if (subscriber == null || subscriber.holder == this) {
                return;
            }
            subscriber.holder = this;
            attach(subscriber);
        }
    }

    public final void dispatchStatus(boolean all, Status status) {
        HashMap dataCopy;
        HashMap targetCopy;
        synchronized ((Map) this.data) {
            // Both maps are copied under their own locks and the copies are walked, so callbacks
            // run without holding a lock and may change the maps.
            dataCopy = new HashMap((Map) this.data);
        }
        synchronized ((Map) this.target) {
            targetCopy = new HashMap((Map) this.target);
        }
        for (Map.Entry entry : (Set<Map.Entry>) dataCopy.entrySet()) {
            // When all is true every entry is notified; otherwise only entries mapped to TRUE are.
            if (all || ((Boolean) entry.getValue()).booleanValue()) {
                Assertions.check(entry.getKey());
                throw null;
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) targetCopy.entrySet()) {
            if (all || ((Boolean) entry.getValue()).booleanValue()) {
                ((Callback) entry.getKey()).onResult(new ResultStatus(status));
            }
        }
    }

    @Override
    public final String toString() {
        // Only kind 3 has a custom format; for example, fields a=1 and b=2 on a String target give
        // "String{a=1, b=2}".
        if (this.kind != 3) {
            return super.toString();
        }
        final StringBuilder sb = new StringBuilder(100);
        sb.append(this.target.getClass().getSimpleName());
        sb.append('{');
        int size = ((ArrayList) this.data).size();
        for (int i = 0; i < size; i++) {
            sb.append((String) ((ArrayList) this.data).get(i));
            if (i < size - 1) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public TypedHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                // Weak keys let listeners that are no longer referenced anywhere else drop out of
                // the maps.
                this.data = Collections.synchronizedMap(new WeakHashMap());
                this.target = Collections.synchronizedMap(new WeakHashMap());
                return;
            case 7:
                this.target = DefaultSink.INSTANCE;
                this.data = new SparseIntArray();
                return;
            default:
                return;
        }
    }

    public TypedHolder(Object target) {
        this.kind = 3;
        Checks.requireNonNullReference(target);
        this.target = target;
        this.data = new ArrayList();
    }

    public TypedHolder(Object target, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    public TypedHolder(String name, Payload payload, KeyStoreMode keyStoreMode) {
        this.kind = 0;
        this.target = name;
        this.data = payload;
    }

    public TypedHolder(Table table) {
        this.kind = 1;
        this.target = table;
        // Kind 1 pairs the table with a fresh 768-entry short array.
        this.data = new short[768];
    }

    public TypedHolder(String version, long size, String sha256, String signature, List notes, String url) {
        this.kind = 4;
        // Kind 4 keeps the version as target and the notes list as data.
        this.target = version;
        this.data = notes;
    }
}
