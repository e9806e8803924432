package com.velnofen.mobileprint;

import java.util.HashSet;

/**
 * Maps file name suffixes to int codes and suffix strings. Lower-case and upper-case suffixes get
 * separate codes (jpg is 0, JPG is 1), so callers must accept both.
 */
public class FileType {

	/** Posted file type is unknown */
	public static final int FILE_TYPE_UN_KNOWN = -1;
	
	/** Posted file type is JPG */
	public static final int FILE_TYPE_jpg = 	0;
	/** Posted file type is JPG */
	public static final int FILE_TYPE_JPG = 	1;
	/** Posted file type is JPEG */
	public static final int FILE_TYPE_jpeg = 	2;
	/** Posted file type is JPEG */
	public static final int FILE_TYPE_JPEG = 	3;
	/** Posted file type is PNG */
	public static final int FILE_TYPE_png = 	4;
	/** Posted file type is PNG */
	public static final int FILE_TYPE_PNG = 	5;
	/** Posted file type is BMP */
	public static final int FILE_TYPE_bmp = 	6;
	/** Posted file type is BMP */
	public static final int FILE_TYPE_BMP = 	7;
	/** Posted file type is GIF */
	public static final int FILE_TYPE_gif = 	8;
	/** Posted file type is GIF */
	public static final int FILE_TYPE_GIF = 	9;
	
	/** Posted file type is TXT */
	public static final int FILE_TYPE_txt = 	10;
	
	/** Posted file type is PDF */
	public static final int FILE_TYPE_pdf = 	11;
	
	/** Posted file type is PPTX */
	public static final int FILE_TYPE_pptx = 	12;
	/** Posted file type is PPTX */
	public static final int FILE_TYPE_PPTX = 	13;
	/** Posted file type is PPT */
	public static final int FILE_TYPE_ppt = 	14;
	/** Posted file type is PPT */
	public static final int FILE_TYPE_PPT = 	15;
	
	/** Posted file type is XLSX */
	public static final int FILE_TYPE_xlsx = 	16;
	/** Posted file type is XLSX */
	public static final int FILE_TYPE_XLSX = 	17;
	/** Posted file type is XLS */
	public static final int FILE_TYPE_xls = 	18;
	/** Posted file type is XLS */
	public static final int FILE_TYPE_XLS = 	19;
	/** Posted file type is DOCX */
	public static final int FILE_TYPE_docx = 	20;
	/** Posted file type is DOCX */
	public static final int FILE_TYPE_DOCX = 	21;
	/** Posted file type is DOC */
	public static final int FILE_TYPE_doc = 	22;
	/** Posted file type is DOC */
	public static final int FILE_TYPE_DOC = 	23;

	/** String File type string for JPG */
	private static final String FILE_TYPE_STRING_JPG = "JPG";
	/** String File type string for jpg */
	private static final String FILE_TYPE_STRING_jpg = "jpg";
	/** String File type string for JPEG */
	private static final String FILE_TYPE_STRING_JPEG = "JPEG";
	/** String File type string for jpeg */
	private static final String FILE_TYPE_STRING_jpeg = "jpeg";
	/** String File type string for PNG */
	private static final String FILE_TYPE_STRING_PNG = "PNG";
	/** String File type string for png */
	private static final String FILE_TYPE_STRING_png = "png";
	/** String File type string for BMP */
	private static final String FILE_TYPE_STRING_BMP = "BMP";
	/** String File type string for bmp */
	private static final String FILE_TYPE_STRING_bmp = "bmp";
	/** String File type string for GIF */
	private static final String FILE_TYPE_STRING_GIF = "GIF";
	/** String File type string for gif */
	private static final String FILE_TYPE_STRING_gif = "gif";

	/** String File type string for TXT */
	private static final String FILE_TYPE_STRING_TXT = "TXT";
	/** String File type string for txt */
	private static final String FILE_TYPE_STRING_txt = "txt";
	
	/** String File type string for PDF */
	private static final String FILE_TYPE_STRING_PDF = "PDF";
	/** String File type string for pdf */
	private static final String FILE_TYPE_STRING_pdf = "pdf";
	
	/** String File type string for PPTX */
	private static final String FILE_TYPE_STRING_PPTX = "PPTX";
	/** String File type string for pptx */
	private static final String FILE_TYPE_STRING_pptx = "pptx";
	/** String File type string for PPT */
	private static final String FILE_TYPE_STRING_PPT = "PPT";
	/** String File type string for ppt */
	private static final String FILE_TYPE_STRING_ppt = "ppt";
	
	/** String File type string for XLSX */
	private static final String FILE_TYPE_STRING_XLSX = "XLSX";
	/** String File type string for xlsx */
	private static final String FILE_TYPE_STRING_xlsx = "xlsx";
	/** String File type string for XLS */
	private static final String FILE_TYPE_STRING_XLS = "XLS";
	/** String File type string for xls */
	private static final String FILE_TYPE_STRING_xls = "xls";
	/** String File type string for DOCX */
	private static final String FILE_TYPE_STRING_DOCX = "DOCX";
	/** String File type string for docx */
	private static final String FILE_TYPE_STRING_docx = "docx";
	/** String File type string for DOC */
	private static final String FILE_TYPE_STRING_DOC = "DOC";
	/** String File type string for doc */
	private static final String FILE_TYPE_STRING_doc = "doc";

