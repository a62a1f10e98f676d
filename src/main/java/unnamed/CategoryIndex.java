package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class CategoryIndex {
    public static final List CATEGORIES = N.x(new String[]{"Detail Single Chip Pinout", "Document & Datasheet", "Drone & Quadcopter", "Graphics Card & Game Console", "Laptop & Notebook", "Smart Watch", "Smartphone"});
    public final List extraItems;
    public final LinkedHashMap itemsById;
    public final List items;

    public CategoryIndex(ArrayList items, ArrayList extraItems) {
        this.items = items;
        this.extraItems = extraItems;
        // Capacity never drops below 16, so an empty or small item list still gets a table of at
        // least that size.
        int mapCapacity = m1.q(O.y(items));
        if (mapCapacity < 16) {
            mapCapacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
        // If two items share an id, the later item wins but keeps the first one's insertion
        // position.
        for (Object item : items) {
            linkedHashMap.put(((CategoryItem) item).id, item);
        }
        this.itemsById = linkedHashMap;
    }
}
