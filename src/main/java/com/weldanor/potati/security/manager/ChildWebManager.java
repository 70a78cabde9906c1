/*
 * Decides whether a child may open a URL and caches the answers. checkUrl gives fixed statuses to
 * app content, the portal, cached URLs and blank pages. For any other URL it reads the provider's
 * domain rules and folds the matching rules into one status. One instance is kept per child id;
 * the no-argument getInstance returns it, or null before the first build.
 */
package com.weldanor.potati.security.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.DomainVO;
import com.weldanor.potati.security.data.provider.DomainsProvider;
import com.weldanor.potati.security.util.url.URLSecureUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Controller to manage Child URLs that can be browsed in the Web View.
 */
public class ChildWebManager {
	private static ChildWebManager instance;
	private Context context;
	private ChildUserVO child;
    private Set<String> defaultDomainParams;
	private Set<String> forbiddenUrls;
	private Set<String> authorizedUrls;
	private String lastUserContentAdded;
	
	private static final int FORBIDDEN_CACHE_LIMIT = 200;
	private static final int AUTHORIZED_CACHE_LIMIT = 400;
	
	/**
	 * The numeric order matters: checkUrl keeps the lowest action among matching rules, so
	 * FORBIDDEN outranks AUTHORIZED, which outranks UNKNOWN.
	 */
	public static final int FORBIDDEN = 0;
	public static final int AUTHORIZED = 1;
	public static final int PORTAL = -1;
	public static final int CONTENT = -2;
	public static final int UNKNOWN = 2;
	public static final int ERROR = 3;
	
	public static ChildWebManager getInstance(Context context, ChildUserVO child) {
		// A fresh instance with empty caches is built when none exists or the child id differs.
		if(instance == null || instance.child == null || instance.child.id != child.id) {
			instance = new ChildWebManager(context, child);
		}
		
		return instance;
	}
	
	public static ChildWebManager getInstance() {
		return instance;
	}
	
	private ChildWebManager(Context context, ChildUserVO child) {
		this.context = context;
		this.child = child;
		this.forbiddenUrls = new HashSet<String>(FORBIDDEN_CACHE_LIMIT);
		this.authorizedUrls = new HashSet<String>(AUTHORIZED_CACHE_LIMIT);
        this.defaultDomainParams = new HashSet<String>(3);
	}

    /**
     * Clearing first keeps at most one parameter in the set.
     */
    public boolean addDefaultDomainParam(String param) {
        getDefaultDomainParams().clear();
        return getDefaultDomainParams().add(param);
    }

    public void resetDefaultDomainParam() {
        getDefaultDomainParams().clear();
    }

    public Set<String> getDefaultDomainParams() {
        return defaultDomainParams;
    }

    public String getLastUserContentAdded() {
		return lastUserContentAdded;
	}

	public void setLastUserContentAdded(String lastUserContentAdded) {
		this.lastUserContentAdded = lastUserContentAdded;
		// The content URL is also cached as authorized, so checkUrl accepts it at once.
		addSecuredUrl(lastUserContentAdded);
	}

	public boolean addForbiddenUrl(String url) {
		// A full cache is emptied entirely, not trimmed, before the new URL is added.
		if(forbiddenUrls.size() >= FORBIDDEN_CACHE_LIMIT) {
			forbiddenUrls.clear();
		}
		
		return forbiddenUrls.add(url);
	}
	
	public boolean addSecuredUrl(String url) {
		if(authorizedUrls.size() >= AUTHORIZED_CACHE_LIMIT) {
			authorizedUrls.clear();
		}
		
		return authorizedUrls.add(url);
	}
	
	public int checkUrl(String url) {
		int urlStatus = UNKNOWN;
		
		if(URLSecureUtil.isPotatiUrl(url)) {
			urlStatus = CONTENT;
		}
		else if(url.startsWith(ProxyManager.getPortalDomain())) {
			urlStatus = PORTAL;
		}
		else if(authorizedUrls.contains(url) || url.equals("about:blank")) {
			urlStatus = AUTHORIZED;
		}
		else if(!forbiddenUrls.contains(url)) {
			String baseDomain = URLSecureUtil.getDomain(url);
			String subDomain = URLSecureUtil.getSubDomain(url);
			String subUrl = URLSecureUtil.getPage(url);
			
			Cursor domainCursor = null;
			
			try {
				domainCursor = context.getContentResolver().query(DomainsProvider.CONTENT_URI, null, "host LIKE ?", new String[] {"%"+baseDomain}, null);
				int domainCount = 0;
				// domainCount stays 0 unless the cursor reaches a first row, so an empty result
				// leaves UNKNOWN.
				if(domainCursor.getCount() > 0 && domainCursor.moveToFirst()) {
					domainCount = domainCursor.getCount();
				}
				
				for(int i = 0; i < domainCount && domainCursor.moveToPosition(i); i++) {
					DomainVO domain = new DomainVO();
					domain.owner = domainCursor.getString(domainCursor.getColumnIndex("owner"));
					domain.domain = domainCursor.getString(domainCursor.getColumnIndex("domain"));
					domain.host = domainCursor.getString(domainCursor.getColumnIndex("host"));
					domain.path = domainCursor.getString(domainCursor.getColumnIndex("path"));
					domain.action = domainCursor.getInt(domainCursor.getColumnIndex("action"));
					domain.priority = domainCursor.getInt(domainCursor.getColumnIndex("priority"));
					
					if(
							(domain.host.equals("!."+baseDomain) && TextUtils.isEmpty(subDomain)) ||
							(domain.host.equals("*."+baseDomain)) ||
							(domain.host.equals("*"+subDomain+"."+baseDomain) && !TextUtils.isEmpty(subDomain)) ||
							(domain.host.equals("*."+subDomain+"."+baseDomain) && !TextUtils.isEmpty(subDomain)) ||
							(domain.host.equals("www."+baseDomain) && TextUtils.isEmpty(subDomain)) ||
							(domain.host.equals(subDomain+"."+baseDomain)) ||
							(domain.host.equals("www"+subDomain+"."+baseDomain))
						) {
						// Path "*" covers the whole host, and the lower status wins.
						if(domain.path.equals("*")) {
							urlStatus = urlStatus < domain.action ? urlStatus : domain.action; 
						}
						else if(domain.path.equals("!") && urlStatus >= UNKNOWN) {
							urlStatus = urlStatus < domain.action ? urlStatus : domain.action;
						}
						else if(
								((domain.path.indexOf("*") > 0 && subUrl.indexOf(domain.path.substring(0, domain.path.indexOf("*"))) == 0) ||
								 subUrl.startsWith(domain.path) ||
								 domain.path.startsWith(subUrl)
								) && urlStatus >= domain.action
								) {
							urlStatus = domain.action;
						}
					}
					
					// Nothing ranks below FORBIDDEN, so the scan stops.
					if(urlStatus == FORBIDDEN) {
						break;
					}
				}
			}
			finally {
				if(domainCursor != null) {
					domainCursor.close();
				}
			}
			
			// Only AUTHORIZED and FORBIDDEN are cached; other results query again next time.
			if(urlStatus == AUTHORIZED) {
				addSecuredUrl(url);
			}
			else if(urlStatus == FORBIDDEN) {
				addForbiddenUrl(url);
			}
		}
		else {
			// A URL in the forbidden cache is refused without a query.
			urlStatus = FORBIDDEN;
		}
		
		return urlStatus;
	}
}
