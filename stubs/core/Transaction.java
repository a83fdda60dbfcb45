// Stand-in: the carrier-billing SDK's transaction state (core.Transaction), missing from the sources; written from the payment panel's calls.
package core;

import android.util.Log;

import device.DeviceNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One payment: the game's order, the device's subscriber details and what the service answered. */
public class Transaction {
    private final boolean demoMode;
    private final boolean debugLogs;
    private final Map<String, String> order = new LinkedHashMap<>();
    private final List<String> receivedMessages = new ArrayList<>();
    private String transactionId;
    private String msisdn;
    private String countryCode;
    private String mcc;
    private String mnc;
    private String imsi;
    private String clientProgress;
    private DeviceNetwork deviceNetwork;

    public Transaction(boolean demoMode, boolean debugLogs) {
        this.demoMode = demoMode;
        this.debugLogs = debugLogs;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public int getLogLevel() {
        return debugLogs ? Log.DEBUG : Log.INFO;
    }

    /** The game's order: its fields by name (merchant-id, price-inc-salestax, ...). */
    public Map<String, String> getOrderDetails() {
        return new LinkedHashMap<>(order);
    }

    public void putOrderDetail(String name, String value) {
        order.put(name, value);
    }

    public String getProductName() {
        return order.get("product-description");
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setClientProgress(String clientProgress) {
        this.clientProgress = clientProgress;
    }

    public DeviceNetwork getDeviceNetwork() {
        return deviceNetwork;
    }

    public void setDeviceNetwork(DeviceNetwork deviceNetwork) {
        this.deviceNetwork = deviceNetwork;
    }
}
