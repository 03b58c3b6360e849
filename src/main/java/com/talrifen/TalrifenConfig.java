/*
 * Reads an XML settings document into four groups of options: application display, notifications,
 * updates and a push server. Each group is an inner bean with getters and setters, created once
 * per TalrifenConfig. A load call hands a File, InputSource, InputStream, URI string or Android
 * XmlResourceParser to the matching parse method. The SAX forms go through
 * TalrifenConfigDefaultHandler, while the pull-parser form walks the events itself, and both feed
 * TalrifenConfigHandler, which tracks the open section element and copies recognised attributes
 * onto the beans. Values change only when an attribute is present and readable, so defaults
 * survive and repeated loads into the same instance build on earlier results.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.notification.DefaultHandler;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenConfig {

    /**
     * Tag passed to Log.e when a notification handler class cannot be found.
     */
    protected static final String LOG_TAG = "TalrifenConfig";

    /**
     * Dialog position codes stored by ApplicationConfig; the string setter maps "top", "center"
     * and "bottom" onto them, ignoring case.
     */
    public static final int APPLICATION_DIALOGPOSITION_TOP    = 0;
    public static final int APPLICATION_DIALOGPOSITION_CENTER = 1;
    public static final int APPLICATION_DIALOGPOSITION_BOTTOM = 2;

    /**
     * Theme codes; setTheme(String) maps any non-null text other than dark or light to
     * APPLICATION_THEME_NONE.
     */
    public static final int APPLICATION_THEME_NONE            = 0;
    public static final int APPLICATION_THEME_DARK            = 1;
    public static final int APPLICATION_THEME_LIGHT           = 2;

    /**
     * DEFAULT and BASIC share the value 0, so the two cannot be told apart once stored, while OLD
     * is 100 and is the starting style of ApplicationConfig.
     */
    public static final int APPLICATION_STYLE_DEFAULT        = 0;
    public static final int APPLICATION_STYLE_BASIC         = 0;
    public static final int APPLICATION_STYLE_OLD      = 100;

    /**
     * Display and logging options filled from the application element; they start at center
     * position, no theme, old style, not quiet and no file logging.
     */
    public class ApplicationConfig{
        protected int dialogPosition = APPLICATION_DIALOGPOSITION_CENTER;
        protected int theme = APPLICATION_THEME_NONE;
        protected int style = APPLICATION_STYLE_OLD;
        protected boolean quiet = false;
        protected boolean filelogging = false;

        public int getDialogPosition() {
            return dialogPosition;
        }

        public void setDialogPosition(int dialogPosition) {
            this.dialogPosition = dialogPosition;
        }

        /**
         * Converts a case-insensitive name to a position code; null or an unrecognised name such
         * as "middle" leaves the current position untouched.
         */
        public void setDialogPosition(String dialogPosition) {
            if(dialogPosition == null)
                return;

            if(dialogPosition.equalsIgnoreCase("top"))
                setDialogPosition(APPLICATION_DIALOGPOSITION_TOP);
            else if(dialogPosition.equalsIgnoreCase("center"))
                setDialogPosition(APPLICATION_DIALOGPOSITION_CENTER);
            else if(dialogPosition.equalsIgnoreCase("bottom"))
                setDialogPosition(APPLICATION_DIALOGPOSITION_BOTTOM);
        }

        public int getTheme() {
            return theme;
        }

        public void setTheme(int theme) {
            this.theme = theme;
        }

        /**
         * Unlike the position and style setters, an unrecognised non-null name resets the theme,
         * so "blue" applied to a dark config leaves APPLICATION_THEME_NONE (0).
         */
        public void setTheme(String theme) {
            if(theme == null)
                return;

            if(theme.equalsIgnoreCase("dark"))
                setTheme(APPLICATION_THEME_DARK);
            else if(theme.equalsIgnoreCase("light"))
                setTheme(APPLICATION_THEME_LIGHT);
            else
                setTheme(APPLICATION_THEME_NONE);
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        /**
         * Both "default" and "basic" store APPLICATION_STYLE_DEFAULT (0); null or any other name
         * keeps the current style, which starts as old (100).
         */
        public void setStyle(String style) {
            if(style == null)
                return;

            if(style.equalsIgnoreCase("default"))
                setStyle(APPLICATION_STYLE_DEFAULT);
            else if(style.equalsIgnoreCase("basic"))
                setStyle(APPLICATION_STYLE_DEFAULT);
            else if(style.equalsIgnoreCase("old"))
                setStyle(APPLICATION_STYLE_OLD);
        }

        public boolean isQuiet() {
            return quiet;
        }

        public void setQuiet(boolean quiet) {
            this.quiet = quiet;
        }

        public boolean isFileLogging() {
            return filelogging;
        }

        public void setFileLogging(boolean filelogging) {
            this.filelogging = filelogging;
        }
    }

    /**
     * Notification options filled from the notification element; disabled by default, with a
     * DefaultHandler already in place so a handler exists before any XML is read.
     */
    public class NotificationConfig{
        protected boolean enable = false;
        /**
         * The three deprecated identifiers are still copied from matching attributes and printed
         * by print when set.
         */
        @Deprecated
        protected String projectId;
        @Deprecated
        protected String projectNumber;
        @Deprecated
        protected String apiKey;
        protected TalrifenNotificationHandler handler = new DefaultHandler();

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectNumber() {
            return projectNumber;
        }

        public void setProjectNumber(String projectNumber) {
            this.projectNumber = projectNumber;
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public TalrifenNotificationHandler getHandler() {
            return handler;
        }

        public void setHandler(TalrifenNotificationHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Update behaviour options from the updator element; every flag starts false except
     * cancelable, which starts true.
     */
    public class UpdatorConfig{
        protected boolean force = false;
        protected boolean cancelable = true;
        protected boolean restart = false;
        protected boolean quiet = false;
        protected boolean errormsg = false;

        public boolean isForce() {
            return force;
        }

        public void setForce(boolean force) {
            this.force = force;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public boolean isRestart() {
            return restart;
        }

        public void setRestart(boolean restart) {
            this.restart = restart;
        }

        public boolean isQuiet() {
            return quiet;
        }

        public void setQuiet(boolean quiet) {
            this.quiet = quiet;
        }

        public boolean isErrormsg() {
            return errormsg;
        }

        public void setErrormsg(boolean errormsg) {
            this.errormsg = errormsg;
        }
    }

    /**
     * Push server connection settings; host starts null, port -1 and timeout 30, and the XML
     * handler replaces them only with values that are present and, for the numbers, parse as
     * integers.
     */
    public class PushServerConfig{
        protected String host;
        protected int port = -1;
        protected int timeout = 30;//default
        protected boolean requestMissingMessage = true;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public boolean isRequestMissingMessage() {
            return requestMissingMessage;
        }

        public void setRequestMissingMessage(boolean requestMissingMessage) {
            this.requestMissingMessage = requestMissingMessage;
        }

    }


    /**
     * Applies the tags and attributes of the config XML to a TalrifenConfig.
     *
     */
    protected class TalrifenConfigHandler{
    	/**
    	 * Target that every recognised attribute is written to; the parse methods pass the
    	 * enclosing instance, so the two are the same there.
    	 */
    	private TalrifenConfig config = null;
    	
        /**
         * Flags marking which elements are open. Sections are recognised only while startedConfig
         * is true, and each flag also blocks a second opening of the same section until its end
         * tag clears it.
         */
        private boolean startedConfig;
    	private boolean startedApplication;
    	private boolean startedNotification;
    	private boolean startedUpdator;
        private boolean startedPushServer;
    	
    	public TalrifenConfigHandler(TalrifenConfig config){
           this.config = config;
    	}
    	
        public TalrifenConfig getConfig(){
    	   return config;
        }
    	
        public void endDocument() {
        }

        /**
         * Clearing every flag lets one handler be reused for another document, though each parse
         * call builds a new handler anyway.
         */
        public void startDocument() {
    		startedConfig = false;
    		startedApplication = false;
    		startedNotification = false;
    		startedUpdator = false;
            startedPushServer = false;
        }

        /**
         * Section end tags are matched first and only while inside config, so a closing
         * application tag outside config does nothing. The config end tag is checked last and
         * clears only startedConfig.
         */
        public void endTag(String name) {
    		if(startedConfig){
    			if(startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0){
    				startedApplication = false;
    				return;
    			}else if(startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0){
    				startedNotification = false;
    				return;
    			}else if(startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0){
    				startedUpdator = false;
    				return;
                }else if(startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0){
                    startedPushServer = false;
                    return;
                }
    		}
    		if(startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0){
    			startedConfig = false;
    			return;
    		}
        }

        /**
         * Tag names are matched against the Constant names ignoring case. Until the config element
         * opens, only the config tag itself has any effect; afterwards each section tag copies its
         * attributes once per opening. Sections are not checked for nesting among themselves, so a
         * section placed inside another is still applied.
         */
        public void startTag(String name, Map<String,String> atts) {
			if(startedConfig){
				if(!startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0){
					startedApplication = true;
					
					// Attribute lookups are exact-key map reads, so unlike tag names their keys
					// are case-sensitive; a missing attribute gives null.
					String dialogPosition = atts.get(Constant.DIALOG_POSITION);
					String theme = atts.get(Constant.THEME_LOWERCASE);
					String style = atts.get(Constant.STYLE);
					String quiet = atts.get(Constant.QUIET);
					String fileLogging = atts.get(Constant.FILE_LOGGING);
					
					if(dialogPosition != null){
						config.getApplicationConfig().setDialogPosition(dialogPosition);
					}
					
					if(theme != null){
						config.getApplicationConfig().setTheme(theme);
					}
					
					if(style != null){
					    config.getApplicationConfig().setStyle(style);
                    }

					// Flags here only go one way: a value equal to Constant.TRUE ignoring case
					// sets true, and "false" or any other text leaves the existing value, so this
					// handler never turns an earlier true back off.
					if(quiet != null && quiet.equalsIgnoreCase(Constant.TRUE)){
						config.getApplicationConfig().setQuiet(true);
					}
					
					if(fileLogging != null && fileLogging.equalsIgnoreCase(Constant.TRUE)){
						config.getApplicationConfig().setFileLogging(true);
					}
					return;
				}
				
				if(!startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0){
					startedNotification = true;
					
					String enable = atts.get(Constant.ENABLE);
					String projectId = atts.get(Constant.PROJECT_ID);
					String projectNumber = atts.get(Constant.PROJECT_NUMBER);
					String apiKey = atts.get(Constant.API_KEY);
					String handlerName = atts.get(Constant.HANDLER);

					// Enable follows the same one-way rule as the application flags; the three
					// identifier strings are copied as given, even when empty.
					if(enable != null && enable.equalsIgnoreCase(Constant.TRUE)){
						config.getNotificationConfig().setEnable(true);
					}
					
					if(projectId != null){
						config.getNotificationConfig().setProjectId(projectId);
					}
					
					if(projectNumber != null){
						config.getNotificationConfig().setProjectNumber(projectNumber);
					}
					
					if(apiKey != null){
						config.getNotificationConfig().setApiKey(apiKey);
					}
					
					// The handler class is loaded through TalrifenResourceManager's class loader
					// and needs a public no-argument constructor. If loading or construction
					// fails, the error is printed and the existing handler is kept.
					try {
						if(handlerName != null){
							@SuppressWarnings("unchecked")
							Class<TalrifenNotificationHandler> handlerClass = (Class<TalrifenNotificationHandler>) TalrifenResourceManager.class.getClassLoader().loadClass(handlerName);
							// loadClass throws rather than returning null when the class is
							// missing, so that case arrives in the outer ClassNotFoundException
							// catch.
							if(handlerClass != null){
								try {
									Constructor<? extends TalrifenNotificationHandler> constructor = handlerClass.getConstructor();
									config.getNotificationConfig().setHandler(constructor.newInstance());
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (ClassNotFoundException e) {
						// Only a missing class is also sent to Log; the constructor failures above
						// are just printed as stack traces.
						e.printStackTrace();
						Log.e(LOG_TAG, "NotificationHandler class not found", e);
					}
					return;
				}
				
				if(!startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0){
					// Setting the flag before reading attributes keeps a repeated updator tag
					// ignored until this one closes.
					startedUpdator = true;
					
					String force = atts.get(Constant.FORCE);
					String cancelable = atts.get(Constant.CANCELABLE);
					String restart = atts.get(Constant.RESTART);
					String quiet = atts.get(Constant.QUIET);
					String errormsg = atts.get(Constant.ERRORMSG);
					
					if(force != null && force.equalsIgnoreCase(Constant.TRUE)){
						config.getUpdatorConfig().setForce(true);
					}
					
					// Cancelable works the other way round: it starts true and only a value equal
					// to Constant.FALSE ignoring case turns it off.
					if(cancelable != null && cancelable.equalsIgnoreCase(Constant.FALSE)){
						config.getUpdatorConfig().setCancelable(false);
					}
					
					if(restart != null && restart.equalsIgnoreCase(Constant.TRUE)){
						config.getUpdatorConfig().setRestart(true);
					}
					
					if(quiet != null && quiet.equalsIgnoreCase(Constant.TRUE)){
						config.getUpdatorConfig().setQuiet(true);
					}
					
					if(errormsg != null && errormsg.equalsIgnoreCase(Constant.TRUE)){
						config.getUpdatorConfig().setErrormsg(true);
					}
					
					return;
				}

				if(!startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0){
                    startedPushServer = true;

					String host = atts.get(Constant.HOST);
					String port_string = atts.get(Constant.PORT);
					String timeout_string = atts.get(Constant.TIMEOUT);
					String requestMissingMessage = atts.get(Constant.REQUEST_MISSING_MESSAGE);
					
					if(host != null){
						config.getPushServerConfig().setHost(host);
					}
					
					// A port such as "8080" is stored as 8080; text like "80a" throws
					// NumberFormatException, which is printed and leaves the previous port, -1 on
					// a fresh config.
					if(port_string != null){
						try{
							config.getPushServerConfig().setPort(Integer.parseInt(port_string));
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
					}

					// Timeout parsing mirrors the port: a bad value keeps the previous timeout, 30
					// on a fresh config, while zero or negative numbers such as "-5" parse and are
					// stored as given.
					if(timeout_string != null){
						try{
							config.getPushServerConfig().setTimeout(Integer.parseInt(timeout_string));
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
					}

					// requestMissingMessage starts true and, like cancelable, can only be switched
					// off here.
					if(requestMissingMessage != null && requestMissingMessage.equalsIgnoreCase(Constant.FALSE)){
						config.getPushServerConfig().setRequestMissingMessage(false);
					}

					return;
                }
			}
			// Reached only when no section branch returned; a config tag inside an open config is
			// ignored because startedConfig is already true.
			if(!startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0){
				startedConfig = true;
				return;
			}
        }
    }
    
	/**
	 * SAX adapter that forwards parse events to a TalrifenConfigHandler.
	 * 
	 */
	protected class TalrifenConfigDefaultHandler extends DefaultHandler2{
		/**
		 * Kept only for getConfig; all writes go through the wrapped TalrifenConfigHandler, which
		 * is built over the same config.
		 */
		private TalrifenConfig config = null;
		private TalrifenConfigHandler handler = null;
		
		public TalrifenConfigDefaultHandler(TalrifenConfig config){
			this.config = config;
			handler = new TalrifenConfigHandler(config);
		}
		
		public TalrifenConfig getConfig(){
			return config;
		}
		
		// External entities and DTDs are never loaded; they resolve to empty input.
		@Override
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void endDocument() throws SAXException {
			handler.endDocument();
		}

		@Override
		public void startDocument() throws SAXException {
			handler.startDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Only the qualified name is forwarded, including any namespace prefix; uri and
			// localName are dropped.
			handler.endTag(qName);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			// Attributes are copied for each element into a fresh map keyed by qualified name, so
			// the shared handler receives the same shape of data as from the pull-parser path.
			Map<String,String> parameters = new HashMap<String,String>();
			
			for(int i = 0; i < atts.getLength(); i++){
				String attId = atts.getQName(i);
				String attValue = atts.getValue(attId);
				parameters.put(attId, attValue);
			}
			handler.startTag(qName, parameters);
		}
	}
	
    /**
     * One factory per config; every parse call asks it for a new SAXParser, so parsers are not
     * shared between calls.
     */
    private SAXParserFactory     parserFactory = SAXParserFactory.newInstance();
    /**
     * The four option beans are created with the config and kept for its lifetime; parsing changes
     * them in place, so references returned by the getters reflect later loads.
     */
    private ApplicationConfig    applicationConfig = new ApplicationConfig();
    private NotificationConfig   notificationConfig = new NotificationConfig();
    private UpdatorConfig        updatorConfig = new UpdatorConfig();
    private PushServerConfig     pushServerConfig = new PushServerConfig();

    public ApplicationConfig getApplicationConfig(){
    	return applicationConfig;
    }
    
    public NotificationConfig getNotificationConfig(){
    	return notificationConfig;
    }
    
    public UpdatorConfig getUpdatorConfig(){
       return updatorConfig;
    }

    public PushServerConfig getPushServerConfig(){
        return pushServerConfig;
    }
    
    /**
     * Shortcuts over the notification bean for callers that need only the enabled flag or the
     * handler.
     */
    public boolean enableNotification(){
    	return notificationConfig.isEnable();
    }
    
    public TalrifenNotificationHandler getNotificationHandler(){
    	return notificationConfig.getHandler();
    }
    
    /**
     * Each SAX overload builds a new TalrifenConfigDefaultHandler around this instance; a parse
     * error propagates as an exception, and values applied before the error stay in place.
     */
    protected void parse(File f) throws ParserConfigurationException, SAXException, IOException{
         final SAXParser     parser  = parserFactory.newSAXParser();
         parser.parse(f, new TalrifenConfigDefaultHandler(this));
    }

    protected void parse(InputSource is) throws ParserConfigurationException, SAXException, IOException{
         final SAXParser     parser  = parserFactory.newSAXParser();
         parser.parse(is, new TalrifenConfigDefaultHandler(this));
    }
    
    protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException{
   	  	 final SAXParser     parser  = parserFactory.newSAXParser();
         parser.parse(in, new TalrifenConfigDefaultHandler(this));
    }
    
    protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException{
   	  	 final SAXParser     parser  = parserFactory.newSAXParser();
         parser.parse(uri, new TalrifenConfigDefaultHandler(this));
    }
    
    /**
     * Walks the pull parser from its current event to END_DOCUMENT, turning START_TAG and END_TAG
     * into handler calls and skipping other events such as text. The parser must be at or before
     * the config start tag, since sections are applied only after that tag is seen.
     */
    protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException{
    	TalrifenConfigHandler handler = new TalrifenConfigHandler(this);
    	int event = parser.getEventType();
    	while(event != XmlPullParser.END_DOCUMENT){
    		switch(event){
    		case XmlPullParser.START_DOCUMENT:
    			handler.startDocument();
    			break;
    		case XmlPullParser.END_DOCUMENT:
    			handler.endDocument();
    			break;
    		case XmlPullParser.START_TAG:
    			String name = parser.getName();
    			// Attribute names and values are read by index into the same name-to-value map
    			// shape the SAX path builds.
    			HashMap<String,String> atts = new HashMap<String,String>();
    			for(int i = 0; i < parser.getAttributeCount(); i++){
    				atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
    			}
    			handler.startTag(name, atts);
    			break;
    		case XmlPullParser.END_TAG:
    			String endname = parser.getName();
    			handler.endTag(endname);
    			break;
    		}
    		// next advances the parser, and the loop stops once END_DOCUMENT is reached, after
    		// which endDocument is called once below.
    		parser.next();
    		event = parser.getEventType();
    	}
    	handler.endDocument();
    }
    
    /**
     * The public load overloads only forward to the protected parse method for the same input
     * type.
     */
    public void load(File f) throws ParserConfigurationException, SAXException, IOException{
        parse(f);
    }
    
    public void load(InputSource is) throws ParserConfigurationException, SAXException, IOException{
        parse(is);
    }
 
    public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException{
        parse(in);
    }
    
    public void load(String uri) throws ParserConfigurationException, SAXException, IOException{
    	parse(uri);
    }
    
    public void load(XmlResourceParser parser) throws XmlPullParserException, IOException{
    	parse(parser);
    }
    
    /**
     * Prints a short report of the notification settings only; the optional identifiers appear
     * only when set, and the handler line needs a non-null handler.
     */
    protected void print(PrintStream out){
    	out.println("=== Talrifen Config");
    	out.println("notification enable = " + notificationConfig.isEnable());
        if(notificationConfig.getProjectId() != null)
        	out.println("notification project-id = \"" + notificationConfig.getProjectId()+ "\"");
        if(notificationConfig.getProjectNumber() != null)
        	out.println("notification project-number = \"" + notificationConfig.getProjectNumber()+ "\"");
        if(notificationConfig.getApiKey() != null)
        	out.println("notification api-key = \"" + notificationConfig.getApiKey()+ "\"");
        out.println("notification handler = " + notificationConfig.getHandler().getClass().getName());
    }
    
    /**
     * Loads a config file from a path relative to the working directory and prints the
     * notification summary; parse failures propagate out of main.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException{
    	TalrifenConfig config = new TalrifenConfig();
    	File f = new File("./res/xml/talrifen_config.xml");
    	config.load(f);
    	config.print(System.out);
    }
}
