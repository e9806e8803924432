/*
 * Reads a whole scan-image response stream into memory, then either turns a SOAP fault into a
 * ResultCode or cuts the body of the last MIME part out as the image bytes. The boundary comes
 * from the Content-Type parameters held by the header given to the constructor. parse reads and
 * closes the stream, so it is meant to run once. getImageBytes returns null until a parse has
 * reached the image copy.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import android.util.Log;

import com.google.api.client.util.Strings;
import com.velnofen.mobileprint.wsdseach.RetrieveImageResponseHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class RetrieveImageResponse {
	private static final String TAG = "RetrieveImageResponse";
	
	public enum ResultCode {
		OK,
		UNKNOWN,
		FAULT,
		CLIENT_ERROR_NO_IMAGES_AVAILABLE,
		CLIENT_ERROR_JOB_ID_NOT_FOUND,
		CLIENT_ERROR_INVALID_JOB_TOKEN,
		CLIENT_ERROR_JOB_CANCELLED,
	}
	
	private final RetrieveImageResponseHeader header;
	private final InputStream inputStream;
	
	/**
	 * Set only after the part body is copied; it stays null on fault results and on the early
	 * UNKNOWN returns.
	 */
	private byte[] imageBytes;
	
	public RetrieveImageResponse(
			RetrieveImageResponseHeader header,
			InputStream inputStream) {
		this.header = header;
		this.inputStream = inputStream;
	}
	
	public byte[] getImageBytes() {
		return imageBytes;
	}

	public ResultCode parse() {
		try (BufferedInputStream bufferedInput= new BufferedInputStream(inputStream)) {
			try (ByteArrayOutputStream items = new ByteArrayOutputStream()) {
				byte[] byteChunk = new byte[1024];
				int numberOfBytesRead;
				while ((numberOfBytesRead = bufferedInput.read(byteChunk)) != -1) {
					items.write(byteChunk, 0, numberOfBytesRead);
				}
				final byte[] bytes = items.toByteArray();
				// ISO-8859-1 maps each byte to exactly one char, so every index found in message
				// is also a byte offset into bytes, which the copy below relies on.
				final String message = new String(bytes, "ISO-8859-1");
				
				// This check comes before the boundary check, so a fault wins even when a
				// multipart body is present.
				if (message.contains("/fault")) {
					return getFaultResultCode(message);
				}
				
				final String boundary
					= header.getContentTpyeValueForKey("boundary");
				if (Strings.isNullOrEmpty(boundary) || !message.contains(boundary)) {
					return ResultCode.UNKNOWN;
				}
				
				// lastIndexOf selects the last part opened with this boundary; e.g. boundary b
				// matches --b followed by CRLF.
				final int fromIndex = message.lastIndexOf("--" + boundary + "\r\n");
				Log.d(TAG, "fromIndex = " + fromIndex);
				if (-1 == fromIndex) {
					return ResultCode.UNKNOWN;
				}
				int index = message.indexOf("\r\n\r\n", fromIndex);
				Log.d(TAG, "index = " + index);
				if (-1 == index) {
					return ResultCode.UNKNOWN;
				}
				// Skip the blank line that ends the part headers
				index += 4;
				
				try (final ByteArrayOutputStream imageOutput = new ByteArrayOutputStream()) {
					// The image ends where the closing delimiter begins; anything after it is ignored.
					final int end = message.indexOf("\r\n--" + boundary + "--", index);
					if (-1 == end) {
						return ResultCode.UNKNOWN;
					}
					// Copies from the first body byte up to, but not including, the CRLF before
					// the closing delimiter; e.g. index 120 and end 5120 give 5000 bytes.
					imageOutput.write(bytes, index, end - index);
					imageBytes = imageOutput.toByteArray();
				} catch (IOException e) {
					e.printStackTrace();
					return ResultCode.UNKNOWN;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return ResultCode.UNKNOWN;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ResultCode.UNKNOWN;
		}
		return ResultCode.OK;
	}
	
	/**
	 * Returns the code whose name first turns up as a substring of message during iteration.
	 * HashMap order is unspecified, so if several names occur, which one wins is not fixed. No
	 * match gives UNKNOWN.
	 */
	protected ResultCode getFaultResultCode(String message) {
		HashMap<String, ResultCode> map = new HashMap<String, RetrieveImageResponse.ResultCode>();
		map.put("ClientErrorNoImagesAvailable", ResultCode.CLIENT_ERROR_NO_IMAGES_AVAILABLE);
		map.put("ClientErrorJobIdNotFound", ResultCode.CLIENT_ERROR_JOB_ID_NOT_FOUND);
		map.put("ClientErrorInvalidJobToken", ResultCode.CLIENT_ERROR_INVALID_JOB_TOKEN);
		map.put("ClientErrorJobCancelled", ResultCode.CLIENT_ERROR_JOB_CANCELLED);
		Set<String> keys = map.keySet();
		for (String key : keys) {
			if (message.contains(key)) {
				final ResultCode resultCode = map.get(key);
				return resultCode;
			}
		}
		return ResultCode.UNKNOWN;
	}
}
