package com.velnofen.mobileprint;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/** 
 * Restrict text you can input as a printer address
 * 
 */
public class InputIPFilter implements InputFilter {

	/** 
	 * CharSequence source : Input character sequence to check 
	 * int start : start point to check 
	 * int end : end point to check 
	 * Spanned dest : Character sequence with existing string 
	 * int dstart: start point of dest(zero based) 
	 * int dend: end point of dest 
	 * @return Filtered and changed text 
	 */
	@Override 
	public CharSequence filter(CharSequence source, 
			int start, int end, 
			Spanned dest, int dstart, int dend) { 
		
		StringBuilder sb = new StringBuilder(end); 
		
		for (int i=start; i<end; i++) { 
			char c = source.charAt(i); 
			// Allowed characters are ASCII letters, digits, '@', '.', '_', '-' and the yen sign
			// U+00A5. Any character neither allowed nor converted below is dropped.
			if (String.valueOf(c).matches("^[0-9a-zA-Z@\u00a5.\u00a5_\u00a5\u00a5-]+$")) { 
				sb.append(c); 
				continue; 
			}  
			
			if(c >= '\uff10' && c <= '\uff19'){ 
				// Full-width numbers to half-width numbers. 
				sb.append((char)(c - ('\uff10' - '0')));  
				}  
			else if(c == '\uff0e'){ 
				// Full-width dot to half-width dot. 
				sb.append((char)(c - ('\uff0e' - '.'))); 
				}
		} 
		String str = sb.toString(); 
		// Spanned input gets a spanned result, so the source's spans carry over.
		if ( source instanceof Spanned) { 
			SpannableString sp = new SpannableString(str); 
			TextUtils.copySpansFrom((Spanned)source, start, start + sp.length(), null, sp, 0); sb.delete(0, sb.length());
		
			return sp; 
		} else { 
			sb.delete(0, sb.length()); return str; 
			}
		}
	}
