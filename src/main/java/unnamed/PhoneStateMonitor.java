/*
 * Watches the telephony events chosen by keywords in a filter string. It reports each one to a
 * script through eventSink.OnEvent as call text of the form callbackName('Kind',payload), where
 * the payload is a literal or object text such as {state:'Idle',number:'555'}. The expected order
 * is construct, setCallbackName, then startListening; stopListening unregisters the shared
 * phoneListener. Every handler drops its event while callbackName is null, and with
 * DebugFlags.enabled set the handlers also log under the tag nxt.
 */
package unnamed;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

public class PhoneStateMonitor implements IBase {
    public Context context;
    public IEvent eventSink;
    /**
     * Lowercased in the constructor, so keyword matching in startListening ignores case.
     */
    public String filter;

    /**
     * True between a startListening call and the next stopListening, so a repeated start
     * unregisters first.
     */
    public boolean listening = false;
    /**
     * Stays null until setCallbackName is called; while it is null, no event is sent.
     */
    public String callbackName;
    /**
     * Assigned only in startListening, so calling stopListening before any start throws
     * NullPointerException.
     */
    public TelephonyManager telephonyManager;

    @Override
    public void SetId(String id) {
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    public void startListening() {
        if (this.listening) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            listening = false;
        }

        // Looked up again on every start, so the manager always comes from the stored context.
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Keywords are matched as substrings, so separators do not matter: the filter
        // callstate,signalstrength gives LISTEN_CALL_STATE | LISTEN_SIGNAL_STRENGTHS. A filter
        // with no keyword leaves the mask at 0, the same value as LISTEN_NONE, so nothing is
        // delivered even though listening becomes true.
        int filterMask = 0;
        if (filter.contains("callforwarding"))
            filterMask |= PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR;
        if (filter.contains("callstate"))
            filterMask |= PhoneStateListener.LISTEN_CALL_STATE;
        if (filter.contains("celllocation"))
            filterMask |= PhoneStateListener.LISTEN_CELL_LOCATION;
        if (filter.contains("dataactivity"))
            filterMask |= PhoneStateListener.LISTEN_DATA_ACTIVITY;
        if (filter.contains("dataconnection"))
            filterMask |= PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
        if (filter.contains("messagewaiting"))
            filterMask |= PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR;
        if (filter.contains("servicestate"))
            filterMask |= PhoneStateListener.LISTEN_SERVICE_STATE;
        if (filter.contains("signalstrength"))
            filterMask |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

        telephonyManager.listen(phoneListener, filterMask);
        listening = true;
    }

    public void stopListening() {
        // Passing LISTEN_NONE removes every subscription held by phoneListener.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        listening = false;
    }

    private static String quoteText(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || c == '+' || c == '*' || c == '#' || c == '-' || c == '.' || c == ' ') {
                sb.append(c);
            } else {
                // Escaping quotes and backslashes keeps the number from ending the quoted field
                // early or changing the call text around it.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public PhoneStateMonitor(Context context, IEvent eventSink, String filter, String callbackName) {
        this.context = context;
        this.eventSink = eventSink;
        // Throws NullPointerException if filter is null.
        this.filter = filter.toLowerCase();
        callbackName.toLowerCase();
    }

    /**
     * Created once per monitor and passed to every listen call, so stopListening unregisters the
     * same object that startListening registered.
     */
    public PhoneStateListener phoneListener = new PhoneStateListener() {
        public void onCallForwardingIndicatorChanged(boolean cfi) {
            if (DebugFlags.enabled) {
                Log.d("nxt", "CALL FORWARDING");
            }

            if (callbackName != null) {
                // The payload is the boolean literal, as in cb('CallForwarding',true).
                eventSink.OnEvent(callbackName + "('CallForwarding'," + cfi + ")");
            }
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            // CALL_STATE_IDLE and any unlisted value both report Idle.
            String callState = "Idle";
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = "Ringing";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = "OffHook";
                    break;
            }

            // For example, a ringing call from 555 with the callback onPhone sends
            // onPhone('CallState',{state:'Ringing',number:'555'}).
            String json = "{state:'" + callState + "',number:'" + quoteText(incomingNumber) + "'}";
            if (DebugFlags.enabled) {
                Log.d("nxt", json);
            }

            if (callbackName != null) {
                // The object text is passed unquoted as the second argument.
                eventSink.OnEvent(callbackName + "('CallState'," + json + ")");
            }
        }

