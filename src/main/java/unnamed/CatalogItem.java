/*
 * Immutable value holder for one catalog entry, made of sixteen string, numeric and JSON fields.
 * Equality, hashing and the string form all cover every field in declaration order, so two items
 * match only when all fields match.
 */
package unnamed;

import org.json.JSONObject;

public final class CatalogItem {
    public final String badge;
    public final String brand;
    public final String code;
    public final String folder;
    public final String id;
    public final String kind;
    public final String label;
    public final String model;
    public final long packageBytes;
    public final String packageSha256;
    public final JSONObject presentation;
    public final String search;
    public final String section;
    public final String sectionId;
    public final String series;
    public final String title;

    /**
     * Only section is checked for null here, but hashCode dereferences every String field, so
     * hashing an item also needs all of them non-null; presentation alone may be null.
     */
    public CatalogItem(String id, String title, String brand, String model, String code, String kind, String section, long packageBytes, String packageSha256, String search, String series, String label, String folder, String badge, String sectionId, JSONObject presentation) {
        Checks.requireNonNullParam(section, "section");
        this.id = id;
        this.title = title;
        this.brand = brand;
        this.model = model;
        this.code = code;
        this.kind = kind;
        this.section = section;
        this.packageBytes = packageBytes;
        this.packageSha256 = packageSha256;
        this.search = search;
        this.series = series;
        this.label = label;
        this.folder = folder;
        this.badge = badge;
        this.sectionId = sectionId;
        this.presentation = presentation;
    }

    /**
     * Fields are compared through Checks.equalsNullable, apart from packageBytes, which is a
     * primitive compared with ==.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CatalogItem)) {
            return false;
        }
        CatalogItem catalogItem = (CatalogItem) other;
        return Checks.equalsNullable(this.id, catalogItem.id) && Checks.equalsNullable(this.title, catalogItem.title) && Checks.equalsNullable(this.brand, catalogItem.brand) && Checks.equalsNullable(this.model, catalogItem.model) && Checks.equalsNullable(this.code, catalogItem.code) && Checks.equalsNullable(this.kind, catalogItem.kind) && Checks.equalsNullable(this.section, catalogItem.section) && this.packageBytes == catalogItem.packageBytes && Checks.equalsNullable(this.packageSha256, catalogItem.packageSha256) && Checks.equalsNullable(this.search, catalogItem.search) && Checks.equalsNullable(this.series, catalogItem.series) && Checks.equalsNullable(this.label, catalogItem.label) && Checks.equalsNullable(this.folder, catalogItem.folder) && Checks.equalsNullable(this.badge, catalogItem.badge) && Checks.equalsNullable(this.sectionId, catalogItem.sectionId) && Checks.equalsNullable(this.presentation, catalogItem.presentation);
    }

    /**
     * Uses the usual fold of multiplying the running value by 31 and adding the next field's hash,
     * in field order. The fold is split across two statements at packageBytes, and presentation
     * contributes 0 when it is null.
     */
    @Override
    public final int hashCode() {
        int hash = ((((((((((((((this.id.hashCode() * 31) + this.title.hashCode()) * 31) + this.brand.hashCode()) * 31) + this.model.hashCode()) * 31) + this.code.hashCode()) * 31) + this.kind.hashCode()) * 31) + this.section.hashCode()) * 31) + Long.hashCode(this.packageBytes)) * 31;
        JSONObject presentation = this.presentation;
        return ((((((((((((((hash + this.packageSha256.hashCode()) * 31) + this.search.hashCode()) * 31) + this.series.hashCode()) * 31) + this.label.hashCode()) * 31) + this.folder.hashCode()) * 31) + this.badge.hashCode()) * 31) + this.sectionId.hashCode()) * 31) + (presentation == null ? 0 : presentation.hashCode());
    }

    /**
     * Prints the label "Item" rather than the class name, followed by every field.
     */
    @Override
    public final String toString() {
        return "Item(id=" + this.id + ", title=" + this.title + ", brand=" + this.brand + ", model=" + this.model
                + ", code=" + this.code + ", kind=" + this.kind + ", section=" + this.section
                + ", packageBytes=" + this.packageBytes + ", packageSha256=" + this.packageSha256
                + ", search=" + this.search + ", series=" + this.series + ", label=" + this.label
                + ", folder=" + this.folder + ", badge=" + this.badge + ", sectionId=" + this.sectionId
                + ", presentation=" + this.presentation + ")";
    }
}
