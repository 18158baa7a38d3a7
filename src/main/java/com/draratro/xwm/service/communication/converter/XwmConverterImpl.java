/*
 * Translates between XWMP messages and SHP status events using StatusTableDefinitions, and reads
 * status tables through StatusDao to answer queries. SHP table names are built from the owner
 * prefix, the owner id, a dot and the group, such as "SWR3.KEYER". Events sent out go to every
 * target owner's table, while queries read one reference owner's table; both kinds of owner id
 * come from SessionInfo. Row ids are joined with dots in definition order going to SHP and split
 * back coming out, and Boolean columns travel as "t" or "f". Invalid input is logged as a warning
 * and answered with null.
 */
package com.draratro.xwm.service.communication.converter;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.model.SessionInfo;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEvent;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEventMethod;
import com.draratro.xwm.service.communication.websocket.model.XwmProtocol;
import com.draratro.xwm.service.dao.status.StatusDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * XWMP と SHP 間のデータ変換を行う
 * 
 *
 */
@Service
public class XwmConverterImpl implements XwmConverter {

    private static CustomLogger logger = new CustomLogger(XwmConverterImpl.class);
    
    /**
     * Injected by Spring; only the two find methods use it, to read table rows as maps from column
     * name to value.
     */
    @Autowired
    private StatusDao dao;
    
    /**
     * 引数 xwmp の内容を convert して、SHP のリストを生成する。
     * executeメソッド用。
     *  @param xwmp 変換対象のxwm
     *  @param sessionInfo セッション情報
     */
    private List<StatusHubEvent> convertExecuteXwmp(XwmProtocol xwmp, SessionInfo sessionInfo) {
        
        // Group
        String group = xwmp.getGroup();
        
        // Group チェック
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        // An unknown group yields null rather than an empty list, so callers can tell a rejected
        // message from a session with no targets.
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[convertExecuteXwmp] Unknown group : " + group);
            return null;
        }
        
        // Rowids 
        Map<String, String> rowIds = xwmp.getRowIds();
        if (!rowIds.containsKey("command")) {
            logger.warn(LogMarkerId.INFO, "[convertExecuteXwmp] Illegal format (\"command\" does not exist)");
            return null;
        }
        // For execute, the command itself goes in the SHP row id slot while column and value stay
        // null.
        String command = rowIds.get("command");
        
