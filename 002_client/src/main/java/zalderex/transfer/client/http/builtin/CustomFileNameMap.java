package zalderex.transfer.client.http.builtin;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * CustomFileNameMap class implements FileNameMap
 * by using custom content type mappings
 * (content-type:.extension;...) before the default map
 */
public class CustomFileNameMap implements FileNameMap {
	
	/**
	 * internal file name map
	 */
	private FileNameMap filenamemap = null;
	/**
	 * custom file map
	 */
	private HashMap custommap = null;
	
	/**
	 * default constructor
	 */
	public CustomFileNameMap(){
		super();
		
		this.custommap = new HashMap();
		this.filenamemap = URLConnection.getFileNameMap();
		
	}
	
	/**
	 * Update the custom map
	 * 
	 * @param str string with this pattern: content-type:.extension;content-type:.extension
	 */
	public void updateMap(String str){
		
		if (str!=null){
			// Example: "text/plain:.txt;image/png:.png" maps ".txt" to "text/plain". Keys keep
			// their leading dot, and a later entry for the same extension replaces the earlier
			// one.
			StringTokenizer st = new StringTokenizer(str,";");
			
			while (st.hasMoreTokens()){
				String v = st.nextToken();
				// get content type and optional extension
				StringTokenizer vals = new StringTokenizer(v,":");
				String key = null;
				String type = vals.nextToken();
				if (vals.hasMoreTokens()) key = vals.nextToken();
				
				// An entry without ':' has no extension and is ignored.
				if (key!=null && type!=null) this.custommap.put(key, type); 
			}
			
		}
	}
	
	/**
	 * Get  ContentType for a known file
	 * 
	 * @param filename file name
	 * 
	 * @return mime type
	 */
	public String getContentTypeFor(String filename){
		
		String mime = null;
		
		if (filename!=null){
			
			mime = this.getCustomContentTypeFor(filename);
			// Custom mappings win. The platform map is asked only when no custom entry matches.
			if (mime==null) mime = this.filenamemap.getContentTypeFor(filename);
		}

		return mime;
		
	}
	
	/**
	 * Get custom ContentType for a known file
	 * 
	 * @param filename file name
	 * 
	 * @return mime type
	 */
	private String getCustomContentTypeFor(String filename){
		
		String mime = null;
		
		// fix filename with abx.arx.111.mp3 case
		int j = filename.lastIndexOf(".");
		if (j>-1) {
			
			String ext = filename.substring(j, filename.length());
			mime = (String) custommap.get(ext);
		}
				
		return mime;

	}

}
