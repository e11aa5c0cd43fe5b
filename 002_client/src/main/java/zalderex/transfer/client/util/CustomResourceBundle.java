package zalderex.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The resources of Conf. In locale mode the JDK looks the bundle up on the classpath for the
 * default locale; otherwise name + extension is read as a properties file from the base URL (the
 * page's document base) or, without one, from the classpath. Names under Conf.INTERNAL always come
 * from the classpath. A bundle that cannot be read is logged and stays empty.
 */
public class CustomResourceBundle {
	private static final Log log = LogFactory.getLog(CustomResourceBundle.class);

	private boolean localeResources = false;
	private String extension = ".properties";
	private URL baseURL = null;
	private ResourceBundle bundle = null;

	public CustomResourceBundle(boolean localeResources) {
		this.localeResources = localeResources;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	public void getBundle(String name) {
		bundle = null;
		if (name == null) {
			return;
		}
		if (localeResources) {
			try {
				bundle = ResourceBundle.getBundle(name.replace('/', '.'));
			} catch (MissingResourceException e) {
				log.error(e);
			}
			return;
		}
		String file = name + extension;
		InputStream is = null;
		try {
			if (baseURL != null && !name.startsWith(Conf.INTERNAL)) {
				is = new URL(baseURL, file).openStream();
			} else {
				is = CustomResourceBundle.class.getClassLoader().getResourceAsStream(file);
			}
			if (is == null) {
				log.error("Resources not found : " + file);
			} else {
				// Read as UTF-8, or as ISO-8859-1 when the file is not valid UTF-8.
				bundle = new PropertyResourceBundle(is);
			}
		} catch (IOException e) {
			log.error("Cannot read resources " + file, e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public String getString(String key) {
		if (bundle == null || key == null) {
			throw new MissingResourceException("No resource " + key, getClass().getName(), key);
		}
		return bundle.getString(key);
	}
}