        // SHP に Convert
        // テーブル名の生成
        List<String> tableNames = getTargetTableNames(sessionInfo, group);
        
        
        // Builds one EXECUTE event per target table; a session with no target owners gives an
        // empty list.
        List<StatusHubEvent> shps = new ArrayList<>();
        for (String tableName: tableNames) {
            shps.add(new StatusHubEvent(this, StatusHubEventMethod.EXECUTE, tableName, command, null, null));
        }
        return shps;
        
    }
    
    /**
     * 引数 xwmp の内容を convert して、SHP のリストを生成する。
     * requestメソッド用。
     *  @param xwmp 変換対象のxwm
     *  @param sessionInfo セッション情報
     */
    private List<StatusHubEvent> convertRequestXwmp(XwmProtocol xwmp, SessionInfo sessionInfo) {
        
        // Group
        String group = xwmp.getGroup();
        
        // Group チェック
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[convertRequestXwmp] Unknown group : " + group);
            return null;
        }
 
        // RowIds
        Map<String, String> rowIds = xwmp.getRowIds();
        String[] rowIdsDef = statusTable.rowIds();
        String rowId = "";
        // Joins the values of the defined row-id fields in definition order, with a dot before
        // each one after the first; for KEYER with me=1, key=2 and param=clip this gives
        // "1.2.clip". Extra XWMP row ids are ignored, and a missing defined field rejects the
        // whole message.
        for (int i = 0; i < rowIdsDef.length; i++) {
            if (i != 0) {
                rowId += ".";
            }
            if (!rowIds.containsKey(rowIdsDef[i])) {
                logger.warn(LogMarkerId.INFO, "[convertRequestXwmp] Illegal format (RowID property "
                        + rowIdsDef[i] + " does not exist)");
                return null;
            }
            rowId += rowIds.get(rowIdsDef[i]);
        }
        
        // Values
        Map<String, Object> values = xwmp.getValues();
        // A request sets exactly one column, so zero or several value properties are rejected.
        if (values.size() != 1) {
            logger.warn(LogMarkerId.INFO, "[convertRequestXwmp] Illegal format (Num of properties of Value is not 1)");
            return null;
        }
        // With exactly one entry, the first key is that column's name.
        String columnName = (String) values.keySet().toArray()[0];
        String value = "";
        Map<String, String> valueTypes = statusTable.valueTypes();
        // The column must be one the group declares, which for most groups means value, valid or
        // range.
        if (!valueTypes.containsKey(columnName)) {
            logger.warn(LogMarkerId.INFO, "[convertRequestXwmp] Illegal format ( Column "
                    + columnName + " is illegal");
            return null;
        }
        Class<?> type = statusTable.getValueType(columnName);
        // Boolean columns are encoded as "t" or "f", the same strings convertShpToXwmp decodes,
        // and a non-Boolean value for such a column is rejected.
        if (type == Boolean.class) {
            if (!(values.get(columnName) instanceof Boolean)) {
                logger.warn(LogMarkerId.INFO, "[convertRequestXwmp] Illegal format (Valid is not boolean value)");
                return null;
            } else {
                if ((Boolean) values.get(columnName)) {
                    value = "t";
                } else {
                    value = "f";
                }
            }
        } else {
            // The other declared columns are String typed, so the value is taken as a string.
            value = (String) values.get(columnName);
        }
        
        logger.debug(LogMarkerId.INFO, "[convertRequestXwmp] Converted to rowId : "
                + rowId + ", columnName : " + columnName + ", value : " + value);
        
        // SHP に Convert
        // テーブル名の生成
        List<StatusHubEvent> shps = new ArrayList<>();
        // Every target table gets an identical REQUEST event with the same row id, column and
        // value.
        List<String> tableNames = createTargetTableNames(sessionInfo, statusTable);
        for (String tableName: tableNames) {
            shps.add(new StatusHubEvent(this, StatusHubEventMethod.REQUEST, tableName, rowId, columnName, value));
        }
        return shps;
        
    }

    @Override
    public List<StatusHubEvent> convertXwmpToShpList(XwmProtocol xwmp, SessionInfo sessionInfo, StatusHubEventMethod method) {
        logger.debug(LogMarkerId.INFO, "[convertXwmpToShp] Convert XWMP to SHP");
        // Only EXECUTE and REQUEST are converted; any other method gives null.
        switch (method) {
        case EXECUTE:
            return convertExecuteXwmp(xwmp, sessionInfo);
        case REQUEST:
            return convertRequestXwmp(xwmp, sessionInfo);
        default:
            return null;
        }
    }
    
    @Override
    public XwmProtocol convertShpToXwmp(StatusHubEvent shp) {
        logger.debug(LogMarkerId.INFO, "[convertShpToXwmp] Convert SHP to XWMP");
        
        // RowId
        if (shp.getRowId() == null) {
            logger.warn(LogMarkerId.INFO, "[convertShpToXwm] Illegal format (RowID is null)");
            return null;
        }
        
        // Group
        String tableName = shp.getTableName();
        // The group is the text between the first and second dots of the table name, so
        // "PNL2.ShotboxRecall" gives "ShotboxRecall"; the name must contain a dot.
        String group = tableName.split("\\.")[1];
        
        // XWMP を生成
        XwmProtocol xwmp = new XwmProtocol();
        xwmp.setGroup(group);
        
        // RowIds
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[convertShpToXwm] Unknown group : " + group);
            return null;
        }
        // Splits the SHP row id back into the defined fields by position. String.split drops
        // trailing empty tokens, so "1.2." counts as two tokens and fails the length check for
        // KEYER.
        String[] shpRowIdToken = shp.getRowId().split("\\.");
        String[] rowIdsDef = statusTable.rowIds();
        if (shpRowIdToken.length != rowIdsDef.length) {
            logger.warn(LogMarkerId.INFO, "[convertShpToXwm] Illegal format (Number of SHP RowID tokens is not "
                    + rowIdsDef.length + ")");
            return null;
        }
        for (int i = 0; i < rowIdsDef.length; i++) {
            xwmp.setRowIds(rowIdsDef[i], shpRowIdToken[i]);
        }

        // Values
        String columnName = shp.getColumnName();
        String value = shp.getValue();
        // columnName が null でなければ set
        Map<String, String> valueTypes = statusTable.valueTypes();
        // A null column, as in the events built for execute, gives a message with group and row
        // ids but no values; no method is set here.
        if (columnName != null) {
            if (!valueTypes.containsKey(columnName)) {
                logger.warn(LogMarkerId.INFO, "[convertShpToXwm] Illegal format (Unknow Column Name : "
                        + columnName + ")");
                return null;
            }
            Class<?> type = statusTable.getValueType(columnName);
            if (type == Boolean.class) {
                // Reverses the t/f encoding of convertRequestXwmp, and any other string, including
                // null, rejects the event.
                if ("t".equals(value)) {
                    xwmp.setValues(columnName, true);
                } else if ("f".equals(value)){
                    xwmp.setValues(columnName, false);
                } else {
                    logger.warn(LogMarkerId.INFO, "[convertShpToXwm] Illegal format (Valid string is neither "
                            + "\"t\" nor \"f\")");
                    return null;
                }
            } else {
                // Non-Boolean columns take the SHP string unchanged, null included.
                xwmp.setValues(columnName, value);
            }
        }
        
        return xwmp;
        
    }
    
    @Override
    public List<XwmProtocol> findAllDataAndConvertToXwm(String tableName) {
        
        // The group is parsed from the table name as in convertShpToXwmp, so the name must contain
        // a dot.
        logger.debug(LogMarkerId.INFO, "[findAllDataAndConvertToXwm] Find data for table " + tableName);
        
        // Group
        String group = tableName.split("\\.")[1];
        
        // Group チェック
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[findAllDataAndConvertToXwm] Unknown group : " + group);
            return null;
        }
        
        // DAO で テーブルの中身を取得
        List<Map<String, Object>> dataList = dao.findAllValues(tableName);
        // A null from the DAO yields null, while an empty list yields an empty result.
        if (dataList == null) {
            logger.warn(LogMarkerId.INFO, "[findAllDataAndConvertToXwm] Data is not found");
            return null;
        }
        logger.debug(LogMarkerId.INFO, "[findAllDataAndConvertToXwm] Get " + dataList.size() + " data");
        
        // Xwm に変換
        List<XwmProtocol> xwmpList = new ArrayList<>();
        for (Map<String, Object> data: dataList) {
            XwmProtocol xwmp = new XwmProtocol();
            // Each row becomes one notify message.
            xwmp.setMethod("notify");
            xwmp.setGroup(group);
            for (String rowId: statusTable.rowIds()) {
                // Row-id columns are read by field name and cast to String.
                xwmp.setRowIds(rowId, (String)data.get(rowId));
            }
            // Copies every declared column in HashMap key order; a column missing from the row is
            // set to null.
            for (String value: statusTable.getValues()) {
                xwmp.setValues(value, data.get(value));
            }
            xwmpList.add(xwmp);
        }
        
        return xwmpList;
    }
    
    @Override
    public List<XwmProtocol> findDataAndConvertToXwm(String group, SessionInfo sessionInfo, Map<String, String> paramMap) {
        
        logger.debug(LogMarkerId.INFO, "[findDataAndConvertToXwm] Find data for group " + group);
        
        // Group チェック
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        // Once the group is known, the query reads only the reference owner's table and passes
        // paramMap to the DAO unchanged as the search condition, unlike updates, which go to every
        // target table.
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[findDataAndConvertToXwm] Unknown group : " + group);
            return null;
        }
        
        // リファレンステーブルを取得
        String tableName = createReferenceTableName(sessionInfo, statusTable);
        
        // DAO で テーブルの中身を取得
        List<Map<String, Object>> dataList = dao.findValues(tableName, paramMap);
        if (dataList == null) {
            logger.warn(LogMarkerId.INFO, "[findDataAndConvertToXwm] Data is not found");
            return null;
        }
        logger.debug(LogMarkerId.INFO, "[findDataAndConvertToXwm] Get " + dataList.size() + " data");
        
        // Xwm に変換
        List<XwmProtocol> xwmpList = new ArrayList<>();
        // Rows map to messages as in findAllDataAndConvertToXwm, except that the group comes from
        // the argument instead of the table name.
        for (Map<String, Object> data: dataList) {
            XwmProtocol xwmp = new XwmProtocol();
            xwmp.setMethod("notify");
            xwmp.setGroup(group);
            for (String rowId: statusTable.rowIds()) {
                xwmp.setRowIds(rowId, (String)data.get(rowId));
            }
            // The HashMap key order of getValues applies here too.
            for (String value: statusTable.getValues()) {
                xwmp.setValues(value, data.get(value));
            }
            xwmpList.add(xwmp);
        }
        
        return xwmpList;
    }
    
    /*
     * リファレンステーブルの名前を生成する
     */
    private String createReferenceTableName(SessionInfo sessionInfo, StatusTableDefinitions statusTable) {
        
        // オーナーIDを取得
        int ownerId;
        // Picks the session's reference switcher or panel id by owner type; for example, panel
        // reference id 2 with group ShotboxRecall gives "PNL2.ShotboxRecall". Both OwnerType
        // constants are handled, so the empty-string default is not reached with the current enum.
        switch (statusTable.ownerType()) {
        case Swicher:
            ownerId = sessionInfo.getReferenceSwrId();
            break;
        case Panel:
            ownerId = sessionInfo.getReferencePanelId();
            break;
        default:
            return "";
        }
        
        // 文字列を連結して返す
        return statusTable.ownerType().shpPrefix() + ownerId + "." + statusTable.group();
    }
    
    /*
     * {@link List<String>} createTargetTableNames()
     * 全ターゲットのテーブル名を生成する。
     *
     * @param sessionInfo セッション情報
     * @param statusTable ステータステーブル
     * @return 全メンバーのテーブル名が格納されたリスト
     */
    private List<String> createTargetTableNames(SessionInfo sessionInfo, StatusTableDefinitions statusTable) {
        // ターゲットIDのリストを取得
        List<String> tableNames = new ArrayList<>();
        List<Integer> ownerIds;
        // Target ids come from the session's switcher or panel list, matching the owner type.
        switch (statusTable.ownerType()) {
        case Swicher:
            ownerIds = sessionInfo.getTargetSwrIds();
            break;
        case Panel:
            ownerIds = sessionInfo.getTargetPanelIds();
            break;
        default:
            return tableNames;
        }
        
        
        String prefix = statusTable.ownerType().shpPrefix();
        String suffix = "." + statusTable.group();
        // Each target id gives one table name, so switcher ids 1 and 3 with group CCR give
        // "SWR1.CCR" and "SWR3.CCR"; an empty id list gives an empty result.
        for (int id: ownerIds) {
            tableNames.add(prefix + id + suffix);
        }
        
        return tableNames;
    }
    
    @Override
    public List<String> getTargetTableNames(SessionInfo sessionInfo, String group) {
        logger.debug(LogMarkerId.INFO, "[getTargetTableNames] Get target tablenames for group : " + group);
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[getTargetTableNames] Unknown group : " + group);
            return null;
        }
        
        // Checks the group before building names, so an unknown group gives null;
        // convertExecuteXwmp calls this after its own group check.
        return createTargetTableNames(sessionInfo, statusTable);
    }
    
    @Override
    public String getReferenceTableName(SessionInfo sessionInfo, String group) {
        logger.debug(LogMarkerId.INFO, "[getReferenceTableNames] Get reference tablenames for group : " + group);
        StatusTableDefinitions statusTable = StatusTableDefinitions.groupOf(group);
        if (statusTable == null) {
            logger.warn(LogMarkerId.INFO, "[getReferenceTableNames] Unknown group : " + group);
            return null;
        }
        
        // Gives the single table that a query for the group reads, or null for an unknown group.
        return createReferenceTableName(sessionInfo, statusTable);
    }
    
}
