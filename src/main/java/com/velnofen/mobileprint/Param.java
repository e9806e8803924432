/*
 * Carries preview and print settings between Android components by flattening them into a Parcel.
 * The private constructor reads the fields in the same order writeToParcel writes them, and
 * CREATOR rebuilds instances through that constructor. Apart from parceling and isPDFPreview, the
 * class is plain fields with getters and setters. The SharedPreferences handle is not written to
 * the Parcel, so a rebuilt instance has it null and the receiver must set it again.
 */
package com.velnofen.mobileprint;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnofen.mobileprint.model.DeviceOption;

import java.util.ArrayList;

public class Param implements Parcelable {
    private float imageViewWidth;
    private float imageViewHeight;
    private float ratio;
    private String ip;
    private String mode;
    private String mode2;
    private String nUpPath;
    private int pages;
    private int degree;
    private int startPage;
    private int endPage;
    private int currentPage;
    private int layoutNumber;
    private String fontSize;
    private String margin;
    /**
     * Three lists of preview pages. Each element is parceled through PreviewItem's own
     * writeToParcel and CREATOR.
     */
    private ArrayList<PreviewItem> originalPathList;
    private ArrayList<PreviewItem> previewItemList;
    private ArrayList<PreviewItem> nUpPreviewItemList;
    private boolean isNupPreview;
    private DeviceOption deviceOption;
    /**
     * Kept in memory only, because writeToParcel skips it. It does not survive a trip through a
     * Parcel.
     */
    private SharedPreferences preferences;

    public Param() {
    }

    /**
     * Each read must match the type and position of its write in writeToParcel. Adding a field to
     * one side but not the other shifts every later read and produces a corrupt object rather than
     * an error. The lists are created empty before readList fills them, and PreviewItem's class
     * loader is passed so its CREATOR can be found.
     */
    private Param(Parcel in) {
        imageViewWidth = in.readFloat();
        imageViewHeight = in.readFloat();
        ratio = in.readFloat();
        ip = in.readString();
        mode = in.readString();
        mode2 = in.readString();
        nUpPath = in.readString();
        pages = in.readInt();
        degree = in.readInt();
        startPage = in.readInt();
        endPage = in.readInt();
        currentPage = in.readInt();
        layoutNumber = in.readInt();
        fontSize = in.readString();
        margin = in.readString();
        originalPathList = new ArrayList<>();
        previewItemList = new ArrayList<>();
        nUpPreviewItemList = new ArrayList<>();
        in.readList(originalPathList, PreviewItem.class.getClassLoader());
        in.readList(previewItemList, PreviewItem.class.getClassLoader());
        in.readList(nUpPreviewItemList, PreviewItem.class.getClassLoader());
        // The boolean travels as one byte, 1 for true. Any other byte reads back as false.
        isNupPreview = in.readByte() == 1;
        // readSerializable returns Object, so this cast needs a DeviceOption that was written with
        // writeSerializable. A null written there reads back as null.
        deviceOption = (DeviceOption) in.readSerializable();
    }

    public float getImageViewWidth() {
        return imageViewWidth;
    }

    public void setImageViewWidth(float imageViewWidth) {
        this.imageViewWidth = imageViewWidth;
    }

    public float getImageViewHeight() {
        return imageViewHeight;
    }

    public void setImageViewHeight(float imageViewHeight) {
        this.imageViewHeight = imageViewHeight;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode2() {
        return mode2;
    }

    public void setMode2(String mode2) {
        this.mode2 = mode2;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getLayoutNumber() {
        return layoutNumber;
    }

    public void setLayoutNumber(int layoutNumber) {
        this.layoutNumber = layoutNumber;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getMargin() {
        return margin;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public ArrayList<PreviewItem> getOriginalPathList() {
        return originalPathList;
    }

    public void setOriginalPathList(ArrayList<PreviewItem> originalPathList) {
        this.originalPathList = originalPathList;
    }

    public ArrayList<PreviewItem> getPreviewItemList() {
        return previewItemList;
    }

    public void setPreviewItemList(ArrayList<PreviewItem> previewItemList) {
        this.previewItemList = previewItemList;
    }

    public ArrayList<PreviewItem> getnUpPreviewItemList() {
        return nUpPreviewItemList;
    }

    public void setnUpPreviewItemList(ArrayList<PreviewItem> nUpPreviewItemList) {
        this.nUpPreviewItemList = nUpPreviewItemList;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isNupPreview() {
        return isNupPreview;
    }

    public void setNupPreview(boolean nupPreview) {
        isNupPreview = nupPreview;
    }

    /**
     * True only when mode is exactly "pdf". A null mode gives false because the literal is the
     * receiver of equals.
     */
    public boolean isPDFPreview() {
        return "pdf".equals(mode);
    }

    public DeviceOption getDeviceOption() {
        return deviceOption;
    }

    public void setDeviceOption(DeviceOption deviceOption) {
        this.deviceOption = deviceOption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this sequence in step with the Parcel constructor; the preferences field is left out on
     * purpose, so it is null on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(imageViewWidth);
        dest.writeFloat(imageViewHeight);
        dest.writeFloat(ratio);
        dest.writeString(ip);
        dest.writeString(mode);
        dest.writeString(mode2);
        dest.writeString(nUpPath);
        dest.writeInt(pages);
        dest.writeInt(degree);
        dest.writeInt(startPage);
        dest.writeInt(endPage);
        dest.writeInt(currentPage);
        dest.writeInt(layoutNumber);
        dest.writeString(fontSize);
        dest.writeString(margin);
        dest.writeList(originalPathList);
        dest.writeList(previewItemList);
        dest.writeList(nUpPreviewItemList);
        dest.writeByte((byte) (isNupPreview ? 1 : 0));
        dest.writeSerializable(deviceOption);
    }

    /**
     * Parcelable requires this static field. Unparceling calls it to rebuild a single Param
     * through the Parcel constructor, or an array of the requested size.
     */
    public static final Creator<Param> CREATOR = new Creator<Param>() {
        @Override
        public Param createFromParcel(Parcel in) {
            return new Param(in);
        }

        @Override
        public Param[] newArray(int size) {
            return new Param[size];
        }
    };
}
