/*
 * Holds the state of one login, for a user or a service: a fixed identity (type, session id, user
 * id) checked in the constructor, a display name, a list of user groups, four millisecond
 * timestamps and a string property map. The group list and the property map are handed out only as
 * read-only views, so changes go through the add, set, remove and clear methods. The session
 * manager's expiry check reads autoLogout and lastCallSuffix. The static current() asks the
 * current data area's manager for the request's session.
 */
package dravedor.erp.framework.security;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class UserSession implements Serializable {
	private static final long serialVersionUID = -1384091954545806163L;
	
	/**
	 * 会话类型（用户会话、服务会话）
	 */	
	private SessionType sessionType;
	
	/**
	 * 用户会话编号
	 */
	private String userSessionId;
	
	/**
	 * 用户编号
	 */
	private String userId;
	
	/**
	 * 用户名称
	 */
	private String userName;
	
	/**
	 * 用户授权用户组列表
	 */
	private List<String> userGroups;

	//region statics
	
	/**
	 * 用户登录时间
	 */
	private long loginDate;
	
	/**
	 * 最后用户请求时间
	 */
	private long lastCallPrefix;
	
	/**
	 * 最后用户返回时间
	 */
	private long lastCallSuffix;
	
	/**
	 * 在线状态信息刷新时间
	 */
	private long lastPresenceTime;
	
	/**
	 * 自动注销（分钟）
	 */
	private long autoLogout;
	
	/**
	 * 用户属性：在会话有效期内，可以添加一些属性
	 */
	private Map<String, String> propertys = new HashMap<String,String>();	
	//endregion
	
	public UserSession(SessionType sessionType, String userSessionId, String userId){
		// Each identity argument is null-checked before it is assigned, so a null fails at once
		// with a NullPointerException carrying the given message.
		Objects.requireNonNull(sessionType, "会话类型不允许为空");
		this.sessionType = sessionType;
		
		Objects.requireNonNull(userSessionId, "会话编号不允许为空");
		this.userSessionId = userSessionId;
		
		Objects.requireNonNull(userId, "会话用户不允许为空");
		this.userId = userId;
		
		userName = "";
		userGroups = new ArrayList<String>();
		
		// Runs only after sessionType and userSessionId are assigned, because it reads both; e.g.
		// a Service session with id "service_sync" passes, while "sync" raises an ERPException.
		validateSessionTypeAndId();
		
		// One clock reading is shared, so the login, both call times and the presence time start
		// equal; autoLogout stays 0, which the expiry check treats as never expiring.
		long currentTimeMillis = System.currentTimeMillis();
		loginDate = currentTimeMillis;
		lastCallPrefix = currentTimeMillis;
		lastCallSuffix = currentTimeMillis;
		lastPresenceTime = currentTimeMillis;
	}
	
	public SessionType getSessionType(){
		return sessionType;
	}
	
	public String getUserSessionId(){
		return userSessionId;
	}
	
	public String getUserId(){
		return userId;
	}
	
	public String getUserName(){
		return userName;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}
	
	public List<String> getUserGroups(){
		// Callers get a read-only view; addUserGroup is the only way to grow the list.
		return Collections.unmodifiableList(userGroups);
	}
	
	public void addUserGroup(String userGroup){
		// Blank or null group names are dropped; duplicates are kept, since nothing checks for
		// them.
		if(StringUtils.isNotBlank(userGroup)){
			userGroups.add(userGroup); 
		}
	}
	
	public long getLoginDate(){
		return loginDate;
	}

	public void setLoginDate(long loginDate){
		this.loginDate = loginDate;
	}

	public long getLastCallPrefix(){
		return lastCallPrefix;
	}

	public void setLastCallPrefix(long lastCallPrefix){
		this.lastCallPrefix = lastCallPrefix;
	}

	public long getLastCallSuffix(){
		return lastCallSuffix;
	}

	public void setLastCallSuffix(long lastCallSuffix){
		this.lastCallSuffix = lastCallSuffix;
	}

	public long getLastPresenceTime(){
		return lastPresenceTime;
	}

	public void setLastPresenceTime(long lastPresenceTime){
		this.lastPresenceTime = lastPresenceTime;
	}

	public long getAutoLogout(){
		return autoLogout;
	}

	public void setAutoLogout(long autoLogout){
		this.autoLogout = autoLogout;
	}
	
	public String getProperty(String key){
		return propertys.get(key);
	}
	
	public Map<String, String> getPropertys(){
		return Collections.unmodifiableMap(propertys);
	}
	
	public void setProperty(String key, String value){
		propertys.put(key, value);
	}
	
	public void setPropertys(Map<String, String> propertys){
		// Merges into the existing map rather than replacing it: keys already present are
		// overwritten by the new values, and a null map is ignored.
		if(propertys != null) this.propertys.putAll(propertys);
	}
	
	public void removeProperty(String key){
		propertys.remove(key);
	}
	
	public void clearPropertys(){
		propertys.clear();
	}

	/**
	 * 从当前数据区的会话管理器获取用户会话
	 * @return 当前请求用户会话
	 */	
	public static UserSession current(){
		// Returns null when the current data area has no UserSessionManager instance; otherwise
		// the manager decides which session belongs to the current request.
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if(userSessionManager != null){
			return userSessionManager.getCurrentSession();
		}else{
			return null;
		}
	}
	
	private void validateSessionTypeAndId(){
		if(sessionType == SessionType.Service && !userSessionId.startsWith("service_")){
			throw new ERPException(ERPExceptionType.WARN, String.format("%s并不符合服务标识的设计规范", userSessionId));
		}
	}
}
