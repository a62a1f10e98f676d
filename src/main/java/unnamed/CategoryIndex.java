package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class CategoryIndex {
    public static final List<String> CATEGORIES = Arrays.asList(new String[]{"Detail Single Chip Pinout", "Document & Datasheet", "Drone & Quadcopter", "Graphics Card & Game Console", "Laptop & Notebook", "Smart Watch", "Smartphone"});
    /** Folder and icon ids: lowercase letters, digits and hyphens. */
    public static final TextPattern ID_PATTERN = new TextPattern("[a-z0-9][a-z0-9-]{0,63}");
    /** SVG path data: commands, numbers and separators only. */
    public static final TextPattern PATH_PATTERN = new TextPattern("[MmLlHhVvCcSsQqTtAaZz0-9eE.,+\\- ]+");
    /** Paint of an icon path: a hex colour, none or currentColor. */
    public static final TextPattern STYLE_PATTERN = new TextPattern("#[0-9a-fA-F]{3,8}|none|currentColor");
    /** Cleaning of vendor names (Utils.cleanName): bracketed notes, vendor tags, runs of blanks. */
    public static final kotlin.text.Regex stripBrackets = new kotlin.text.Regex("[\\[(\uFF08\u3010][^\\])\uFF09\u3011]*[\\])\uFF09\u3011]");
    public static final kotlin.text.Regex stripCodes = new kotlin.text.Regex("(?i)\\bdzkj\\b");
    public static final kotlin.text.Regex collapseSpaces = new kotlin.text.Regex("[ \t]+");
    public final List extraItems;
    public final LinkedHashMap itemsById;
    public final List items;

    public CategoryIndex(ArrayList items, ArrayList extraItems) {
        this.items = items;
        this.extraItems = extraItems;
        // Capacity never drops below 16, so an empty or small item list still gets a table of at
        // least that size.
        int mapCapacity = Checks.mapCapacity(items.size());
        if (mapCapacity < 16) {
            mapCapacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
        // If two items share an id, the later item wins but keeps the first one's insertion
        // position.
        for (Object item : items) {
            linkedHashMap.put(((CatalogItem) item).id, item);
        }
        this.itemsById = linkedHashMap;
    }
}
