/*
 * Holds the extension providers that supply user sessions, and accepts new ones through
 * addExtendsionSessionProvider.
 */
package dravedor.erp.framework.security;

import java.util.List;

/**
 * 扩展用户会话提供者管理
 */
public interface UserSessionProviderManager {
	List<ExtensionUserSessionProvider> getExtensionSessionProviders();

	void addExtendsionSessionProvider(ExtensionUserSessionProvider extendsionSessionProvider);
}
