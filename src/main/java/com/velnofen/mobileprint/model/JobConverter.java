/*
 * Gives job-conversion code access to a context, the run's Param, and a settings repository built
 * from that context. The protected checks combine what the device in Param supports with the
 * user's stored choices. For example, a color setting does not count when the device cannot print
 * in color.
 */
package com.velnofen.mobileprint.model;

import android.content.Context;

import com.velnofen.mobileprint.Param;
import com.velnofen.mobileprint.model.repository.CommonSettingRepository;
import com.velnofen.mobileprint.model.repository.CommonSettingRepositoryInterface;

public class JobConverter {

    private final Context context;
    private final Param param;
    private final CommonSettingRepositoryInterface commonSettingRepository;

    public JobConverter(Context context, Param param) {
        this.context = context;
        this.param = param;
        commonSettingRepository = new CommonSettingRepository(context);
    }

    public Context getContext() {
        return context;
    }

    public Param getParam() {
        return param;
    }

    public CommonSettingRepositoryInterface getCommonSettingRepository() {
        return commonSettingRepository;
    }

    protected boolean isColorPrint() {
        // Any color setting other than exactly "set_mono" counts as color, including unknown
        // values, provided the device supports it.
        return param.getDeviceOption().canColorPrint() &&
                !getCommonSettingRepository().getColor().equals("set_mono");
    }

    protected boolean isDuplexShortEdgePrint() {
        // Duplex needs both device support and an exact setting string. Any value other than
        // "shortedge" or "longedge" makes both duplex checks false, which means one-sided
        // printing.
        return param.getDeviceOption().canDuplexPrint() &&
                getCommonSettingRepository().getDuplex().equals("shortedge");
    }

    protected boolean isDuplexLongEdgePrint() {
        return param.getDeviceOption().canDuplexPrint() &&
                getCommonSettingRepository().getDuplex().equals("longedge");
    }
}
