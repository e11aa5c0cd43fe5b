/*
 * Holds one client's configuration as string properties, a localized resource bundle and a small
 * preferences file, and turns them into a ready-to-use transfer controller and Swing look. Callers
 * fill the properties, then call getTransferController, which applies proxy and delimiter
 * settings, reloads resources and preferences, picks a transfer class, copies every recognised
 * setting onto the controller, calls init and can start monitor threads. Resource loading also
 * sets the font and UIManager defaults used by later Swing components. Values can be wrapped in
 * PBE or Base64 markers and are unwrapped by decodePBE and then decodeBase64. Several public
 * static fields are mutable and shared by every instance, so one instance's settings can change
 * another's parsing.
 */
package zalderex.transfer.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FolderMonitor;
import zalderex.transfer.client.core.Monitor;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFactory;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A util class which holds the configuration of ZaldeRex and the methods to read it.<br>
 *
 */
public class Conf {
	private static final Log log = LogFactory.getLog(Conf.class);

	public static final String PRODUCT = "ZaldeRex";
	public static final String VERSION = "2.8";
	public static final String BUILD = "BETA.001";
	public static final String HOMEPAGE = "http://www.upload-tool.example";

	/**
	 * Mutable static; every instance shares it.
	 */
	public static String CR = "\n";
	/**
	 * While true, getTransferController never reads the dirmonitor setting, so no folder monitor
	 * is created.
	 */
	public static boolean SAFE = true;
	public static final String INTERNAL = "zalderex/";

	/**
	 * Marker pair around a Base64 value, for example "[text]"; a doubled pair "[[text]]" is also
	 * accepted by decodeBase64.
	 */
	public static String BASE64BEGIN = "[";
	public static String BASE64END = "]";
	/**
	 * Marker pair around a PBE-ciphered hex value; getTransferController can replace both from a
	 * two-character "pbedelimiter" property, and the change affects all instances.
	 */
	public static String PBEBEGIN = "{";
	public static String PBEEND = "}";

	/**
	 * Fully qualified class names passed to TransferFactory when "mode" selects HTTP(S) or FTP(S).
	 */
	public static String HTTPUPLOADMODE = "zalderex.transfer.client.http.HTTPUploadTransfer";
	public static String FTPUPLOADMODE = "zalderex.transfer.client.ftp.FTPUploadTransfer";

	/**
	 * Class name substituted when "preprocessingfilter" is the word "archiver".
	 */
	public static String ARCHIVER = "zalderex.transfer.client.core.ArchiveFilter";

	/**
	 * JVM system property names set or removed from the socks proxy settings.
	 */
	public static String SOCKSPROXYPORT = "socksProxyPort";
	public static String SOCKSPROXYHOST = "socksProxyHost";

	/**
	 * Optional subfolder under the temp or home directory; empty means the preferences file sits
	 * directly there.
	 */
	public static String PREFERENCESFOLDER = "";
	public static String PREFERENCESFILE = "zalderex.ini";

	/**
	 * Comma-separated list property whose ids each name a further filter through an "<id>filter"
	 * property.
	 */
	public static String TEMPLATEFILTER = "additionalfilterid";
	public static String TEMPLATEITEM = "item";

