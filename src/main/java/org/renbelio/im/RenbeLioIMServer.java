/*
 * Boots the agent console host: main constructs the server, and its constructor runs start. start
 * registers a shutdown hook, points log4j2 at ../config/log4j2.xml and loads the startup
 * properties. It then configures DB profiling, starts the tenant database access manager, and
 * brings up messaging, the author manager and a series of named singleton service threads. Finally
 * it loads agents who are already logged in. An exception during start is logged and ends startup
 * at that step, while services already started keep running. On JVM shutdown, the hook cleans up
 * the messaging proxy and then the messaging service.
 */
package org.renbelio.im;

import com.syratec.ac.service.MessageService;
import com.syratec.ac.util.LogUtil;
import com.syratec.contact.AuthorManagerEx;
import com.syratec.db.DBCredential;
import com.syratec.db.DBHostInfo;
import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;
import com.re.common.TenantAccessManager;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class RenbeLioIMServer {

    private static final Logger LOGGER = LogManager.getLogger (RenbeLioIMServer.class);
    /**
    * RenbeLioIM Server main entry; starts all services of the agent console host
    *
    * @param args  - application arguments
    */
    public static void main (String[] args)
    {
        new RenbeLioIMServer ();
    } // end main

    /**
     * Registered as a JVM shutdown hook; exceptions are ignored because the process is already
     * exiting.
     */
    private class AgentConsoleHandler extends Thread
    {
        public AgentConsoleHandler ()
        {
            super ();
        }

        public void run ()
        {
            try
            {
                LogUtil.logDebug("Shutting down AgentConsole...");

                MessagingProxy.getInstance ().cleanUpServices ();
                Messaging.getInstance().cleanUpServices();
            } // end try
            catch (Exception ex)
            {
                // cannot do much here
            } // end catch
        } // end run
    } // end AgentConsoleHandler

    /**
     * Default constructor for RenbeLioIMServer class
     */
    private RenbeLioIMServer ()
    {
        super ();

        // All startup work runs on the calling thread inside the constructor.
        start();

    } // end constructor

    /**
     * Environment start handler
     */
    private void start ()
    {
        try
        {
            // Register AgentConsoleHandler
            registerAgentConsoleHandler ();
            // Reconfigures log4j2 at runtime; the relative path resolves against the process's
            // working directory.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.setConfigLocation(new File("../config/log4j2.xml").toURI());

            long agentCheckTime = System.currentTimeMillis() / 1000;
            LogUtil.logInfo("Starting Agent Server Version FREEDOM 11.0.0.0");
            
            // Loading with the path comes first because the profiler, the tenant manager and the
            // author manager all read these properties through the no-argument getInstance.
            StartupProperties startProperties = StartupProperties.getInstance ("../config/config.properties");

            initDbProfiler();

            // Load MySQL JDBC Driver
            Class.forName("com.mysql.jdbc.Driver");

            // Location and data-source settings are applied before the manager's thread is
            // started.
            TenantAccessManager.getInstance().setLocation(startProperties.getLocation());
            TenantAccessManager.getInstance().setConfigDataSourceInformation (startProperties.getPrimary_connection(),
                        startProperties.getSecondary_connection(),
                        startProperties.getPrimary_user(),
                        startProperties.getPrimary_password());
            TenantAccessManager.getInstance().start();
            TenantAccessManager.getInstance().setName("DB_ACCESS");

            
            // Allows five seconds after DB_ACCESS starts before the SCC configuration is loaded.
            Thread.sleep(5000);
            
            // Load SCC configuration
            StartupProperties.getInstance().loadSCCconfig();
           
            // Start Author Manager
            initAuthorManager();
    
            // Start Message service
            MessageService.getInstance();
            
            // Start Agent Messaging service
            Messaging.getInstance().start();
            
            // Get list of servers where are located Messaging Proxy services
			startProperties.getServerInformation();

        	// The server list is read just before the messaging proxy starts.
        	MessagingProxy.getInstance().start();
			
			SocialRelationsThread.getInstance().start();
			SocialRelationsThread.getInstance().setName ("SOCR_SVC");
			
        	RightnowOperationThread.getInstance().start();
			RightnowOperationThread.getInstance().setName ("RNOP_SVC");
			
        	// Start agent manager
        	Agents.getInstance ();
        	
        	WallboardThread.getInstance().start();
			WallboardThread.getInstance().setName ("WB_SVC");

			GamificationTotals.getInstance().start();
			GamificationTotals.getInstance().setName("GAM_SVC");
			
			DirectFacebookThread.getInstance().start();
			DirectFacebookThread.getInstance().setName("DFB_SVC");
			
			TwitterDirectMsgThread.getInstance().start();
			TwitterDirectMsgThread.getInstance().setName("TDM_SVC");

            // Load existing logged in users
            Utilities.checkAndLoginAgents ();

        } // end try
        catch (Exception ex)
        {
            // Returns at the failing step, so later services are not started.
            LogUtil.logException(ex, "EXCEPTION:  Main");

            return;
        } // end catch

    } // end start

    private void initAuthorManager()
    {
        // Primary and secondary hosts each get their own user and password from the startup
        // properties.
        DBHostInfo p_host = new DBHostInfo (StartupProperties.getInstance ().getFive9_primary_connection ());
        p_host.setCredential (new DBCredential (
                StartupProperties.getInstance().getFive9_primary_user(),
                StartupProperties.getInstance().getFive9_primary_password()));
        DBHostInfo s_host = new DBHostInfo (StartupProperties.getInstance().getFive9_secondary_connection());
        s_host.setCredential(new DBCredential (
                StartupProperties.getInstance().getFive9_secondary_user(),
                StartupProperties.getInstance().getFive9_secondary_password()));

        AuthorManagerEx amex = AuthorManagerEx.getInstance();

        int nthread = StartupProperties.getInstance().getMaxAsyncThreadSize();
        // The first size is capped at 100: nthread 30 passes 60 and 30, while nthread 80 passes
        // 100 and 80.
        amex.init (p_host, s_host, Math.min(nthread *2,100), nthread);
    }

    /**
     * AgentConsoleHandler registration method
     */
    private void registerAgentConsoleHandler ()
    {
        Thread thread = new AgentConsoleHandler ();
        thread.setName ("AC_MAIN");
        // The hook thread is not started here; the JVM runs it when shutdown begins.
        Runtime.getRuntime ().addShutdownHook (thread);
    } // end registerAgentConsoleHandler

    
    private void initDbProfiler()
    {
        DbProfilerInfo info = new DbProfilerInfo();
        // The configured value is in seconds and is converted to milliseconds.
        info.setPrintProfileMillis(StartupProperties.getInstance ().getDbProfileTimeInSecond()*1000);
        info.setProfileEnable(StartupProperties.getInstance ().isDbProfileEnable());
        info.setETFormatSpaceCount(StartupProperties.getInstance().getETFormatSpaceCount());
        DbProfilerSvc.getInstance().init(info);
    }
    
} // end RenbeLioIMServer