	/**
	 * Check the type of file.
	 * 
	 * @param fileName The file name to check
	 * @return The number associated with file type. -1 is if not match at all.
	 */
	public static int checkFileType(String fileName) {
		
		// A null name gives -1 rather than an exception.
		if (fileName == null) {
			return FILE_TYPE_UN_KNOWN;
		}
		// The suffix is matched without a dot, so any name ending in these letters matches. Only
		// all-lower or all-upper suffixes match, so "photo.Jpg" returns -1. No suffix here ends
		// another one, so the order of the tests does not change the result.
		if (fileName.endsWith(FILE_TYPE_STRING_jpg)) {
			return FILE_TYPE_jpg;
		} else if (fileName.endsWith(FILE_TYPE_STRING_JPG)) {
			return FILE_TYPE_JPG;
		} else if (fileName.endsWith(FILE_TYPE_STRING_jpeg)) {
			return FILE_TYPE_jpeg;
		} else if (fileName.endsWith(FILE_TYPE_STRING_JPEG)) {
			return FILE_TYPE_JPEG;
		} else if (fileName.endsWith(FILE_TYPE_STRING_png)) {
			return FILE_TYPE_png;
		} else if (fileName.endsWith(FILE_TYPE_STRING_PNG)) {
			return FILE_TYPE_PNG;
		} else if (fileName.endsWith(FILE_TYPE_STRING_bmp)) {
			return FILE_TYPE_bmp;
		} else if (fileName.endsWith(FILE_TYPE_STRING_BMP)) {
			return FILE_TYPE_BMP;
		} else if (fileName.endsWith(FILE_TYPE_STRING_gif)) {
			return FILE_TYPE_gif;
		} else if (fileName.endsWith(FILE_TYPE_STRING_GIF)) {
			return FILE_TYPE_GIF;
		} else if (fileName.endsWith(FILE_TYPE_STRING_txt) || fileName.endsWith(FILE_TYPE_STRING_TXT)) {
			return FILE_TYPE_txt;
		} else if (fileName.endsWith(FILE_TYPE_STRING_pdf) || fileName.endsWith(FILE_TYPE_STRING_PDF)) {
			return FILE_TYPE_pdf;
		} else if (fileName.endsWith(FILE_TYPE_STRING_pptx)) {
			return FILE_TYPE_pptx;
		} else if (fileName.endsWith(FILE_TYPE_STRING_PPTX)) {
			return FILE_TYPE_PPTX;
		} else if (fileName.endsWith(FILE_TYPE_STRING_ppt)) {
			return FILE_TYPE_ppt;
		} else if (fileName.endsWith(FILE_TYPE_STRING_PPT)) {
			return FILE_TYPE_PPT;
		} else if (fileName.endsWith(FILE_TYPE_STRING_xlsx)) {
			return FILE_TYPE_xlsx;
		} else if (fileName.endsWith(FILE_TYPE_STRING_XLSX)) {
			return FILE_TYPE_XLSX;
		} else if (fileName.endsWith(FILE_TYPE_STRING_xls)) {
			return FILE_TYPE_xls;
		} else if (fileName.endsWith(FILE_TYPE_STRING_XLS)) {
			return FILE_TYPE_XLS;
		} else if (fileName.endsWith(FILE_TYPE_STRING_docx)) {
			return FILE_TYPE_docx;
		} else if (fileName.endsWith(FILE_TYPE_STRING_DOCX)) {
			return FILE_TYPE_DOCX;
		} else if (fileName.endsWith(FILE_TYPE_STRING_doc)) {
			return FILE_TYPE_doc;
		} else if (fileName.endsWith(FILE_TYPE_STRING_DOC)) {
			return FILE_TYPE_DOC;
		}

		return FILE_TYPE_UN_KNOWN;
	}

