package unnamed;

import java.util.LinkedHashMap;

public final class LinkedStateMap extends StateContainer {
    public final LinkedHashMap entries = new LinkedHashMap();
}
