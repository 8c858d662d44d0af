/*
 * Drives the merge of several studies. The constructor builds a worklist table filtered to the
 * given study values. checkAccessList and checkMerge collect per-study problem codes into a map
 * that is shared with the table's MergeAction column, and printTable, printHoverJS and
 * printShortcutMessage render the page. doMerge locks every study under a system identity, writes
 * a properties file naming the studies, the primary study and the keep-reports choice, and starts
 * an external merge script on that file. On failure it unlocks the studies again. checkMerge must
 * run before printTable and printShortcutMessage, because it fills the problem map,
 * m_sourceStudies and the shortcut flags.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.MergeAction;
import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.Column;
import mellevex.tables.FieldManager;
import mellevex.tables.SimpleHeader;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.HoverTable;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessageBox;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class MergeStudies {
				
	/**
	 * One shared instance, used only to format lock owner names for display.
	 */
	static IMTypePN m_typePN=new IMTypePN();
	
	Vector<String> m_studies;
	IMSession m_imSession;
	FieldManager m_fieldManager;
	WorklistResult m_result;
    TableDescriptor m_tableDescriptor;
    String m_errorMessage="";
    /**
     * Maps each study value to its problem codes. The same map is handed to MergeAction, and its
     * size is the number of studies with problems.
     */
    Hashtable<String,Vector<String>> m_studyProblem=new Hashtable<String,Vector<String>>();
    /**
     * These are the studies to merge instead when shortcuts are redirected: each study that is not
     * a shortcut, plus the source of each shortcut whose source is in the access list. checkMerge
     * fills it.
     */
    Vector<String> m_sourceStudies;
    boolean m_hasOrders;
    boolean m_hasShortcuts;
    /**
     * Stays true until a shortcut's source is outside the access list, and decides whether
     * printShortcutMessage offers the Continue form.
     */
    boolean m_canRedirectShortcuts;
    HoverTable m_hoverTable;
    
    // Creates an object with the necessary data to show/merge studies
    public MergeStudies(Vector<String> studies,IMSession imSession) {
    	m_studies=studies;
    	m_imSession=imSession;
    	m_sourceStudies= null;
    	m_hasOrders=false;
    	m_hasShortcuts=false;
    	m_canRedirectShortcuts=true;
    	
        // create a table descriptor
        m_tableDescriptor=new TableDescriptor("/cases/index.jsp",false,false,false,false);

        // the fields
        String tableNames[]={
                IMEnv.getEnv("STUDYTBL"),IMEnv.getEnv("OBJECTTBL")
            };
        m_fieldManager=new IMSQLFieldManager(IMEnv.getEnv("FIELDSTBL"),IMEnv.getEnv("TYPESTBL"),tableNames);
        m_tableDescriptor.setFieldManager(m_fieldManager);
        
        // filter for the study UIDs
        StringBuffer studyUids=new StringBuffer();
        // Joins the values as ";a;b", and substring(1) below drops the leading separator to give
        // "a;b". An empty study list makes substring(1) throw, so the list must not be empty.
        for (int i=0;i<m_studies.size();i++) {
        	String syui=m_studies.elementAt(i);
        	studyUids.append(';').append(syui);
        }       
        Properties filters=new Properties();
        filters.setProperty("SYUI",studyUids.substring(1));

        // table params        
        WorklistTableParams tableParams=new WorklistTableParams(m_imSession,m_imSession.regID,false);
        tableParams.setDefaults("/cases/index.jsp",m_imSession);
        tableParams.setFilters(filters);
        m_tableDescriptor.setTableParams(tableParams);  
        
        // get the results
        m_result=new WorklistResult(m_tableDescriptor,true);
        m_tableDescriptor.setResult(m_result);
        
        // what's broken
        m_hoverTable=new HoverTable("mergeHover",new HoverTable.Position(HoverTable.OffsetType.ABSOLUTE,50,HoverTable.OffsetType.ELEMENT_BOTTOMRIGHT,5));
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_NOT_OWNER","warning","red",IMEnv.getHtmlEncodedLocalMessage("MERGE_PROBLEM_NOT_OWNER")));
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_READONLY","warning","red",IMEnv.getHtmlEncodedLocalMessage("MERGE_PROBLEM_READONLY")));
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_SHORTCUT","warning","red",IMEnv.getHtmlEncodedLocalMessage("MERGE_PROBLEM_SHORTCUT")));
        // The redirect variant reuses the shortcut text but shows it in black instead of red,
        // which marks a shortcut that can be redirected.
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_SHORTCUT_REDIRECT","warning","black",IMEnv.getHtmlEncodedLocalMessage("MERGE_PROBLEM_SHORTCUT")));
    }
    
    // return error message
    public String getErrorMessage() {
    	return m_errorMessage;
    }    
    
    // add problem for study
    void addProblemMessage(String syui,String problemMessage) {
    	// The list is created on first use, and the same code can be added twice for one study.
    	Vector<String> problems=m_studyProblem.get(syui);
    	if (problems==null) {
    		problems=new Vector<String>();
    		m_studyProblem.put(syui,problems);
    	}
    	problems.add(problemMessage);
    }
    
    // check if there are locked studies
	void checkLockedStudies() throws SQLException,IMException {
    	// are reports from Qualle? this affects the check-ownership
    	Connection con=IMEnv.getDB();
        boolean isQualle;
        // Any target row of type C or P counts as Qualle and turns on the ownership check below.
        try (PreparedStatement ps=con.prepareStatement("select HOST from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='C' or TYPE='P'")) {
            ResultSet rs=ps.executeQuery();
            isQualle=rs.next();
            rs.close();
        }
        
    	// This counter gives each lock message a unique code, such as MERGE_PROBLEM_LOCKED_0 and
    	// then _1, because the message text differs for each study.
    	int problem=0; 
    	for (String syui : m_studies) {
    		// check ownership, if relevant
    		if (isQualle) {
            	StoreState ss=new StoreState(syui);
            	ss.load();
    			// A study that is not marked as owner gets only the ownership problem, and its
    			// lock check is skipped.
    			if (!"yes".equals(ss.getAttribute("StudyOwner","no"))) {
    				addProblemMessage(syui,"MERGE_PROBLEM_NOT_OWNER");
    				continue;
    			}
    		}
    		// check the lock status
            Properties results=new Properties();
            // An OK status from IsLocked means someone holds the lock, and the owner and age come
            // back in the same results.
            IMLock.lockStudy(m_imSession,syui,"IsLocked",results);
            if ("OK".equals(results.getProperty("IMLock"))) {
            	String name=results.getProperty("IMLockOwner");
            	String age=results.getProperty("IMLockAge");
            	if (null==name) {
            		name="unknown user";
            	} else {
                	name=m_typePN.displayOrdinaryText(name);            		
            	}
        		age=ReportToolbox.getLockAgeMessage(age);
        		// The first four characters are cut only when the message is longer than four
        		// characters, so a short message is used whole.
        		if (age.length()>4) {
        			age=age.substring(4).trim();
        		}
            	Properties values=new Properties();
            	values.setProperty("LOCKERNAME",name);
            	values.setProperty("LOCKAGE",age);
            	String messageCode="MERGE_PROBLEM_LOCKED_"+problem++;            	
            	m_hoverTable.add(new HoverTable.Message(messageCode,"warning","red",IMEnv.getHtmlEncodedLocalMessage("MERGE_PROBLEM_LOCKED",values)));
            	addProblemMessage(syui,messageCode);
            }  
    	}
    }
    
    /**
     * check the access list from the studies
     * @return true, if permission for merge all studies
     */
    public boolean checkAccessList() {
    	boolean result=true;
    	// Checks every study without stopping at the first failure. The error message is reset to
    	// empty when all studies pass.
    	for (Iterator<String> i=m_studies.iterator();i.hasNext();) {
    		String syui=i.next();
    		if (!m_result.isInAccessList(syui)) {
    			result=false;
    		}
    	}
    	m_errorMessage=result ? "" : "You have no right to merge some studies";
    	return result;
    }

    // check if there are already orders on the studies
    boolean hasOrders(Vector<String> shortcuts, Vector<String> mainstudies) throws SQLException {
    	// prepare the placeholders for the studies
    	StringBuffer placeholders=new StringBuffer();
    	// Adds one placeholder per study. For example, three studies give ",?,?,?", and
    	// substring(1) turns it into "?,?,?".
    	for (Iterator i=m_studies.iterator();i.hasNext();) {
    		i.next();
    		placeholders.append(",?");
    	}

    	// no studies?
    	if (placeholders.length()==0) {
    		return false;
    	}

        // get the primary SYUIs
        Connection con=IMEnv.getDB();
        try (PreparedStatement ps=con.prepareStatement("select STYIUID, MAINST from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID IN ("+placeholders.substring(1)+")")) {
            int index=1;
            for (String syui : m_studies) {
            	ps.setString(index++,syui);
            }
            ResultSet rs=ps.executeQuery();
            while (rs.next()) {
            	String syui=rs.getString("STYIUID");
            	int mainstudy=rs.getInt("MAINST");
            	// A negative MAINST marks a shortcut, and zero or more marks a main study. Both
            	// lists belong to the caller and are only appended to.
            	if (mainstudy<0) {
            		shortcuts.add(syui);
            	} else {
            		mainstudies.add(syui);
            	}
            }
            rs.close();
        }
        
        // Only shortcuts decide the result. Values not found in the table land in neither list.
        return !shortcuts.isEmpty();
    }

    // check if all studies can be merged
    public boolean checkMerge(Vector<String> shortcuts, Vector<String> mainstudies) throws SQLException,IMException {
    	// check for the lock 
    	checkLockedStudies();

    	// check for shortcuts
    	m_sourceStudies=new Vector<String>();
    	for (String syui : m_studies) {
    		// check if editable
    		try {
    			// Throwing IMGeneralException is the not-editable signal. The shortcut check below
    			// runs either way.
    			EditToolbox.isStudyEditable(syui,"","");
    		} catch (IMGeneralException e) {
				addProblemMessage(syui,"MERGE_PROBLEM_READONLY");    			    			
    		};
    		// check for shortcut
        	String sourceStudy=StudyToolbox.getSourceStudyDB(syui);
        	// A study whose source study differs from itself is a shortcut.
        	if (!syui.equals(sourceStudy)) {
        		m_hasShortcuts=true;
        		// can do source?
        		if (m_result.isInAccessList(sourceStudy)) {
        			m_sourceStudies.add(sourceStudy);
        			addProblemMessage(syui,"MERGE_PROBLEM_SHORTCUT_REDIRECT");
        		} else {
        			// can not do the source
        			m_canRedirectShortcuts=false; 
            		addProblemMessage(syui,"MERGE_PROBLEM_SHORTCUT");    			
        		}
        	} else {
        		// add the study for merge
        		m_sourceStudies.add(syui);
        	}
    	}
    	
        // check for the orders
    	if (hasOrders(shortcuts,mainstudies)) {
    		m_hasOrders=true;
    	}    	
    	
    	// Returns true only when no study got any problem code. Because a redirectable shortcut
    	// also adds a code, any shortcut makes this false.
    	return m_studyProblem.isEmpty();
    }
    
    // unlock all studies (without checking for old )
    void systemUnlockStudies() {
    	// Runs the unlocks under the system identity and then restores the session user. The
    	// result of each unlock is not checked.
    	String storedUser=m_imSession.regID;
    	m_imSession.regID="#SYSTEM#";
        for (String syui : m_studies) {
        	Properties results=new Properties();
            IMLock.lockStudy(m_imSession,syui,"Unlock",results);
        }
        m_imSession.regID=storedUser;
    }
    
    // lock studies (with checking old)
    boolean systemLockStudies() {
    	String storedUser=m_imSession.regID;
    	m_imSession.regID="#SYSTEM#";
    	boolean result=false;
    	try {
	    	for (String syui : m_studies) {
	        	Properties results=new Properties();
	        	// Requests Break for each study. A null return or any status other than OK jumps
	        	// to the catch and leaves result false. Studies locked before the failure stay
	        	// locked here, and doMerge unlocks them.
	        	if (IMLock.lockStudy(m_imSession,syui,"Break",results)==null || !"OK".equals(results.getProperty("IMLock"))) {
	        		throw new Throwable();
	        	}
	        }
	    	result=true;
    	} catch (Throwable t) {
    	}
        // The catch swallows everything, so the session user is restored after both success and
        // failure.
        m_imSession.regID=storedUser;
    	return result;
    }

    /**
     * write the merge request, lock the studies
     * @return true, if no errors occur
     */
    public boolean doMerge() {
    	try {
    		// Studies first
    		IMProperties nvs=new IMProperties();
    		String studies="";
    		// Builds " a b", and substring(1) below removes the leading space to give "a b".
    		for (Iterator<String> i=m_studies.iterator();i.hasNext();) {
    			String syui=i.next();
    			studies+=" "+syui;
    		}
    		// first, try to make locks for all given studies
    		if (!systemLockStudies()) {
    			throw new Throwable("One of the studies could not be locked");
    		}
    		nvs.setProperty("Studies",studies.substring(1));
    		// Primary study now
        	nvs.setProperty("PrimaryStudy",m_imSession.request.getParameter(MergeAction.RBNAME));
        	// Keep the reports
        	boolean keepReports="true".equals(m_imSession.request.getParameter("cKeepReports"));
        	// Only the exact value "true" keeps reports. A missing or different value writes
        	// false.
        	nvs.setProperty("KeepReports",""+keepReports);
    		// The time in milliseconds plus a counter keeps file names distinct within the TMP
    		// directory, for example merge.<millis>.<n>.
    		String name=IMEnv.getEnv("TMP")+"/merge."+System.currentTimeMillis()+'.'+Helper.getCounter();
    		nvs.recWrite(name);
    		String[] commands=new String[2];
    		String[] envs=new String[2];
			commands[0]=IMEnv.getEnv("CASES_HOME")+"/merge.sh";
    		commands[1]=name;
			envs[0]="HOME="+IMEnv.getEnv("HOME");
			envs[1]="LOG_USER="+m_imSession.regID;
    		// The script gets the file name as its only argument and an environment made of just
    		// HOME and LOG_USER. exec returns without waiting, so true means only that the process
    		// started.
    		Runtime.getRuntime().exec(commands,envs);
    		return true;
    	} catch (Throwable t) {
    		// something went wrong, unlock the studies
    		systemUnlockStudies();
    		// The throwable's message becomes the error. For a lock failure this is the text
    		// thrown above.
    		m_errorMessage=t.getMessage();
    		return false;
    	}
    }

    // print the table
    public void printTable(String mainStudy,boolean input) throws IOException,IMException {
        // get the properties
        WorklistProperties tableProperties=new WorklistProperties();
        m_tableDescriptor.setTableProperties(tableProperties);

        // add the extra column
        Action[] action={new MergeAction(tableProperties,mainStudy,m_studyProblem,input,m_hoverTable)};
        Column extraCol=new Column(new SimpleHeader("Primary Study"),new ActionCell("SYUI",action),"SYUI");
        m_tableDescriptor.addExtraColumn("_FIRST",extraCol);

        // top cells
        TopCell[] topCells={
            new TitleTopCell(tableProperties,"Merge Studies")
        };
        m_tableDescriptor.setTopCells(topCells);
        m_imSession.out.println();
        
        // print the table
        m_hoverTable.printHoverDiv(m_imSession);
        Table table=new Table(m_tableDescriptor);
        table.printTableTop(m_imSession);
        table.printTableWithoutPageNavigation(m_imSession);
    }

    // print the hover javascript
    public void printHoverJS() throws IOException {
	    m_hoverTable.printJS(m_imSession);    	
    }
    
    // print the merge error message
    public boolean printShortcutMessage() throws IOException {
    	// if there are no shortcuts, return
    	if (!m_hasShortcuts) {
    		return false;
    	}
    	
    	// try to find the back URL
    	String backURL=m_imSession.request.getParameter("cBack");
    	// Falls back to the Referer header when there is no cBack parameter, and the result may
    	// still be null.
    	if (backURL==null) {
    		backURL=m_imSession.request.getHeader("REFERER");
		}

    	// create system-style message box
        LocalizedMessageBox messageBox=new LocalizedMessageBox("MERGE_ERROR_TITLE","60%");
        messageBox.appendText("<H3><BR>");
        messageBox.appendMessage("MERGE_PROBLEM_SHORTCUT",null);

        // The Continue form resubmits merge.jsp with the source studies as cGr values and carries
        // over the optional parameters, so the merge restarts on those studies.
        if (m_canRedirectShortcuts) {
	        messageBox.appendText("<BR>");
	        messageBox.appendMessage("MERGE_SHORTCUT_REDIRECT_QUESTION",null);
	        
			// generate the form for the continue with the original study
			m_imSession.out.println("<FORM NAME=\"mergeForm\" ACTION=\"merge.jsp\">");
			for (String syui : m_sourceStudies) {
				m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\""+Helper.htmlEncode(syui)+"\">");
			}
			// optional parameters
			String parentSession=m_imSession.request.getParameter("ParentSession");
			String refererHost=m_imSession.request.getParameter("RefererHost");
			String cFields[]=m_imSession.imRequest.digUpVals("cFields");
			// back URL
			if (backURL!=null) {
				m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cBack\" VALUE=\""+Helper.htmlEncode(backURL)+"\">");
			}
			// parent session
			if (parentSession!=null) {
				m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ParentSession\" VALUE=\""+Helper.htmlEncode(parentSession)+"\">");
			}
			// referer host
			if (refererHost!=null) {
				m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"RefererHost\" VALUE=\""+Helper.htmlEncode(refererHost)+"\">");
			}
			// and the fields
			if (cFields!=null) {
				StringBuffer buf=new StringBuffer(256);
				// Joins the values with newlines into one hidden field. For example, a and b
				// become "a", a newline, then "b", once the leading newline is dropped.
				for (int i=0;i<cFields.length;i++) {
					buf.append("\n"+cFields[i]);
				}
				// An empty cFields array leaves the buffer empty, so no field is written.
				if (buf.length()>0) {
					m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cFields\" VALUE=\""+Helper.htmlEncode(buf.substring(1))+"\">");
				}
				
			}
			// completed, make the rest as normal
			m_imSession.out.println("</FORM>");
	    	messageBox.addButton(new Button("JavaScript:document.mergeForm.submit();","Continue",IMEnv.getLocalMessage("MERGE_ALT_TEXT_MERGE_ORIGINAL"),true));
        }
        messageBox.appendText("<BR></H3>");
        // Cancel is always added, whether or not Continue is offered.
        messageBox.addButton(new Button(backURL,"Cancel",IMEnv.getLocalMessage("ALT_TEXT_CANCEL"),true));
        m_imSession.out.println("<BR>");
        messageBox.print(m_imSession.out);
        
        return true;
    }
    
	/**
	 * Returns the number of problem studies (necessary msgs)
	 * @return the number of problem studies (necessary msgs)
	 */
	public int getNumberOfProblemStudies() {
		// Counts studies with at least one problem, not the problems themselves.
		return m_studyProblem.size();
	}

}
