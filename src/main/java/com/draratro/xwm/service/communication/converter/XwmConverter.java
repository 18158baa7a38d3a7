package com.draratro.xwm.service.communication.converter;

import com.draratro.xwm.service.communication.model.SessionInfo;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEvent;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEventMethod;
import com.draratro.xwm.service.communication.websocket.model.XwmProtocol;

import java.util.List;
import java.util.Map;

/*
 * {@link XwmConverter}
 * XWMPとSHPの変換器
 * 
 */
public interface XwmConverter {

    /**
     * XWMPをSHPイベントに変換する。
     * 
     * @param xwmp XWMプロトコル
     * @return SHPイベント
     */
    List<StatusHubEvent> convertXwmpToShpList(XwmProtocol xwmp, SessionInfo sessionInfo, StatusHubEventMethod method);
    
    /**
     * SHPイベントをXWMPに変換する。
     * 
     * @param shp SHPイベント
     * @return XWMプロトコル
     */
    XwmProtocol convertShpToXwmp(StatusHubEvent shp);
    
    /**
     * 条件に従って、値を検索変換する
     * 
     * @param group xwmpのgroup
     * @param paramMap 検索条件
     * @return 検索結果のxwmpリスト
     */
    List<XwmProtocol> findDataAndConvertToXwm(String group, SessionInfo sessionInfo, Map<String, String> paramMap);
    
    /**
     * テーブル名を指定し、テーブル全体を検索し、その結果をxwmpに変換する
     * 
     * @param tableName テーブル名
     * @return 検索結果のxwmpリスト
     */
    List<XwmProtocol> findAllDataAndConvertToXwm(String tableName);
    
    /**
     * グループから操作対象のテーブルのテーブル名一覧を取得する
     * 
     * @param group xwmpのgroup
     * @return テーブル名のリスト
     */
    List<String> getTargetTableNames(SessionInfo sessionInfo, String group);
    
    /**
     * グループからXWMP問い合わせを実施するテーブル名を取得する
     * 
     * @param group xwmpのgroup
     * @return テーブル名
     */
    String getReferenceTableName(SessionInfo sessionInfo, String group);
    
}
