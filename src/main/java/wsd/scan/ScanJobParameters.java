/*
 * Holds the scan settings that CreateScanJobRequest copies into its scan ticket. Every field is a
 * string that stays null until it is set, and each value is written verbatim as XML text.
 */
package wsd.scan;

public class ScanJobParameters {

  /**
   * An empty string makes CreateScanJobRequest leave out both this element and the destination
   * token.
   */
  private String scanIdentifier;
  private String destinationToken;
  private String format;
  /**
   * Must be non-null before a request is built. The value "Platen" selects ImagesToTransfer "1".
   */
  private String inputSource;
  /**
   * Width and height fill both the InputMediaSize and the ScanRegion size.
   */
  private String width;
  private String height;
  private String contrast;
  private String scanRegionXOffset;
  private String scanRegionYOffset;
  private String colorProcessing;
  /**
   * One value is used for both the horizontal and vertical resolution.
   */
  private String resolution;
  private String brightness;

  public String getBrightness() {
    return brightness;
  }

  public String getColorProcessing() {
    return colorProcessing;
  }

  public String getContrast() {
    return contrast;
  }

  public String getDestinationToken() {
    return destinationToken;
  }

  public String getInputSource() {
    return inputSource;
  }

  public String getResolution() {
    return resolution;
  }

  public String getFormat() {
    return format;
  }

  public String getScanIdentifier() {
    return scanIdentifier;
  }

  public String getHeight() {
    return height;
  }

  public String getWidth() {
    return width;
  }

  public String getScanRegionXOffset() {
    return scanRegionXOffset;
  }

  public String getScanRegionYOffset() {
    return scanRegionYOffset;
  }

  public void setBrightness(String brightness) {
    this.brightness = brightness;
  }

  public void setColorProcessing(String colorProcessing) {
    this.colorProcessing = colorProcessing;
  }

  public void setContrast(String contrast) {
    this.contrast = contrast;
  }

  public void setDestinationToken(String destinationToken) {
    this.destinationToken = destinationToken;
  }

  public void setInputSource(String inputSource) {
    this.inputSource = inputSource;
  }

  public void setResolution(String resolution) {
    this.resolution = resolution;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setScanIdentifier(String scanIdentifier) {
    this.scanIdentifier = scanIdentifier;
  }

  public void setHeight(String height) {
    this.height = height;
  }

  public void setWidth(String width) {
    this.width = width;
  }

  public void setScanRegionXOffset(String scanRegionXOffset) {
    this.scanRegionXOffset = scanRegionXOffset;
  }

  public void setScanRegionYOffset(String scanRegionYOffset) {
    this.scanRegionYOffset = scanRegionYOffset;
  }
}
