package aca.libs;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Gzip of the import's "6519:" values.
 */
public class GzipUtil {

	/** Gunzips the bytes and reads them as UTF-8 text. */
	public static String unzip(byte[] gzipBytes) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipBytes))) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
