package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Functions to manage the style sheets
 */
public class StyleToolbox {

    /**
     * property index for the theme name
     */
    private static final String SKINNAME="SkinName";

    /**
     * base directories of the style sheets
     */
    private static final String MAIN=IMEnv.getEnv("MAIN_HOME")+"/Stylesheets/";
    private static final String DATA=IMEnv.getEnv("MAIN_DATA")+"/Stylesheets/";

    /**
     * return current skin name
     */ 
    public static final String getSkinName(IMSession imSession) {
    	return IMEnv.getConfigProperty(IMEnv.GUI_CONF,SKINNAME,null);
	}

    /**
     * set the current skin name
     */ 
    public static final void setSkinName(IMSession imSession,String name) {
		if (name==null || name.length()==0) {
		    // remove the property from the configuration file 
		    IMProperties.removeValueFromFile(IMEnv.GUI_CONF,SKINNAME);
		} else {
		    // change the property from the configuration file 
		    IMProperties.setValueInFile(IMEnv.GUI_CONF,SKINNAME,name);
		}
	}

    /**
     * get a link to a style part
     */    
    public static final String getStylePart(final IMSession imSession, final String file) {
		// first, include the default part
		String currentSkinName=getSkinName(imSession);

		// The default stylesheet is always linked first, so skin sheets linked after it override
		// its rules.
		StringBuffer buf=new StringBuffer("<LINK REL=StyleSheet HREF=\"/main/Stylesheets/Default/"+file+".css\" TYPE=\"text/css\">");
		// check, if there is a part for the current skin defined
		if (currentSkinName!=null) {
		    File f;
		    f=new File(MAIN+currentSkinName+'/'+file+".css");
		    if (f.exists()) {
		        buf.append("\n<LINK REL=StyleSheet HREF=\"/main/Stylesheets/"+currentSkinName+'/'+file+".css\" TYPE=\"text/css\">");
		    } else {
		        // A missing skin file leaves an HTML comment naming the path instead of a broken
		        // link.
		        buf.append("\n<!--File "+f.getAbsolutePath()+" does not exist, skipping.-->");
		    }
		    f=new File(DATA+currentSkinName+'/'+file+".css");
		    if (f.exists()) {
		        // The skin in the data directory is linked last, so it overrides both the default
		        // and the main skin.
		        buf.append("\n<LINK REL=StyleSheet HREF=\"/main/data/Stylesheets/"+currentSkinName+'/'+file+".css\" TYPE=\"text/css\">");
		    } else {
		        buf.append("\n<!--File "+f.getAbsolutePath()+" does not exist, skipping.-->");
		    }
		}
		
		return buf.toString();
	}

    /**
     * return all skins installed    
     */
    public static final String[] getAllSkins() {
    	// The result will be sorted name
	    SortedSet<String> s=new TreeSet<String>(new Comparator<String>() {
	    	public int compare(String s1, String s2) {
	    		return s1.compareToIgnoreCase(s2);
	    	}
	    });
	    // add entries
	    s.addAll(Arrays.asList((new File(MAIN)).list(new FilenameFilter(){
	        	public boolean accept(File dir,String name) {
	        		return !name.startsWith(".");
	        	}
	        })));
	    // remove the default
	    s.remove("Default");
	    
	    // from the data directory - if existing
	    File data=new File(DATA);
	    if (data.isDirectory()) {
		    s.addAll(Arrays.asList((new File(DATA)).list(new FilenameFilter(){
		        	public boolean accept(File dir,String name) {
		        		return !name.startsWith(".");
		        	}
		        })));
	    }
	    // remove the CVS
	    s.remove("CVS");
	    
	    // return array
	    return s.toArray(new String[0]);
	}
    
}
