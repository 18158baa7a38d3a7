/*
 * Defines the two kinds of status owner, switcher and panel, each with a numeric id, the prefix
 * that starts its SHP table names and a max value, and finds an owner kind by its id.
 */
package com.draratro.xwm.service.communication.converter;

import java.util.HashMap;
import java.util.Map;

/*
 * オーナーの種別
 * 
 */
public enum OwnerType {
    
    Swicher(0, "SWR", 2),
    Panel(1, "PNL", 4);
    
    private final int id;
    private final String shpPrefix;
    private final int max;

    private OwnerType(int id, String shpPrefix, int max) {
        this.id = id;
        this.shpPrefix = shpPrefix;
        this.max = max;
    }
        
    public String shpPrefix() {
        return shpPrefix;
    }

    public int id() {
        return id;
    }
    
    public int max() {
        return max;
    }

    /* ID からEnumを取得するためのマップ */
    private static final Map<Integer, OwnerType> idToEnum =
            new HashMap<Integer, OwnerType>() {{
        // Runs during class initialisation after the constants exist, so values() already holds
        // both of them.
        for (OwnerType ownerType: OwnerType.values()) {
            put(ownerType.id(), ownerType);
        }
    }};
    
    /* IDからEnum値を取得する */
    public static OwnerType idOf(int id) {
        // An id with no constant, such as 2, gives null.
        return idToEnum.get(id);
    }
    
}
