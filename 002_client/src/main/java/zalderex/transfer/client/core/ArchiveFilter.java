package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Preprocessing filter (preprocessingfilter=archiver): packs the selected sources into one zip
 * and hands back the list holding that zip's path. Parameters: archivename (default
 * archive.zip), tmpfolder (the zip is made in a new folder inside it).
 */
public class ArchiveFilter implements TransferFilter {
	private File archive = null;

	public Object execute(Object input, Properties parameters) throws ClientException {
		String folder = parameters.getProperty("tmpfolder", System.getProperty("java.io.tmpdir"));
		try {
			// Each job packs in a new folder of its own, as queued jobs run at once.
			archive = new File(Files.createTempDirectory(new File(folder).toPath(), "archive").toFile(),
					parameters.getProperty("archivename", "archive.zip"));
		} catch (IOException e) {
			throw new ClientException(e);
		}
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
			for (Iterator it = ((List) input).iterator(); it.hasNext();) {
				File file = new File((String) it.next());
				add(zos, file, file.getName());
			}
		} catch (IOException e) {
			clean();
			throw new ClientException(e);
		}
		List result = new ArrayList();
		result.add(archive.getAbsolutePath());
		return result;
	}

	private void add(ZipOutputStream zos, File file, String entry) throws IOException {
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				add(zos, files[i], entry + "/" + files[i].getName());
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(entry));
		try (InputStream in = new FileInputStream(file)) {
			in.transferTo(zos);
		}
		zos.closeEntry();
	}

	public void clean() {
		if (archive != null) {
			archive.delete();
			archive.getParentFile().delete();
			archive = null;
		}
	}
}
