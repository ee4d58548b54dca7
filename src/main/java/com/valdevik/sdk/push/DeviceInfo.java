/*
 * Holds device and app attributes as strings. CredentialsStore.getDeviceInfo restores it with Gson
 * from the JSON stored under deviceInfoObject, matching JSON keys to these field names.
 * PushApiClient copies most of these fields into the deviceInfo object of its stats and visit
 * requests.
 */
package com.valdevik.sdk.push;

/**
 * To Get DeviceInfo Values
 */
public class DeviceInfo {
    
    /**
     * Sent as deviceId in the tag, stats and visit request bodies.
     */
    public String deviceId;
    /**
     * fetchSenderId sends this stored value, while the other requests send
     * context.getPackageName() instead.
     */
    public String clientPackageName;
    public String clientPackageVersion;
    /**
     * Requests read the token from CredentialsStore.getFcmToken, not from this field.
     */
    public String fcmToken;
    public String networkType;
    public String deviceSerial;
    public String deviceModel;
    public String product;
    public String manufacturer;
    public String brand;
    public String processorVendor;
    public String osVersion;
    public String osApiLevel;
    public String incrementalVersion;
    public String sdk;
    public String screenResolution;
    public String internalMemory;
    public String externalMemory;
    public String ramSize;
    public String timeZone;
    public String networkOperator;
    public String primaryEmail;
    public String sdkVersion;
    /**
     * Gson fills private fields as well, so this is restored from the stored JSON like the public
     * ones.
     */
    private String installedPackagesList;
    public String language;

    @Override
    public String toString() {
        // A null field prints as the word null inside quotes, e.g. deviceId='null'.
        return "DeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", clientPackageName='" + clientPackageName + '\'' +
                ", clientPackageVersion='" + clientPackageVersion + '\'' +
                ", fcmToken='" + fcmToken + '\'' +
                ", networkType='" + networkType + '\'' +
                ", deviceSerial='" + deviceSerial + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", product='" + product + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", brand='" + brand + '\'' +
                ", processorVendor='" + processorVendor + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", osApiLevel='" + osApiLevel + '\'' +
                ", incrementalVersion='" + incrementalVersion + '\'' +
                ", sdk='" + sdk + '\'' +
                ", screenResolution='" + screenResolution + '\'' +
                ", internalMemory='" + internalMemory + '\'' +
                ", externalMemory='" + externalMemory + '\'' +
                ", ramSize='" + ramSize + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", networkOperator='" + networkOperator + '\'' +
                ", primaryEmail='" + primaryEmail + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", installedPackagesList='" + installedPackagesList + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