        public void onCellLocationChanged(CellLocation location) {
            // Only GSM locations are handled, and only cell id and area code are reported.
            if (!(location instanceof GsmCellLocation)) {
                return;
            }
            GsmCellLocation locationGsm = (GsmCellLocation) location;

            int cellId = locationGsm.getCid();
            int areaCode = locationGsm.getLac();
            locationGsm.getPsc();

            // Example payload: {cellId:1234,areaCode:56}, with the numbers unquoted.
            String json = "{cellId:" + cellId + ",areaCode:" + areaCode + "}";
            if (DebugFlags.enabled) {
                Log.d("nxt", json);
            }

            if (callbackName != null) {
                eventSink.OnEvent(callbackName + "('CellLocation'," + json + ")");
            }
        }

        public void onDataActivity(int direction) {
            if (DebugFlags.enabled) {
                Log.d("nxt", "DATA");
            }

            // DATA_ACTIVITY_NONE and any unlisted value both report None; the direction is sent as
            // a quoted string such as 'InOut'.
            String directionText = "None";

            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_IN:
                    directionText = "In";
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    directionText = "InOut";
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    directionText = "Out";
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    directionText = "Dormant";
                    break;
            }

            if (callbackName != null) {
                eventSink.OnEvent(callbackName + "('DataActivity','" + directionText + "')");
            }
        }

        public void onDataConnectionStateChanged(int state, int networkType) {
            // Any state or network type missing from the switches below reports Unknown, including
            // types such as NETWORK_TYPE_NR.
            String networkTypeText = "Unknown";
            String stateText = "Unknown";

            switch (state) {
                case TelephonyManager.DATA_CONNECTED:
                    stateText = "Connected";
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    stateText = "Connecting";
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    stateText = "Disconnected";
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    stateText = "Suspended";
                    break;
            }

            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkTypeText = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeText = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeText = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkTypeText = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeText = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkTypeText = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeText = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeText = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeText = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeText = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeText = "IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeText = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeText = "UMTS";
                    break;
            }

            // For example, a connection over LTE gives {state:'Connected',networkType:'LTE'}.
            String json = "{state:'" + stateText + "',networkType:'" + networkTypeText + "'}";
            if (DebugFlags.enabled) {
                Log.d("nxt", json);
            }

            if (callbackName != null) {
                eventSink.OnEvent(callbackName + "('DataConnection'," + json + ")");
            }
        }

        public void onMessageWaitingIndicatorChanged(boolean mwi) {
            if (DebugFlags.enabled) {
                Log.d("nxt", "MESSAGE WAITING");
            }

            if (callbackName != null) {
                // The payload is the boolean literal, as in cb('MessageWaiting',false).
                eventSink.OnEvent(callbackName + "('MessageWaiting'," + mwi + ")");
            }
        }

        public void onServiceStateChanged(ServiceState serviceState) {
            if (DebugFlags.enabled) {
                Log.d("nxt", "SERVICE STATE CHANGED");
            }

            // Any state not in the switch reports None; the text is sent quoted, as in
            // cb('ServiceState','InService').
            String stateText = "None";

            int state = serviceState.getState();
            switch (state) {
                case ServiceState.STATE_EMERGENCY_ONLY:
                    stateText = "EmergencyOnly";
                    break;
                case ServiceState.STATE_IN_SERVICE:
                    stateText = "InService";
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    stateText = "OutOfService";
                    break;
                case ServiceState.STATE_POWER_OFF:
                    stateText = "PowerOff";
                    break;
            }

            if (callbackName != null) {
                eventSink.OnEvent(callbackName + "('ServiceState','" + stateText + "')");
            }
        }

        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Scales the GSM reading, defined as 0 to 31, to a fraction: 31 gives 1.0 and 15 gives
            // about 0.48. Any reading above 31 gives a value above 1, so receivers cannot assume
            // the result is at most 1.
            float strength = signalStrength.getGsmSignalStrength() / 31.0F;
            if (DebugFlags.enabled) {
                Log.d("nxt", "SignalStrength: " + strength);
            }

            if (callbackName != null) {
                eventSink.OnEvent(callbackName + "('SignalStrength'," + strength + ")");
            }
        }
    };
}
