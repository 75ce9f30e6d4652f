/*
 * Converts a UserSession to and from UTF-8 JSON bytes for Redis. serialize writes each session
 * field under a fixed key, with groups as an array and properties as an ordered object.
 * deserialize reads the same keys back and rebuilds the session through its constructor and
 * setters. Both methods must keep the same key names, because a key renamed on one side is read as
 * missing on the other.
 */
package dravedor.erp.framework.security.sessionstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * 用户会话Redis序列化/反序列化实现类
 */
class UserSessionRedisSerializer implements RedisSerializer<UserSession> {

	@Override
	public byte[] serialize(UserSession userSession) throws SerializationException {
		// The true flag keeps insertion order, so the stored JSON lists fields in the order they
		// are written below.
		JSONObject sessionJSON = new JSONObject(true);
		sessionJSON.put("SessionType", userSession.getSessionType().name());
		sessionJSON.put("UserSessionId", userSession.getUserSessionId());
		sessionJSON.put("UserId", userSession.getUserId());
		sessionJSON.put("UserName", userSession.getUserName());
		// The empty array is added first so that the next line can fetch it and append each group.
		sessionJSON.put("UserGroups", new JSONArray());
		userSession.getUserGroups().forEach(sessionJSON.getJSONArray("UserGroups")::add);
		sessionJSON.put("LoginDate", userSession.getLoginDate());
		sessionJSON.put("LastCallPrefix", userSession.getLastCallPrefix());
		sessionJSON.put("LastCallSuffix", userSession.getLastCallSuffix());
		sessionJSON.put("AutoLogout", userSession.getAutoLogout());
		sessionJSON.put("Propertys", new JSONObject(true));
		userSession.getPropertys().entrySet().forEach(entry -> {
			sessionJSON.getJSONObject("Propertys").put(entry.getKey(), entry.getValue());
		});
		return sessionJSON.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public UserSession deserialize(byte[] bytes) throws SerializationException {
		// A missing Redis key reaches here as null bytes, which yields a null session rather than
		// a parse error.
		if (bytes == null) {
			return null;
		}
		JSONObject sessionJSON = JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8));
		// SessionType.valueOf throws IllegalArgumentException when the stored name matches no
		// constant.
		UserSession userSession = new UserSession(SessionType.valueOf(sessionJSON.getString("SessionType")),
				sessionJSON.getString("UserSessionId"), sessionJSON.getString("UserId"));
		userSession.setUserName(sessionJSON.getString("UserName"));
		sessionJSON.getJSONArray("UserGroups").stream().map(Object::toString).forEach(userSession::addUserGroup);
		// getLongValue gives 0 when a key is absent, so a record without a time field loads with
		// that time zeroed instead of failing.
		userSession.setLoginDate(sessionJSON.getLongValue("LoginDate"));
		userSession.setLastCallPrefix(sessionJSON.getLongValue("LastCallPrefix"));
		userSession.setLastCallSuffix(sessionJSON.getLongValue("LastCallSuffix"));
		userSession.setAutoLogout(sessionJSON.getLongValue("AutoLogout"));
		sessionJSON.getJSONObject("Propertys").entrySet().forEach(entry -> {
			// Property values are stored back as strings through toString, whatever JSON type they
			// were parsed as.
			userSession.setProperty(entry.getKey(), entry.getValue().toString());
		});
		return userSession;
	}
}
