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
 * The meaning of data and target depends on kind: 3 holds an object and its "name=value" strings,
 * 6 two synchronized weak maps, 7 a SparseIntArray, and 1 a 768-short array.
 */
public final class TypedHolder implements Callback2 {

    public final int kind;

    public Object data;

    public Object target;

    @Override
    public final void accept(CompletedTask task) {
        ((Map) ((TypedHolder) this.target).target).remove((Callback) this.data);
    }

    public final void addField(Object obj, String str) {
        ((ArrayList) this.data).add(str + "=" + obj);
    }

    public final void attach(Subscriber subscriber) {
        // Links the two objects both ways. The recursive call returns at once because data already
        // equals the subscriber.
        if (((Subscriber) this.data) != subscriber) {
            this.data = subscriber;
            if (subscriber == null || subscriber.holder == this) {
                return;
            }
            subscriber.holder = this;
            attach(subscriber);
        }
    }

    public final void dispatchStatus(boolean z, Status status) {
        HashMap dataCopy;
        HashMap targetCopy;
        // Each map is copied under its own lock, so the callbacks run without holding either lock.
        synchronized ((Map) this.data) {
            dataCopy = new HashMap((Map) this.data);
        }
        synchronized ((Map) this.target) {
            targetCopy = new HashMap((Map) this.target);
        }
        for (Map.Entry entry : (Set<Map.Entry>) dataCopy.entrySet()) {
            // When z is true every entry is notified; otherwise only entries mapped to TRUE are.
            if (z || ((Boolean) entry.getValue()).booleanValue()) {
                Assertions.check(entry.getKey());
                throw null;
            }
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) targetCopy.entrySet()) {
            if (z || ((Boolean) entry2.getValue()).booleanValue()) {
                ((Callback) entry2.getKey()).onResult(new ResultStatus(status));
            }
        }
    }

    @Override
    public final String toString() {
        final int i = this.kind;
        // Only kind 3 formats its fields. For example, target Foo with fields a=1 and b=2 prints
        // "Foo{a=1, b=2}".
        if (i != 3) {
            return super.toString();
        }
        final StringBuilder sb = new StringBuilder(100);
        sb.append(this.target.getClass().getSimpleName());
        sb.append('{');
        int size = ((ArrayList) this.data).size();
        for (int i2 = 0; i2 < size; i2++) {
            sb.append((String) ((ArrayList) this.data).get(i2));
            if (i2 < size - 1) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public TypedHolder(int i) {
        this.kind = i;
        // Kinds other than 6 and 7 leave data and target null.
        switch (i) {
            case 6:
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

    public TypedHolder(Object obj) {
        this.kind = 3;
        Checks.requireNonNullReference(obj);
        this.target = obj;
        this.data = new ArrayList();
    }

    public TypedHolder(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.data = obj2;
    }

    public TypedHolder(String str, Payload payload, KeyStoreMode keyStoreMode) {
        this.kind = 0;
        this.target = str;
        this.data = payload;
    }

    public TypedHolder(Table table) {
        this.kind = 1;
        this.target = table;
        this.data = new short[768];
    }

    public TypedHolder(String str, long j, String str2, String str3, List list, String str4) {
        this.kind = 4;
        this.target = str;
        this.data = list;
    }
}
