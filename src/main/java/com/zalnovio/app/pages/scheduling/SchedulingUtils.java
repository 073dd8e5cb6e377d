/*
 * Static helpers that turn scheduling feed objects into display text and drawable ids. Each text
 * builder reads the app's RTL flag through the Injector at call time and orders its pieces to
 * match. Callers pass objects from the feed, and their getters are read directly.
 */
package com.zalnovio.app.pages.scheduling;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SchedulingUtils {


    /**
     * Shared formatter for prices: at most three fraction digits, trailing zeros dropped, so 40.0
     * prints as "40".
     */
    private static NumberFormat formatter = new DecimalFormat("##.###");

    /**
     * Blank parts are skipped and the rest are joined with ", ". Example: main "12 Main St", city
     * "Springfield", blank secondary and state give "12 Main St, Springfield". In RTL the same
     * parts give "Springfield, 12 Main St".
     */
    public static String GetFormattedAddress(ISchedulingPageData.ISchedulingAddressData addressData){

        List<String> aInfoAddress = new ArrayList<>();

        if (!Utils.Strings.isBlankString(addressData.getMainAddress()))
            aInfoAddress.add(addressData.getMainAddress());
        if (!Utils.Strings.isBlankString(addressData.getSecondaryAddress()))
            aInfoAddress.add(addressData.getSecondaryAddress());
        if (!Utils.Strings.isBlankString(addressData.getCity()))
            aInfoAddress.add(addressData.getCity());
        if (!Utils.Strings.isBlankString(addressData.getState()))
            aInfoAddress.add(addressData.getState());

        IAppData appData = Injector.getInstance().inject(IAppData.class);
        boolean isRtl = appData.isRtl();
        if (isRtl)
            Collections.reverse(aInfoAddress);

        return Utils.Strings.join(aInfoAddress, ", ");
    }

    /**
     * startTimeList needs at least eight entries. With isConfirmation true, entry 5 and a space
     * come first. Each time is entry 1, a colon and entry 0, or entry 7, a colon and entry 6,
     * passed through DateTimeFormatter.formatTime.
     */
    public static String stringBuilderStartTimeAndDay(String[] startTimeList, boolean isConfirmation){

        IAppData appData = Injector.getInstance().inject(IAppData.class);
        boolean isRtl = appData.isRtl();

        StringBuilder appointmentTimeSb = new StringBuilder();
        if (isConfirmation){
            appointmentTimeSb.append(startTimeList[5]).append(" ");
        }

        // Start time is built from entries 1 and 0, end time from entries 7 and 6; RTL shows them in reverse order
        if (isRtl){
            String appStartTime = new StringBuilder().append(startTimeList[7]).append(":" ).append( startTimeList[6]).toString();
            appointmentTimeSb.append(DateTimeFormatter.formatTime(appStartTime)).append(" - ");

            String appEndTime = new StringBuilder().append(startTimeList[1]).append(":" ).append( startTimeList[0]).toString();
            appointmentTimeSb.append(DateTimeFormatter.formatTime(appEndTime));
        } else {
            String appStartTime = new StringBuilder().append(startTimeList[1]).append(":" ).append( startTimeList[0]).toString();
            appointmentTimeSb.append(DateTimeFormatter.formatTime(appStartTime)).append(" - ");

            String appEndTime = new StringBuilder().append(startTimeList[7]).append(":" ).append( startTimeList[6]).toString();
            appointmentTimeSb.append(DateTimeFormatter.formatTime(appEndTime));
        }

        return appointmentTimeSb.toString();
    }

    /**
     * A null price gives an empty string. A positive amount adds the price next to the name, with
     * "$40" as an example. LTR gives "Cut, $40"; RTL gives "$40 ,Cut". An amount of zero or less
     * gives the name alone.
     */
    public static String stringBuilderTypeNameGenderPrice(ISchedulingPageData.ISchedulingServiceData serviceData){

        IAppData appData = Injector.getInstance().inject(IAppData.class);
        boolean isRtl = appData.isRtl();

        StringBuilder aNameTypeGender = new StringBuilder();
        ISchedulingPageData.ISchedulingPriceData priceObj = serviceData.getPrice();

        if (priceObj != null) {
            String gSign = priceObj.getCurrencySign();
            String price = String.valueOf(formatter.format(priceObj.getAmount()));
            if (priceObj.getAmount() > 0) {
                if (isRtl) {
                    aNameTypeGender.append(gSign).append(price);
                    aNameTypeGender.append(" ,").append(serviceData.getName());
                } else {
                    aNameTypeGender.append(serviceData.getName()).append(", ");
                    aNameTypeGender.append(gSign).append(price);
                }
            } else {
                aNameTypeGender.append(serviceData.getName());
            }
        }
        return aNameTypeGender.toString();
    }


    /**
     * The gender string "0" maps to the male icon and "1" to the female icon, ignoring case. Any
     * other value also falls back to the male icon.
     */
    public static int GetGenderIcon(ISchedulingPageData.ISchedulingPersonnelData personnelData){
        if (personnelData.getGender().equalsIgnoreCase("0"))
            return R.drawable.ic_male;
        else if(personnelData.getGender().equalsIgnoreCase("1"))
            return R.drawable.ic_female;
        else // in case we have weird value
            return R.drawable.ic_male;
    }
}
