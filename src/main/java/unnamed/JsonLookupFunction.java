package unnamed;

import java.util.List;

import org.json.JSONObject;

public final class JsonLookupFunction extends FunctionBase implements Transform {
    public final int variant;
    public final Object source;

    public JsonLookupFunction(int i, Object source) {
        this.variant = i;
        this.source = source;
    }

    @Override
    public final Object apply(Object obj) {
        Object target = this.source;
        // Variant 0 treats source as a JSONObject and looks up the key. Any other variant treats
        // it as a LocalWebViewClient and reads an asset. A mismatched source fails with
        // ClassCastException.
        switch (this.variant) {
            case 0:
                String key = (String) obj;
                Checks.requireNonNullParam(key, "it");
                List<String> list = CategoryIndex.CATEGORIES;
                return Utils.optStringOrEmpty((JSONObject) target, key);
            default:
                String path = (String) obj;
                Checks.requireNonNullParam(path, "path");
                return ((LocalWebViewClient) target).readAsset(path);
        }
    }
}
