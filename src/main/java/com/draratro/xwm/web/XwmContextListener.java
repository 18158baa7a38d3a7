/*
 * Prepares the application when the web context starts and stops status hub communication when it
 * ends. Because the servlet container, not Spring, creates this object, contextInitialized first
 * asks the root Spring context to fill the @Autowired fields, and only then runs the three setup
 * steps: application directory, data tables, then Virtual Shotbox setup data. contextDestroyed
 * relies on that injection having happened.
 */
package com.draratro.xwm.web;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.CommunicationManager;
import com.draratro.xwm.service.dao.TableInitializer;
import com.draratro.xwm.service.dao.virtualshotbox.VirtualShotboxDao;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class XwmContextListener implements ServletContextListener {
    private static CustomLogger logger = new CustomLogger(XwmContextListener.class);

    /**
     * These fields stay null until contextInitialized calls autowireBean.
     */
    @Autowired
    private CommunicationManager communicationManager;
    @Autowired
    private VirtualShotboxDao virtualShotboxDao;
    @Autowired
    private TableInitializer tableInitializer;

    private static final String APP_DIR_PATH = "/sony/web_apps";

    /**
     * Initialize Application Dir
     */
    private void initializeAppDir() {
        logger.debug(LogMarkerId.INFO, "[initializeAppDir] Make app dir if not exists");
        File appDir = new File(APP_DIR_PATH);
        if (!appDir.isDirectory()) {
            logger.info(LogMarkerId.INFO, "[initializeAppDir] App dir does not exist. Make app dir.");
            // addArguments splits its string on spaces, so the commands run are sudo mkdir -m 0744
            // plus the path, then sudo chown tomcat:tomcat plus the path.
            CommandLine mkdirCmd = new CommandLine("sudo");
            mkdirCmd.addArguments("mkdir -m 0744");
            mkdirCmd.addArgument(APP_DIR_PATH);

            CommandLine chownCmd = new CommandLine("sudo");
            chownCmd.addArguments("chown tomcat:tomcat");
            chownCmd.addArgument(APP_DIR_PATH);

            DefaultExecutor executor = new DefaultExecutor();
            // Any exit code other than 0 throws, so a failed mkdir skips the chown; the failure is
            // only logged and startup carries on.
            executor.setExitValue(0);

            try {
                executor.execute(mkdirCmd);
                executor.execute(chownCmd);
            } catch (Exception e) {
                logger.error(LogMarkerId.INFO, "[initializeAppDir] Failed to initialize app dir.");
                e.printStackTrace();
            }
        }
    }

    private void initializeVirtualShotboxData() {
        logger.debug(LogMarkerId.INFO, "[initializeVirtualShotboxData] Initialize VSB Setup data.");
        virtualShotboxDao.initializeVSBSetup();
    }

    private void initializeWebAppDataTables() {
        logger.debug(LogMarkerId.INFO, "[initializeWebAppDataTables] Initialize data tables for WebApp");
        tableInitializer.initializeAllTables();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        logger.info(LogMarkerId.INFO, "[contextInitialized] Initialize context");
        // Inject required beans into this listener
        ApplicationContext ac =
                WebApplicationContextUtils.getRequiredWebApplicationContext(sce.getServletContext());
        // getRequiredWebApplicationContext throws IllegalStateException when no root web
        // application context is registered.
        AutowireCapableBeanFactory acbf = ac.getAutowireCapableBeanFactory();
        acbf.autowireBean(this);

        // The last two steps use beans injected just above, so they must stay after autowireBean.
        initializeAppDir();
        initializeWebAppDataTables();
        initializeVirtualShotboxData();
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        logger.info(LogMarkerId.INFO, "[contextInitialized] Destroy context");

        logger.info(LogMarkerId.INFO, "[contextInitialized] Stop status hub communication");
        // Uses the bean injected in contextInitialized; if that call never completed, the field is
        // still null here.
        communicationManager.stopStatusHubCommunication();
    }
}
