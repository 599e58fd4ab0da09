/*
 * Listens for telephony changes and writes them to the log through Tcpservice.LogE, then passes
 * each event on to the base listener. Service state is logged as the name of one of four known
 * states. Signal strength is logged as one line joining the GSM, CDMA and EVDO readings.
 */
package com.torvavo.obj;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.torvavo.apk.Tcpservice;

public class PhoneStateMonitor extends PhoneStateListener {

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // A state outside the four cases is logged with an empty name.
        String stateName = "";
        int state = serviceState.getState();
        switch (state) {
            //具有网络服务，可以拨号
            case ServiceState.STATE_IN_SERVICE:
                stateName = "STATE_IN_SERVICE";
                break;
            //无网络服务
            case ServiceState.STATE_OUT_OF_SERVICE:
                stateName = "STATE_OUT_OF_SERVICE";
                break;
            //紧急电话
            case ServiceState.STATE_EMERGENCY_ONLY:
                stateName = "STATE_EMERGENCY_ONLY";
                break;
            //未开机
            case ServiceState.STATE_POWER_OFF:
                stateName = "STATE_POWER_OFF";
                break;
            default:
                break;
        }
        Tcpservice.LogE("ServiceState", (stateName));
        super.onServiceStateChanged(serviceState);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // Readings are joined with underscores in a fixed order; the Ecio values are labelled
        // dB*10 because the API reports them in tenths of a dB.
        String strength = "";
        strength += "IsGsm : " + signalStrength.isGsm();
        strength += "_CDMA Dbm : " + signalStrength.getCdmaDbm() + "Dbm";
        strength += "_CDMA Ecio : " + signalStrength.getCdmaEcio() + "dB*10";
        strength += "_Evdo Dbm : " + signalStrength.getEvdoDbm() + "Dbm";
        strength += "_Evdo Ecio : " + signalStrength.getEvdoEcio() + "dB*10";
        strength += "_Gsm SignalStrength : " + signalStrength.getGsmSignalStrength();
        strength += "_Gsm BitErrorRate : " + signalStrength.getGsmBitErrorRate();
        Tcpservice.LogE("SignalStrength", strength);
        super.onSignalStrengthsChanged(signalStrength);
    }
}