	/**
	 * Returns the matched suffix as written, so "scan.JPEG" gives "JPEG". The exceptions are TXT
	 * and PDF, which come back lower-case. Gives null for a null name or no match.
	 */
	public static String checkFileTypeString(String fileName) {
		if (fileName == null) {
			return null;
		}
		if (fileName.endsWith(FILE_TYPE_STRING_jpg)) {
			return FILE_TYPE_STRING_jpg;
		} else if (fileName.endsWith(FILE_TYPE_STRING_JPG)) {
			return FILE_TYPE_STRING_JPG;
		} else if (fileName.endsWith(FILE_TYPE_STRING_jpeg)) {
			return FILE_TYPE_STRING_jpeg;
		} else if (fileName.endsWith(FILE_TYPE_STRING_JPEG)) {
			return FILE_TYPE_STRING_JPEG;
		} else if (fileName.endsWith(FILE_TYPE_STRING_png)) {
			return FILE_TYPE_STRING_png;
		} else if (fileName.endsWith(FILE_TYPE_STRING_PNG)) {
			return FILE_TYPE_STRING_PNG;
		} else if (fileName.endsWith(FILE_TYPE_STRING_bmp)) {
			return FILE_TYPE_STRING_bmp;
		} else if (fileName.endsWith(FILE_TYPE_STRING_BMP)) {
			return FILE_TYPE_STRING_BMP;
		} else if (fileName.endsWith(FILE_TYPE_STRING_gif)) {
			return FILE_TYPE_STRING_gif;
		} else if (fileName.endsWith(FILE_TYPE_STRING_GIF)) {
			return FILE_TYPE_STRING_GIF;
		} else if (fileName.endsWith(FILE_TYPE_STRING_txt) || fileName.endsWith(FILE_TYPE_STRING_TXT)) {
			return FILE_TYPE_STRING_txt;
		} else if (fileName.endsWith(FILE_TYPE_STRING_pdf) || fileName.endsWith(FILE_TYPE_STRING_PDF)) {
			return FILE_TYPE_STRING_pdf;
		} else if (fileName.endsWith(FILE_TYPE_STRING_pptx)) {
			return FILE_TYPE_STRING_pptx;
		} else if (fileName.endsWith(FILE_TYPE_STRING_PPTX)) {
			return FILE_TYPE_STRING_PPTX;
		} else if (fileName.endsWith(FILE_TYPE_STRING_ppt)) {
			return FILE_TYPE_STRING_ppt;
		} else if (fileName.endsWith(FILE_TYPE_STRING_PPT)) {
			return FILE_TYPE_STRING_PPT;
		} else if (fileName.endsWith(FILE_TYPE_STRING_xlsx)) {
			return FILE_TYPE_STRING_xlsx;
		} else if (fileName.endsWith(FILE_TYPE_STRING_XLSX)) {
			return FILE_TYPE_STRING_XLSX;
		} else if (fileName.endsWith(FILE_TYPE_STRING_xls)) {
			return FILE_TYPE_STRING_xls;
		} else if (fileName.endsWith(FILE_TYPE_STRING_XLS)) {
			return FILE_TYPE_STRING_XLS;
		} else if (fileName.endsWith(FILE_TYPE_STRING_docx)) {
			return FILE_TYPE_STRING_docx;
		} else if (fileName.endsWith(FILE_TYPE_STRING_DOCX)) {
			return FILE_TYPE_STRING_DOCX;
		} else if (fileName.endsWith(FILE_TYPE_STRING_doc)) {
			return FILE_TYPE_STRING_doc;
		} else if (fileName.endsWith(FILE_TYPE_STRING_DOC)) {
			return FILE_TYPE_STRING_DOC;
		}
		return null;
	}

	/**
	 * Create native supported file type
	 */
	public static HashSet<Integer> createNativeSupportTypeSet() {
		// Holds the image, text and PDF codes, including both cases where they differ. A new set
		// is built on each call, so callers may change it.
		HashSet<Integer> nativsSupportTypes = new HashSet<Integer>();
		nativsSupportTypes.add(FILE_TYPE_jpg);
		nativsSupportTypes.add(FILE_TYPE_JPG);
		nativsSupportTypes.add(FILE_TYPE_jpeg);
		nativsSupportTypes.add(FILE_TYPE_JPEG);
		nativsSupportTypes.add(FILE_TYPE_png);
		nativsSupportTypes.add(FILE_TYPE_PNG);
		nativsSupportTypes.add(FILE_TYPE_bmp);
		nativsSupportTypes.add(FILE_TYPE_BMP);
		nativsSupportTypes.add(FILE_TYPE_gif);
		nativsSupportTypes.add(FILE_TYPE_GIF);
		nativsSupportTypes.add(FILE_TYPE_txt);
		nativsSupportTypes.add(FILE_TYPE_pdf);

		return nativsSupportTypes;
	}

	/**
	 * Holds the twelve office codes, none of them shared with the native set.
	 */
	public static HashSet<Integer> createOfficeFileTypeSet() {
		HashSet<Integer> officeFileTypes = new HashSet<Integer>();
		officeFileTypes.add(FILE_TYPE_pptx);
		officeFileTypes.add(FILE_TYPE_PPTX);
		officeFileTypes.add(FILE_TYPE_ppt);
		officeFileTypes.add(FILE_TYPE_PPT);
		officeFileTypes.add(FILE_TYPE_xlsx);
		officeFileTypes.add(FILE_TYPE_XLSX);
		officeFileTypes.add(FILE_TYPE_xls);
		officeFileTypes.add(FILE_TYPE_XLS);
		officeFileTypes.add(FILE_TYPE_docx);
		officeFileTypes.add(FILE_TYPE_DOCX);
		officeFileTypes.add(FILE_TYPE_doc);
		officeFileTypes.add(FILE_TYPE_DOC);

		return officeFileTypes;
	}
}
