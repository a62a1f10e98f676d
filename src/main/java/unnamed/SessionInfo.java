/*
 * Keeps an immutable snapshot of a session's name, role, status, timing and server-supplied JSON
 * data. secondsAllowed derives the remaining time from the stored millisecond timestamps, and
 * toJson turns the snapshot into a compact JSON object that includes that derived value and a
 * trimmed notice list. equals and hashCode cover all eleven fields, so two snapshots match only
 * when every field matches.
 */
package unnamed;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInfo {
    public final String name;
    public final String role;
    public final boolean active;
    public final String kind;
    public final Long untilMs;
    public final long expiresAtMs;
    public final long serverTimeMs;
    public final JSONObject seats;
    public final JSONObject limits;
    public final Set features;
    public final JSONArray notices;
    public SessionInfo(String name, String role, boolean active, String kind, Long untilMs, long expiresAtMs, long serverTimeMs, JSONObject seats, JSONObject limits, Set features, JSONArray notices) {
        super();
        this.name = name;
        this.role = role;
        this.active = active;
        this.kind = kind;
        this.untilMs = untilMs;
        this.expiresAtMs = expiresAtMs;
        this.serverTimeMs = serverTimeMs;
        this.seats = seats;
        this.limits = limits;
        this.features = features;
        this.notices = notices;
    }

    // Seconds left relative to server time, never more than 75.
    public final double secondsAllowed() {
        // Both limits are measured against serverTimeMs, not the device clock. Example:
        // expiresAtMs 100000, serverTimeMs 40000 and an active untilMs of 70000 give d 60 and d1
        // 30, so 30 is returned; when inactive, d1 is 75 and the result is 60. A past expiry
        // yields a negative value.
        double d = (expiresAtMs - serverTimeMs) / 1000.0;
        double d1;
        if (active && (untilMs != null)) {
            d1 = (untilMs.longValue() - serverTimeMs) / 1000.0;
        } else {
            // Without an active until time, only the expiry and the 75-second cap limit the
            // result.
            d1 = 75.0;
        }
        return Math.min(75.0, Math.min(d, d1));
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = (new JSONObject()).put("name", name).put("role", role).put("active", active).put("kind", kind);
        Object untilValue;
        // Absent values are written as JSONObject.NULL so the key is still present in the output.
        if (untilMs == null) {
            untilValue = JSONObject.NULL;
        } else {
            untilValue = untilMs;
        }
        JSONObject withUntil = json.put("until", untilValue).put("secondsAllowed", secondsAllowed());
        Object seatsValue;
        if (seats == null) {
            seatsValue = JSONObject.NULL;
        } else {
            seatsValue = this.seats;
        }
        json = withUntil.put("seats", seatsValue);
        Object limitsValue;
        if (limits == null) {
            limitsValue = JSONObject.NULL;
        } else {
            limitsValue = this.limits;
        }
        json = json.put("limits", limitsValue);
        JSONArray noticeArray = new JSONArray();
        JSONArray noticeList = notices;
        // Only the first five array slots are examined, and skipped slots are not replaced, so
        // fewer than five notices may be emitted.
        if (noticeList != null) {
            int length = noticeList.length();
            int count = Math.min(length, 5);
            for (int index = 0; index < count; index = index + 1) {
                JSONObject notice = noticeList.optJSONObject(index);
                if (notice == null) {
                    continue;
                }
                Object id = notice.opt("id");
                // Notices whose id is missing or not an Integer or Long, such as a Double or a
                // String, are dropped.
                if (!((id instanceof Integer) || (id instanceof Long))) {
                    continue;
                }
                JSONObject entry = (new JSONObject()).put("id", ((Number)id).longValue());
                // optString returns an empty string for a missing key, so title and text are never
                // null here; title is cut with TextHelpers.truncate at 80 and text at 700.
                String title = notice.optString("title");
                Checks.requireNonNullNamed(title, "optString(...)");
                entry = entry.put("title", TextHelpers.truncate(80, title));
                String text = notice.optString("text");
                Checks.requireNonNullNamed(text, "optString(...)");
                noticeArray.put(entry.put("text", TextHelpers.truncate(700, text)));
            }
        }
        JSONObject result = json.put("notices", noticeArray);
        Checks.requireNonNullNamed(result, "put(...)");
        return result;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SessionInfo)) {
            return false;
        }
        // Compares field by field and stops at the first difference; nullable fields go through
        // Checks.equalsNullable.
        SessionInfo sessionInfo = (SessionInfo) object;
        String other = sessionInfo.name;
        if (!Checks.equalsNullable(this.name, other)) {
            return false;
        }
        if (!Checks.equalsNullable(role, sessionInfo.role)) {
            return false;
        }
        if (active != sessionInfo.active) {
            return false;
        }
        if (!Checks.equalsNullable(kind, sessionInfo.kind)) {
            return false;
        }
        if (!Checks.equalsNullable(untilMs, sessionInfo.untilMs)) {
            return false;
        }
        if (expiresAtMs != sessionInfo.expiresAtMs) {
            return false;
        }
        if (serverTimeMs != sessionInfo.serverTimeMs) {
            return false;
        }
        if (!Checks.equalsNullable(seats, sessionInfo.seats)) {
            return false;
        }
        if (!Checks.equalsNullable(limits, sessionInfo.limits)) {
            return false;
        }
        if (!Checks.equalsNullable(features, sessionInfo.features)) {
            return false;
        }
        if (!Checks.equalsNullable(notices, sessionInfo.notices)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int h = 31;
        // Uses the multiplier 31 over the same eleven fields as equals; name, role, kind and
        // features are dereferenced directly and must be non-null here, while the other object
        // fields hash as 0 when null.
        int result = ((this.name.hashCode() * h + role.hashCode()) * h + Boolean.hashCode(active)) * h;
        result = (result + kind.hashCode()) * h;
        Long o = untilMs;
        result = (result + (o == null ? 0 : o.hashCode())) * h;
        result = (result + Long.hashCode(expiresAtMs)) * h;
        result = (result + Long.hashCode(serverTimeMs)) * h;
        result = (result + (seats == null ? 0 : seats.hashCode())) * h;
        result = (result + (limits == null ? 0 : limits.hashCode())) * h;
        result = (result + features.hashCode()) * h;
        return result + (notices == null ? 0 : notices.hashCode());
    }

    @Override
    public final String toString() {
        // Lists every field, including the nested JSON values, in declaration order.
        return "SessionInfo(name=" + name + ", role=" + role + ", active=" + active + ", kind=" + kind + ", untilMs=" + untilMs + ", expiresAtMs=" + expiresAtMs + ", serverTimeMs=" + serverTimeMs + ", seats=" + seats + ", limits=" + limits + ", features=" + features + ", notices=" + notices + ")";
    }
}
