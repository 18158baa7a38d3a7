/*
 * Reads and writes, for each signed-in user, which switcher and which panel the UI targets. These
 * are stored through TargetOwnerDao as ID lists keyed by user and owner type. GET returns the
 * first stored ID of each type, falling back to 1 when none is stored. POST replaces each type's
 * stored list with the single requested ID when it is in range, then calls
 * CommunicationManager.updateSessionInfo for the user. Both handlers turn storage failures into
 * application exceptions chosen by root cause: missing table, refused connection, or anything
 * else.
 */
package com.draratro.xwm.web.controller.account;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.CommunicationManager;
import com.draratro.xwm.service.communication.converter.OwnerType;
import com.draratro.xwm.service.dao.TableDefinitions;
import com.draratro.xwm.service.dao.owner.TargetOwnerDao;
import com.draratro.xwm.service.security.CustomUserDetails;
import com.draratro.xwm.web.controller.account.model.OwnerSetting;
import com.draratro.xwm.web.controller.common.exception.BaseApplicationException;
import com.draratro.xwm.web.controller.common.exception.DBConnectionFailedException;
import com.draratro.xwm.web.controller.common.exception.TableNotFoundException;
import com.draratro.xwm.web.controller.common.exception.UnknownException;

import java.net.ConnectException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedRuntimeException;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for owner setting
 *
 */
@Controller
@RequestMapping(OwnerController.MS_URL_OWNER)
public class OwnerController {
    
    private static CustomLogger logger = new CustomLogger(OwnerController.class);
    
    /**
     * URL of owner setting
     */
    public static final String MS_URL_OWNER = "/menu-setup/owner";
    
    /**
     * Target owner DAO
     */
    @Autowired
    private TargetOwnerDao targetDao;
    
    /**
     * communication manager
     */
    @Autowired
    private CommunicationManager communicationManager;

    /**
     * Get owner setting of UI target(SWR, Panel)
     * @param locale
     * @return
     * @throws BaseApplicationException
     */
    @RequestMapping(method = RequestMethod.GET, headers = { "Accept=application/xml, application/json" })
    public @ResponseBody OwnerSetting getOwnerSetting(Principal principal, Locale locale)
            throws BaseApplicationException {

        // Get User ID
        Authentication auth = (Authentication) principal;
        // The user ID comes from casting the principal to Authentication and its principal to
        // CustomUserDetails. A different principal type fails with ClassCastException before the
        // try block, so it is not mapped to the error codes below.
        CustomUserDetails user = (CustomUserDetails) auth.getPrincipal();
        int userId = user.getAccount().getId();

        logger.debug(LogMarkerId.USER_INPUT, "[getOwnerSetting] Access to \"" + MS_URL_OWNER
                + "\". Get owner setting for User ID : " + userId);

        try {

            // Get target owner (1 is default)
            List<Integer> targetSwrIds = targetDao.findTargetOwnerIds(userId, OwnerType.Swicher.id());
            // Both lookups run before either result is checked, so a failure in either one reaches
            // the same catch.
            List<Integer> targetPanelIds = targetDao.findTargetOwnerIds(userId, OwnerType.Panel.id());

            // Owner setting 
            OwnerSetting ownerSetting = new OwnerSetting();
            
            // SWR
            if(targetSwrIds == null || targetSwrIds.isEmpty()) {
                logger.info(LogMarkerId.OUTPUT, "[getOwnerSetting] Target SWR setting is not found. Return default ID : 1.");
                // A null result and an empty result are treated alike. The target falls back to 1
                // and is logged at info level, but nothing is written back to storage.
                ownerSetting.setTargetSwr(1);
                
            } else {
                // Only the first ID is used.
                ownerSetting.setTargetSwr(targetSwrIds.get(0));
            }
            
            // Panel
            if(targetPanelIds == null || targetPanelIds.isEmpty()) {
                logger.info(LogMarkerId.OUTPUT, "[getOwnerSetting] Target Panel setting is not found. Return default ID : 1.");
                ownerSetting.setTargetPanel(1);
                
            } else {
                // Only the first ID is used.
                ownerSetting.setTargetPanel(targetPanelIds.get(0));
            }
            
            return ownerSetting;

        } catch (DataAccessException e) {
            logger.warn(LogMarkerId.USER_INPUT, "[getOwnerSetting] Failed to get owner setting");
            e.printStackTrace();

            // The error code is this base plus an offset: 1 for a missing table, 0 for a refused
            // connection, 65535 otherwise.
            int errorMenuType = -2113929216;
            // getRootCause returns null when nothing is wrapped. Both instanceof checks then fail,
            // and the unknown-error branch is taken.
            if (e.getRootCause() instanceof SQLException) {
                String stateCode = ((SQLException) e.getRootCause()).getSQLState();
                // 42P01: undefined table
                if ("42P01".equals(stateCode)) {
                    throw new TableNotFoundException(errorMenuType + 1,
                            TableDefinitions.TARGET_OWNER);
                } else {
                    throw new UnknownException(errorMenuType + 65535);
                }
            } else if (e.getRootCause() instanceof ConnectException) {
                throw new DBConnectionFailedException(errorMenuType + 0);
            } else {
                throw new UnknownException(errorMenuType + 65535);
            }
        }
    }

