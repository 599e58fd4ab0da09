package elvorio.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ArrayAdapter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class OBDv03 {
    static final String tag = "BtSPP";
    
    /**
     * This is static, so every OBDv03 instance shares it. The setup tasks hold it across a command
     * and its reply.
     */
    public static Object lock = new Object();

    /**
     * This is the well-known Bluetooth Serial Port Profile UUID.
     */
    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    static final UUID uuid = UUID.fromString(SPP_UUID);

    ArrayAdapter<String> adapter1;


    protected ArrayList<Byte> are;
    protected ArrayList<Byte> are2;
    ArrayList<Byte> are3;



    protected OutputStream btOut;

    ArrayAdapter<String> devAdapter;
    protected ArrayList<String> devices;
    Date dt1;
    Date dt2;
    Date dt3;
    Date dt4;

    String encodeString;
    protected String getdata;

    GodSppServer godSppServer;
    GoodALV goodALV;
    GoodAPPD goodAPPD;
    GoodAPPE goodAPPE;
    GoodART goodART;
    GoodAT00 goodAT00;
    GoodATPB goodATPB;
    GoodATZ goodATZ;
    GoodBPP goodBPP;
    GoodCEP goodCEP;
    GoodCER goodCER;
    GoodCMV goodCMV;
    GoodCTA goodCTA;
    GoodCTT1 goodCTT1;
    GoodCTT2 goodCTT2;
    GoodECT goodECT;
    GoodELV goodELV;
    GoodEOG goodEOG;
    GoodFIT goodFIT;
    GoodFRP_RTMV goodFRP_RTMV;
    GoodIAT goodIAT;
    GoodLOG goodLOG;
    GoodLTFT1 goodLTFT1;
    GoodMAF goodMAF;
    GoodRPM goodRPM;
    GoodRTP goodRTP;
    GoodS0 goodS0;
    GoodSP goodSP;
    GoodST goodST;
    GoodSTFT1 goodSTFT1;
    GoodTAA goodTAA;
    GoodTES goodTES;
    GoodTPN goodTPN;
    GoodTask goodTask;
    GoodVSS goodVSS;

    SKconnect skconnect;
    SppServer sppServer;
    protected String strOBD;
    protected String strsk;
    Long timeD;
    Long timeP;
    Long ut1;

    Long ut2;
    Long ut3;
    Long ut4;
    StringBuffer rpm = new StringBuffer();
    StringBuffer vss = new StringBuffer();
    StringBuffer maf = new StringBuffer();
    StringBuffer tpn = new StringBuffer();
    StringBuffer elv = new StringBuffer();
    StringBuffer ect = new StringBuffer();
    StringBuffer stft1 = new StringBuffer();
    StringBuffer ltft1 = new StringBuffer();
    StringBuffer ctt2 = new StringBuffer();
    StringBuffer cmv = new StringBuffer();
    StringBuffer taa = new StringBuffer();
    StringBuffer iat = new StringBuffer();
    StringBuffer alv = new StringBuffer();
    StringBuffer cer = new StringBuffer();
    StringBuffer tes = new StringBuffer();
    StringBuffer frp_rtmv = new StringBuffer();
    StringBuffer rtp = new StringBuffer();
    StringBuffer art = new StringBuffer();
    StringBuffer cep = new StringBuffer();
    StringBuffer atpb = new StringBuffer();
    StringBuffer appd = new StringBuffer();
    StringBuffer appe = new StringBuffer();
    StringBuffer cta = new StringBuffer();
    StringBuffer bpp = new StringBuffer();
    StringBuffer fit = new StringBuffer();
    StringBuffer ctt1 = new StringBuffer();
    StringBuffer atp = new StringBuffer();
    StringBuffer atz = new StringBuffer();
    StringBuffer ate0 = new StringBuffer();
    StringBuffer atl0 = new StringBuffer();
    StringBuffer ats0 = new StringBuffer();
    StringBuffer atst = new StringBuffer();
    StringBuffer at00 = new StringBuffer();
    /**
     * Handler() binds to the Looper of the constructing thread, so this class must be created on a
     * thread that has one. Runnables posted through these handlers run on that thread.
     */
    Handler hdrunSk = new Handler();
    Handler hdSK = new Handler();
    Handler hdSKout = new Handler();
    Handler hdBT = new Handler();
    Handler hdOBD = new Handler();
    Handler hdget = new Handler();
    Handler hdtbon = new Handler();
    Handler hdvss = new Handler();
    Handler hdmaf = new Handler();
    Handler hdtpn = new Handler();
    Handler hdelv = new Handler();
    Handler hdect = new Handler();
    Handler hdstft1 = new Handler();
    Handler hdltft1 = new Handler();
    Handler hdctt2 = new Handler();
    Handler hdcmv = new Handler();
    Handler hdtaa = new Handler();
    Handler hdiat = new Handler();
    Handler hdalv = new Handler();
    Handler hdcer = new Handler();
    Handler hdtes = new Handler();
    Handler hdfrp_rtmv = new Handler();
    Handler hdrtp = new Handler();
    Handler hdart = new Handler();
    Handler hdcep = new Handler();
    Handler hdatpb = new Handler();
    Handler hdappd = new Handler();
    Handler hdappe = new Handler();
    Handler hdcta = new Handler();
    Handler hdbpp = new Handler();
    Handler hdfit = new Handler();
    Handler hdctt1 = new Handler();

    Handler hdatsp = new Handler();
    Handler hdat00 = new Handler();
    Handler hdatz = new Handler();
    Handler hdate0 = new Handler();
    Handler hdatl0 = new Handler();
    Handler hdats0 = new Handler();
    Handler hdatst = new Handler();
    Handler hdrebot = new Handler();
    Handler hddelayed = new Handler();

    protected BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
    protected BluetoothSocket btSocket = null;


    private BluetoothServerSocket btServerSocket = null;
    protected InputStream btIn = null;

    boolean sppConnected = false;

    protected String bta = null;
    protected String bta2 = null;
    protected String bta3 = null;
    protected String devAddr = null;


    protected String runobd = "con";
    /**
     * Each request is service 01 (current data) followed by a two-digit hex PID; "010c" asks for
     * PID 0C.
     */
    String VSSpid = "010d";
    String MAFpid = "0110";
    String TPNpid = "0111";
    String RPMpid = "010c";
    String ELVpid = "0104";
    String ECTpid = "0105";
    String STFT1pid = "0106";
    String LTFT1pid = "0107";
    String CTT2pid = "013E";
    String CMVpid = "0142";
    String TAApid = "010E";
    String IATpid = "010F";
    String ALVpid = "0143";
    String CERpid = "0144";
    String TESpid = "011F";
    String FRP_RTMVpid = "0122";
    String RTPpid = "0145";
    String ARTpid = "0146";
    String CEPpid = "012E";
    String ATPBpid = "0147";
    String APPDpid = "0149";
    String APPEpid = "014A";
    String CTApid = "014C";
    String BPPpid = "0133";
    String FITpid = "015D";
    String CTT1pid = "013C";
    /**
     * atsp0 leaves the protocol choice to the adapter, while atsp1 to atsp9 each pick a fixed one.
     */
    String Atsp = "atsp0";
    String atspauto = "0";
    String Atsp1 = "atsp1";
    String Atsp2 = "atsp2";
    String Atsp3 = "atsp3";
    String Atsp4 = "atsp4";
    String Atsp5 = "atsp5";
    String Atsp6 = "atsp6";
    String Atsp7 = "atsp7";
    String Atsp8 = "atsp8";
    String Atsp9 = "atsp9";
    String Atz = "atz";
    String Ate0 = "AT E0";/*关闭回显*/
    String Atl0 = "AT L0";/*换行符*/
    String Ats0 = "AT S0";/*回显间隔符*/
    /**
     * The value is hex in steps of 4 ms, so 10 means 16 × 4 = 64 ms.
     */
    String Atst = "atst 10";/*接收超时时间*/
    /**
     * This requests the bitmap of which PIDs 01 to 20 the vehicle supports in service 01.
     */
    String At00 = "0100";
    String ELVif = "NO";
    String ECTif = "NO";
    String STFT1if = "NO";
    String LTFT1if = "NO";
    String CTT2if = "NO";
    String CMVif = "NO";
    String TAAif = "NO";
    String IATif = "NO";
    String ALVif = "NO";
    String CERif = "NO";
    String TESif = "NO";
    String FRP_RTMVif = "NO";
    String RTPif = "NO";
    String ARTif = "NO";
    String CEPif = "NO";
    String ATPBif = "NO";
    String APPDif = "NO";
    String APPEif = "NO";
    String CTAif = "NO";
    String BPPif = "NO";
    String FITif = "NO";
    String CTT1if = "NO";
    String datetimeopen = null;
    String datetimeclose = null;
    String datetimegetdatain = null;
    String datetimegetdataout = null;
    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    Thread thsleep = new Thread();
    int pidnumber = 0;
    int timenumber = 0;
    String error = "0";
    String RPMd = "NO";
    String VSSd = "NO";
    String MAFd = "NO";
    String TPNd = "NO";
    String OBDdata = "NO";
    String getatz = "NO";
    int rub = 0;
    int rub1 = 0;
    int sklive = 0;
    int sklive2 = 0;
    int sklive3 = 0;
    int autosp = 0;
    int nodata = 0;
    int getload = 185;
    int rebotnumber = 0;
    int at01 = 0;
    double k = 30;
    double RPMif = 0;
    double VSSif = 0;
    double MAFif = 0;
    double TPNif = 0;
    double ELVd = 0;
    double ECTd = 0;
    double STFT1d = 0;
    double LTFT1d = 0;
    double CTT2d = 0;
    double CMVd = 0;
    double TAAd = 0;
    double IATd = 0;
    double ALVd = 0;
    double CERd = 0;
    double TESd = 0;
    double FRP_RTMVd = 0;
    double RTPd = 0;
    double ARTd = 0;
    double CEPd = 0;
    double ATPBd = 0;
    double APPDd = 0;
    double APPEd = 0;
    double CTAd = 0;
    double BPPd = 0;
    double FITd = 0;
    double CTT1d = 0;

    int length = 0;
    int position = 0;
    int Rectin = 0;
    int lenght1 = 11;
    int lenght2 = 13;
    int lenght3 = 14;
    int lenght4 = 16;
    int n = 0;
    int y = 0;
    int z = 0;
    int w = 0;
    int u = 199;
    int h = 0;
    int j = 0;
    int rp = 2000;
    int arrint = 1;
    int btclose = 0;
    int threadsleep = 2000;
    int ardb = 0;
    int hda = 0;
    int restart = 0;
    int verint = 1;
 
    byte ELVbyte = -1;
    byte ECTbyte = -1;
    byte STFT1byte = -1;
    byte LTFT1byte = -1;
    /**
     * The paired _1/_2 fields line up with PIDs whose replies carry two data bytes (e.g. 013E,
     * 0142, 011F). The others match one-byte PIDs, and all start at -1.
     */
    byte CTT2byte_1 = -1;
    byte CTT2byte_2 = -1;
    byte CMVbyte_1 = -1;
    byte CMVbyte_2 = -1;
    byte TAAbyte = -1;
    byte IATbyte = -1;
    byte ALVbyte_1 = -1;
    byte ALVbyte_2 = -1;
    byte CERbyte_1 = -1;
    byte CERbyte_2 = -1;
    byte TESbyte_1 = -1;
    byte TESbyte_2 = -1;
    byte FRP_RTMVbyte_1 = -1;
    byte FRP_RTMVbyte_2 = -1;
    byte RTPbyte = -1;
    byte ARTbyte = -1;
    byte CEPbyte = -1;
    byte ATPBbyte = -1;
    byte APPDbyte = -1;
    byte APPEbyte = -1;
    byte CTAbyte = -1;
    byte BPPbyte = -1;
    byte FITbyte_1 = -1;
    byte FITbyte_2 = -1;
    byte CTT1byte_1 = -1;
    byte CTT1byte_2 = -1;
    String arrte2 = null;

    Queue q = new LinkedList();
    Object o = new Object();

    // Keeps Bluetooth switched on, checking every 10 seconds
    Runnable blueopen = new Runnable() {
        @Override
        public void run() {
            if (!btAdapt.isEnabled()) {
                btAdapt.enable();
            }
            // The runnable reposts itself, so the check continues until hdtbon's callbacks are
            // removed.
            hdtbon.postDelayed(this, 10000);
        }
    };

    // Looks for a bonded OBD / V-LINK adapter and retries with a growing delay
    private Runnable SK = new Runnable() {
        @Override
        public void run() {
            // sklive counts scan rounds. sklive2 is cleared here and set to 1 by runOBD, so it
            // shows whether polling ran since the last scan.
            sklive2 = 0;
            sklive++;
            strsk = null;
            sppConnected = false;
            System.out.println(rp);
            bta = null;
            bta2 = null;
            bta3 = null;
            try {
                Set<BluetoothDevice> srcDevices = btAdapt.getBondedDevices();
                bta = srcDevices.toString();
                // Set.toString() starts with "[", so this takes the 17 characters of the first
                // listed device's address, e.g. "00:11:22:33:44:55". With no bonded devices the
                // string is "[]", substring throws, and the catch sets error to "1".
                bta3 = new String(bta.substring(1, 18));
                for (BluetoothDevice device : srcDevices) {
                    final String strD = device.getName() + "|" + device.getAddress();
                    // Name and address are joined, so either may hold the marker. When several
                    // bonded devices match, the last one the loop sees wins.
                    if (strD.indexOf("OBD") != -1 || strD.indexOf("V-LINK") != -1) {
                        bta2 = device.getAddress();
                    }
                }
            } catch (Exception e) {
                System.out.println("BluetoothDevice null");
                error = "1";
            }
            // An AsyncTask instance can be executed only once. A new one is made when none exists
            // or the last was cancelled or finished, and a task still running is left alone rather
            // than started twice.
            if (goodTask == null) {
                goodTask = new GoodTask();
                goodTask.execute();
            } else if (goodTask.isCancelled() || goodTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                goodTask = new GoodTask();
                goodTask.execute();
            }
            // The post uses the current rp and only then raises it. Once an adapter is found the
            // gaps run 2000, 9000, 16000, 23000 and 30000 ms, then stay at 30000 because 30000 is
            // not below the limit.
            hdSK.postDelayed(this, rp);
            if (bta2 != null && rp < 30000) {
                rp += 7000;
            }
        }
    };

    private Runnable runOBD = new Runnable() {
        @Override
        public void run() {
            // y is cleared only on the first run, and w counts runs without being reset here.
            if (w == 0) {
                y = 0;
            }
            w++;
            restart = 0;
            sklive2 = 1;
            System.out.println("error :" + error);
            // Polling starts only while runobd contains "con", which is its initial value.
            if (runobd.indexOf("con") != -1) {
                if (goodRPM == null) {
                    goodRPM = new GoodRPM();
                    goodRPM.execute();
                } else if (goodRPM.isCancelled() || goodRPM.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    goodRPM = new GoodRPM();
                    goodRPM.execute();
                }
            }
            // When strOBD no longer contains "con", pending runOBD posts on hdOBD are dropped.
            // This runnable never reposts itself either way.
            if (strOBD.indexOf("con") != -1) {
                error = "0";
            } else {
                hdOBD.removeCallbacks(runOBD);
            }
        }
    };

    private Runnable Rvss = new Runnable() {
        @Override
        public void run() {
            // Like the other single-PID runnables, this starts at most one GoodVSS at a time and
            // does not reschedule itself.
            if (runobd.indexOf("con") != -1) {
                if (goodVSS == null) {
                    goodVSS = new GoodVSS();
                    goodVSS.execute();
                } else if (goodVSS.isCancelled() || goodVSS.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    goodVSS = new GoodVSS();
                    goodVSS.execute();
                }
            }
        }
    };

    private Runnable Rmaf = new Runnable() {
        @Override
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodMAF == null) {
                    goodMAF = new GoodMAF();
                    goodMAF.execute();
                } else if (goodMAF.isCancelled() || goodMAF.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    goodMAF = new GoodMAF();
                    goodMAF.execute();
                }
            }
        }
    };

    private Runnable Rtpn = new Runnable() {
        @Override
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodTPN == null) {
                    goodTPN = new GoodTPN();
                    goodTPN.execute();
                } else if (goodTPN.isCancelled() || goodTPN.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    goodTPN = new GoodTPN();
                    goodTPN.execute();
                }
            }
        }
    };

    private Runnable Relv = new Runnable() {
        @Override
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodELV == null) {
                    goodELV = new GoodELV();
                    goodELV.execute();
                } else if (goodELV.isCancelled() || goodELV.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    goodELV = new GoodELV();
                    goodELV.execute();
                }
            }
        }
    };


    class GodSppServer extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Any previous server reference is dropped, so each run creates and starts a fresh
            // SppServer.
            if (sppServer != null) sppServer = null;
            sppServer = new SppServer();
            sppServer.start();
            return null;
        }

    }


    /**
     * Setup runs as a chain. ATZ is followed 3 s later by RAte0; GoodEOG leads to RAtl0, GoodLOG
     * to RAtst, GoodS0 to RAtsp and GoodSP to RAt00, each 300 ms apart.
     */
    class GoodATZ extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Removing SK stops the scan loop from reposting itself while the adapter is being set
            // up.
            hdSK.removeCallbacks(SK);
            error = "3";
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(atz.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3atz(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }
                // The reset gets 3000 ms before the next command, against 300 ms between the other
                // setup steps. Removing first leaves at most one pending copy of the next step.
                hdate0.removeCallbacks(RAte0);
                hdate0.postDelayed(RAte0, 3000);
            } else {
                disconnect();
            }
            return null;
        }

    }

    class GoodS0 extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // error "3" marks setup in progress. A failed write or read calls disconnect(), but
            // the next step is still scheduled because btOut was non-null.
            error = "3";
            if (btOut != null) {
                // The write and the reply read stay under one shared lock, so another task's
                // command cannot land between this request and its answer.
                synchronized (lock) {
                    try {
                        btOut.write(ats0.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3atsp(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }
                hdatsp.removeCallbacks(RAtsp);
                hdatsp.postDelayed(RAtsp, 300);
            } else {
                disconnect();
            }
            return null;
        }

    }

    class GoodEOG extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {
                        btOut.write(ate0.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3atsp(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }
                hdatl0.removeCallbacks(RAtl0);
                hdatl0.postDelayed(RAtl0, 300);
            } else {
                disconnect();
            }
            return null;
        }

    }

    class GoodLOG extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {
                        btOut.write(atl0.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3atsp(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }
                hdatst.removeCallbacks(RAtst);
                hdatst.postDelayed(RAtst, 300);
            } else {
                disconnect();
            }
            return null;
        }

    }


    class GoodSP extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {
                        btOut.write(atp.toString().getBytes());
                        System.out.println("atp :" + atp);
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3atsp(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }
                hdat00.removeCallbacks(RAt00);
                hdat00.postDelayed(RAt00, 300);
            } else {
                disconnect();
            }
            return null;
        }

    }


}
