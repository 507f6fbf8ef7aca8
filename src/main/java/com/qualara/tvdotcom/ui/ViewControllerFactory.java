package com.qualara.tvdotcom.ui;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Class which provides access to different ViewControllers, optionally pooling the ViewControllers which are
 * requested for reuse
 *
 */
public class ViewControllerFactory {
	private ViewControllerFactory() {
		
	}

	final static private int MAX_VIEWS_IN_CACHE = 3;
	
	/**
	 * Unknown types fall back to ListViewController. Returns null if the class cannot be
	 * instantiated, so each controller needs an accessible no-argument constructor.
	 */
	public static BaseViewController getView(byte type) {
		Class<? extends BaseViewController> c;
		switch (type) {
			case IViewController.LIST_TYPE:
				c = ListViewController.class;
				break;
			case IViewController.DETAILS_TYPE:
				c = DetailsViewController.class;
				break;
			case IViewController.SHOWS_TYPE:
				c = ShowsTabViewController.class;
				break;
			case IViewController.MY_TV_TYPE:
				c = MyTvViewController.class;
				break;
			case IViewController.MORE_TYPE:
				c = MoreViewController.class;
				break;
			case IViewController.DEBUG_TYPE:
				c = DebugViewController.class;
				break;
			case IViewController.ABOUT_TYPE:
				c = AboutViewController.class;
				break;
			case IViewController.WEB_TYPE:
				c = WebViewController.class;
				break;
			case IViewController.ALL_CHANNELS_TYPE:
				c = AllChannelsListView.class;
				break;
			case IViewController.ALL_SHOWS_TYPE:
				c = AllShowsListView.class;
				break;
			case IViewController.TOS_AGREE_TYPE:
				c = UserAgreementViewController.class;
				break;
			case IViewController.RELAY_TYPE:
			    c = RelayViewController.class;
			    break;
			default:
				c = ListViewController.class;
		}
		
		// A cached static view stays in its list and is handed to every caller as the same
		// instance. Non-static views are removed when handed out.
		BaseViewController v = getFromCache(c);
		
		if (v == null) {
			try {
				v = c.newInstance();
				
				// New static views go into the cache immediately with force. enterCache skips
				// static views, since they are already there.
				if (v.isContentStatic()) {
					putIntoCache(v, true);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		
		return v;
	}
	
	/**
	 * Keyed by concrete class, and every access synchronizes on this map.
	 */
	private static HashMap<Class<? extends BaseViewController>, LinkedList<BaseViewController>> caches = new HashMap<Class<? extends BaseViewController>, LinkedList<BaseViewController>>(10);
	
	private static BaseViewController getFromCache(final Class<? extends BaseViewController> c) {
		synchronized (caches) {
			final LinkedList<BaseViewController> cache = caches.get(c);
			BaseViewController v = null;
			if (cache != null && cache.size() > 0) {
				v = cache.get(0);
				
				if (!v.isContentStatic()) {
				    // Non-static views are handed out only once, so take it out of the cache.
					cache.remove(0);
				}
			}
			
			return v;
		}
	}
	
	/**
	 * Store a previously used view in the cache depending on whether it is static or not.
	 */
	public static void enterCache(final BaseViewController v) {
		putIntoCache(v, false);
	}
	
	/**
	 * Stores a previously used view in the cache if it is not static or force is true
	 */
	private static void putIntoCache(final BaseViewController v, boolean force) {
		synchronized (caches) {
			if (force || !v.isContentStatic()) {
				LinkedList<BaseViewController> cache = caches.get(v.getClass());
				if (cache == null) {
					cache = new LinkedList<BaseViewController>();
					caches.put(v.getClass(), cache);
				}
				
				// Keeps at most three views per class; any extra view is dropped and not cached.
				if (cache.size() < MAX_VIEWS_IN_CACHE) {
					cache.add(v);
				}
			}
		}
	}
	
	/**
	 * Simply clears all view caches and allows their previous elements to be garbage collected
	 */
	public static void clearAllCaches() {
		synchronized (caches) {
			caches.clear();
		}
	}
}