	/**
	 * Names of the configuration parameters; the numbered groups mirror the param1..param16 and
	 * similar pairs read elsewhere.
	 */
	public static String[] PARAMS = { "base64", "hidebar", "hideprogress",
			"hideinfo", "resetprogressbar", "startdir", "startfilename",
			"authentication", "url", "tmpfolder", "whitelist", "maxsize",
			"minsize", "maxfiles", "regfile", "locale", "resources",
			"hiddenfile", "fullmaxsize", "ziponfly", "username", "password",
			"source", "target", "ext", "template", "templatescope",
			"zipmaxsize", "dirmonitor", "blacklist", "zipignorelist",
			"zipfolder", "threaded", "freezeui", "monitor", "inputstream",
			"retry", "retrydelay", "preprocessingfilter",
			"preprocessingfilterproperties", "preprocessingfilterparam1",
			"preprocessingfiltervalue1", "preprocessingfilterparam2",
			"preprocessingfiltervalue2", "preprocessingfilterparam3",
			"preprocessingfiltervalue3", "preprocessingfilterparam4",
			"preprocessingfiltervalue4", "preprocessingfilterparam5",
			"preprocessingfiltervalue5", "preprocessingfilterparam6",
			"preprocessingfiltervalue6", "preprocessingfilterparam7",
			"preprocessingfiltervalue7", "preprocessingfilterparam8",
			"preprocessingfiltervalue8", "preprocessingfilterparam9",
			"preprocessingfiltervalue9", "preprocessingfilterparam10",
			"preprocessingfiltervalue10", "preprocessingfilterparam11",
			"preprocessingfiltervalue11", "preprocessingfilterparam12",
			"preprocessingfiltervalue12", "preprocessingfilterparam13",
			"preprocessingfiltervalue13", "preprocessingfilterparam14",
			"preprocessingfiltervalue14", "preprocessingfilterparam15",
			"preprocessingfiltervalue15", "preprocessingfilterparam16",
			"preprocessingfiltervalue16", "filter", "filterproperties",
			"filterparam1", "filtervalue1", "filterparam2", "filtervalue2",
			"filterparam3", "filtervalue3", "filterparam4", "filtervalue4",
			"filterparam5", "filtervalue5", "filterparam6", "filtervalue6",
			"filterparam7", "filtervalue7", "filterparam8", "filtervalue8",
			"filterparam9", "filtervalue9", "filterparam10", "filtervalue10",
			"filterparam11", "filtervalue11", "filterparam12", "filtervalue12",
			"filterparam13", "filtervalue13", "filterparam14", "filtervalue14",
			"filterparam15", "filtervalue15", "filterparam16", "filtervalue16",
			TEMPLATEFILTER, "filterchain", "preferences", "mjv", "mjvforward",
			"mjvforwardtarget", "mjvmac", "mjvforwardmac",
			"mjvforwardtargetmac", "menu.color.foreground",
			"menu.color.background", "browse", "overwrite", "resume",
			"checksum", "localeresources", "localeresourcesextension",
			"pbedelimiter", "identifierinit", "metascope", "metadata",
			"verbosemode", "preemptiveauth", "modeprefix", "transferui",
			"transferuiresources", "transferuiproperties", "transferuiparam1",
			"transferuivalue1", "transferuiparam2", "transferuivalue2",
			"transferuiparam3", "transferuivalue3", "transferuiparam4",
			"transferuivalue4", "transferuiparam5", "transferuivalue5",
			"transferuiparam6", "transferuivalue6", "transferuiparam7",
			"transferuivalue7", "transferuiparam8", "transferuivalue8",
			"transferuiparam9", "transferuivalue9", "transferuiparam10",
			"transferuivalue10", "transferuiparam11", "transferuivalue11",
			"transferuiparam12", "transferuivalue12", "transferuiparam13",
			"transferuivalue13", "transferuiparam14", "transferuivalue14",
			"transferuiparam15", "transferuivalue15", "transferuiparam16",
			"transferuivalue16", "uihelper", "uihelperresources",
			"uihelperproperties", "uihelperparam1", "uihelpervalue1",
			"uihelperparam2", "uihelpervalue2", "progress.bar.color.background",
			"progress.bar.color.foreground", "width", "height",
			"progress.button.cancel.color.background",
			"progress.button.cancel.color.foreground",
			"taskoutput.color.foreground", "taskoutput.color.background",
			"socksproxyport", "socksproxyhost",	"concurrency", "auto",
			"sm", "encoder", "buffersize", "cancelonstop", "paramfile","encoding",
			"chunksize", "chunkmode", 
			"post","postparameters",
			"policy", "hidden", "status","statusparameters",
			"mode", "splitinfo","folderdepth", "timeout", "forward", "forwardtarget", "forwardparameters", 
			"param1", "value1", "param2",
			"value2", "param3", "value3", "param4", "value4", "param5",
			"value5", "param6", "value6", "param7", "value7",
			"param8", "value8", "param9", "value9", "param10",
			"value10", "param11", "value11", "param12", "value12",
			"param13", "value13", "param14", "value14","param15", "value15","param16", "value16" };

	/**
	 * The main filter's parameter names, a subset of PARAMS.
	 */
	public static String[] TEMPLATEFILTERPARAMS = { "filter", "filterproperties",
		"filterparam1", "filtervalue1", "filterparam2", "filtervalue2",
		"filterparam3", "filtervalue3", "filterparam4", "filtervalue4",
		"filterparam5", "filtervalue5", "filterparam6", "filtervalue6",
		"filterparam7", "filtervalue7", "filterparam8", "filtervalue8",
		"filterparam9", "filtervalue9", "filterparam10", "filtervalue10",
		"filterparam11", "filtervalue11", "filterparam12", "filtervalue12",
		"filterparam13", "filtervalue13", "filterparam14", "filtervalue14",
		"filterparam15", "filtervalue15", "filterparam16", "filtervalue16" };
	
	/**
	 * Name used for the file name parameter; loadResources overwrites it from "redirect.paramname"
	 * when that resource exists, for all instances.
	 */
	public static String REDIRECTPARAMNAME = "filename";
	public static String SIZEPARAMNAME = "filesize";
	public static String DATEPARAMNAME = "filedate";
	public static String STATUSPARAMNAME = "status";
	
	/**
	 * Configuration read by getProperty and by getTransferController; callers fill it through
	 * getProperties.
	 */
	private Properties props = null;
	/**
	 * Values persisted in the preferences file; a loaded file without a "version" entry is
	 * discarded.
	 */
	private Properties preferences = null;

	private CustomResourceBundle bundle = null;
	private Font font = null;
	
	private Base64 base64 = null;
	private URL codebase = null;
	private URL documentbase = null;
	/**
	 * Maps each Container to its enabled state saved by freezeUI, so a later unfreeze can restore
	 * it.
	 */
	private HashMap uistatus = null;
	private Monitor monitor = null;
	private FolderMonitor dirMonitor = null;
	/**
	 * Free-form map exposed to callers through getShared; this class never reads it.
	 */
	private HashMap shared = null;
	/**
	 * Counter handed out by getNextIdentifier; "identifierinit" sets its start.
	 */
	private long identifier = 0;

	/**
	 * loadResources runs before props exists, so getProperty returns null inside it: the bundle is
	 * always built in non-locale mode with no extension, and documentbase is still null at this
	 * point.
	 */
	public Conf(String resources) {
		if (resources != null) {
			loadResources(resources);
		}
		props = new Properties();
		preferences = new Properties();
		uistatus = new HashMap();
		base64 = new Base64();
		shared = new HashMap();
	}

	/**
	 * Null when the key is null or the property is absent.
	 */
	public String getProperty(String key) {
		if (props != null && key != null) {
			return props.getProperty(key);
		}
		return null;
	}

	public Properties getProperties() {
		return props;
	}

	public Properties getPreferences() {
		return preferences;
	}

	public HashMap getShared() {
		return shared;
	}
	
