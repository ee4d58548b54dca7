/*
 * Collects device facts as display strings for the SDK's device profile. These include network
 * generation, app version, screen size, storage and RAM totals, time zone, carrier, ANDROID_ID and
 * an account email. Each static helper works alone, drawing on a system service, a Build field,
 * file-system stats or /proc/meminfo. Several of them return an empty string when the value is
 * absent or cannot be read. An instance can also serve as a LocationListener that keeps the latest
 * latitude and longitude in its fields, which the static helpers never touch.
 */
package com.valdevik.sdk.push;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtils implements LocationListener {
    /**
     * Written only by onLocationChanged on an instance registered as a listener.
     */
    private double latitude, longitude;

    /**
     * Both lookups inspect the same active network. A connected Wi-Fi network gives Wi-Fi. A
     * connected mobile network is mapped by radio type, so HSPAP gives 3g and LTE gives 4g. No
     * connection, another transport or an unlisted mobile type gives an empty string.
     */
    public static String getNetworkType(Context context) {
        boolean wifi = false;
        NetworkInfo wifiInfo = getNetworkInfo(context);
        if (wifiInfo != null) {
            if (wifiInfo.isConnected()) {
                if (wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifi = true;
                }
            }
        }

        if (wifi) {
            return "Wi-Fi";
        }

        TelephonyManager telephonyManager = null;
        boolean mobiledata = false;
        NetworkInfo mobileDataInfo = getNetworkInfo(context);
        if (mobileDataInfo != null) {
            if (mobileDataInfo.isConnected()) {
                if (mobileDataInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobiledata = true;

                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                }
            }
        }

        if (mobiledata) {
            // telephonyManager is non-null here, because mobiledata is only set together with it.
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
            }
        }
        return "";
    }

    /**
     * Returns the single active network, which is null when there is no connection. Both callers
     * check for null.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Gives an empty string when the package is not installed. Otherwise it gives the package's
     * versionName as is.
     */
    public static String getPackageVersion(Context context, String pkgName) {
        String pkgVersion = "";
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            pkgVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error();
        }
        return pkgVersion;
    }

    /**
     * Gives the default display's size as widthxheight, for example 1080x1920.
     */
    public static String getScreenResolution(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);

        int width = point.x;
        int height = point.y;

        return width + "x" + height;
    }

    /**
     * Multiplies the block count by the block size to get bytes, then divides by 1024*1024*1000.
     * For example, 7812500 blocks of 4096 bytes is 32000000000 bytes, shown as 30.518 GB with the
     * locale's decimal mark.
     */
    public static String getInternalMemory() {
        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        float internalMemory = ((float) (totalBlocks * blockSize)) / (1024 * 1024 * 1000);
        return String.format(Locale.getDefault(), "%.3f" + " GB", internalMemory);
    }

    /**
     * Stays an empty string unless external storage is mounted and its size, computed the same way
     * as the data partition's, is non-zero and differs from it. A volume of exactly the data
     * partition's size is therefore reported as empty.
     */
    public static String getExternalMemory() {
        String externalMemory = "";
        String externalStorageState = android.os.Environment.getExternalStorageState();
        float internalMemory, externalMemorySize;
        if ((android.os.Environment.MEDIA_MOUNTED).equals(externalStorageState)) {
            File path1 = Environment.getDataDirectory();
            StatFs statFs1 = new StatFs(path1.getPath());
            long blockSize1 = statFs1.getBlockSize();
            long totalBlocks1 = statFs1.getBlockCount();
            internalMemory = ((float) (totalBlocks1 * blockSize1)) / (1024 * 1024 * 1000);

            File path2 = Environment.getExternalStorageDirectory();
            StatFs statFs2 = new StatFs(path2.getPath());
            long blockSize2 = statFs2.getBlockSize();
            long totalBlocks2 = statFs2.getBlockCount();
            externalMemorySize = ((float) (totalBlocks2 * blockSize2)) / (1024 * 1024 * 1000);

            if ((internalMemory != externalMemorySize) && (Math.abs(internalMemory - externalMemorySize) != 0.1) && externalMemorySize != 0.0) {
                externalMemory = String.format(Locale.getDefault(), "%.3f" + " GB", externalMemorySize);
            }
        }
        return externalMemory;
    }


    /**
     * Reads only the first line of /proc/meminfo and keeps the last run of digits, taken as
     * kilobytes. For example, MemTotal 3895128 kB divided by 1048576 is 3.71 GB. The mb, gb and tb
     * values are the kilobyte divisors for each unit.
     */
    public static String getRamMemory() {
        RandomAccessFile reader = null;
        String load = "";
        try {
            double totalRAM;
            DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
            double mb = 1024.0;
            double gb = 1048576.0;
            double tb = 1073741824.0;
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String value = "";
            // The loop overwrites value on each match, so it ends with the last number on the
            // line.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totalRAM = Double.parseDouble(value);
            double mbRAM = totalRAM / mb;
            double gbRAM = totalRAM / gb;
            double tbRAM = totalRAM / tb;
            if (tbRAM > 1) {
                load = twoDecimalForm.format(tbRAM).concat(" TB");
            } else if (gbRAM > 1) {
                load = twoDecimalForm.format(gbRAM).concat(" GB");
            } else if (mbRAM > 1) {
                load = twoDecimalForm.format(mbRAM).concat(" MB");
            } else {
                load = twoDecimalForm.format(totalRAM).concat(" KB");
            }
        } catch (IOException ex) {
            Logger.error();
        }
        return load;
    }

    public static String getTimeZone() {
        String tzId;
        // From API 24 on, it uses TimeZone's default. Earlier levels read the zone from a Calendar
        // instance. Both return the zone's ID string.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            tzId = TimeZone.getDefault().getID();
        } else {
            tzId = Calendar.getInstance().getTimeZone().getID();
        }
        return tzId;
    }

    /**
     * Returns the network operator name the TelephonyManager reports.
     */
    public static String getMobileCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Only with GET_ACCOUNTS granted does it scan the accounts. It keeps the last account name
     * that matches the email pattern, not the first. Without the permission or a match, it returns
     * an empty string.
     */
    public static String getPrimaryEmail(Context context) {
        String primaryEmail = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    primaryEmail = account.name;
                }
            }
        }
        return primaryEmail;
    }

    @Override
    public final void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Logger.debug();
        Logger.debug();
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.debug();
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Logger.debug();
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Logger.debug();
    }
}
