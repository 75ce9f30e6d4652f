/*
 * Logs users in by three routes (password, token, or a code turned into a user ID by a
 * caller-supplied function), and every route then follows the same steps: an existing session on
 * the thread for the same user ends the call, one for another user fails it, otherwise a new
 * session is registered and its ID written to an X-Access-Token cookie. registerUserSession builds
 * the session from the stored user record, records remote address and data area, puts the token in
 * a thread-local, registers the session with the current data area's UserSessionManager and
 * publishes a created event. Logout and kick-off publish a destroyed event and then remove the
 * session. All of it depends on the current HttpContext.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserDetail;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class UserSessionServiceImpl implements UserSessionService {
    /**
     * 登录
     */
    @Override
    public void login(String userId, String password, Object clientInfo, String dataArea) {
        // 首先验证用户名密码
        ObjectContainer.getInstance(AuthenticationManager.class).login(userId, password);
        // 校验用户账号是否已经建立，如果是重新登录时，检查用户ID是否相符
        UserSession userSession = UserSession.current();
        // Authentication above has already run, so credentials are checked even when an existing
        // session for the same user makes the call return without a new session or cookie.
        if (userSession != null) {
            if (userSession.getUserId().equals(userId)) {
                return;
            }
            throw new LoginFailException(ERPExceptionType.WARN, String.format("重新登录时账号不匹配：%s %s", userSession.getUserId(), userId));
        }
        // 加入用户登录信息
        userSession = registerUserSession(dataArea, userId, (Map<String, Object>) clientInfo);
        // 将用户会话id返回给前端
        writeAccessTokenCookie(userSession);
    }
    
    /**
     * 通过令牌登录（即先验证令牌再建立用户session）
     */
    @Override
    public void loginByToken(String token, Object clientInfo, String dataArea) {
        // 首先验证令牌并取得用户ID
        AuthenticationManager authenticationManager = ObjectContainer.getInstance(AuthenticationManager.class);
        String userId = authenticationManager.loginByToken(token);
        // A null, empty or whitespace-only user ID from the token check is rejected before any
        // session lookup.
        if (StringUtils.isBlank(userId)) {
            throw new ERPException(ERPExceptionType.ERROR, "UserId不允许为空");
        }
        // 校验用户账号是否已经建立，如果是重新登录时，检查用户ID是否相符
        UserSession userSession = UserSession.current();
        if (userSession != null) {
            if (userSession.getUserId().equals(userId)) {
                return;
            }
            throw new LoginFailException(ERPExceptionType.WARN, String.format("重新登录时账号不匹配：%s %s", userSession.getUserId(), userId));
        }
        // 加入用户登录信息
        userSession = registerUserSession(dataArea, userId, (Map<String, Object>) clientInfo);
        // Only a Map client info with a non-null clientParameters entry is copied into the
        // session; the value is cast to String, so a value of another type throws
        // ClassCastException after the session is already registered.
        if (clientInfo != null && clientInfo instanceof Map) {
            Map<String, Object> paramsMap = (Map) clientInfo;
            if (paramsMap.containsKey("clientParameters")) {
                // 作为客户端参数的值
                if (paramsMap.get("clientParameters") != null) {
                    // 保存客户端参数入SESSION
                    userSession.setProperty("clientParameters", (String) paramsMap.get("clientParameters"));
                }
            }
        }
        // 将用户会话id返回给前端
        writeAccessTokenCookie(userSession);
    }
    
    /**
     * 使用代码登录
     * @param code 用于换取用户ID的代码
     */
    @Override
    public void loginByCode(String code, Function<String, String> userIdFunction) {
        // 首先通过转换函数取得用户ID
        Objects.requireNonNull(userIdFunction, "UserId转换函数不允许为空");
        // The code is handed to the function unchanged; whether a null code is acceptable is up to
        // the function.
        String userId = userIdFunction.apply(code);
        if (StringUtils.isBlank(userId)) {
            throw new ERPException(ERPExceptionType.ERROR, "UserId不允许为空");
        }
        // 校验用户账号是否已经建立，如果是重新登录时，检查用户ID是否相符
        UserSession userSession = UserSession.current();
        if (userSession != null) {
            if (userSession.getUserId().equals(userId)) {
                return;
            }
            throw new LoginFailException(ERPExceptionType.WARN, String.format("重新登录时账号不匹配：%s %s", userSession.getUserId(), userId));
        }
        // 加入用户登录信息
        String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
        // This route takes no data-area argument and no client info, so the manager's default data
        // area is used and the created event gets null client info.
        userSession = registerUserSession(dataArea, userId, null);
        writeAccessTokenCookie(userSession);
    }

    /**
     * 将用户session id写入Cookie配置浏览器sessionId，以便token校验
     */
    private void writeAccessTokenCookie(UserSession userSession) {
        HttpServletResponse httpResponse = HttpContext.current().getResponse();
        // Without a response no cookie is written, but the session stays registered.
        if (httpResponse != null) {
            Cookie accessTokenCookie = new Cookie("X-Access-Token", userSession.getUserSessionId());
            // A max age of -1 makes it a browser-session cookie that the browser drops when it
            // closes; HttpOnly keeps it from page scripts.
            accessTokenCookie.setMaxAge(-1);
            accessTokenCookie.setHttpOnly(true);
            httpResponse.addCookie(accessTokenCookie);
        }
    }

    /**
     * Checks the request first, so a call outside an HTTP request fails before the user record is
     * read. The session ID is a random UUID, which becomes both the cookie value and the
     * thread-local token.
     */
    private UserSession registerUserSession(final String dataArea, final String userId, final Map<String, Object> clientInfo) {
        // 使用当前http请求设置用户，不支持其他类型的用户登录
        HttpServletRequest request = HttpContext.current().getRequest();
        if (request == null) {
            throw new ERPException(ERPExceptionType.WARN, "仅支持注册HTTP请求用户会话。");
        }
        // 取得用户信息
        UserDetailDAO userDetailDAO = ObjectContainer.getInstance(UserDetailDAO.class);
        UserDetail userDetail = userDetailDAO.loadUserById(userId);
        if (userDetail == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("无效的用户：%s", userId));
        }
        // 加入用户登录信息
        UserSession userSession = new UserSession(SessionType.User, UUID.randomUUID().toString(), userDetail.getUserId());
        userSession.setUserName(userDetail.getUserName());
        userDetail.getUserGroups().forEach(userSession::addUserGroup);
        // 保存远程地址到用户会话属性中
        userSession.setProperty("RemoteAddr", getRemoteAddr());
        userSession.setProperty("Dravedor_ERP_Data_Area", dataArea);
        // 将会话令牌保存到本地线程变量
        ThreadLocalManager.setProperty("X-Access-Token", userSession.getUserSessionId());
        // 注册用户会话
        DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(userSession);
        // 公布应用程序事件：用户登录
        ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(userSession, clientInfo));
        return userSession;
    }
    
    /**
     * 取得远程地址，优先从forward头信息中获取，否则使用请求对象属性
     */
    private String getRemoteAddr() {
        HttpServletRequest request = HttpContext.current().getRequest();
        if (request == null) {
            return null;
        }
        // With a header of "a, b" the first comma-separated entry, "a", is taken; a single entry
        // is used whole; a blank or missing header falls back to the request's own remote address.
        // Entries are not trimmed.
        String forwardedFor = request.getHeader("x-forwarded-for");
        String remoteAddr;
        if (StringHelper.isNotBlank(forwardedFor)) {
            if (forwardedFor.indexOf(',') != -1) {//多个
                remoteAddr = forwardedFor.substring(0, forwardedFor.indexOf(','));
            } else {//单个
                remoteAddr = forwardedFor.substring(0, forwardedFor.length());
            }
        } else {
            remoteAddr = request.getRemoteAddr();
        }
        return remoteAddr;
    }
    
    /**
     * 注销当前用户SESSION
     */
    @Override
    public void logout() {
        UserSession session = UserSession.current();
        // With no session nothing happens, so the cookie and thread-local token are left as they
        // are.
        if (session == null) {
            // 当前没有用户登录状态，退出
            return;
        }
        // 公布应用程序事件：用户退出，再从会话管理器中删除会话
        try {
            ApplicationEventHelper.publishApplicationEvent(new UserSessionDestroyedEvent(session));
        } finally {
            // Removal sits in finally so the session is dropped from the manager even if an event
            // listener throws.
            DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).removeSession(session);
        }
        // 移除Access Token Cookie
        removeAccessTokenCookie();
        // 清理本地线程变量
        ThreadLocalManager.removeProperty("X-Access-Token");
    }
    
    /**
     * Clears the cookie by re-sending the first request cookie whose name matches X-Access-Token
     * ignoring case, with its max age set to 0. It returns quietly if there is no request, the
     * request has no cookies, or no name matches.
     */
    private void removeAccessTokenCookie() {
        HttpServletRequest httpServletRequest = HttpContext.current().getRequest();
        if (httpServletRequest == null) {
            return;
        }
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies == null) {
            return;
        }
        Optional<Cookie> accessTokenCookieOptional = Arrays.stream(cookies)
            .filter(cookie -> "X-Access-Token".equalsIgnoreCase(cookie.getName()))
            .findFirst();
        if (!accessTokenCookieOptional.isPresent()) {
            return;
        }
        HttpServletResponse httpResponse = HttpContext.current().getResponse();
        Cookie accessTokenCookie = accessTokenCookieOptional.get();
        // 更新Cookie的最大时长为0实现令其失效
        accessTokenCookie.setMaxAge(0);
        httpResponse.addCookie(accessTokenCookie);
    }

    /**
     * 踢指定用户SESSION下线
     * 
     * @param sessionId 用户会话ID
     */
    @Override
    public void kickOffSession(String sessionId) {
        // An unknown session ID is ignored. Unlike logout, this touches neither cookies nor the
        // thread-local token, since the session being ended need not belong to the caller.
        UserSession userSession = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getSession(sessionId);
        if (userSession == null) {
            return;
        }
        // 公布应用程序事件：用户退出
        try {
            ApplicationEventHelper.publishApplicationEvent(new UserSessionDestroyedEvent(userSession));
        } finally {
            // As in logout, finally removes the session even when publishing the event throws.
            DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).removeSession(userSession);
        }
    }

    /**
     * 取得当前用户SESSION信息
     */
    @Override
    public Map<String, Object> getCurrentUserSession() {
        // LinkedHashMap keeps the keys in insertion order for whoever serializes the result; with
        // no session the method returns an immutable empty map instead of this one.
        Map<String, Object> currentUserInfo = new LinkedHashMap<>();
        UserSession currentUserSession = UserSession.current();
        if (currentUserSession != null) {
            currentUserInfo.put("sessionType", currentUserSession.getSessionType().name());
            currentUserInfo.put("userSessionId", currentUserSession.getUserSessionId());
            currentUserInfo.put("userId", currentUserSession.getUserId());
            currentUserInfo.put("userName", currentUserSession.getUserName());
            currentUserInfo.put("userGroups", currentUserSession.getUserGroups());
            currentUserInfo.put("autoLogout", currentUserSession.getAutoLogout());
            // The single login timestamp is split into a date string and a time string by the two
            // helpers.
            currentUserInfo.put("loginDate", SysDateHelper.simpleDate(currentUserSession.getLoginDate()));
            currentUserInfo.put("loginTime", SysTimeHelper.simpleTime(currentUserSession.getLoginDate()));
            currentUserInfo.put("lastCallPrefix", currentUserSession.getLastCallPrefix());
            currentUserInfo.put("lastCallSuffix", currentUserSession.getLastCallSuffix());
            currentUserInfo.put("lastPresenceTime", currentUserSession.getLastPresenceTime());
            return currentUserInfo;
        }
        return Collections.emptyMap();
    }
    
}