	/**
	 * The keys are commons-logging SimpleLog settings: "none" raises the zalderex threshold to
	 * fatal, "debug" also enables HttpClient wire headers, and "trace" additionally lowers the
	 * default for every other log.
	 */
	public void initVerboseMode() {
		String verbosemode = getProperty("verbosemode");
		if (verbosemode != null) {
			if (verbosemode.equalsIgnoreCase("none")) {
				System.setProperty("org.apache.commons.logging.simplelog.log.zalderex","fatal");				
			} else if (verbosemode.equalsIgnoreCase("debug")) {				
				System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header","debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient","debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.zalderex","debug");
			} else if (verbosemode.equalsIgnoreCase("trace")) {
				System.setProperty("org.apache.commons.logging.simplelog.defaultlog","debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header","debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient","debug");
				System.setProperty("org.apache.commons.logging.simplelog.log.zalderex","debug");
			}
		}
	}
	
	/**
	 * Reads the whole file into memory, deciphers it with PBE when "preferences" is "pbe", then
	 * parses it as a Properties file; any failure is only logged, leaving preferences as they were
	 * or partly loaded.
	 */
	public void loadPreferences() {
		File prefs = getPreferencesFile();
		if (prefs != null && prefs.exists()) {
			FileInputStream fis = null;
			try {
				byte[] buffer = new byte[(int)prefs.length()];
				fis = new FileInputStream(prefs);
				fis.read(buffer);
				if (getProperty("preferences").equalsIgnoreCase("pbe")) {
					PBE pbe = new PBE(this);
					buffer = pbe.decipher(null, buffer, 0, buffer.length);
				}				
				preferences.load(new ByteArrayInputStream(buffer));
				// savePreferences always writes "version", so a file lacking it is treated as
				// foreign or damaged and ignored.
				if (preferences.getProperty("version") == null) {
					preferences.clear();
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e1) {
					log.error(e1);
				}
			}
		}		
	}

