package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogLoader {
    public final ApiClient client;
    public final AuthSession settings;
    public final BookStore bookStore;
    public final Map fingerprints;
    public final DeviceKeyManager deviceKeyManager;
    public volatile CategoryIndex cache;

    public CatalogLoader(ApiClient client, AuthSession settings, BookStore bookStore, Map fingerprints, DeviceKeyManager deviceKeyManager) {
        this.client = client;
        this.settings = settings;
        this.bookStore = bookStore;
        this.fingerprints = fingerprints;
        this.deviceKeyManager = deviceKeyManager;
    }

    public final CategoryIndex load(boolean force) throws JSONException, ApiException {
        CategoryIndex current = this.cache;
        if (current != null && !force) {
            return current;
        }
        String token = settings.token;
        if (token.length() == 0) {
            throw new ApiException("SIGN_IN_REQUIRED", 401, 0, "", "");
        }
        JSONObject response = ApiClient.request(client, "catalog", token, null, 4);
        Map fingerprintMap = this.fingerprints;
        Checks.requireNonNullParam(fingerprintMap, "fingerprints");
        JSONArray entries = response.optJSONArray("items");
        if (entries == null) {
            throw new ApiException("CATALOG_INVALID", 502, 0, "", "");
        }
        HashSet<String> seenIds = new HashSet<>();
        HashSet<String> seenKeys = new HashSet<>();
        ArrayList<CatalogItem> items = new ArrayList<>(entries.length());
        int length = entries.length();
        for (int i = 0; i < length; i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                throw new ApiException("CATALOG_INVALID", 502, 0, "", "");
            }
            String remoteId = Utils.optStringOrEmpty(entry, "remoteId");
            JSONObject pkg = entry.optJSONObject("package");
            // remote ids are 64 lowercase hex characters
            boolean validId = remoteId.length() == 64;
            for (int k = 0; validId && k < remoteId.length(); k++) {
                if (!TextHelpers.containsChar("0123456789abcdef", remoteId.charAt(k))) {
                    validId = false;
                }
            }
            if (!validId || !seenIds.add(remoteId) || pkg == null || pkg.optLong("bytes", -1L) <= 0L
                    || Utils.optStringOrEmpty(pkg, "sha256").length() != 64) {
                throw new ApiException("CATALOG_INVALID", 502, 0, "", "");
            }
            String documentFormat = Utils.optStringOrEmpty(entry, "documentFormat");
            Locale locale = Locale.ROOT;
            Checks.requireNonNullNamed(locale, "ROOT");
            String format = documentFormat.toLowerCase(locale);
            Checks.requireNonNullNamed(format, "toLowerCase(...)");
            String type = Utils.optStringOrEmpty(entry, "documentType").toLowerCase(locale);
            Checks.requireNonNullNamed(type, "toLowerCase(...)");
            String kind;
            if (format.equals("guideline") || type.equals("guideline")) {
                kind = "guideline";
            } else if (format.equals("pdf") || type.startsWith("pdf")) {
                kind = "pdf";
            } else {
                kind = "board";
            }
            String guidelineSection = Utils.getGuidelineSection(entry, kind);
            JSONObject presentation = entry.optJSONObject("presentation");
            JSONObject presentationOut;
            if (presentation != null) {
                presentationOut = new JSONObject();
                JSONObject folder = presentation.optJSONObject("folder");
                if (folder != null) {
                    Object folderIdValue = folder.opt("id");
                    String folderId = folderIdValue instanceof String ? (String) folderIdValue : null;
                    JSONObject folderOut = null;
                    if (folderId != null && CategoryIndex.ID_PATTERN.matches(folderId)) {
                        JSONObject labels = folder.optJSONObject("labels");
                        if (labels != null) {
                            JSONObject labelsOut = new JSONObject();
                            // every language needs a short label without control characters
                            boolean labelsValid = true;
                            for (String language : CollectionUtils.asList("fa", "tr", "en")) {
                                Object labelValue = labels.opt(language);
                                String label = labelValue instanceof String ? (String) labelValue : null;
                                String trimmed = label != null ? TextHelpers.trim(label).toString() : null;
                                boolean valid = trimmed != null && trimmed.length() != 0
                                        && trimmed.codePointCount(0, trimmed.length()) <= 60;
                                for (int k = 0; valid && k < trimmed.length(); k++) {
                                    if (Character.isISOControl(trimmed.charAt(k))) {
                                        valid = false;
                                    }
                                }
                                if (!valid) {
                                    labelsValid = false;
                                    break;
                                }
                                labelsOut.put(language, trimmed);
                            }
                            if (labelsValid) {
                                folderOut = new JSONObject().put("id", folderId).put("labels", labelsOut);
                            }
                        }
                    }
                    if (folderOut != null) {
                        presentationOut.put("folder", folderOut);
                    }
                }
                JSONObject icon = presentation.optJSONObject("icon");
                if (icon != null) {
                    Object iconIdValue = icon.opt("id");
                    String iconId = iconIdValue instanceof String ? (String) iconIdValue : null;
                    JSONObject iconOut = null;
                    if (iconId != null && CategoryIndex.ID_PATTERN.matches(iconId)) {
                        JSONArray paths = icon.optJSONArray("paths");
                        if (paths != null && 1 <= paths.length() && paths.length() < 9) {
                            JSONArray pathsOut = new JSONArray();
                            boolean pathsValid = true;
                            int pathCount = paths.length();
                            pathLoop:
                            for (int k = 0; k < pathCount; k++) {
                                JSONObject path = paths.optJSONObject(k);
                                if (path == null) {
                                    pathsValid = false;
                                    break;
                                }
                                Object dValue = path.opt("d");
                                String d = dValue instanceof String ? (String) dValue : null;
                                if (d == null || d.length() < 2 || d.length() >= 513 || !CategoryIndex.PATH_PATTERN.matches(d)) {
                                    pathsValid = false;
                                    break;
                                }
                                JSONObject pathOut = new JSONObject().put("d", d);
                                for (String styleKey : CollectionUtils.asList("fill", "stroke")) {
                                    if (path.has(styleKey)) {
                                        Object styleValue = path.opt(styleKey);
                                        String style = styleValue instanceof String ? (String) styleValue : null;
                                        if (style == null || !CategoryIndex.STYLE_PATTERN.matches(style)) {
                                            pathsValid = false;
                                            break pathLoop;
                                        }
                                        pathOut.put(styleKey, style);
                                    }
                                }
                                if (path.has("strokeWidth")) {
                                    Object widthValue = path.opt("strokeWidth");
                                    Number number = widthValue instanceof Number ? (Number) widthValue : null;
                                    if (number == null) {
                                        pathsValid = false;
                                        break;
                                    }
                                    double doubleValue = number.doubleValue();
                                    if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue) || doubleValue <= 0.0d || doubleValue > 6.0d) {
                                        pathsValid = false;
                                        break;
                                    }
                                    pathOut.put("strokeWidth", doubleValue);
                                }
                                pathsOut.put(pathOut);
                            }
                            if (pathsValid) {
                                iconOut = new JSONObject().put("id", iconId).put("paths", pathsOut);
                            }
                        }
                    }
                    if (iconOut != null) {
                        presentationOut.put("icon", iconOut);
                    }
                }
                if (presentationOut.length() <= 0) {
                    presentationOut = null;
                }
            } else {
                presentationOut = null;
            }
            String fingerprint = Utils.optStringOrEmpty(entry, "contentComparisonFingerprint");
            if (fingerprint.length() == 0) {
                fingerprint = (String) fingerprintMap.get(Utils.optStringOrEmpty(entry, "documentIdentity"));
                if (fingerprint == null) {
                    fingerprint = "";
                }
            }
            if (fingerprint.length() > 0) {
                JSONObject folderInfo = presentationOut != null ? presentationOut.optJSONObject("folder") : null;
                String folderKey = folderInfo != null ? folderInfo.getString("id") : null;
                if (folderKey == null) {
                    folderKey = guidelineSection.equals("thermistor") ? guidelineSection : "";
                }
                // skip entries whose content was already listed
                if (!seenKeys.add(CollectionUtils.joinToString(CollectionUtils.asList(Utils.optStringOrEmpty(entry, "brand"), Utils.optStringOrEmpty(entry, "series"), Utils.optStringOrEmpty(entry, "modelGroup"), Utils.optStringOrEmpty(entry, "documentType"), guidelineSection, folderKey, fingerprint), "\u0001", null, null, null, 62))) {
                    continue;
                }
            }
            String caption = Utils.optStringOrEmpty(entry, "caption");
            if (caption.length() == 0) {
                caption = Utils.optStringOrEmpty(entry, "displayName");
            }
            if (caption.length() == 0) {
                caption = Utils.optStringOrEmpty(entry, "originalName");
            }
            String title = Utils.cleanName(caption);
            if (title.length() == 0) {
                title = "Document";
            }
            String brand = Utils.optStringOrEmpty(entry, "brand");
            if (brand.length() == 0) {
                brand = "Other";
            }
            String modelGroup = Utils.cleanName(Utils.optStringOrEmpty(entry, "modelGroup"));
            if (modelGroup.length() == 0) {
                modelGroup = title;
            }
            String modelCode = Utils.optStringOrEmpty(entry, "technicalModelCode");
            if (modelCode.length() == 0) {
                modelCode = Utils.optStringOrEmpty(entry, "modelCode");
            }
            String series = Utils.optStringOrEmpty(entry, "series");
            String section = TextHelpers.truncate(80, TextHelpers.trim(Utils.optStringOrEmpty(entry, "section")).toString());
            if (guidelineSection.equals("thermistor") && Utils.optStringOrEmpty(entry, "sectionId").equals("thermistor")) {
                section = Utils.chooseDocumentFolder(brand, series, modelGroup, kind);
            } else if (section.length() == 0) {
                section = Utils.chooseDocumentFolder(brand, series, modelGroup, kind);
            }
            String joinedNames = CollectionUtils.joinToString(CollectionUtils.asList("caption", "displayName", "originalName", "modelGroup", "technicalModelCode", "modelCode", "brand", "brandLabel", "series"), " ", null, null, new AssetLoader(1, entry), 30);
            String searchText = joinedNames.toLowerCase(Locale.ROOT);
            Checks.requireNonNullNamed(searchText, "toLowerCase(...)");
            String treeLabel = TextHelpers.truncate(120, Utils.cleanName(Utils.optStringOrEmpty(entry, "treeLabel")));
            String documentFolder = Utils.optStringOrEmpty(entry, "documentFolder");
            if (guidelineSection.equals("thermistor")) {
                documentFolder = "Thermistor";
            } else if (!kind.equals("board") || (!documentFolder.equals("Diode Value") && !documentFolder.equals("Layer"))) {
                documentFolder = "";
            }
            long bytes = pkg.getLong("bytes");
            String sha256 = Utils.optStringOrEmpty(pkg, "sha256");
            Pattern whitespace = Pattern.compile("\\s+");
            Checks.requireNonNullNamed(whitespace, "compile(...)");
            TextHelpers.validateLimit(0);
            Matcher matcher = whitespace.matcher(series);
            Iterable parts;
            if (matcher.find()) {
                ArrayList<String> split = new ArrayList<>(10);
                int start = 0;
                do {
                    split.add(series.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                split.add(series.subSequence(start, series.length()).toString());
                parts = split;
            } else {
                parts = Checks.singletonList(series.toString());
            }
            ArrayList<Object> words = new ArrayList<>();
            for (Object part : parts) {
                if (((String) part).length() > 0) {
                    words.add(part);
                }
            }
            String seriesText = TextHelpers.truncate(60, CollectionUtils.joinToString(words, " ", null, null, null, 62));
            String typeTag;
            if (kind.equals("guideline")) {
                typeTag = Utils.getGuidelineSection(entry, kind);
                if (typeTag.length() == 0) {
                    typeTag = "guide";
                }
            } else if (kind.equals("pdf")) {
                typeTag = "pdf";
            } else if (Utils.optStringOrEmpty(entry, "documentFolder").equals("Layer")) {
                typeTag = "layer";
            } else if (!Utils.optStringOrEmpty(entry, "documentFolder").equals("Diode Value")) {
                String documentType = Utils.optStringOrEmpty(entry, "documentType");
                String lowerType = documentType.toLowerCase(Locale.ROOT);
                Checks.requireNonNullNamed(lowerType, "toLowerCase(...)");
                typeTag = lowerType.startsWith("diode") ? "diode" : "pcb";
            } else {
                typeTag = "diode";
            }
            items.add(new CatalogItem(remoteId, title, brand, modelGroup, modelCode, kind, section, bytes, sha256, searchText, seriesText, treeLabel, documentFolder, typeTag, guidelineSection, presentationOut));
        }
        ArrayList sections = new ArrayList();
        JSONArray sectionEntries = response.optJSONArray("sections");
        if (sectionEntries != null) {
            int sectionCount = sectionEntries.length();
            for (int i = 0; i < sectionCount; i++) {
                JSONObject sectionEntry = sectionEntries.optJSONObject(i);
                if (sectionEntry != null) {
                    if (!Utils.optStringOrEmpty(sectionEntry, "id").equals("thermistor")) {
                        String name = TextHelpers.truncate(80, TextHelpers.trim(Utils.optStringOrEmpty(sectionEntry, "name")).toString());
                        if (name.length() > 0 && !sections.contains(name)) {
                            sections.add(name);
                        }
                    }
                }
            }
        }
        if (sections.isEmpty()) {
            List defaults = CategoryIndex.CATEGORIES;
            Checks.requireNonNullParam(defaults, "<this>");
            sections = new ArrayList(defaults);
        }
        for (CatalogItem item : items) {
            if (!sections.contains(item.section)) {
                sections.add(item.section);
            }
        }
        return this.cache = new CategoryIndex(items, sections);
    }
}
