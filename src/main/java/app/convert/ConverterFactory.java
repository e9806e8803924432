/*
 * Builds the PageConverter for a document type, giving each a new ImageWriter and the caller's
 * options; TXT, WEB and PDF have converters, and any other type yields null.
 */
package app.convert;

import app.print2.DocumentType;

import settings.SettingsStore;

public class ConverterFactory {
    private final SettingsStore settings;

    public ConverterFactory(SettingsStore settingsStore) {
        this.settings = settingsStore;
    }

    public PageConverter createConverter(DocumentType documentType, PageConverter.ConvertOptions convertOptions) {
        PageConverter pageConverter;
        if (documentType == DocumentType.TXT) {
            // Font size and margin come from settings as strings, and a value that does not parse
            // throws NumberFormatException here; the margin becomes the converter's line-spacing
            // factor.
            pageConverter = new TextImageConverter(Integer.parseInt(this.settings.getFontSize()), Float.parseFloat(this.settings.getMargin()));
        } else if (documentType == DocumentType.WEB) {
            pageConverter = new WebSplitConverter();
        } else if (documentType == DocumentType.PDF) {
            pageConverter = new PdfPageConverter();
        } else {
            pageConverter = null;
        }
        if (pageConverter == null) {
            return null;
        }
        pageConverter.setImageWriter(new ImageWriter());
        pageConverter.setOptions(convertOptions);
        return pageConverter;
    }
}
