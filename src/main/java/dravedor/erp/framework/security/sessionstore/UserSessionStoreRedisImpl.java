/*
 * Stores user sessions in a standalone Redis server, each one as JSON from
 * UserSessionRedisSerializer under a key made of "UserSession:" and the session ID. The
 * constructor builds a pooled Jedis connection factory and a RedisTemplate once, and every later
 * call goes through that template. Lookups first check ThreadLocalManager properties under the
 * same key. Both lookups and adds place the session there, so repeated reads in one thread skip
 * Redis. Adding an ID that already exists is refused.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 用户会话存储Redis实现类
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {

	/**
	 * For example, session ID abc is stored under the key UserSession:abc, and getUserSessions
	 * finds sessions by this prefix followed by a wildcard.
	 */
	private static final String KEY_PREFIX = "UserSession:";

	private RedisTemplate<String, UserSession> redisTemplate;

	public UserSessionStoreRedisImpl(String hostName, int port, String password) {
		initRedisTemplate(hostName, port, password);
	}

	private void initRedisTemplate(String hostName, int port, String password) {
		redisTemplate = new RedisTemplate<>();

		RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
		redisStandaloneConfiguration.setHostName(hostName);
		redisStandaloneConfiguration.setPort(port);
		// When the password is null, no password is set on the connection.
		if (password != null) {
			redisStandaloneConfiguration.setPassword(password);
		}

		JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxIdle(10);// 控制一个pool最多有多少个状态为idle的jedis实例
		poolConfig.setMaxTotal(500);// 控制一个pool可分配多少个jedis实例
		poolConfig.setMaxWaitMillis(5000);// 当连接池被用光后，该属性为等待可用连接的最大毫秒
		// Each connection is checked for validity when it is borrowed from the pool, before it is
		// handed out.
		poolConfig.setTestOnBorrow(true);// 在获取连接的时候检查是否有效

		JedisClientConfiguration clientConfiguration = JedisClientConfiguration.builder().usePooling().poolConfig(poolConfig).and()
				.connectTimeout(Duration.ofSeconds(10)).readTimeout(Duration.ofSeconds(10)).build();

		JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(redisStandaloneConfiguration, clientConfiguration);
		// 建立连接池
		jedisConnectionFactory.afterPropertiesSet();

		// The factory has to build its pool before it is given to the template, which is
		// initialised below.
		redisTemplate.setConnectionFactory(jedisConnectionFactory);
		// 使用StringRedisSerializer来序列化和反序列化redis的key值
		redisTemplate.setKeySerializer(new StringRedisSerializer(StandardCharsets.UTF_8));
		// Keys are plain UTF-8 strings, while values go through the session JSON serializer, which
		// returns null for missing keys.
		redisTemplate.setValueSerializer(new UserSessionRedisSerializer());
		// 完成Redis操作模板的装配
		redisTemplate.afterPropertiesSet();
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		String key = convertRedisKey(sessionId);
		// 先从线程变量中检索用户会话信息
		UserSession userSession = (UserSession) ThreadLocalManager.getProperty(key);
		// The thread-local cache uses the full Redis key, so it shares the key form written by
		// addUserSession.
		if (userSession == null) {
			// 线程变量中未维护则到Redis缓存中检索
			userSession = redisTemplate.opsForValue().get(key);
			// Redis缓存获取到用户会话信息，则维护到线程变量中
			if (userSession != null) {
				// 当前用户会话信息维护到线程变量中
				ThreadLocalManager.setProperty(key, userSession);
			}
		}
		return userSession;
	}

	@Override
	public List<UserSession> getUserSessions() {
		// Keys are found by pattern and each value is fetched with its own request, so n sessions
		// take n+1 round trips.
		return redisTemplate.keys(KEY_PREFIX + "*").stream().map(key -> redisTemplate.opsForValue().get(key)).collect(Collectors.toList());
	}

	@Override
	public void addUserSession(UserSession userSession) {
		Objects.requireNonNull(userSession, "添加的用户会话对象不允许为空");
		// The duplicate check goes through getUserSession, so an ID found in either this thread's
		// cache or Redis is rejected with a WARN-level ERPException.
		if (getUserSession(userSession.getUserSessionId()) != null) {
			throw new ERPException(ERPExceptionType.WARN, "不允许重复注册session:" + userSession.getUserSessionId());
		}
		String key = convertRedisKey(userSession.getUserSessionId());
		// The value is written with no expiry set on it.
		redisTemplate.opsForValue().set(key, userSession);
		ThreadLocalManager.setProperty(key, userSession);
	}

	@Override
	public void removeUserSession(String sessionId) {
		// Null, empty or whitespace-only IDs are ignored without contacting Redis.
		if (StringUtils.isBlank(sessionId)) {
			return;
		}
		String key = convertRedisKey(sessionId);
		// 删除Redis缓存中的会话信息
		redisTemplate.delete(key);
	}

	private String convertRedisKey(String userSessionId) {
		return KEY_PREFIX + userSessionId;
	}
}
