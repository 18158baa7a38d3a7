/*
 * Describes each status table group. A definition holds the group name used in XWMP and in SHP
 * table names, and whether a switcher or a panel owns the table. It also holds the ordered row-id
 * fields that join into one SHP row id, and the value columns with the class name of each.
 * Converters find a definition by group name through groupOf and then read its row ids and value
 * types. Most groups take the defaults of the shorter constructors: a single "param" row id and
 * the columns value, valid and range.
 */
package com.draratro.xwm.service.communication.converter;

import java.util.HashMap;
import java.util.Map;

/*
 * ステータステーブルの定義
 * 
 */
public enum StatusTableDefinitions {
    
    /**
     * KEYER rows are keyed by three fields, so an SHP row id such as "1.2.clip" maps to me=1,
     * key=2, param=clip.
     */
    KEYER("KEYER",
            OwnerType.Swicher,
            new String[]{"me", "key", "param"},
            new String[]{"value", String.class.getName(), "valid", Boolean.class.getName(), "range", String.class.getName()}),
    CCR("CCR",
            OwnerType.Swicher,
            new String[]{"ccr", "param"},
            new String[]{"value", String.class.getName(), "valid", Boolean.class.getName(), "range", String.class.getName()}),
    /**
     * Uses both defaults: row id {"param"} and the value, valid and range columns.
     */
    SHOTBOT_RECALL("ShotboxRecall",
            OwnerType.Panel),
    SNAPSHOT_RECALL("SnapshotRecall",
            OwnerType.Panel,
            new String[]{"param", "reg_no"}),
    KEYFRAME_REWIND_RUN("KeyframeRewindRun",
            OwnerType.Panel),
    MACRO_RECALL_TAKE_Status("MacroRecallTakeStatus",
            OwnerType.Panel),
    VIRTUAL_SHOTBOX_ME_XPT("VirtualShotboxMEXpt",
            OwnerType.Swicher,
            new String[]{"me_id", "param"}),
    VIRTUAL_SHOTBOX_AUX_XPT("VirtualShotboxAUXXpt",
            OwnerType.Swicher,
            new String[]{"aux_no"}),
    VIRTUAL_SHOTBOX_AUTO_TRANS("VirtualShotboxAutoTrans",
            OwnerType.Swicher,
            new String[]{"me_id", "param"});
    
    private final String group;
    private final OwnerType ownerType;
    private final String[] rowIds;
    private final Map<String, String> valueTypes;
    
    
    private StatusTableDefinitions(
            String group,
            OwnerType ownerType,
            String[] rowIds,
            String[] keyValues) {
        
        this.group = group;
        this.ownerType = ownerType;
        this.rowIds = rowIds;
        
        valueTypes = new HashMap<>();
        
        // keyValues alternates column name and class name, so its length must be even; throwing
        // here happens while the enum initialises, which leaves no constant usable.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            // Each pair becomes one entry; a repeated column name keeps the class name of its last
            // pair.
            valueTypes.put(keyValues[i], keyValues[i + 1]);
        }
    }
    
    private StatusTableDefinitions(
            String group,
            OwnerType ownerType,
            String[] rowIds
    ) {
        // Supplies the common column set: value and range as String, valid as Boolean.
        this(group,
             ownerType,
             rowIds,
             new String[]{"value", String.class.getName(), "valid", Boolean.class.getName(), "range", String.class.getName()});
    }

    private StatusTableDefinitions(
            String group,
            OwnerType ownerType
    ) {
        // Supplies the default single row-id field "param".
        this(group, ownerType, new String[]{"param"});
    }
    
    public OwnerType ownerType() {
        return ownerType;
    }
    
    public String group() {
        return group;
    }
    
    public String[] rowIds() {
        return rowIds;
    }
    
    public Map<String, String> valueTypes() {
        return valueTypes;
    }
    
    /**
     * Resolves the stored class name with Class.forName and gives null for an undeclared column.
     * After printing the stack trace, it also gives null for a class that cannot be loaded.
     * Converters compare the result with Boolean.class to choose the t/f encoding.
     */
    public Class<?> getValueType(String valueName) {
        if (valueTypes.containsKey(valueName)) {
            try {
                return Class.forName(valueTypes.get(valueName));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
    
    public String[] getValues() {
        // The order follows HashMap iteration, not the order given to the constructor.
        return valueTypes.keySet().toArray(new String[valueTypes.keySet().size()]);
    }
    
    /* グループ名からEnumを取得するためのマップ */
    private static final Map<String, StatusTableDefinitions> groupToEnum =
            new HashMap<String, StatusTableDefinitions>() {{
        // The group names are all distinct, so each maps to exactly one constant; groupOf gives
        // null for any other name.
        for (StatusTableDefinitions statusTable: StatusTableDefinitions.values()) {
            put(statusTable.group(), statusTable);
        }
    }};
    
    /* グループ名からEnum値を取得する */
    public static StatusTableDefinitions groupOf(String group) {
        return groupToEnum.get(group);
    }
    
}
