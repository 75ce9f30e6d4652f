/*
 * Keeps the extension session providers in the order they were registered, which is the order the
 * session manager queries them; null providers are ignored.
 */
package dravedor.erp.framework.security;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserSessionProviderManagerImpl implements UserSessionProviderManager{
	/**
	 * A copy-on-write list, so readers iterating the returned view see a stable snapshot while
	 * providers are added concurrently.
	 */
	private List<ExtensionUserSessionProvider> extendsionSessionProviders = new CopyOnWriteArrayList<ExtensionUserSessionProvider>();
	
	@Override
	public List<ExtensionUserSessionProvider> getExtensionSessionProviders() {
		// A read-only view over the live list, not a copy, so later additions show up in it.
		return Collections.unmodifiableList(extendsionSessionProviders);
	}

	@Override
	public synchronized void addExtendsionSessionProvider(ExtensionUserSessionProvider extendsionSessionProvider) {
		if(extendsionSessionProvider == null)
			return;
		
		extendsionSessionProviders.add(extendsionSessionProvider);
	}
}
