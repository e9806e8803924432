/*
 * Static helpers for a mobile printing app, centred on building the job header that precedes page
 * data in a print file written through a RandomAccessFile. createPJLHeaderCommand reads saved
 * settings from the repository, device capabilities from DeviceOption and string arrays from
 * resources. It writes the following in a fixed order: authentication commands, escaped job
 * information, accounting, media sources, toner, tray and duplex, paper thickness, copies, colour
 * and finally the language switch. Its private writers share no state, and the text writers encode
 * each character as Shift_JIS or UTF-8 depending on the default locale. The remaining helpers
 * stand alone: bitmap release, width-based line splitting, tablet detection, a static one-shot
 * listener list, and reading a text file whose encoding is found by trial decoding.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;

import com.velnofen.mobileprint.model.DeviceOption;
import com.velnofen.mobileprint.model.UserAuth;
import com.velnofen.mobileprint.model.repository.CommonSettingRepositoryInterface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utility {
    private static final String TAG = "Utility";
    private static final String DEFAULT_LOGIN_NAME = "OKI PRINTER USER";
    /**
     * Null until the first registration and set back to null by finishRunningActivity, so each
     * batch of listeners is notified at most once.
     */
    private static ArrayList<OnMainActivityStartListener> mMainActivityStartListeners;


    /**
     * Bitmapオブジェクトを安全に解放する。解放した後、gc()を呼ぶ。
     * @param bitmap 解放したいBitmapオブジェクト。nullでもOK。
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // gc is requested even when bitmap is null, so every call asks for a collection.
        if (null != bitmap) bitmap.recycle();
        System.gc();
    }

    /**
     * ImageViewに設定されたBitmapオブジェクトを安全に解放する。解放した後、gc()を呼ぶ。
     * @param imageView Bitmapオブジェクトを解放したいImageView。nullのImageView、ImageViewにBitmapオブジェクト
     *                  を設定していない場合はnullでもOK。Bitmapオブジェクト以外をsetしている場合はキャストエ
     *                  ラーになる。
     */
    public static void recycleBitmap(ImageView imageView) {
        // Both the view and its drawable are checked before the cast; the gc request below runs in
        // every case.
        if (null != imageView && null != imageView.getDrawable()) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
        }
        System.gc();
    }

    /**
     * 指定された長さ指定で文字列を配列に変換する
     *
     * @param paint    フォントの指定
     * @param text     文字列
     * @param maxWidth 長さ
     * @return 文字列配列
     */
    public static ArrayList<String> stringSplit(
            Paint paint,
            String text,
            int maxWidth
    ) {
        // The result is empty, not null, when text or paint is null.
        ArrayList<String> textArray = new ArrayList<>();
        if (null != text && null != paint) {
            // Tabs are widened to two spaces before measuring, so the returned pieces come from
            // the modified text, not the original.
            String s = text.replaceAll("\t", "  ");
            int start = 0;
            int result = Integer.MAX_VALUE;
            // Each pass asks breakText how many characters from start fit within maxWidth when
            // measured forwards, and that count becomes the next piece. The loop ends when the
            // count is 0, which happens at the end of the text and also when the next character
            // alone is wider than maxWidth, in which case the rest of the text is not returned.
            // For example, "abcdef" with a width that fits four characters gives "abcd" and "ef".
            while (0 != result) {
                result = paint.breakText(
                        s.substring(start),
                        true,
                        maxWidth,
                        null
                );
                if (0 != result) {
                    String m = s.substring(start, start + result);
                    textArray.add(m);
                    start += result;
                }
            }
        }
        return textArray;
    }


    public static void createPJLFooterCommand(RandomAccessFile raf)
            throws IOException {
        raf.writeBytes("");
        raf.writeBytes("");
        raf.writeBytes("");
    }

    /**
     * PDL以外のコマンドを追加する
     */
    public static void createPJLHeaderCommand(
            RandomAccessFile raf,
            Context context,
            CommonSettingRepositoryInterface repository,
            String portName,
            DeviceOption deviceOption
    )
            throws IOException {
        raf.writeBytes("");
        // The same UserAuth feeds the MJL block here and the accounting line further down, so both
        // reflect one login state.
        UserAuth auth = UserAuth.getDefaultUserAuth(context);
        writeMJL(raf, auth);
        raf.writeBytes("");
        // 文字コード判別用ロケール
        List<Locale> gcl = Arrays.asList(
                Locale.JAPAN, Locale.JAPANESE,
                Locale.KOREA, Locale.KOREAN,
                Locale.CHINA, Locale.CHINESE,
                Locale.TAIWAN, Locale.TRADITIONAL_CHINESE
        );
        // This is an exact Locale equals check: ja_JP or plain ja selects Shift_JIS, while en_US,
        // or a listed language with an extra variant or script, does not and uses UTF-8 for every
        // job-information string.
        boolean shiftjis = gcl.contains(Locale.getDefault());
        // ジョブ名
        raf.writeBytes("@PJL JOB NAME = \"");
        // The job name is the app name, a hyphen and the repository job name, passed through the
        // escaping writer; the surrounding quotes are written as literal bytes, so they are not
        // turned into spaces.
        writeOKIAuxJobInfoData(raf, context.getString(R.string.app_name) + "-"
                + repository.getJobName(), shiftjis);
        // Closes the quoted job name. Each entry after it goes through setOKIAuxJobInfoData, which
        // joins key and value with "=" and escapes them in the charset chosen above.
        raf.writeBytes("\"\n");
        // ジョブ情報(コンピュータ名)
        setOKIAuxJobInfoData(raf, "ComputerName", Build.MANUFACTURER + " "
                + Build.MODEL + " " + repository.getMACAddress(), shiftjis);
        raf.write(new byte[]{});
        // ジョブ情報(所有者名)
        setOKIAuxJobInfoData(raf, "UserName", DEFAULT_LOGIN_NAME, shiftjis);
        raf.write(new byte[]{});
        // ジョブ情報(ポート名)
        setOKIAuxJobInfoData(raf, "PortName", portName, shiftjis);
        raf.write(new byte[]{});
        // ジョブ情報(受信時刻)
        setOKIAuxJobInfoData(raf, "ReceptionTime",
                getReceptionTime(LocalDateTime.now()), shiftjis);
        raf.write(new byte[]{});
        // ジョブ情報(ドキュメント名)
        setOKIAuxJobInfoData(raf, "DocumentName", repository.getJobName(), shiftjis);
        raf.write(new byte[]{});
        // ジョブ情報(印刷枚数)
        setOKIAuxJobInfoData(raf, "MultiPage", repository.getCopies(), shiftjis);
        raf.write(new byte[]{});
        // ジョブ情報(アプリケーション名)
        setOKIAuxJobInfoData(raf, "ApplicationName", context.getString(R.string.app_name), shiftjis);
        raf.write(new byte[]{});

        // @PJL OKIJOBACCOUNTJOB JOBACCOUNTID=0 USERID="AA testuser" JOBNAME="jobname"
        String oJobID;
        String oUserID;
        // With authentication enabled, the account id is the auth user id and USERID is the auth
        // user name. Otherwise the id is 0 and USERID is manufacturer, model and MAC address, the
        // same text used for the computer name. Only USERID and JOBNAME go through the escaping
        // writer; the id is written raw.
        if (auth.isEnabled()) {
            oJobID = auth.getUserId();
            oUserID = auth.getUserName();
        } else {
            oUserID = Build.MANUFACTURER + " " + Build.MODEL + " " + repository.getMACAddress();
            oJobID = "0";
        }
        raf.writeBytes("@PJL OKIJOBACCOUNTJOB JOBACCOUNTID=" + oJobID);
        raf.writeBytes(" USERID=\"");
        writeOKIAuxJobInfoData(raf, oUserID, shiftjis);
        // ジョブ名
        raf.writeBytes("\" JOBNAME=\"");
        writeOKIAuxJobInfoData(raf, context.getString(R.string.app_name) + "-"
                + repository.getJobName(), shiftjis);
        raf.writeBytes("\"");
        raf.write(new byte[]{});
        // These feed and media source assignments are written for every job, whatever tray or data
        // type is saved.
        raf.writeBytes("@PJL SET MANUALFEED=OFF\n");
        raf.writeBytes("@PJL SET MEDIASRCMANUAL=2\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY1=4\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY2=1\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY3=5\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY4=6\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY5=20\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY6=21\n");
        raf.writeBytes("@PJL SET MEDIASRCINTRAY7=22\n");

        // PCLの時
        String pclDataType = context.getResources().getStringArray(
                R.array.setting_print_data_type)[1];
        // PCL is recognised only when the saved data type equals element 1 of the data type array;
        // any other value takes the PDF path here and at the language switch.
        String dataType = repository.getDataType();
        if (dataType.equals(pclDataType)) {// PCLの時
            raf.writeBytes("@PJL SET LPARM:PCL OKIPRINTMARGIN=INCH1D6\n");
        }
        String tonerSaveAuto = context.getString(R.string.preference_value_toner_save_auto);
        String[] tonerSave = context.getResources().getStringArray(R.array.saved_list_setting_toner_save);
        String command = getTonerSaveModeCommand(repository.getTonerSave(),
                tonerSaveAuto, tonerSave, deviceOption.canColorPrint());
        // getTonerSaveModeCommand returns an empty string when no command applies, so nothing is
        // written then.
        if (!command.isEmpty()) {
            raf.writeBytes(command);
        }
        // PCLの時はトレイ指定なし
        String samDirectPrintInputSourceCommandData = null;
        // The tray key stays null on the PCL path. writePaperThickness treats null the same as
        // "auto" and then sets the thickness on every tray.
        if (!dataType.equals(pclDataType)) {// PDFの時
            String samDirectPrintInputSourceCommandData2 = null;
            String samDirectPrintInputSource = repository.getInputSource();
            String[] sp = context.getResources().getStringArray(
                    R.array.saved_list_setting_input_source);
            // Elements 1 to 6 of the input source array are compared in order, and element 0 or
            // any unknown value falls to "auto". Each match yields two names: the media key later
            // used for paper thickness, and the feed name for the paper feed command. For example,
            // element 2 gives the second media key and the feed name TRAY1.
            String sp0 = sp[1];
            String sp1 = sp[2];
            String sp2 = sp[3];
            String sp3 = sp[4];
            String sp4 = sp[5];
            String sp5 = sp[6];
            if (samDirectPrintInputSource.equals(sp0)) {// 前カセットの時
                samDirectPrintInputSourceCommandData = "OKIMEDIAINTRAY1";
                samDirectPrintInputSourceCommandData2 = "FRONTTRAY";
            } else if (samDirectPrintInputSource.equals(sp1)) {
                samDirectPrintInputSourceCommandData = "OKIMEDIAINTRAY2";
                samDirectPrintInputSourceCommandData2 = "TRAY1";
            } else if (samDirectPrintInputSource.equals(sp2)) {
                samDirectPrintInputSourceCommandData = "OKIMEDIAINTRAY3";
                samDirectPrintInputSourceCommandData2 = "TRAY2";
            } else if (samDirectPrintInputSource.equals(sp3)) {
                samDirectPrintInputSourceCommandData = "OKIMEDIAINTRAY5";
                samDirectPrintInputSourceCommandData2 = "TRAY3";
            } else if (samDirectPrintInputSource.equals(sp4)) {
                samDirectPrintInputSourceCommandData = "OKIMEDIAINTRAY6";
                samDirectPrintInputSourceCommandData2 = "TRAY4";
            } else if (samDirectPrintInputSource.equals(sp5)) {
                samDirectPrintInputSourceCommandData = "OKIMEDIAINTRAY7";
                samDirectPrintInputSourceCommandData2 = "TRAY5";
            } else {
                samDirectPrintInputSourceCommandData = "auto";
            }

            // In the auto case no paper feed command is written at all.
            if (samDirectPrintInputSourceCommandData2 != null) {
                raf.writeBytes("@PJL SET OKIPAPERFEED=" + samDirectPrintInputSourceCommandData2 + "\n");
            }

            String duplex = repository.getDuplex();
            // Duplex is off for "no_duplex", an empty value or a device without duplex. Any other
            // value turns it on, with long-edge binding only for "longedge" and short-edge for
            // every other value.
            if (duplex.equals("no_duplex") || duplex.equals("") || !deviceOption.canDuplexPrint()) {
                raf.writeBytes("@PJL SET DUPLEX=OFF\n");
            } else {
                raf.writeBytes("@PJL SET DUPLEX=ON\n");
                if (duplex.equals("longedge")) {
                    raf.writeBytes("@PJL SET BINDING=LONGEDGE\n");
                } else {
                    raf.writeBytes("@PJL SET BINDING=SHORTEDGE\n");
                }
            }
        }
        // 用紙の厚さはPJLで
        writePaperThickness(raf, context, repository.getPaperThickness(),
                samDirectPrintInputSourceCommandData);
        // QTY is fixed at 1 while COPIES carries the saved copy count; the paper thickness written
        // just before runs for both data types.
        raf.writeBytes("@PJL SET QTY=1\n");
        raf.writeBytes("@PJL SET COPIES=" + repository.getCopies() + "\n");
        raf.writeBytes("");
        raf.write(new byte[]{});
        // Grayscale is forced when the device cannot print colour, even if colour is saved;
        // otherwise only "set_mono" selects grayscale.
        if (repository.getColor().equals("set_mono") || !deviceOption.canColorPrint()) {//モノクロ
            raf.writeBytes("@PJL SET RENDERMODE=GRAYSCALE\n");
        } else {// カラー
            raf.writeBytes("@PJL SET RENDERMODE=COLOR\n");
        }
        raf.writeBytes("@PJL SET BITSPERPIXEL=1\n");

        // The language switch comes last because in PJL the printer reads data after ENTER
        // LANGUAGE as that language, so every setting must come before it. For PDF, the PostScript
        // page-setting block follows directly; its policy depends on whether the saved paper
        // selection equals element 1 of the selection type array.
        if (dataType.equals(pclDataType)) {// PCLの時
            raf.writeBytes("@PJL ENTER LANGUAGE=PCL\n");
        } else {
            // PDFの時
            raf.writeBytes("@PJL ENTER LANGUAGE=PDF\n");

            String[] pdfPaperSelectTypes = context.getResources().getStringArray(
                    R.array.saved_list_setting_print_data_type_pdf_paper_select_type);
            String pdfPaperSelectType = repository.getPdfSelectionType();
            createPSCommand(raf, pdfPaperSelectTypes[1].equals(pdfPaperSelectType));
        }
    }

    protected static String getTonerSaveModeCommand(String tonerSave,
                                                    String autoValue,
                                                    String[] tonerSaveList,
                                                    boolean colorPrintable)
    {
        String command = "";
        // A null argument yields the empty string, which the caller treats as no command.
        if (null == tonerSave || null == autoValue || null == tonerSaveList) { return command; }

        // A command is produced only for a non-auto value that appears in the list, and its text
        // is the saved value itself. For example, a listed value X gives the toner save mode
        // command set to X on colour devices, and ECONOMODE=X on others.
        if (!tonerSave.equals(autoValue)) {
            List<String> ts = Arrays.asList(tonerSaveList);
            if (ts.contains(tonerSave)) {
                if (colorPrintable) {
                    command = String.format("@PJL SET OKITONERSAVEMODE=%s\n", tonerSave);
                } else {
                    command = String.format("@PJL SET ECONOMODE=%s\n", tonerSave);
                }
            }
        }
        return command;
    }



    /**
     * ジョブ情報(受信時刻)のフォーマットを合わせるメソッド
     */
    protected static String getReceptionTime(LocalDateTime date) {
        // Time comes first, then date: 24-hour hours, minutes and seconds, followed by four-digit
        // year, month and day separated by slashes.
        String formatter = "HH:mm:ss yyyy/MM/dd";
        return date.format(DateTimeFormatter.ofPattern(formatter));
    }

    /**
     * MJLコマンドを追加する
     */
    private static void writeMJL(
            RandomAccessFile raf,
            UserAuth auth
    ) throws IOException {
        // The block opens with this user-requirement line and closes with the
        // end-of-system-command line, with the access control and login lines from UserAuth
        // between them. These lines end in \r\n, unlike most header lines here, which end in \n.
        raf.writeBytes("@PJL OKIUSERREQUIREMENT LANGUAGE=MJL\r\n");
        raf.writeBytes(auth.createOKIACCESSCONTROLCommand());
        raf.writeBytes(auth.createOKILOGINCommand());
        raf.writeBytes("");
        raf.writeBytes("@PJL OKIENDOFSYSTEMCOMMAND\r\n");
    }

    /**
     * PSコマンドを追加する
     */
    private static void createPSCommand(RandomAccessFile raf, boolean isSelectedPaperSize) {
        // Write failures are printed and swallowed, so createPJLHeaderCommand carries on as if the
        // block had been written.
        try {
            raf.writeBytes("%PDF_START_PSPAGESETTING\r\n");
            // The PageSize policy value is 7 when the saved selection matched and 0 otherwise.
            if (isSelectedPaperSize) {
                raf.writeBytes("<< /Policies << /PageSize 7 >> >> setpagedevice\n");
            } else {
                raf.writeBytes("<< /Policies << /PageSize 0 >> >> setpagedevice\n");
            }
            raf.writeBytes("%PDF_END_PSPAGESETTING\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * OKIのジョブ情報コマンドを実行。
     *
     * @param raf      OutputStream
     * @param key      プロパティ
     * @param value    値
     * @param shiftjis 日本語かどうか
     */
    private static void setOKIAuxJobInfoData(
            RandomAccessFile raf,
            String key,
            String value,
            boolean shiftjis
    ) {
        // If the opening write fails, the entry is abandoned. Later failures are printed and
        // ignored, so callers never see an exception from this method.
        try {
            raf.writeBytes("");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Key and value are joined with "=" and escaped together, so a quote in either becomes a
        // space.
        writeOKIAuxJobInfoData(raf, key + "=" + value, shiftjis);
        try {
            raf.writeBytes("\"");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ジョブ情報の文字列の「"」をスペースに置き換え、「\」をエスケープして出力する
     *
     * @param raf      OutputStream
     * @param data     文字列
     * @param shiftjis 日本語かどうか
     */
    private static void writeOKIAuxJobInfoData(
            RandomAccessFile raf,
            String data,
            boolean shiftjis
    ) {
        try {
            // Characters are handled one at a time: a quote is swapped for a space, then that
            // single character is encoded in the chosen charset and its bytes are written at once.
            for (int i = 0; i < data.length(); i++) {
                String text = data.substring(i, i + 1);
                byte tempByte2[] = {34};
                if (text.equals(new String(tempByte2))) {
                    // 「"」ある場合、スペースに変換
                    byte tempByte3[] = {32};
                    text = new String(tempByte3);
                }
                byte[] tempByte4 = null;
                if (shiftjis) {
                    // getBytes with a charset name can throw UnsupportedEncodingException, an
                    // IOException, which the catch below prints, and the rest of the string is not
                    // written.
                    tempByte4 = text.getBytes("Shift_JIS");
                } else {
                    tempByte4 = text.getBytes(StandardCharsets.UTF_8);
                }

                // バイトの文字を１バイトずつ出力する。ただし'\'の場合は、'\\'に書き換えて出力
                for (byte c : tempByte4) {
                    // The check is on encoded bytes, so a matching byte is doubled wherever it
                    // appears, including inside a two-byte Shift_JIS character.
                    if (c == 0x5C) {
                        raf.write(new byte[]{0x5C, 0x5C});
                    } else {
                        raf.write(c);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用紙の厚さコマンドを出力する。
     *
     * @param raf                  OutputStream
     * @param DirectPMsp           用紙の厚さ
     * @param paperThickJobinfoStr 給紙トレイのコマンド名
     */
    private static void writePaperThickness(
            RandomAccessFile raf,
            Context context,
            String DirectPMsp,
            String paperThickJobinfoStr
    )
            throws IOException {
        // Element 0 of the thickness array means no thickness command. Elements 1 to 6 map to
        // LIGHT through ULTRAHEAVY2, and any other value also writes nothing.
        String[] sp = context.getResources().getStringArray(R.array.saved_list_setting_peper_thickness);
        if (DirectPMsp.equals(sp[0])) {
            return;
        }
        String sp1 = sp[1];
        String sp2 = sp[2];
        String sp3 = sp[3];
        String sp4 = sp[4];
        String sp5 = sp[5];
        String sp6 = sp[6];
        Map<String, String> paperThicknessMap = new HashMap<String, String>();
        paperThicknessMap.put(sp[1], "LIGHT");
        paperThicknessMap.put(sp[2], "MEDIUMLIGHT");
        paperThicknessMap.put(sp[3], "MEDIUM");
        paperThicknessMap.put(sp[4], "HEAVY");
        paperThicknessMap.put(sp[5], "ULTRAHEAVY");
        paperThicknessMap.put(sp[6], "ULTRAHEAVY2");

        if (!paperThicknessMap.containsKey(DirectPMsp)) {
            return;
        }

        String paperSettingCommandData = paperThicknessMap.get(DirectPMsp);

        // With a specific tray key from createPJLHeaderCommand, only that tray gets the thickness,
        // written as the key, "=" and the thickness name. With null or "auto", the block below
        // sets the same thickness on all six tray keys. For example, element 3 with the second
        // tray key gives one line setting that key to MEDIUM.
        if (paperThickJobinfoStr != null && !"auto".equals(paperThickJobinfoStr)) {
            raf.writeBytes("" + paperThickJobinfoStr + "="
                    + paperSettingCommandData + "\n");
            return;
        }
        {// トレイ指定が無いときは全トレイに用紙の厚さを設定
            // These six keys are the same media keys that createPJLHeaderCommand can select from
            // the input source.
            raf.writeBytes("@PJL SET OKIMEDIAINTRAY1=" + paperSettingCommandData + "\n");
            raf.writeBytes("@PJL SET OKIMEDIAINTRAY2=" + paperSettingCommandData + "\n");
            raf.writeBytes("@PJL SET OKIMEDIAINTRAY3=" + paperSettingCommandData + "\n");
            raf.writeBytes("@PJL SET OKIMEDIAINTRAY5=" + paperSettingCommandData + "\n");
            raf.writeBytes("@PJL SET OKIMEDIAINTRAY6=" + paperSettingCommandData + "\n");
            raf.writeBytes("@PJL SET OKIMEDIAINTRAY7=" + paperSettingCommandData + "\n");
            return;
        }

    }


    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter screen side in dp whatever the orientation, so 600
        // or more counts as a tablet and 599 does not.
        int minValue = context.getResources().getConfiguration().smallestScreenWidthDp;
        return (minValue >= 600);
    }

    public static void setOnMainActivityStartListener(OnMainActivityStartListener listner) {
        // The list is created lazily and recreated after finishRunningActivity resets it.
        // Duplicates are kept, so a listener registered twice is called twice.
        if (null == mMainActivityStartListeners) {
            mMainActivityStartListeners = new ArrayList<OnMainActivityStartListener>();
        }
        mMainActivityStartListeners.add(listner);
    }

    public static void finishRunningActivity() {
        if (null != mMainActivityStartListeners) {
            // Each registered listener is called once and then the list is dropped, so a second
            // call does nothing until new listeners register.
            for (OnMainActivityStartListener listener : mMainActivityStartListeners) {
                listener.onMainActivityStart();
            }
            mMainActivityStartListeners.clear();
            mMainActivityStartListeners = null;
        }
    }


    public static String getCodeChangeText(AssetManager am, String filePath) throws IOException {
        // アセットまたはファイルの読込
        InputStream inputStream = null;
        // A non-null AssetManager reads filePath as an asset name, and null reads it as a file
        // system path; the fallback overload uses the same rule.
        if (am != null) {
            inputStream = am.open(filePath);
        } else {
            inputStream = new FileInputStream(filePath);
        }
        // inputIS を変換
        int inputSize = inputStream.available();
        byte[] inputBuff = new byte[inputSize];

        int size;
        try {
            size = inputStream.read(inputBuff, 0, inputSize);
        } catch (IOException e) {
            // If the read fails, the overload reopens the source and reads all of it again as
            // SJIS.
            return getCodeChangeText(am, filePath, "SJIS");
        }

        int len = size;
        // Charsets are tried in this order, and the first whose decoder reports no malformed or
        // unmappable input wins. Text valid as UTF-8 is therefore always read as UTF-8, even if it
        // is also valid in a later charset. Names that Charset does not support are skipped.
        String[] charasets = new String[]{"UTF-8", "Shift_JIS", "", "ISO-2022-JP", "UTF-16"};
        ByteBuffer byteBuffer = ByteBuffer.wrap(inputBuff);
        CharBuffer charBuffer = null;
        //i までは判定終了に使用
        int i = 0;
        for (i = 0; i < charasets.length; ++i) {
            if (Charset.isSupported(charasets[i])) {
                CharsetDecoder charsetDecoder = Charset.forName(charasets[i]).newDecoder();
                charBuffer = CharBuffer.allocate(len);
                charBuffer.position(0);
                // endOfInput is true, so a truncated sequence at the end counts as an error.
                // Running out of room in the character buffer is an overflow, not an error, so it
                // does not reject the charset.
                CoderResult cr = charsetDecoder.decode(byteBuffer, charBuffer, true);
                if (!cr.isError()) {
                    break;
                }
                // Rewinding returns the byte position to the start so the next decoder reads from
                // the first byte; each attempt also allocates a fresh character buffer.
                byteBuffer.rewind();
            }
        }
        //バイトスキャンが失敗した場合は（NG文字などの出現で）、デフォルトのSJISで読込
        if (i >= charasets.length) {
            return getCodeChangeText(am, filePath, "SJIS");
        }
        //flip は、内部ポインタ を初めから、として、必要あり
        charBuffer.flip();
        String readOut = charBuffer.toString();
        StringBuilder stringBuilder = new StringBuilder();
        char ch;
        for (int x = 0; x < readOut.length(); ++x) {
            ch = readOut.charAt(x);
            // 先頭のBOMは読み飛ばす
            if (x == 0 && (short) ch == (short) 0xFEFF) {
                continue;
            }
            // Reading stops at the first NUL character, so anything after it is discarded.
            if ((short) ch == (short) 0x0000) {
                break;
            } else {
                stringBuilder.append(ch);
            }
        }
        readOut = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder = null;
        return readOut;
    }

    private static String getCodeChangeText(AssetManager am, String filePath, String enc)
            throws IOException {
        BufferedReader bufferedReader = null;

        //バッファにdataを読み出す
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        InputStream inputStream = null;
        if (am != null) {
            inputStream = am.open(filePath);
        } else {
            inputStream = new FileInputStream(filePath);
        }
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, enc));
            // Each line is read without its terminator and a single \n is appended. CRLF and CR
            // endings therefore become \n, and a non-empty result always ends with \n.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }

        } finally {
            // The reader is closed in finally, which also closes the wrapped stream even when a
            // read fails; the exception still reaches the caller.
            if (bufferedReader != null) {
                bufferedReader.close();
                bufferedReader = null;
            }
        }
        line = stringBuilder.toString();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder = null;
        return line;
    }

    // 提供されているWeb URL取得する
    public static String getDefaultWebUrl(Resources resources) {
        // The URL comes straight from the string resource, with no saved setting consulted.
        return resources.getString(R.string.web_home_default_url);
    }
}
