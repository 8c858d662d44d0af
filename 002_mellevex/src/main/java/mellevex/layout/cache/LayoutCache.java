/*
 * Caches parsed layout trees by layout type, so that users who point at the same XML template
 * share one cached element, and reference counts track how many users point at each file. A
 * request first picks a cache user: the session's registration id, or the cActingUser request
 * parameter when it is set. It then resolves that user's template name from settings.cfg,
 * following group and system fallbacks, and loads the layout through the synchronized internal
 * getLayout. Built-in layouts are held once per type, and editor drafts are kept in a separate map
 * keyed by registration id. Every map is static and shared by all callers.
 */
package mellevex.layout.cache;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.validator.Validator;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LayoutCache {
	static class LayoutCacheInternal {
		// layout type -> (user -> xml file name)
		private static final Map<String, Map<String, String>> USER_XML_MAP = Collections.synchronizedMap(new HashMap<String, Map<String, String>>()); 
		// layout type -> (xml file name -> LayoutCacheElement)
		private static final Map<String, Map<String, LayoutCacheElement>> XML_CACHE = Collections.synchronizedMap(new HashMap<String, Map<String, LayoutCacheElement>>());
		// Stores one instance each of built-in layouts
		private static final Map<String, BuiltinLayoutCacheElement> BUILTIN_CACHE = Collections.synchronizedMap(new HashMap<String, BuiltinLayoutCacheElement>());
		
		/**
		 * Builds the built-in element the first time a type is requested and reuses that same
		 * instance on later calls.
		 */
		protected static LayoutRoot getBuiltIn(String layoutType) throws Exception {
			if (!BUILTIN_CACHE.containsKey(layoutType)) {
				BUILTIN_CACHE.put(layoutType, new BuiltinLayoutCacheElement(layoutType));
			}			
			return BUILTIN_CACHE.get(layoutType).getContent();
		}
		
		/**
		 * Canonical paths resolve ".." segments and links before the prefix test. Appending the
		 * separator stops a sibling directory that shares the prefix from matching, so with a base
		 * of /t/report, the path /t/report2/x.xml is rejected.
		 */
		private static boolean isInsideXmlDir(String layoutType, String xmlFileName) throws IOException {
			String base = new File(getXmlDir(layoutType)).getCanonicalPath();
			String path = new File(xmlFileName).getCanonicalPath();
			return path.startsWith(base + File.separator);
		}
		
		/**
		 * Holds the class lock for the whole call, so the per-user file mapping and the reference
		 * counts change together.
		 */
		public synchronized static LayoutRoot getLayout(String userId, String layoutType, String layoutName)throws Exception {

			if(layoutName == null) {
				return getBuiltIn(layoutType);
			}
			
			String xmlFileName = getXmlFileName(layoutType, layoutName);
			// Rejects any name that resolves outside the type's template directory, and any file
			// that does not exist, before touching the cache maps.
			if(!isInsideXmlDir(layoutType, xmlFileName) || !new File(xmlFileName).exists() ) {
				DEBUG("File " + xmlFileName + " does not exist!");
				throw new RuntimeException("The layout " + layoutName + " does not exist.");
			}			
			
			if(!USER_XML_MAP.containsKey(layoutType)) {
				USER_XML_MAP.put(layoutType, new HashMap<String, String>());
			}
			Map<String, String> userMap = USER_XML_MAP.get(layoutType);
			synchronized (XML_CACHE) {
				if(!XML_CACHE.containsKey(layoutType)) {
					XML_CACHE.put(layoutType, 
							Collections.synchronizedMap(new HashMap<String, LayoutCacheElement>()));
				}
			}			
			Map<String, LayoutCacheElement> layoutCache = XML_CACHE.get(layoutType);
			
			// Bookkeeping runs only when the user's mapped file changes, so repeat requests for
			// the same file leave the counts alone. For example, if user A moves from a.xml to
			// b.xml, a.xml's count drops and its entry is evicted at zero, and b.xml's count rises
			// or a new element is created for it.
			if(!xmlFileName.equals(userMap.get(userId) ) ) {
				if(userMap.containsKey(userId) ) {
					final String oldXmlFileName = userMap.get(userId);
					LayoutCacheElement elem = layoutCache.get(oldXmlFileName);
					if(elem.decRefCount() == 0) {
						layoutCache.remove(oldXmlFileName);
					}
				}
				
				if(layoutCache.containsKey(xmlFileName) ) {
					layoutCache.get(xmlFileName).incRefCount();
				} else {
					layoutCache.put(xmlFileName, new UserLayoutCacheElement(layoutType, layoutName, true));
				}
				userMap.put(userId, xmlFileName);
			}
			return layoutCache.get(xmlFileName).getContent();
		}		
	}
	
	// Stores user edited layoutparts in editor
	private static final Map<String, LayoutCacheElement> USER_EDIT_CACHE = Collections.synchronizedMap(new HashMap<String, LayoutCacheElement>());
	
	protected static final boolean DEBUG = true;
	protected static Syslog m_logger = new Syslog ("LayoutCache", 0, IMEnv.getEnv("LOG_FACILITY"));
	
	/**
	 * Level 7 is the syslog debug severity.
	 */
	protected static void DEBUG(String m) {
		m_logger.syslog(7, m);
	}

	public static String getBuiltinXmlFileName(String layoutType) {
		return IMEnv.getEnv("CLASSES_HOME") + "/mellevex/layout/defaults" +
			"/default_" + Validator.getDotlessLayoutType(layoutType) + ".xml";
	}
	
	
	/**
	 * Creates the directory on every call if it is absent, so callers can write into the returned
	 * path straight away.
	 */
	public static String getXmlDir(String layoutType) {
		String dir = IMEnv.getEnv("LAYOUT_TEMPLATE") + "/" + LayoutPart.getShortLayoutType(layoutType);
		new File(dir).mkdirs();
		return dir;
	}
	
	/**
	 * Adds the extension only when it is missing, so "sales" and "sales.xml" both map to
	 * <dir>/sales.xml.
	 */
	public static String getXmlFileName(String layoutType, String fileName) {
		if(!fileName.endsWith(".xml") ) {
			fileName += ".xml";
		}
		return getXmlDir(layoutType) + "/" + fileName;
	}
		
	public static String getUserTmpLayoutXmlName(String layoutType, String userId) {
		return IMEnv.getEnv("USERS_DATA") + "/" + userId + "/" + LayoutPart.getShortLayoutType(layoutType) + "_layout_tmp.xml";
	}
	
	/**
	 * The settings key is plain "template" for the "report" type and "<dotless type>_template" for
	 * every other type.
	 */
	public static String getUserLayoutXmlName(String layoutType, String userId) {
		String key = "template";
		if(!"report".equals(layoutType)) {
			key = Validator.getDotlessLayoutType(layoutType) + "_" + key;
		}
		return IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + userId + "/" + "settings.cfg", key);
	}
	
	public static String getResolvedUserLayoutXmlName(String layoutType, String userId) {
		boolean sysGenerated = userId.startsWith("#");
		boolean groupGenerated = userId.startsWith("@");
		boolean userGenerated = !sysGenerated && !groupGenerated;
		String layoutName = getUserLayoutXmlName(layoutType, userId);
		// Values that start with "@" are markers rather than files, so their existence is not
		// checked. A named file that is missing is treated as no entry.
		if(layoutName != null && !layoutName.startsWith("@") && 
				!new File(getXmlFileName(layoutType, layoutName)).exists())
		{
			DEBUG("File " + getXmlFileName(layoutType, layoutName) + " does not exist!");
			layoutName = null;
		}
		
		// "@group@", or a missing entry for an ordinary user, defers to the user's group.
		if("@group@".equals(layoutName) || (layoutName == null && userGenerated))
		{
			return getResolvedUserLayoutXmlName(layoutType, "#" + IMAdminToolbox.getUserGroup(userId));
		}else if("@system@".equals(layoutName) || (layoutName == null && sysGenerated)){
			return getResolvedUserLayoutXmlName(layoutType, "@system");
		}else if ("@builtin@".equals(layoutName)) {
			return null; // indicates built-in layout
		}else{
			return layoutName;
		}
	}
	
	/**
	 * Uses the same key scheme as getUserLayoutXmlName, so a value written here is what that
	 * method reads back.
	 */
	public static void setUserLayoutXmlName(String layoutType, String userId, String xmlName) {
		String key = "template";
		if(!"report".equals(layoutType)) {
			key = Validator.getDotlessLayoutType(layoutType) + "_" + key;
		}
		IMProperties.setValueInFile(IMEnv.getEnv("USERS_DATA") + "/" + userId + "/" + "settings.cfg", key, xmlName);
	}
	
	/**
	 * Removing the key makes resolution fall through to the group or system default.
	 */
	public static void clearUserLayoutXmlName(String layoutType, String userId) {
		String key = "template";
		if(!"report".equals(layoutType)) {
			key = Validator.getDotlessLayoutType(layoutType) + "_" + key;
		}
		IMProperties.removeValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + userId + "/" + "settings.cfg", key);
	}

	public static LayoutRoot getSystemReport(IMSession session)throws Exception {
		
		return getSystemLayout(session, "report");
	}
	
	
	
	/**
	 * Get the root LayoutRoot object from the path given in <layoutName>
	 * @param session
	 * @param layoutType
	 * @param layoutName
	 */
	public static LayoutRoot getLayout(IMSession session, String layoutType, String layoutName)throws Exception {
		// A non-empty cActingUser replaces the session's own id as the cache user.
		String cacheUser = session.regID;
		if( session.request != null ) {
			String cActingUser = session.request.getParameter("cActingUser");
			if( cActingUser != null && cActingUser.length() > 0) {
				cacheUser = cActingUser;
			}
		}
		
		return getLayout(cacheUser, layoutType, layoutName);
	}
	
	
	/**
	 * Get the root LayoutRoot object from the path given in <layoutName>
	 * @param userId
	 * @param layoutType
	 * @param layoutName
	 */
	public static LayoutRoot getLayout(String userId, String layoutType, String layoutName) throws Exception{
		// A null name goes straight to the built-in cache without taking the internal lock.
		if( layoutName == null) {
			return LayoutCacheInternal.getBuiltIn(layoutType);
		}
		return LayoutCacheInternal.getLayout(userId, layoutType, layoutName);
	}
	
	/**
	 * Get the layout resolved for the acting user, or the temporary editor layout when previewing
	 * @param session
	 * @param layoutType
	 */
	public static LayoutRoot getSystemLayout(IMSession session, String layoutType)throws Exception {
		// In preview mode, the user's editor draft is returned instead of any saved template.
		if("true".equals(session.request.getParameter("cPreview")))
			return getUserTempLayout(layoutType, session);
		String cacheUser = session.regID;
		if( session.request != null ) {
			String cActingUser = session.request.getParameter("cActingUser");
			if( cActingUser != null && cActingUser.length() > 0) {
				cacheUser = cActingUser;
			}
		}
		// A null result here is passed on, and the internal getLayout treats null as the built-in
		// layout.
		String layoutName = getResolvedUserLayoutXmlName(layoutType, cacheUser);
		// A non-empty cTemplate parameter overrides whatever name resolution produced.
		String cTemplate = session.request.getParameter("cTemplate");
		if( cTemplate != null && cTemplate.length() > 0) {
			layoutName = cTemplate;
		}		
		LayoutRoot root = LayoutCacheInternal.getLayout(cacheUser, layoutType, layoutName);
		root.checkErrorMessages();
		return root;
	}
	
	
	/**
	 * Returns the type of the draft the user is currently editing, or null if the user has no
	 * draft.
	 */
	public static String getCurrentTempLayoutType(String user) {
		LayoutCacheElement elem = USER_EDIT_CACHE.get(user);
		if(elem == null)
			return null;
		else
			return elem.getLayoutType();
	}

	 public static LayoutRoot getUserTempLayout(String layoutType, IMSession session) throws Exception {
			String regId = session.regID;
			
			LayoutCacheElement cachedElement = USER_EDIT_CACHE.get(regId);
			// Keys drafts by registration id only, so switching to another layout type replaces
			// the earlier draft rather than keeping both.
			if(cachedElement == null || !cachedElement.getLayoutType().equals(LayoutPart.getShortLayoutType(layoutType))) {
				// not cached yet, or cached for another layout type
				cachedElement = new UserLayoutCacheElement(LayoutPart.getShortLayoutType(layoutType), session, false);
				USER_EDIT_CACHE.put(regId, cachedElement);
			}
			return cachedElement.getContent();
	 }
	 
	 /**
	  * Rebuilds the draft when none exists or its type differs from layoutType. Otherwise it
	  * refreshes the existing element in place through update.
	  */
	 public static void forceUpdateTempLayout( String layoutType, IMSession session ) throws Exception {
		 String regId = session.regID;
		 LayoutCacheElement cachedElement = USER_EDIT_CACHE.get(regId);
		 if( cachedElement == null || !cachedElement.getLayoutType().equals( layoutType ) ) {
			 cachedElement = new UserLayoutCacheElement( layoutType, session , false );
			 USER_EDIT_CACHE.put( regId , cachedElement );
		 } else {
			 cachedElement.update();
		 }
	 
	 }

	
}
