/*
 * Starts the server in two steps. boot builds the environment from a container directory,
 * registers each implementation in ObjectContainer, creates the default data area, initializes the
 * GOT model and loads the jars of each solution extension. startTomcat then runs embedded Tomcat
 * with one servlet. Components look each other up through ObjectContainer, so all registrations
 * come before the data area and GOTManager steps. main chains both steps and blocks until Tomcat
 * stops.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionAggregator;
import dravedor.erp.framework.core.extension.SolutionExtensionAggregatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.AuthenticationManagerImpl;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserDetailDAOImpl;
import dravedor.erp.framework.security.UserSessionCreatedLogging;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.erp.framework.security.UserSessionProviderManagerImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreDAO;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreDAOImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.DataAreaServiceImpl;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.MenuRegistryImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.websocket.server.WsSci;

/*
 *	服务器启动：登记各实现、建立默认数据分区、加载GOT模型与方案扩展，再以内嵌Tomcat提供服务
 */
public class ErpServer {
	private static Logger log = Logger.getLogger(ErpServer.class);

	public static void main(String[] args) throws Exception {
		// The first argument is the container directory; without one, "src/main/webapp" relative
		// to the working directory is used.
		DravedorEnvironment environment = boot(args.length > 0 ? args[0] : "src/main/webapp");
		// The port comes from the "port" setting, default 8080. A non-numeric value throws
		// NumberFormatException before Tomcat starts.
		Tomcat tomcat = startTomcat(Integer.parseInt(environment.getProperty("port", "8080")));
		// Blocks the main thread until the Tomcat server is shut down.
		tomcat.getServer().await();
	}

	/**
	 * Synchronized so two boots cannot interleave their registrations. A second call replaces each
	 * instance registered under the same type.
	 */
	public static synchronized DravedorEnvironment boot(String containerDir) {
		// Made absolute so every path derived from it later does not depend on the working
		// directory.
		DravedorEnvironment environment = new DravedorEnvironment(new File(containerDir).getAbsoluteFile());
		File dir = environment.getContainerDir();
		// Registered before any other component so each later one can look up the environment.
		ObjectContainer.register(DravedorEnvironment.class, environment);
		ObjectContainer.register(ClassLoaderManager.class, new ClassLoaderManager());
		ObjectContainer.register(UserSessionProviderManager.class, new UserSessionProviderManagerImpl());
		// The store is chosen from settings. For "jdbc" this call also registers
		// UserSessionStoreDAO as a side effect.
		ObjectContainer.register(UserSessionStore.class, createUserSessionStore(environment));
		ObjectContainer.register(AuthenticationManager.class, new AuthenticationManagerImpl());
		ObjectContainer.register(UserDetailDAO.class, new UserDetailDAOImpl());
		ObjectContainer.register(UserSessionService.class, new UserSessionServiceImpl());
		ObjectContainer.register(DataAreaService.class, new DataAreaServiceImpl());
		ObjectContainer.register(DataAreaManager.class, new DataAreaManager());
		ObjectContainer.register(DataAreaFactory.class, new DataAreaFactory());
		ObjectContainer.register(SolutionDefinitionManager.class, new SolutionDefinitionManager(dir));
		ObjectContainer.register(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager(dir));
		ObjectContainer.register(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager(dir));
		ObjectContainer.register(SolutionExtensionLocator.class, new SolutionExtensionLocator());
		ObjectContainer.register(SolutionExtensionLibraryLoader.class, new SolutionExtensionLibraryLoaderImpl());
		ObjectContainer.register(SolutionExtensionAggregator.class, new SolutionExtensionAggregatorImpl());
		ObjectContainer.register(TemporaryDataManager.class, new TemporaryDataManager());
		ObjectContainer.register(GOTManager.class, new GOTManager());
		ObjectContainer.register(GOTJSONTranslator.class, new GOTJSONTranslator());
		ObjectContainer.register(MenuRegistry.class, new MenuRegistryImpl());
		ApplicationEventHelper.addApplicationListener(new UserSessionCreatedLogging());

		// Creates the default data area from the dataArea.* settings. name and label default to
		// "default", url to null, and user and password to empty strings.
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea(
				environment.getProperty("dataArea.name", "default"),
				environment.getProperty("dataArea.label", "default"),
				environment.getProperty("dataArea.url", null),
				environment.getProperty("dataArea.user", ""),
				environment.getProperty("dataArea.password", ""));
		// Initialized only after every component above is registered and the data area exists.
		ObjectContainer.getInstance(GOTManager.class).initialize();
		// Loads jars for each extension found under the extensions folder, in the order the
		// manager listed them.
		for (SolutionExtensionDefinition solutionExtension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
			ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class).loadSolutionExtensionJARs(solutionExtension.getSolutionName());
		}
		return environment;
	}

	// 端口为0时取空闲端口
	public static Tomcat startTomcat(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// Each start gets a fresh temporary base directory for Tomcat's working files.
		tomcat.setBaseDir(Files.createTempDirectory("dravedor-tomcat").toString());
		tomcat.setPort(port);
		// Root context with an empty path and no document base, so ServiceServlet sees request
		// URIs unchanged.
		Context context = tomcat.addContext("", null);
		// WsSci is handed WebSocketModel directly as the class to deploy, so the WebSocket
		// endpoint is set up without class scanning.
		context.addServletContainerInitializer(new WsSci(), Collections.singleton(WebSocketModel.class));
		Tomcat.addServlet(context, "service", new ServiceServlet());
		// 作为默认Servlet，WebSocket握手请求才能经过WsFilter
		context.addServletMappingDecoded("/", "service");
		// getConnector creates the default HTTP connector on the configured port when none exists;
		// start needs it in order to listen.
		tomcat.getConnector();
		tomcat.start();
		// getLocalPort reports the bound port, so with port 0 the system-chosen port is recorded
		// rather than 0.
		ServerStat.getStat().setPort(tomcat.getConnector().getLocalPort());
		ServerStat.getStat().setStarted(true);
		log.info(String.format("服务器已启动：%s", ServerStat.getStat().getServerStatId()));
		return tomcat;
	}

	/**
	 * Chooses the store from "userSessionStore". "jdbc" and "redis" select those stores; any other
	 * value, or none, gives the in-memory store.
	 */
	static UserSessionStore createUserSessionStore(DravedorEnvironment environment) {
		String userSessionStore = environment.getProperty("userSessionStore", "memory");
		if ("jdbc".equals(userSessionStore)) {
			ObjectContainer.register(UserSessionStoreDAO.class, new UserSessionStoreDAOImpl());
			return new UserSessionStoreJDBCImpl();
		} else if ("redis".equals(userSessionStore)) {
			return new UserSessionStoreRedisImpl(environment.getProperty("redis.host", "127.0.0.1"),
					Integer.parseInt(environment.getProperty("redis.port", "6379")),
					StringUtils.defaultIfEmpty(environment.getProperty("redis.password", ""), null));
		}
		return new UserSessionStoreMemoryImpl();
	}
}
