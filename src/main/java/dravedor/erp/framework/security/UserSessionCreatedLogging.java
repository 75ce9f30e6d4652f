/*
 * Listens for session-creation events and records each login twice: as a pipe-delimited line on a
 * dedicated logger and as a database row through Log.logUserLogin. Sessions with the debug-client
 * id and sessions in the anonymous group are skipped. The client address and port come from the
 * current HTTP request when there is one, and host and browser come from the event's client-info
 * map.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.tools.StringHelper;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户登录监听
 */
public class UserSessionCreatedLogging implements ApplicationListener<UserSessionCreatedEvent> {
	private static Logger log = Logger.getLogger(UserSessionCreatedLogging.class);
	/**
	 * 处理用户会话创建事件，记录用户登录日志
	 */
	@Override
	public void onApplicationEvent(UserSessionCreatedEvent event) {
		UserSession userSession = event.getUserSession();
		// A session with this fixed debug id produces no log entry.
		if(userSession.getUserSessionId().equals("debugClientSessionId"))
			return;
		//匿名用户组不记录登录日志
		if(userSession.getUserGroups().contains("anonymous"))
			return;
		
		HttpServletRequest request = HttpContext.current().getRequest();
		// Defaults used when there is no current request: an empty address and port 0.
		String remoteAddr = "";
		long port = 0;
		if(request != null){
			remoteAddr = getRemoteAddr(request);
			port = request.getRemotePort();
		}
		String host = "";
		String browser = "";
		Map<String,Object> clientInfoMap = event.getClientInfo();
		// Keys missing from the map yield null, which StringBuilder appends as the text "null".
		if(clientInfoMap != null && clientInfoMap.isEmpty() !=true){
			host = (String)clientInfoMap.get("ComputerUserName");
			browser = (String)clientInfoMap.get("browserInfo");
		}
		 
		// Any exception from building the line or from the database write is caught here and
		// logged as an error; the database write runs only after the log line has been written.
		try {
			//日志记录
			StringBuilder message = new StringBuilder();
			// Field order: server id, data area, user id, user name, session type, session id,
			// login time to the millisecond, address, host, port, browser.
			String del = "|";
			message.append(ServerStat.getStat().getServerStatId()).append(del)
				.append(DataAreaHelper.getCurrentDataArea()).append(del)
				.append(userSession.getUserId()).append(del)
				.append(userSession.getUserName()).append(del)
				.append(userSession.getSessionType().name()).append(del)
				.append(userSession.getUserSessionId()).append(del)
				.append(DateTimeUtils.formatToMillisecond(new Date(userSession.getLoginDate()))).append(del)
				.append(remoteAddr).append(del)
				.append(host).append(del)
				.append(port).append(del)
				.append(browser);
	        Logger.getLogger("dravedor.erp.framework.logging.UserSession").info(message.toString());
	        
	        //写日志到数据库
	        userSessionLoggingDB(userSession,remoteAddr,host,port,browser);
		} catch (Exception e) {			
			log.error("用户登录日志记录异常");
		}
	}
	
	/**
	 * 写用户登录日志到数据库
	 */
	private void userSessionLoggingDB(UserSession userSession, String remoteAddr,
			String host, long port, String browser) {
		
		Log.logUserLogin(ServerStat.getStat().getServerStatId(),DataAreaHelper.getCurrentDataArea(),
				userSession.getUserId(),
				userSession.getUserName(),
				userSession.getSessionType().name(),
				userSession.getUserSessionId(), 
				new Date(userSession.getLoginDate()), 
				remoteAddr, 
				host,
				port,
				browser,
				""
		);
		
	}
	
	private String getRemoteAddr(HttpServletRequest request) {
        if (request == null) {
        	return null;
        }
        // A proxy-supplied x-forwarded-for header wins over the socket address; when it lists
        // several hops, only the part before the first comma is kept, e.g. "first, second" becomes
        // "first".
        String ip = request.getHeader("x-forwarded-for");
        if (StringHelper.isNotBlank(ip)) {
        	if (ip.indexOf(',') != -1) {
        		ip = ip.substring(0, ip.indexOf(','));
        		} else {
        			ip = ip.substring(0, ip.length());
        		}
        } else {
        	ip = request.getRemoteAddr();
        }
        return ip;
	}
}
