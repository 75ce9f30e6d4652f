/*
 * Service contract for user sessions: password or token login into a named data area, code login
 * through a code-to-user-id function, logout, removing a session by id, and reading the current
 * session as a map.
 */
package dravedor.erp.framework.services;

import java.util.Map;
import java.util.function.Function;

public interface UserSessionService {
    void login(String userId, String password, Object clientInfo, String dataArea);

    void loginByToken(String token, Object clientInfo, String dataArea);

    void loginByCode(String code, Function<String, String> userIdFunction);

    void logout();

    void kickOffSession(String sessionId);

    Map<String, Object> getCurrentUserSession();
}