    /**
     * Update owner setting for UI target
     * @param ownerSetting
     * @param locale
     * @return
     * @throws BaseApplicationException
     */
    @RequestMapping(method = RequestMethod.POST, headers = { "Accept=application/xml, application/json" })
    public @ResponseBody OwnerSetting updateOwnerSetting(Principal principal, Locale locale, 
                                                         @RequestBody OwnerSetting ownerSetting)
            throws BaseApplicationException {

        // Get User ID
        Authentication auth = (Authentication) principal;
        CustomUserDetails user = (CustomUserDetails) auth.getPrincipal();
        int userId = user.getAccount().getId();

        logger.debug(LogMarkerId.USER_INPUT, "[updateOwnerSetting] Access to \"" + MS_URL_OWNER
                + "\". Update owner setting for User ID : " + userId + ", SWR : " + ownerSetting.getTargetSwr() + ", Panel : " + ownerSetting.getTargetPanel());

        try {
            // Target ID setting (SWR)
            int targetSwrId = ownerSetting.getTargetSwr();
            
            // Owner type ID range is only 1 ~ MAX
            if(0 < targetSwrId && targetSwrId <= OwnerType.Swicher.max()) {
                // The single ID goes in as a one-element list to deleteAndInsertTargetOwnerIds for
                // this owner type. An ID outside 1 to max skips the write and leaves the stored
                // value as it was, yet the request body is still returned.
                List<Integer> targetSwrIds = new ArrayList<Integer>();
                targetSwrIds.add(targetSwrId);
                
                targetDao.deleteAndInsertTargetOwnerIds(userId, OwnerType.Swicher.id(), targetSwrIds);
            }
            
            // Target ID setting (Panel)
            int targetPanelId = ownerSetting.getTargetPanel();
            
            // The panel ID is checked on its own, so an out-of-range switcher ID does not stop a
            // valid panel ID from being saved, and the other way round.
            if(0 < targetPanelId && targetPanelId <= OwnerType.Panel.max()) {
                List<Integer> targetPanelIds = new ArrayList<Integer>();
                targetPanelIds.add(targetPanelId);
                
                targetDao.deleteAndInsertTargetOwnerIds(userId, OwnerType.Panel.id(), targetPanelIds);
            }
            
            // This call runs after both writes, even when neither ID was in range and nothing was
            // written. If a write throws, it is skipped.
            communicationManager.updateSessionInfo(userId);
            
            return ownerSetting;

        } catch (DataAccessException | CannotCreateTransactionException e) {
            // Besides DataAccessException, this also catches CannotCreateTransactionException, so
            // a failure to open a transaction is mapped by root cause in the same way.
            logger.warn(LogMarkerId.USER_INPUT, "[updateOwnerSetting] Failed to update owner setting");
            e.printStackTrace();

            // The offsets are the same as in getOwnerSetting, added to this method's own base.
            int errorMenuType = -2113863680;
            // Both caught types extend Spring's NestedRuntimeException, which makes this cast hold
            // and provides getRootCause.
            if (((NestedRuntimeException) e).getRootCause() instanceof SQLException) {
                String stateCode = ((SQLException) ((NestedRuntimeException) e).getRootCause()).getSQLState();
                // 42P01: undefined table
                if ("42P01".equals(stateCode)) {
                    throw new TableNotFoundException(errorMenuType + 1,
                            TableDefinitions.TARGET_OWNER);
                } else {
                    throw new UnknownException(errorMenuType + 65535);
                }
            } else if (((NestedRuntimeException) e).getRootCause() instanceof ConnectException) {
                throw new DBConnectionFailedException(errorMenuType + 0);
            } else {
                throw new UnknownException(errorMenuType + 65535);
            }
        }
    }

}