	/**
	 * Writes nothing unless the "preferences" property is set; the version is stamped first so
	 * loadPreferences will accept the file, and with "pbe" the whole serialized text is ciphered
	 * before writing.
	 */
	public void savePreferences() {
		File prefs = getPreferencesFile();
		if (prefs != null && getProperty("preferences") != null) {
			FileOutputStream fos = null;
			try {
				preferences.setProperty("version", VERSION);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				preferences.store(baos,null);
				byte[] buffer = baos.toByteArray();
				if (getProperty("preferences").equalsIgnoreCase("pbe")) {
					PBE pbe = new PBE(this);
					buffer = pbe.cipher(null, buffer, 0, buffer.length);
				}				
				fos = new FileOutputStream(prefs);
				fos.write(buffer);
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					log.error(e1);
				}
			}		
		}		
	}
    
	/**
	 * Returns null when no base directory is known; otherwise creates the optional subfolder as a
	 * side effect.
	 */
	private File getPreferencesFile() {
		File preferences = null;
		String TMP = System.getProperty("java.io.tmpdir");
		String OS = System.getProperty("os.name");
		// On macOS the file goes under the user's home directory instead of the temp directory.
		if (OS != null && OS.toLowerCase().indexOf("mac") != -1) {
			TMP = System.getProperty("user.home");
		}		
		if (TMP != null && TMP.length() > 0) {
		    // Backslashes are normalised so the path can be built with "/". Example: tmpdir
		    // "C:\Temp" with no folder set gives "C:/Temp/zalderex.ini".
		    String PREFS = TMP.replace('\\','/');
		    if (!PREFS.endsWith("/")) {
		        PREFS += "/";
		    }
		    if (PREFERENCESFOLDER != null && PREFERENCESFOLDER.length() > 0) {
    		    PREFS += PREFERENCESFOLDER;
    		    if (!PREFS.endsWith("/")) {
    		        PREFS += "/";
    		    }
    		    File folder = new File(PREFS);
    		    if (!folder.exists()) {
    		        folder.mkdirs();
    		    }
		    }
		    preferences = new File(PREFS+PREFERENCESFILE);
		}
		return preferences;
	}

	/**
	 * Returns the current value and then increments it, so identifierinit "5" makes the first call
	 * return 5 and the next 6.
	 */
	public long getNextIdentifier() {
		return identifier++;
	}

	/**
	 * Parses a hexadecimal RGB string: "FF0000" gives red. Null or unparsable input gives null,
	 * which callers pass on as a null colour.
	 */
	public Color getColor(String color) {
		Color col = null;
		if (color != null) {
			try {
				col = new Color(Integer.parseInt(color, 16));
			} catch (NumberFormatException e) {				
			}
		}
		return col;
	}
	
	/**
	 * Resolves the font path with the default "zalderex/" prefix meaning a classpath resource.
	 */
	public Font loadFont(String font, int size) {
	    return loadFont(font, size, INTERNAL);
	}
	
	/**
	 * Paths starting with the prefix come from the class loader; other paths are resolved against
	 * the document base when one is set, else also from the class loader. A size of zero or less
	 * becomes 12, which is what a missing "font.size" gives, since getLong returns -1. Errors are
	 * logged at debug level and give null.
	 */
	public Font loadFont(String font, int size, String internalPrefix) {
		Font fnt = null;
		if (font != null) {
			if (size <= 0) {
				size = 12;
			}
			try {
				InputStream is = null;
				if (internalPrefix != null && font.startsWith(internalPrefix)) {
					is = getClass().getClassLoader()
					.getResourceAsStream(font);
				} else if (getDocumentbase() != null) {
					is = new URL(getDocumentbase(), font).openStream();
				} else {
					is = getClass().getClassLoader()
					.getResourceAsStream(font);
				}
				try (InputStream open = is) {
					fnt = Font.createFont(Font.TRUETYPE_FONT, open);
				}
				// createFont yields a 1-point font, so the wanted size must be derived from it.
				fnt = fnt.deriveFont((float) size);
			} catch (FontFormatException e) {
				log.debug("Cannot load font", e);
			} catch (IOException e) {
				log.debug("Cannot load font", e);
			}
		}
		return fnt;
	}

	/**
	 * Looks up "<id>.icon", "<id>.icon.over" and "<id>.icon.disabled"; nothing changes when the
	 * main icon is missing.
	 */
	public void loadImageButton(JButton button, String id) {
		ImageIcon icon = loadIcon(getResource(id + ".icon"));
		if (icon != null) {
			// A button without text is stripped of border, margin, fill and focus paint so only
			// the icon shows.
			if (button.getText() == null || button.getText().length() == 0) {
				button.setFocusPainted(false);
				button.setContentAreaFilled(false);
				button.setBorder(null);
				button.setBorderPainted(false);
				button.setMargin(new Insets(0, 0, 0, 0));
			}
			button.setIcon(icon);
			ImageIcon iconOver = loadIcon(getResource(id + ".icon.over"));
			if (iconOver != null) {
				// The same hover image serves for both pressed and rollover states.
				button.setPressedIcon(iconOver);
				button.setRolloverIcon(iconOver);
			}
			ImageIcon iconDis = loadIcon(getResource(id + ".icon.disabled"));
			if (iconDis != null) {
				button.setDisabledIcon(iconDis);
			}
		}
	}

	/**
	 * Replaces every UIManager default whose value is a FontUIResource, so components created
	 * afterwards use this font.
	 */
	public void loadFontUIResource(Font font) {
		if (font != null) {
			FontUIResource fontRsc = new FontUIResource(font);
			Enumeration keys = UIManager.getDefaults().keys();
			while (keys.hasMoreElements()) {
				Object obj = keys.nextElement();
				if (UIManager.get(obj) instanceof FontUIResource) {
					UIManager.put(obj, fontRsc);
				}
			}
		}
	}

	/**
	 * Each setting is applied only when its resource key exists; colours go through getColor.
	 */
	public void loadUIResources() {
	    String lookandfeel = getResource("lookandfeel");
	    if (lookandfeel != null) {
	        try {
	            // "auto" selects the platform's system look and feel; any other value is treated
	            // as a look-and-feel class name.
	            if (lookandfeel.equalsIgnoreCase("auto")) {
	                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	            } else {	            
	                UIManager.setLookAndFeel(lookandfeel);
	            }
	        } catch (Exception e) {
	            log.error(e);
	        }
	    }
		String pbc = getResource("progress.bar.color.selection.background");
		if (pbc != null) {
			UIManager.put("ProgressBar.selectionBackground", getColor(pbc));
		}
		String pfc = getResource("progress.bar.color.selection.foreground");
		if (pfc != null) {
			UIManager.put("ProgressBar.selectionForeground", getColor(pfc));
		}
		String bnc = getResource("progress.button.cancel.disabled.color");
		// The cancel button colour wins; the select button colour is the fallback for the shared
		// disabled-text key.
		if (bnc == null) {
			bnc = getResource("progress.button.select.disabled.color");
		}
		if (bnc != null) {
			UIManager.put("Button.disabledText", getColor(bnc));
		}
		String mnc = getResource("menu.color.selection.background");
		if (mnc != null) {
			UIManager.put("Menu.selectionBackground", getColor(mnc));
			UIManager.put("MenuItem.selectionBackground", getColor(mnc));
		}
	    String fcb = getResource("filechooser.dialog.open.button");
	    if (fcb != null) {
	        UIManager.put("FileChooser.openButtonText", fcb);
	    }
	    String fcbt = getResource("filechooser.dialog.open.button.tooltip");
	    if (fcbt != null) {
	        UIManager.put("FileChooser.openButtonToolTipText", fcbt);
	    }
	    String fcc = getResource("filechooser.dialog.cancel.button");
	    if (fcc != null) {
	        UIManager.put("FileChooser.cancelButtonText", fcc);
	    }
	    String fcct = getResource("filechooser.dialog.cancel.button.tooltip");
	    if (fcct != null) {
	        UIManager.put("FileChooser.cancelButtonToolTipText", fcct);
	    }	    
	}

	/**
	 * Returns -1 for null or unparsable text, so a non-numeric "maxsize" reaches the controller as
	 * -1.
	 */
	public long getLong(String str) {
		long ret = -1;
		if (str != null) {
			try {
				ret = Long.parseLong(str);
			} catch (NumberFormatException e) {				
			}
		}
		return ret;
	}

	/**
	 * Anything other than "right" or "center", case-insensitive, including null, gives LEFT.
	 */
	public int getAlignment(String name) {
		int ret = JLabel.LEFT;
		if (name != null) {
			if (name.equalsIgnoreCase("right")) {
				ret = JLabel.RIGHT;
			} else if (name.equalsIgnoreCase("center")) {
				ret = JLabel.CENTER;
			} else {
				ret = JLabel.LEFT;
			}
		}
		return ret;
	}

	/**
	 * The message is a MessageFormat pattern: "limit {0}" with args ["10"] gives "limit 10".
	 */
	public synchronized String getFormattedMessage(String message, Object[] args) {
		return MessageFormat.format(message, args);
	}

	/**
	 * Maps the exception's fixed message text to a resource pattern and picks its single argument:
	 * either the exception's extended message or the configured limit. Example: "max size
	 * exceeded" uses the maxsize error pattern with the "maxsize" property as {0}. Unknown
	 * messages use the generic failure pattern with the message itself. Returns null when ce is
	 * null or the chosen resource is missing.
	 */
	public String getErrorMessage(ClientException ce) {
		String ret = null;
		if (ce != null) {
			Object[] args = new Object[1];
			String key = getResource("taskoutput.upload.failed");
			if (ce.getMessage()
					.equals("server error")) {
				key = getResource("taskoutput.upload.failed.server.error");
				args[0] = ce.getExtMessage();
			} else if (ce.getMessage().equals(
					"max size exceeded")) {
				key = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = getProperty("maxsize");
			} else if (ce.getMessage().equals(
					"compressed max size exceeded")) {
				key = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = getProperty("zipmaxsize");
			} else if (ce.getMessage().equals(
					"full max size exceeded")) {
				key = getResource("taskoutput.upload.failed.maxsize.error");
				args[0] = getProperty("fullmaxsize");
			} else if (ce.getMessage().equals(
					"min size no reached")) {
				key = getResource("taskoutput.upload.failed.minsize.error");
				args[0] = getProperty("minsize");
			} else if (ce.getMessage().equals(
					"extension not allowed")) {
				key = getResource("taskoutput.upload.failed.whitelist.error");
				args[0] = ce.getExtMessage();
			} else if (ce.getMessage().equals(
					"hidden file not allowed")) {
				key = getResource("taskoutput.upload.failed.hidden.error");
				args[0] = ce.getExtMessage();
			} else if (ce.getMessage().equals(
					"directories not allowed")) {
				key = getResource("taskoutput.upload.failed.filesonly.error");
				args[0] = ce.getExtMessage();
			} else if (ce.getMessage().equals(
					"max files exceeded")) {
				key = getResource("taskoutput.upload.failed.maxfiles.error");
				args[0] = ce.getExtMessage();
			} else if (ce.getMessage().equals(
					"overwrite not allowed")) {
				key = getResource("taskoutput.upload.failed.overwrite.error");
				args[0] = ce.getExtMessage();
			} else {
				args[0] = ce.getMessage();
			}
			if (key != null) {
				ret = getFormattedMessage(key, args);
			}
		}
		return ret;
	}

	/**
	 * A missing key gives null instead of an exception.
	 */
	public String getResource(String name) {
		String ret = null;
		try {
			ret = bundle.getString(name);
		} catch (MissingResourceException e) {			
		}
		return ret;
	}
	
	public Font getFont() {
		return font;
	}	

	/**
	 * With "localeresources" true the bundle uses locale lookup; otherwise it loads relative to
	 * the document base with an optional file extension. After loading, the font, the UIManager
	 * defaults and the redirect parameter name are refreshed from the new bundle, so calling this
	 * again reapplies them.
	 */
	public void loadResources(String resourceFileName) {
		String loadLocale = getProperty("localeresources");
		if (loadLocale != null && loadLocale.equalsIgnoreCase("true")) {
			bundle = new CustomResourceBundle(true);
		} else {
			bundle = new CustomResourceBundle(false);
			String extension = getProperty("localeresourcesextension");
			if (extension != null) {
				bundle.setExtension(extension);
			}
			bundle.setBaseURL(getDocumentbase());
		}
		bundle.getBundle(resourceFileName);
		if (bundle != null) {
			// font.face and font.size come from the bundle; a missing face gives a null font, and
			// loadFontUIResource then changes nothing.
			font = loadFont(getResource("font.face"), (int) getLong(getResource("font.size")));
			loadFontUIResource(font);
			loadUIResources();
            String str = getResource("redirect.paramname");
            if (str != null) {
                REDIRECTPARAMNAME = str;
            }
		}
	}

	public ImageIcon loadIcon(String url) {
	    return loadIcon(url, INTERNAL);
	}
	
	/**
	 * Same resolution order as loadFont, but classpath lookups use an absolute "/"-prefixed
	 * resource path. An unresolvable URL gives null.
	 */
	public ImageIcon loadIcon(String url, String internalPrefix) {
		ImageIcon ret = null;
		if (url != null) {
			URL resourceUrl = null;
			if (internalPrefix != null && url.startsWith(internalPrefix)) {
				resourceUrl = getClass().getResource("/" + url);
			} else if (getDocumentbase() != null) {
				try {
					resourceUrl = new URL(getDocumentbase(), url);
				} catch (MalformedURLException e) {
					log.error(e);
				}
			} else {
				resourceUrl = getClass().getResource("/" + url);
			}
			if (resourceUrl != null) {
				ret = new ImageIcon(resourceUrl);
			}
		}
		return ret;
	}

	public CustomResourceBundle getBundle() {
		return bundle;
	}

	public Base64 getBase64() {
		return base64;
	}

	/**
	 * Builds a fully configured controller from the current properties; synchronized because it
	 * rewrites shared statics and system properties.
	 */
	public synchronized TransferController getTransferController(String transfermode) {
		String pbec = getProperty("pbedelimiter");
		// Only an exactly two-character value is used: its first character opens and its second
		// closes a PBE value.
		if (pbec != null && pbec.length() == 2) {
			PBEBEGIN = pbec.substring(0, 1);
			PBEEND = pbec.substring(1, 2);
		}
		String socksproxyhost = getProperty("socksproxyhost");
		String socksproxyport = getProperty("socksproxyport");
		if (socksproxyhost != null) {
			// An empty string removes the system property, while an absent setting leaves any
			// existing value untouched.
			if (socksproxyhost.equals("")) {
				System.getProperties().remove(SOCKSPROXYHOST);
			} else {
				System.setProperty(SOCKSPROXYHOST, socksproxyhost);
			}
		}
		if (socksproxyport != null) {
			if (socksproxyport.equals("")) {
				System.getProperties().remove(SOCKSPROXYPORT);
			} else {
				System.setProperty(SOCKSPROXYPORT, socksproxyport);
			}
		}
		// Resources and preferences are reloaded here so that properties set after construction
		// take effect.
		String resourceFileName = getProperty("resources");
		if (resourceFileName != null) {
			loadResources(resourceFileName);
		}
		if (getProperty("preferences") != null) {
			loadPreferences();
		}		
		String tm = null;
		// An explicit transfermode argument wins; otherwise "mode" chooses, with no mode meaning
		// HTTP. ftp/ftps map to the FTP class, http/https to the HTTP class, and any other value
		// is used as a class name.
		if (transfermode == null) {
			tm = HTTPUPLOADMODE;
			String mode = getProperty("mode");
			if (mode != null) {
				if (mode.equalsIgnoreCase("ftp")) {
					tm = FTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("ftps")) {
					tm = FTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("http")) {
					tm = HTTPUPLOADMODE;
				} else if (mode.equalsIgnoreCase("https")) {
					tm = HTTPUPLOADMODE;
				} else {
					tm = mode;
				}
			}
		} else {
			tm = transfermode;
		}
		TransferController controller = TransferFactory.getInstance()
				.getTransferController(tm);
		controller.setRawConf(this);
		// url, username and password fall back to the resource bundle when absent from the
		// properties.
		String url = getProperty("url");
		if (url == null) {
			url = getResource("url");
		}
		String source = getProperty("source");
		String target = getProperty("target");
		String ext = getProperty("ext");
		String username = getProperty("username");
		String password = getProperty("password");
		if (username == null) {
			username = getResource("username");
		}
		if (password == null) {
			password = getResource("password");
		}
		String tmp = getProperty("tmpfolder");
		String whitelist = getProperty("whitelist");
		String blacklist = getProperty("blacklist");
		String zipignorelist = getProperty("zipignorelist");
		String zipfolder = getProperty("zipfolder");
		String policy = getProperty("policy");
		String hidden = getProperty("hiddenfile");
		String ziponfly = getProperty("ziponfly");
		String preprocessingfilter = getProperty("preprocessingfilter");
		if (preprocessingfilter != null && preprocessingfilter.equalsIgnoreCase("archiver")) {
			preprocessingfilter = ARCHIVER;
		}
		String filter = getProperty("filter");
		String templatefilter = getProperty(TEMPLATEFILTER);
		String filterchain = getProperty("filterchain");
		String template = getProperty("template");
		String templatescope = getProperty("templatescope");
		String overwrite = getProperty("overwrite");
		String resume = getProperty("resume");
		String authentication = getProperty("authentication");
		String metascope = getProperty("metascope");
		String metadata = getProperty("metadata");
		try {
			String u = decodeBase64(decodePBE(url));
			if (u != null && u.toLowerCase().startsWith("ftps://")) {
				u = "ftp://" + u.substring(7, u.length());
			}
			if (u != null && u.toLowerCase().startsWith("sftp://")) {
				u = "ftp://" + u.substring(7, u.length());
			}
			if (u != null && u.toLowerCase().startsWith("scp://")) {
				u = "ftp://" + u.substring(6, u.length());
			}
			controller.setServerUrl(new URL(u));
		} catch (MalformedURLException e) {
			log.error(e);
		}
		ArrayList targets = new ArrayList();
		// Targets are a comma-separated list, each item trimmed and decoded; without one, the
		// decoded url is the single target.
		if (target != null) {
			StringTokenizer st = new StringTokenizer(target, ",");
			while (st.hasMoreTokens()) {
				String t = st.nextToken().trim();
				targets.add(decodeBase64(decodePBE(t)));
			}
		} else {
			targets.add(decodeBase64(decodePBE(url)));
		}
		controller.setTarget(targets);
		ArrayList sources = new ArrayList();
		// Each trimmed source token is appended to the decoded url; setSource is called only when
		// "source" is present.
		if (source != null) {
			StringTokenizer st = new StringTokenizer(source, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken().trim();
				sources.add(decodeBase64(decodePBE(url)) + s);
			}
			controller.setSource(sources);
		}
		controller.setExt(decodeBase64(decodePBE(ext)));
		// Username and password only go through Base64 unwrapping, not PBE.
		controller.setUsername(decodeBase64(username));
		controller.setPassword(decodeBase64(password));
		controller.setTmpDir(tmp);
		controller.setWhiteList(whitelist);
		controller.setBlackList(blacklist);
		controller.setZipIgnoreList(zipignorelist);
		controller.setZipFolder(zipfolder);
		controller.setPolicy(policy);
		controller.setTemplate(template);
		controller.setTemplateScope(templatescope);
		controller.setOverwrite(overwrite);
		controller.setResume(resume);
		controller.setAuthentication(authentication);
		controller.setHidden(hidden);
		controller.setZipOnFly(ziponfly);
		controller.setMetaScope(metascope);
		// Only the literal "true" gives the controller an empty metadata map.
		if (metadata != null && metadata.equalsIgnoreCase("true")) {
			controller.setMetaProperties(new HashMap());
		}
		controller.setPreProcessingFilterImpl(preprocessingfilter);
		controller.setFilterImpl(filter);
		// The filter id list starts with "" for the main filter when "filter" is set, then adds
		// each additional id whose "<id>filter" property exists. Example: filter set,
		// additionalfilterid "a, b", only "afilter" set gives ["", "a"].
		ArrayList filters = new ArrayList();
		if (filter != null) {
			filters.add("");
		}
		if (templatefilter != null) {
			StringTokenizer strtok = new StringTokenizer(templatefilter,",");
			while (strtok.hasMoreTokens()) {
				String filterId = strtok.nextToken().trim();
				if (filterId != null && filterId.length() > 0) {
					String filterImpl = getProperty(filterId + "filter");
					if (filterImpl != null) {
						filters.add(filterId);
						controller.setFilterImpl(filterImpl, filterId);
					}
				}
			}
		}
		controller.setFilterIDs(filters);
		controller.setFilterChain(filterchain);
		String threaded = getProperty("threaded");
		// Only an explicit "false" changes threading; other values leave the controller default.
		if (threaded != null && threaded.equalsIgnoreCase("false")) {
			controller.setThreaded(false);
		}
		String maxsize = getProperty("maxsize");
		if (maxsize != null) {
			controller.setMaxSize(getLong(maxsize));
		}
		String minsize = getProperty("minsize");
		if (minsize != null) {
			controller.setMinSize(getLong(minsize));
		}
		String fullmaxsize = getProperty("fullmaxsize");
		if (fullmaxsize != null) {
			controller.setFullMaxSize(getLong(fullmaxsize));
		}
		String maxfiles = getProperty("maxfiles");
		if (maxfiles != null) {
			controller.setMaxFiles(getLong(maxfiles));
		}

		// Folder depth defaults to 0 when unset.
		String maxDepth = getProperty("folderdepth");
		if (maxDepth != null) {
			controller.setMaxDepth(getLong(maxDepth));
		} else {
			controller.setMaxDepth(0);
		}

		String chunkSize = getProperty("chunksize");
		if (chunkSize != null) {
			controller.setChunkSize(getLong(chunkSize));
		}
		String timeout = getProperty("timeout");
		if (timeout != null) {
			controller.setTimeOut(getLong(timeout));
		}
		String retry = getProperty("retry");
		if (retry != null) {
			// getLong's long result is narrowed to int here and for retrydelay.
			controller.setRetry((int) getLong(retry));
		}
		String retrydelay = getProperty("retrydelay");
		if (retrydelay != null) {
			controller.setRetryDelay((int) getLong(retrydelay));
		}
		String zipmaxsize = getProperty("zipmaxsize");
		if (zipmaxsize != null) {
			controller.setZipMaxSize(getLong(zipmaxsize));
		}
		String identifierinit = getProperty("identifierinit");
		if (identifierinit != null) {
			identifier = getLong(identifierinit);
		}
		String preemptiveauth = getProperty("preemptiveauth");
		if (preemptiveauth != null) {
			// Any value other than "false" enables preemptive authentication; absence leaves the
			// default.
			if (preemptiveauth.equalsIgnoreCase("false")) {
				controller.setPreemptiveAuth(false);
			} else {
				controller.setPreemptiveAuth(true);
			}
		}
		HashMap parameters = new HashMap();
		// Pairs param1..param16 with value1..value16; a pair is used only when both are set, and
		// each value is PBE then Base64 decoded.
		for (int i = 1; i <= 16; i++) {
			String param = getProperty("param" + i);
			String value = getProperty("value" + i);
			if (param != null && value != null) {
				parameters.put(param, decodeBase64(decodePBE(value)));
			}
		}
		controller.setParameters(parameters);
		String paramFile = getProperty("paramfile");
		if (paramFile != null) {
			controller.setParamFile(paramFile);
		}
		String encoding = getProperty("encoding");
		if (encoding != null) {
			controller.setEncoding(encoding);
		}
		try {
			// An init failure is only logged; the controller is still returned.
			controller.init();
		} catch (ClientException e) {
			log.error(e);
		}
		String monitorValue = getProperty("monitor");
		if (monitorValue != null) {
			int monitorInterval = (int) getLong(monitorValue);
			// Only a positive interval starts the monitor thread; zero, negative or unparsable
			// values start none.
			if (monitorInterval > 0) {
				monitor = new Monitor(controller, monitorInterval);
				new Thread(monitor).start();
			}
		}
        if (!Conf.SAFE) {
    		String dirMonitorValue = getProperty("dirmonitor");
    		if (dirMonitorValue != null) {
    			int dirMonitorInterval = (int) getLong(dirMonitorValue);
    			if (dirMonitorInterval > 0) {
    				dirMonitor = new FolderMonitor(controller, dirMonitorInterval);
    				new Thread(dirMonitor).start();
    			} else if (dirMonitorInterval < 0) {
    				dirMonitor = new FolderMonitor(controller, -dirMonitorInterval);
    			}
    		}
        }
		return controller;
	}

	public FolderMonitor getFolderMonitor() {
		return dirMonitor;
	}

	/**
	 * Instantiates the class through its no-argument constructor; any failure is logged and gives
	 * null.
	 */
	public TransferUI getTransferUI(String className) {
		TransferUI tui = null;
		if (className != null) {
			try {
				tui = (TransferUI) (Class.forName(className)
						.getConstructor(null).newInstance(null));
				log.info("TransferUI instantiated : " + className);
			} catch (Exception e) {
				log.error(e);
			}
		}
		return tui;
	}

	/**
	 * Without "inputstream" the base class wraps the stream; otherwise the named class must have
	 * an (InputStream, List) constructor, and any reflection failure gives null.
	 */
	public TriggeredInputStream getTriggeredInputStream(InputStream is, List listeners) {
		TriggeredInputStream tis = null;		
		String inputstream = getProperty("inputstream");
		if (inputstream != null) {
			try {
				Class[] types = {InputStream.class, List.class};
				Object[] args = {is, listeners};
				tis = (TriggeredInputStream) (Class.forName(inputstream)
						.getConstructor(types).newInstance(args));
				log.debug("TriggeredInputStream instantiated : " + inputstream);
			} catch (Exception e) {
				log.error(e);
			}
		} else {
			tis = new TriggeredInputStream(is, listeners);			
		}
		return tis;
	}

	
	/**
	 * An explicit "true"/"false" argument freezes or restores directly. With a null argument the
	 * "freezeui" property decides, and the first such call records every container's enabled state
	 * so later restores have something to return to. Other strings do nothing.
	 */
	public void freezeUI(Container c, String freezeUi) {
		if (freezeUi != null) {
			if (freezeUi.equalsIgnoreCase("true")) {
				freezeUI(c, true, false);
			} else if (freezeUi.equalsIgnoreCase("false")) {
				freezeUI(c, false, false);
			}
		} else if (getProperty("freezeui") != null) {
			// Saving runs only while nothing has been recorded, so repeated calls keep the
			// original states instead of capturing already-frozen ones.
			if (uistatus.isEmpty()) {
				freezeUI(c, true, true);
			}
			if (getProperty("freezeui").equalsIgnoreCase("true")) {
				freezeUI(c, true, false);
			} else if (getProperty("freezeui").equalsIgnoreCase("false")) {
				freezeUI(c, false, false);
			}
		}
	}

	/**
	 * Walks the container and every nested Container recursively. save records states only; freeze
	 * disables; unfreeze restores recorded states and leaves unrecorded containers as they are.
	 */
	public void freezeUI(Container c, boolean freeze, boolean save) {
		if (c != null) {
			if (save) {
				uistatus.put(c, new Boolean(c.isEnabled()));
			} else {
				if (freeze) {
					c.setEnabled(false);
				} else {
					Boolean stat = (Boolean) uistatus.get(c);
					if (stat != null) {
						c.setEnabled(stat.booleanValue());
					}
				}
			}
			Component[] components = c.getComponents();
			if (components != null) {
				for (int i = 0; i < components.length; i++) {
					if (components[i] instanceof Container) {
						freezeUI((Container) components[i], freeze, save);
					}
				}
			}
		}
	}

	/**
	 * Unwraps only when the text has both markers and the "base64" property is unset; otherwise
	 * the text is returned as is. "[abc]" decodes "abc" and "[[abc]]" also decodes "abc". Null
	 * gives null.
	 */
	public String decodeBase64(String text) {
		String ret = null;
		if (text != null) {
			if (text.startsWith(BASE64BEGIN) && text.endsWith(BASE64END)
					&& getProperty("base64") == null) {
				if (text.startsWith(BASE64BEGIN + BASE64BEGIN)
						&& text.endsWith(BASE64END + BASE64END)) {
					ret = getBase64().decode(
							text.substring(2, text.length() - 2));
				} else {
					ret = getBase64().decode(
							text.substring(1, text.length() - 1));
				}
			} else {
				ret = text;
			}
		}
		return ret;
	}

	/**
	 * Text wrapped in the current PBE markers is treated as a hex string and deciphered; anything
	 * else, including null, is returned unchanged.
	 */
	public String decodePBE(String text) {
		String ret = text;
		if (text != null && text.startsWith(PBEBEGIN) && text.endsWith(PBEEND)) {
			PBE pbe = new PBE(this);
			ret = pbe.decipherHexString(text.substring(1, text.length() - 1));
		}
		return ret;
	}

	/**
	 * The encoder's trailing CRLF is removed so the result can be embedded in one line.
	 */
	public String encodeBase64(String text) {
		String ret = getBase64().encodeBase64(text);
		if (ret.endsWith("\r\n")) {
			ret = ret.substring(0, ret.length() - 2);
		}
		return ret;
	}

	/**
	 * Returns false when java.version is missing or no minimum is given; an equal version counts
	 * as meeting the minimum.
	 */
	public boolean checkJREVersion(String minimumVersion) {
		boolean result = false;
		String jVersion = System.getProperty("java.version");
		if (jVersion != null) {
			if (minimumVersion != null) {
				// Compared number by number, with a legacy "1." prefix dropped and a missing number
				// counting as 0. Example: "1.8.0_292" gives 8, 0, 292, so it meets "1.5" and "8";
				// "17.0.2" meets "1.8" too.
				String[] v = jVersion.replaceFirst("^1\\.", "").split("[^0-9]+");
				String[] m = minimumVersion.replaceFirst("^1\\.", "").split("[^0-9]+");
				result = true;
				for (int i = 0; i < m.length; i++) {
					// A version part missing from the running JRE counts as 0, so "9" meets
					// "9.0.0".
					long a = i < v.length ? getLong(v[i]) : 0;
					if (a != getLong(m[i])) {
						result = a > getLong(m[i]);
						break;
					}
				}
				if (!result) {
					log.debug("Current JRE version is " + jVersion + ", minimum JRE version required is " + minimumVersion);
				}
			}
		}
		return result;
	}

	public URL getCodebase() {
		return codebase;
	}

	public void setCodebase(URL codebase) {
		this.codebase = codebase;
	}

	public URL getDocumentbase() {
		return documentbase;
	}

	public void setDocumentbase(URL documentbase) {
		this.documentbase = documentbase;
	}

	public Monitor getMonitor() {
		return monitor;
	}
	
}
