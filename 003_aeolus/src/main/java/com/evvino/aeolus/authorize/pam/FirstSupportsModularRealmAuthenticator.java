/*
 * Shiro authenticator that authenticates against the first configured realm, in the collection's
 * iteration order, whose supports accepts the token, instead of consulting every realm. Only when
 * no realm supports the token does it fall back to the base class's single-realm or multi-realm
 * handling.
 */
package com.evvino.aeolus.authorize.pam;

import java.util.Collection;
import java.util.Iterator;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.realm.Realm;

/* 重写Realm调用器:优先使用第一个支持该令牌的Realm */
public class FirstSupportsModularRealmAuthenticator extends ModularRealmAuthenticator {

	/* (non-Javadoc)
	 * {@linkplain ModularRealmAuthenticator#doAuthenticate(AuthenticationToken) .} 
	 */
	@Override
	protected AuthenticationInfo doAuthenticate(
			AuthenticationToken authenticationToken) {
		// Fails early when no realms are configured, so the loop below always has a realm to try.
		assertRealmsConfigured();
		Collection<Realm> realms = getRealms();
		Iterator<Realm> iterator = realms.iterator();
		Realm realm = null;
		while(iterator.hasNext()){
			realm = iterator.next();
			if(realm.supports(authenticationToken)){
				return this.doSingleRealmAuthentication(realm, authenticationToken);
			}
		}//~ end of while
		
		// Reached only when no realm supports the token. The standard single-realm or multi-realm
		// path then decides the outcome.
		if(realms.size() == 1){
			return doSingleRealmAuthentication(realms.iterator().next(), authenticationToken);
		}else{
			return doMultiRealmAuthentication(realms, authenticationToken);
		}
	}//~ end of method doAuthenticate

}//~ end of class FirstSupportsModularRealmAuthenticator
