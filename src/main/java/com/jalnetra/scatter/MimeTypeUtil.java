/*
 * Maps file extensions to MIME types, and MIME types to content kinds and list icons.
 * getFileMimeType tries the built-in table, then the platform's MimeTypeMap, then
 * DEFAULT_MIME_TYPE. The is* predicates classify a type either by its top-level prefix or by exact
 * match with the office constants. getIcon chains the predicates in a fixed order to pick a
 * drawable. The only state is the table, which is written once during class initialization.
 */
package com.jalnetra.scatter;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME types of content files by extension, and what kind of content a MIME type holds. Common
 * extensions are known here, so the answer does not depend on the platform's MimeTypeMap.
 */
public class MimeTypeUtil {

	/**
	 * Returned when neither the table nor the platform knows the extension. getIcon maps it to
	 * file_other because no predicate matches it.
	 */
	public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * These constants are shared by the table and by isDoc, isPpt and isXls, so the predicates
	 * recognize exactly the strings the table hands out.
	 */
	private static final String DOC = "application/msword";
	private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	private static final String ODT = "application/vnd.oasis.opendocument.text";
	private static final String PPT = "application/vnd.ms-powerpoint";
	private static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	private static final String ODP = "application/vnd.oasis.opendocument.presentation";
	private static final String XLS = "application/vnd.ms-excel";
	private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	private static final String ODS = "application/vnd.oasis.opendocument.spreadsheet";

	/**
	 * Keys are lower-case extensions without a dot. The lookup only lower-cases its input, so a
	 * caller passing ".txt" gets no table hit.
	 */
	private static final Map<String, String> types = new HashMap<String, String>();

	static {
		String[] table = {
			"txt", "text/plain", "text", "text/plain", "log", "text/plain", "csv", "text/csv",
			"htm", "text/html", "html", "text/html", "xml", "text/xml", "vcf", "text/x-vcard",
			"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
			"bmp", "image/bmp", "webp", "image/webp",
			"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
			"wav", "audio/x-wav", "amr", "audio/amr", "flac", "audio/flac",
			"mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
			"mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime",
			"pdf", "application/pdf",
			"doc", DOC, "docx", DOCX, "odt", ODT,
			"ppt", PPT, "pptx", PPTX, "odp", ODP,
			"xls", XLS, "xlsx", XLSX, "ods", ODS,
			"zip", "application/zip", "apk", "application/vnd.android.package-archive"
		};
		// The table alternates extension and type, so stepping by two pairs table[i] with table[i
		// + 1]. An odd length would throw on the last key, and a repeated key would keep the later
		// type.
		for (int i = 0; i < table.length; i += 2) {
			types.put(table[i], table[i + 1]);
		}
	}

	/** Never null: an unknown extension gives DEFAULT_MIME_TYPE. */
	public static String getFileMimeType(String extension) {
		// Lower-casing lets "JPG" find "jpg". A null extension becomes the empty string, so
		// neither lookup receives null.
		String ext = extension == null ? "" : extension.toLowerCase();
		String type = types.get(ext);
		if (type == null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type == null ? DEFAULT_MIME_TYPE : type;
	}

	/**
	 * The first match wins, but the categories are disjoint, so the order never changes the
	 * result. For example, "video/mp4" passes text, image and audio and gets file_video, while
	 * null reaches file_other.
	 */
	public static int getIcon(String mimeType) {
		if (isText(mimeType)) {
			return R.drawable.file_text;
		} else if (isImage(mimeType)) {
			return R.drawable.file_image;
		} else if (isAudio(mimeType)) {
			return R.drawable.file_audio;
		} else if (isVideo(mimeType)) {
			return R.drawable.file_video;
		} else if (isPdf(mimeType)) {
			return R.drawable.file_pdf;
		} else if (isDoc(mimeType)) {
			return R.drawable.file_doc;
		} else if (isPpt(mimeType)) {
			return R.drawable.file_ppt;
		} else if (isXls(mimeType)) {
			return R.drawable.file_xls;
		}
		return R.drawable.file_other;
	}

	public static boolean isText(String mimeType) {
		return mimeType != null && mimeType.startsWith("text/");
	}

	public static boolean isImage(String mimeType) {
		return mimeType != null && mimeType.startsWith("image/");
	}

	public static boolean isAudio(String mimeType) {
		return mimeType != null && mimeType.startsWith("audio/");
	}

	public static boolean isVideo(String mimeType) {
		return mimeType != null && mimeType.startsWith("video/");
	}

	/** Videos of the kinds the platform can make a thumbnail of. */
	public static boolean isPreviewableVideo(String mimeType) {
		return "video/mp4".equals(mimeType) || "video/3gpp".equals(mimeType) || "video/webm".equals(mimeType);
	}

	public static boolean isPdf(String mimeType) {
		return "application/pdf".equals(mimeType);
	}

	public static boolean isDoc(String mimeType) {
		return DOC.equals(mimeType) || DOCX.equals(mimeType) || ODT.equals(mimeType);
	}

	public static boolean isPpt(String mimeType) {
		return PPT.equals(mimeType) || PPTX.equals(mimeType) || ODP.equals(mimeType);
	}

	public static boolean isXls(String mimeType) {
		return XLS.equals(mimeType) || XLSX.equals(mimeType) || ODS.equals(mimeType);
	}
}
