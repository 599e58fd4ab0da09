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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.codec.binary.Base64;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

/*
 * Handles the OBD-II connection with the adapter over Bluetooth.
 */
public class OBDv03 {
    static final String tag = "BtSPP";
    
    /**
     * Monitor that guards the frame queue q and the are lists in run3PRM, run3VSS, run3MAF,
     * run3TPN, runData and getData. The AT setup tasks GoodS0, GoodEOG, GoodLOG, GoodSP and GoodST
     * also hold it around their write and read. The PID tasks, GoodATZ, GoodAT00, SkOutput and
     * SppServer hold the instance monitor instead, so these two groups do not exclude each other.
     */
    public static Object lock = new Object();

    /**
     * The standard Serial Port Profile service UUID. SppServer listens under it and SKconnect
     * dials it, so both ways of connecting reach the same serial channel.
     */
    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    static final UUID uuid = UUID.fromString(SPP_UUID);

    ArrayAdapter<String> adapter1;


    /**
     * are holds the whole six-byte frames that runData moves out of q, and are2 is the packet
     * getData assembles around them. are3 collects the bytes of the frame in progress inside
     * runData. Each run assigns new lists to all three instead of clearing them.
     */
    protected ArrayList<Byte> are;
    protected ArrayList<Byte> are2;
    ArrayList<Byte> are3;



    /* The bluetooth output stream */
    protected OutputStream btOut;

    ArrayAdapter<String> devAdapter;
    protected ArrayList<String> devices;
    //資料時間    
    Date dt1;
    Date dt2;
    Date dt3;
    Date dt4;

    /**
     * Return value of getData(). It holds the Base64 text of the gzipped packet, or a one-digit
     * status code that replaces it when the packet has no frames or a failure is pending.
     */
    String encodeString;
    protected String getdata;

    /**
     * Each of these fields keeps the last instance of its AsyncTask. An AsyncTask can be executed
     * only once, so the runnables create a fresh instance only when the field is null, cancelled
     * or FINISHED and otherwise leave the running one alone. This also keeps two copies of the
     * same step from overlapping.
     */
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

    /**
     * skconnect is the outgoing connection attempt that GoodTask starts. sppServer is the
     * listening thread that GodSppServer starts; conected(), end() and disconnect() set this
     * reference to null.
     */
    SKconnect skconnect;
    SppServer sppServer;
    /**
     * strOBD and runobd both hold con or dis, and conected() sets both to con. The runnables test
     * runobd, runOBD also tests strOBD, and strsk is written and read only inside SKconnect.
     */
    protected String strOBD;
    protected String strsk;
    /**
     * timeP is the duration in ms of the last poll task, from datetimeopen to datetimeclose. timeD
     * is the gap between the end of the previous packet build and the current getData() call. Both
     * are boxed Long, so they are null before the first measurement, and REtimeP() then returns
     * the text null.
     */
    Long timeD;
    Long timeP;
    Long ut1; //milliseconds

    Long ut2;
    Long ut3;
    Long ut4;
    /**
     * Command buffers, empty until the first bluetoothopen() call appends each PID or AT string
     * followed by a carriage return; for example rpm becomes 010c plus CR. The tasks send
     * toString().getBytes() of these buffers, so a write made before that first call sends no
     * bytes.
     */
    StringBuffer rpm = new StringBuffer();
    StringBuffer vss = new StringBuffer();
    //OBD Setting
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
     * Every Handler is built with new Handler() during field initialisation, so it binds to the
     * Looper of the thread that constructs OBDv03, and that thread must have one. All posted
     * runnables then run on that thread in time order. The removeCallbacks-then-postDelayed pairs
     * used throughout keep at most one pending post of each runnable.
     */
    Handler hdrunSk = new Handler();
    Handler hdSK = new Handler();
    //=====================Msg Refresh=============================================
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

    /**
     * The default local adapter. SK reads its bonded devices, blueopen switches it on, SKconnect
     * gets the remote device from it and may switch it off, and SppServer listens on it.
     */
    protected BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
    protected BluetoothSocket btSocket = null;


    private BluetoothServerSocket btServerSocket = null;
    /*
     * Configuration to receive and send data over Bluetooth Instream and OutStream buffers
     */
    /* The bluetooth input stream */
    protected InputStream btIn = null;

    /**
     * True from conected() until SK, disconnect() or a failed SKconnect clears it. While it is
     * true, GoodTask does not dial, and SkOutput and SppServer do not take over a second socket.
     */
    boolean sppConnected = false;

    /**
     * bta is the bonded set's toString(), and bta3 is the 17 characters after its opening bracket.
     * bta2 is the address of the last bonded device whose name or address contains one of two
     * marker strings. SK clears all three at the start of each round, and only bta2 drives
     * dialling and the rp back-off.
     */
    protected String bta = null;
    protected String bta2 = null;
    protected String bta3 = null;
    protected String devAddr = null;


    /**
     * Gates every runnable: a step launches its task only while runobd contains con. When
     * disconnect() or end() sets it to dis, the poll and setup chains stop at their next post.
     */
    protected String runobd = "con";
    /**
     * Mode 01 request texts. A reply to request 01XX carries the header 41XX, which is the text
     * each run3 parser searches for; for example, the RPM parser finds the reply to 010c by
     * looking for 410C.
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
     * Atsp is the text appended to the atp buffer that GoodSP sends. atspauto starts as 0;
     * run3at00 later sets it to the raw reply to the 0100 request, or to readclose, and GoodAT00
     * tests it.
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
    String Atst = "atst 10";/*接收超时时间*/
    /**
     * The request that GoodAT00 sends as the last setup step, twice in a row, before polling
     * begins.
     */
    String At00 = "0100";
    String ELVif = "NO";
    /*
    Final message data checks and if statements
     */
    String ECTif = "NO";
    //--------------STFT1---------------------------
    String STFT1if = "NO";
    String LTFT1if = "NO";
    String CTT2if = "NO";
    String CMVif = "NO";
    //--------------TAA---------------------------
    String TAAif = "NO";
    String IATif = "NO";
    String ALVif = "NO";
    String CERif = "NO";
    /**
	 * These hold "NO" until the matching method runs. After that they hold the whole reply text,
	 * or "readclose" when the read returned no bytes.
	 */
    //--------------TES---------------------------
    String TESif = "NO";
    String FRP_RTMVif = "NO";
    //---------------RTP-------------------------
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
    /**
     * Timestamps as text in the sDateFormat pattern. datetimeopen and datetimeclose bracket one
     * poll task and feed timeP; datetimegetdatain and datetimegetdataout bracket packet builds and
     * feed timeD.
     */
    String datetimeopen = null;
    String datetimeclose = null;
    String datetimegetdatain = null;
    String datetimegetdataout = null;
    /**
     * Formats to millisecond precision, so parsing the text back with the same pattern gives the
     * same instant to the millisecond. The tasks and getData parse with a local SimpleDateFormat
     * of this pattern.
     */
    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    Thread thsleep = new Thread();
    /**
     * Rotation counter for GoodTPN. It is incremented before each send: remainders 1 to 21 pick
     * the ELV to FIT requests, and 22 (remainder 0) picks CTT1, after which a successful step
     * resets it to 0. So 22 TPN steps visit every rotating PID once.
     */
    int pidnumber = 0;
    /**
     * Stays 0 until the first getData() call. That call builds a packet without the 3-second check
     * and stores datetimegetdataout; every later call measures timeD against that stamp.
     */
    int timenumber = 0;
    /*
    Variables for some OBDLink commands and extra that we'll need for connectionchecks etc.
     */
    String error = "0";
    /**
     * RPMd, VSSd, MAFd and TPNd hold the same kind of text that the ...if strings hold for the
     * rotating PIDs: NO before a reply, the whole reply text after one, or readclose after an
     * empty read. getobdiidata2() shows any of these that contains NO as NO DATA.
     */
    String RPMd = "NO";
    String VSSd = "NO";
    String MAFd = "NO";
    String TPNd = "NO";
    String OBDdata = "NO";
    /**
     * Raw text of the last reply to the reset command. run3atz fills it and getTAZ() returns it;
     * it stays NO until a reply has been read.
     */
    String getatz = "NO";
    /**
     * The first bluetoothopen() call sets this to 1, and nothing here sets it back. So the command
     * buffers receive their text only once, even though bluetoothopen() runs again after every
     * disconnect.
     */
    int rub = 0;
    int rub1 = 0;
    /**
     * sklive counts SK runs since getData() last cleared it. sklive2 is 0 after an SK run and 1
     * after a runOBD run. getData() reads the pair to tell a discovery still in progress (SK ran,
     * polling has not) from a poll that has stalled.
     */
    int sklive = 0;
    int sklive2 = 0;
    int sklive3 = 0;
    int autosp = 0;
    int nodata = 0; // Used to check if a set of responses only returns NODATA.
    /**
     * Target length in ms of one poll step. Each task waits getload minus its own round-trip time
     * before the next step, but never less than 150 ms. For example, a 20 ms exchange gives 165
     * ms, and any exchange of 35 ms or longer gives 150.
     */
    int getload = 185;
    int rebotnumber = 0;
    /**
     * Toggle that makes GoodAT00 send the 0100 request twice, 2 s apart, before polling starts; 0
     * means the first good reply has not arrived yet.
     */
    int at01 = 0;
    /**
     * Milliseconds since the previous packet build, as computed in getData(). The start value 30
     * never decides anything, because the first call passes the check on timenumber == 0.
     */
    double k = 30;
    /**
     * Raw integer values of RPM, VSS, MAF and TPN parsed from the hex data bytes, before
     * getobdiidata2() scales them. 65535 or 255 marks a reply without the expected header, and
     * disconnect() sets all four to 0.
     */
    double RPMif = 0;
    double VSSif = 0;
    double MAFif = 0;
    double TPNif = 0;
    /**
     * Raw values of the rotating PIDs, each made of one or two data bytes read as a single hex
     * number. When the header is missing, the parsers set 255 for one-byte PIDs and 65535 for
     * two-byte PIDs, and getobdiidata2() shows these as NO DATA.
     */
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
    /**
     * n counts TPN parses, and frames are queued only once it is nonzero. Queuing therefore starts
     * with the RPM step that follows the first TPN step, and each frame lines up as RPM 2 bytes,
     * VSS 1, MAF 2, TPN 1. y counts the queuing parser calls since runOBD last reset it, and u
     * caps it.
     */
    int n = 0;
    int y = 0;
    int z = 0;
    int w = 0;
    /**
     * The start value 199 allows 200 queuing calls, about 50 frames with four calls per round,
     * before the first packet. getData() lowers it to 119 for every later packet, which allows 120
     * calls, about 30 frames.
     */
    int u = 199;
    int h = 0;
    int j = 0;
    /**
     * Delay in ms before SK runs again. It starts at 2000 and grows by 7000 after each SK run that
     * found a matching device, as long as it is below 30000. This gives waits of 2000, 9000,
     * 16000, 23000 and then 30000 from then on; disconnect() puts it back to 2000.
     */
    int rp = 2000;
    /**
     * Counts the bytes polled from q; getData() sets it back to 1 after each packet build.
     */
    int arrint = 1;
    /**
     * Counts socket closes after failed connects. On the fifth one SKconnect switches the adapter
     * off and resets the count, and blueopen switches the adapter back on within 10 s.
     */
    int btclose = 0;
    int threadsleep = 2000;
    /**
     * Position inside the frame that runData is filling, from 0 to 5. It is set to 0 at the start
     * of each call and after each whole frame.
     */
    int ardb = 0;
    /**
     * Frame count that getData() writes as the second packet byte; runData counts it again from
     * zero on each call.
     */
    int hda = 0;
    /**
     * Counts getData() calls that found status 1 or 2 while discovery was still running. At 60 the
     * link is torn down and restarted, and runOBD clears it whenever polling runs.
     */
    int restart = 0;
    /**
     * Packet format version, written as the first byte of every packet.
     */
    int verint = 1;
 
    /**
     * Latest data bytes of the rotating PIDs, kept in the order getData() appends them after the
     * frames. -1 is the byte 0xFF: these fields start with it, disconnect() sets it again, and a
     * parser sets it when a reply lacks its header.
     */
    byte ELVbyte = -1;
    byte ECTbyte = -1;
    byte STFT1byte = -1;
    byte LTFT1byte = -1;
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
    /**
     * Lowercase hex text of the last packet, two digits per byte, or the short marker 0100ff when
     * getData() was called too soon. getData() tests its first digits to pick a status code.
     */
    String arrte2 = null;

    Queue q = new LinkedList(); // Queue for bytes from frames
    /**
     * Holds the element that runData polls from q, so the loop test can both take the element and
     * stop on null.
     */
    Object o = new Object();

    // Keeps Bluetooth switched on, checking every 10 seconds
    Runnable blueopen = new Runnable() {
        @Override
        public void run() {
            if (!btAdapt.isEnabled()) {
                btAdapt.enable();
            }
            // Posts itself again every 10 s until end() removes it. This also switches the adapter
            // back on after SKconnect switches it off on its fifth failed connect.
            hdtbon.postDelayed(this, 10000);
        }
    };

    // Looks for a bonded OBD / V-LINK adapter and retries with a growing delay
    private Runnable SK = new Runnable() {
        @Override
        public void run() {
            // Reset at the start of each discovery round. It marks that SK has run since polling
            // last did, clears sppConnected so GoodTask may dial again, and forgets the addresses
            // found in the previous round.
            sklive2 = 0;
            sklive++;
            strsk = null;
            sppConnected = false;
            System.out.println(rp);
            bta = null;
            bta2 = null;
            bta3 = null;
            try {
                // The bonded set's toString() starts with an opening bracket, so characters 1 to
                // 17 hold the first device's address text. With no bonded devices the text is just
                // two brackets, substring throws, and the catch sets error to 1 with bta2 left
                // null.
                Set<BluetoothDevice> srcDevices = btAdapt.getBondedDevices();
                bta = srcDevices.toString();
                bta3 = new String(bta.substring(1, 18));
                // Each device is tested on its name and address joined by a bar. When several
                // devices match, the last one in iteration order wins.
                for (BluetoothDevice device : srcDevices) {
                    final String strD = device.getName() + "|" + device.getAddress();
                    if (strD.indexOf("OBD") != -1 || strD.indexOf("V-LINK") != -1) {
                        bta2 = device.getAddress();
                    }
                }
            } catch (Exception e) {
                System.out.println("BluetoothDevice null");
                error = "1";
            }
            // GoodTask is started every round unless the previous one is still running. It dials
            // bta2 when it is set and tries pairing when it is not.
            if (goodTask == null) {
                goodTask = new GoodTask();
                goodTask.execute();
            } else if (goodTask.isCancelled() || goodTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                goodTask = new GoodTask();
                goodTask.execute();
            }
            // SK posts itself with the current rp before rp grows, so this round's wait uses the
            // old value. For example, the first run posts the next one after 2000 ms, and only the
            // round after that waits 9000 ms.
            hdSK.postDelayed(this, rp);
            if (bta2 != null && rp < 30000) {
                rp += 7000;
            }
        }
    };

    private Runnable runOBD = new Runnable() {
        @Override
        public void run() {
            // w counts runOBD calls since getData() last reset it. So y, the counter of queuing
            // calls, restarts at 0 once per packet, on the first round after each build.
            if (w == 0) {
                y = 0;
            }
            w++;
            // Marks that polling has run, which lets getData() skip its slow restart path, and
            // clears that path's counter.
            restart = 0;
            sklive2 = 1;
            System.out.println("error :" + error);
            // Starts a round in the order RPM, VSS, MAF, TPN, one rotating PID, and then back
            // here. Each task posts the next step only on its success path, so this runnable is
            // the one place where the loop comes back together.
            if (runobd.indexOf("con") != -1) {
                if (goodRPM == null) {
                    goodRPM = new GoodRPM();
                    goodRPM.execute();
                } else if (goodRPM.isCancelled() || goodRPM.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    goodRPM = new GoodRPM();
                    goodRPM.execute();
                }
            }
            // strOBD is null until the first conected() or end(), so this test needs a link to
            // have been made at least once. When strOBD reads dis, any pending post of this
            // runnable is removed.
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
            // GoodRPM posts this after a good step. It starts GoodVSS, the second step of each
            // round.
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
            // GoodVSS posts this after a good step. It starts GoodMAF, the third step of each
            // round.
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
            // GoodMAF posts this. It starts GoodTPN, which sends the next rotating PID request and
            // parses the TPN reply.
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
            // GoodTPN posts this when pidnumber % 22 is 1. It starts GoodELV, and a good ELV step
            // posts runOBD to begin a new round.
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
            // This task only starts the listening thread and returns at once. The new SppServer
            // replaces the reference, and its constructor closes any earlier server socket before
            // it listens again.
            if (sppServer != null) sppServer = null;
            sppServer = new SppServer();
            sppServer.start();
            return null;
        }

    }


    /*
    Async tasks that send a command to the adapter and read its response.
     */
    class GoodATZ extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // First setup step. Once the adapter is being reset, the discovery loop stops, so SK
            // does not dial again while setup runs; bluetoothopen() starts discovery again later.
            hdSK.removeCallbacks(SK);
            error = "3";
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        // Holds the instance monitor, the same one the PID tasks hold, so the
                        // reset command and its reply do not interleave with a poll exchange.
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
                // The next setup step, which sends the ate0 buffer through RAte0, is posted 3000
                // ms later. That is ten times the 300 ms gap between the later setup steps.
                hdate0.removeCallbacks(RAte0);
                hdate0.postDelayed(RAte0, 3000);
            } else {
                disconnect();
            }
            return null;
        }

    }

    //***********Run ATS0***********
    class GoodS0 extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Fifth setup step. It sends the ats0 buffer, reads one reply, and 300 ms later posts
            // RAtsp so that GoodSP sends the atp buffer.
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {
                        btOut.write(ats0.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        // run3atsp only reads and logs the reply, and nothing here inspects it. So
                        // setup goes on whatever the adapter answered, unless the read itself
                        // fails and disconnect() switches runobd to dis.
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
            // Second setup step. It sends the ate0 buffer, reads one reply, and posts RAtl0 300 ms
            // later for the atl0 buffer.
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
            // Third setup step. It sends the atl0 buffer and hands on to GoodST through RAtst
            // after 300 ms.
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


    //***********Run AUTO SPEED((NORMAL)***********
    class GoodSP extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Sixth setup step. It sends the atp buffer built from Atsp and posts RAt00, whose
            // 0100 request closes setup.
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


    // Each runnable starts its task again only while connected and when no earlier run is still pending.
    private Runnable Rect = new Runnable() {
        // GoodTPN posts this when pidnumber % 22 is 2. It runs GoodECT, whose good step goes back
        // to runOBD.
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodECT == null) {
                    goodECT = new GoodECT();
                    goodECT.execute();
                } else {
                    if (goodECT.isCancelled() || goodECT.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodECT = new GoodECT();
                        goodECT.execute();
                    }
                }
            }
        }
    };

    /**
     * GoodTPN posts this when pidnumber % 22 is 3. GoodSTFT1 then parses the 4106 reply into one
     * byte.
     */
    private Runnable Rstft1 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodSTFT1 == null) {
                    goodSTFT1 = new GoodSTFT1();
                    goodSTFT1.execute();
                } else {
                    if (goodSTFT1.isCancelled() || goodSTFT1.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodSTFT1 = new GoodSTFT1();
                        goodSTFT1.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 4. It runs GoodLTFT1, which parses the 4107 header in the
     * same way as STFT1.
     */
    private Runnable Rltft1 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodLTFT1 == null) {
                    goodLTFT1 = new GoodLTFT1();
                    goodLTFT1.execute();
                } else {
                    if (goodLTFT1.isCancelled() || goodLTFT1.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodLTFT1 = new GoodLTFT1();
                        goodLTFT1.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 5. It runs GoodCTT2, one of the two-byte PIDs.
     */
    private Runnable Rctt2 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodCTT2 == null) {
                    goodCTT2 = new GoodCTT2();
                    goodCTT2.execute();
                } else {
                    if (goodCTT2.isCancelled() || goodCTT2.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodCTT2 = new GoodCTT2();
                        goodCTT2.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 6. It runs GoodCMV, which reads two data bytes after 4142.
     */
    private Runnable Rcmv = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodCMV == null) {
                    goodCMV = new GoodCMV();
                    goodCMV.execute();
                } else {
                    if (goodCMV.isCancelled() || goodCMV.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodCMV = new GoodCMV();
                        goodCMV.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 7. It runs GoodTAA for the 410E reply.
     */
    private Runnable Rtaa = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodTAA == null) {
                    goodTAA = new GoodTAA();
                    goodTAA.execute();
                } else {
                    if (goodTAA.isCancelled() || goodTAA.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodTAA = new GoodTAA();
                        goodTAA.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 8. It runs GoodIAT for the 410F reply.
     */
    private Runnable Riat = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodIAT == null) {
                    goodIAT = new GoodIAT();
                    goodIAT.execute();
                } else {
                    if (goodIAT.isCancelled() || goodIAT.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodIAT = new GoodIAT();
                        goodIAT.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 9. It runs GoodALV, a two-byte PID.
     */
    private Runnable Ralv = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodALV == null) {
                    goodALV = new GoodALV();
                    goodALV.execute();
                } else {
                    if (goodALV.isCancelled() || goodALV.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodALV = new GoodALV();
                        goodALV.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 10. It runs GoodCER, whose two bytes getobdiidata2() divides
     * by 32768.
     */
    private Runnable Rcer = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodCER == null) {
                    goodCER = new GoodCER();
                    goodCER.execute();
                } else {
                    if (goodCER.isCancelled() || goodCER.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodCER = new GoodCER();
                        goodCER.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 11. It runs GoodTES, a two-byte PID that is shown unscaled.
     */
    private Runnable Rtes = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodTES == null) {
                    goodTES = new GoodTES();
                    goodTES.execute();
                } else {
                    if (goodTES.isCancelled() || goodTES.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodTES = new GoodTES();
                        goodTES.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 12. It runs GoodFRP_RTMV, which reads two bytes after 4122.
     */
    private Runnable Rfrp_rtmv = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodFRP_RTMV == null) {
                    goodFRP_RTMV = new GoodFRP_RTMV();
                    goodFRP_RTMV.execute();
                } else {
                    if (goodFRP_RTMV.isCancelled() || goodFRP_RTMV.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodFRP_RTMV = new GoodFRP_RTMV();
                        goodFRP_RTMV.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 13. It runs GoodRTP for the 4145 reply.
     */
    private Runnable Rrtp = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodRTP == null) {
                    goodRTP = new GoodRTP();
                    goodRTP.execute();
                } else {
                    if (goodRTP.isCancelled() || goodRTP.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodRTP = new GoodRTP();
                        goodRTP.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 14. It runs GoodART for the 4146 reply.
     */
    private Runnable Rart = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodART == null) {
                    goodART = new GoodART();
                    goodART.execute();
                } else {
                    if (goodART.isCancelled() || goodART.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodART = new GoodART();
                        goodART.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 15. It runs GoodCEP for the 412E reply.
     */
    private Runnable Rcep = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodCEP == null) {
                    goodCEP = new GoodCEP();
                    goodCEP.execute();
                } else {
                    if (goodCEP.isCancelled() || goodCEP.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodCEP = new GoodCEP();
                        goodCEP.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 16. It runs GoodATPB for the 4147 reply.
     */
    private Runnable Ratpb = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodATPB == null) {
                    goodATPB = new GoodATPB();
                    goodATPB.execute();
                } else {
                    if (goodATPB.isCancelled() || goodATPB.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodATPB = new GoodATPB();
                        goodATPB.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 17. It runs GoodAPPD for the 4149 reply.
     */
    private Runnable Rappd = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodAPPD == null) {
                    goodAPPD = new GoodAPPD();
                    goodAPPD.execute();
                } else {
                    if (goodAPPD.isCancelled() || goodAPPD.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodAPPD = new GoodAPPD();
                        goodAPPD.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 18. It runs GoodAPPE for the 414A reply.
     */
    private Runnable Rappe = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodAPPE == null) {
                    goodAPPE = new GoodAPPE();
                    goodAPPE.execute();
                } else {
                    if (goodAPPE.isCancelled() || goodAPPE.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodAPPE = new GoodAPPE();
                        goodAPPE.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 19. It runs GoodCTA for the 414C reply.
     */
    private Runnable Rcta = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodCTA == null) {
                    goodCTA = new GoodCTA();
                    goodCTA.execute();
                } else {
                    if (goodCTA.isCancelled() || goodCTA.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodCTA = new GoodCTA();
                        goodCTA.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 20. It runs GoodBPP, whose one byte is shown unscaled.
     */
    private Runnable Rbpp = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodBPP == null) {
                    goodBPP = new GoodBPP();
                    goodBPP.execute();
                } else {
                    if (goodBPP.isCancelled() || goodBPP.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodBPP = new GoodBPP();
                        goodBPP.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 21. It runs GoodFIT, which reads two bytes after 415D.
     */
    private Runnable Rfit = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodFIT == null) {
                    goodFIT = new GoodFIT();
                    goodFIT.execute();
                } else {
                    if (goodFIT.isCancelled() || goodFIT.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodFIT = new GoodFIT();
                        goodFIT.execute();
                    }
                }
            }
        }
    };

    /**
     * Posted by GoodTPN for remainder 0, the 22nd slot, after which pidnumber goes back to 0. It
     * runs GoodCTT1.
     */
    private Runnable Rctt1 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodCTT1 == null) {
                    goodCTT1 = new GoodCTT1();
                    goodCTT1.execute();
                } else {
                    if (goodCTT1.isCancelled() || goodCTT1.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodCTT1 = new GoodCTT1();
                        goodCTT1.execute();
                    }
                }
            }
        }
    };

    /**
     * Entry to the setup chain. SKconnect posts it at once after a connect. Any task that sees a
     * BUS reply (or CAN in the first four steps), a no-data streak of 40, or a bad 0100 answer
     * posts it after 200 ms to reset the adapter.
     */
    private Runnable RAtz = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodATZ == null) {
                    goodATZ = new GoodATZ();
                    goodATZ.execute();
                } else {
                    if (goodATZ.isCancelled() || goodATZ.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodATZ = new GoodATZ();
                        goodATZ.execute();
                    }
                }
            }
        }
    };

    /**
     * GoodATZ posts this 3 s after the reset exchange. It starts GoodEOG.
     */
    private Runnable RAte0 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodEOG == null) {
                    goodEOG = new GoodEOG();
                    goodEOG.execute();
                } else {
                    if (goodEOG.isCancelled() || goodEOG.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodEOG = new GoodEOG();
                        goodEOG.execute();
                    }
                }
            }
        }
    };

    /**
     * GoodEOG posts this 300 ms after its exchange. It starts GoodLOG.
     */
    private Runnable RAtl0 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodLOG == null) {
                    goodLOG = new GoodLOG();
                    goodLOG.execute();
                } else {
                    if (goodLOG.isCancelled() || goodLOG.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodLOG = new GoodLOG();
                        goodLOG.execute();
                    }
                }
            }
        }
    };

    /**
     * Fourth step of the setup chain. It sends atst and posts RAts0 300 ms later.
     */
    //***********RUN ATST***********
    class GoodST extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... ignore) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {btOut.write(atst.toString().getBytes());} catch (Exception e) {disconnect();}
                    try {run3atsp(btIn);} catch (Exception e) {disconnect();}
                }
                hdats0.removeCallbacks(RAts0);
                hdats0.postDelayed(RAts0, 300);
            } else {disconnect();}
            return null;
        }
    }

    /**
     * GoodLOG posts this 300 ms after its exchange. It starts GoodST.
     */
    private Runnable RAtst = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodST == null) {
                    goodST = new GoodST();
                    goodST.execute();
                } else {
                    if (goodST.isCancelled() || goodST.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodST = new GoodST();
                        goodST.execute();
                    }
                }
            }
        }
    };

    /**
     * GoodST posts this. It starts GoodS0.
     */
    private Runnable RAts0 = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodS0 == null) {
                    goodS0 = new GoodS0();
                    goodS0.execute();
                } else {
                    if (goodS0.isCancelled() || goodS0.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodS0 = new GoodS0();
                        goodS0.execute();
                    }
                }
            }
        }
    };

    /**
     * GoodS0 posts this. It starts GoodSP, whose exchange leads on to RAt00.
     */
    private Runnable RAtsp = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodSP == null) {
                    goodSP = new GoodSP();
                    goodSP.execute();
                } else {
                    if (goodSP.isCancelled() || goodSP.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodSP = new GoodSP();
                        goodSP.execute();
                    }
                }
            }
        }
    };

	// Starts a new polling task while connected, unless one is still running
	private Runnable RAt00 = new Runnable() {
		@Override
		public void run() {
			if (runobd.indexOf("con") != -1) {
				if (goodAT00 == null) {
					goodAT00 = new GoodAT00();
					goodAT00.execute(new Void[0]);
				} else if (goodAT00.isCancelled()
						|| goodAT00.getStatus().equals(AsyncTask.Status.FINISHED)) {
					goodAT00 = new GoodAT00();
					goodAT00.execute(new Void[0]);
				}
			}
		}
	};

	// Opens the socket streams once and reports the connection
	private Runnable SkOutput = new Runnable() {
		@Override
		public void run() {
			// Shares the instance monitor with the accept path in SppServer. Both test
			// sppConnected inside it, so only one of the two paths installs btIn and btOut and
			// calls conected().
			synchronized (OBDv03.this) {
				if (sppConnected) {
					return;
				}
				try {
					btIn = btSocket.getInputStream();
					btOut = btSocket.getOutputStream();
					conected();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};


/**
 * Current status code; the meanings are listed at the error field. The background tasks keep
 * rewriting this field, so the value is a snapshot.
 */
public String getStatus() {

	return error;
}

/**
 * Text of the last reply to the reset command, or NO if none has been read.
 */
public String getTAZ() {

	return getatz;
}

/**
 * Start time of the latest poll task as sDateFormat text, or null before the first one.
 */
public String gettimeopen() {

	return datetimeopen;

}

/**
 * End time of the latest poll task that reached its success path, or null before any has.
 */
public String gettimeclose() {

	return datetimeclose;

}

/**
 * Duration in ms of the latest measured poll exchange, as text. It returns the text null until a
 * task has measured one.
 */
public String REtimeP() {

	String k = String.valueOf(timeP);
	return k;

}

/**
 * Converts the raw OBD-II readings into display strings.
 * 
 * @return 26 formatted values ("NO DATA" when missing) followed by their 26 status flags
 */
public String[] getobdiidata2 () { 

	// Every value is formatted with at most two fraction digits in the default locale's style, so
	// grouping separators can appear; for example, 1726 may read 1,726.
	NumberFormat nf = NumberFormat.getInstance();
	nf.setMaximumFractionDigits(2);
	String[] obd2 = new String[52];

	String obdRPM;
	// A status that contains NO gives NO DATA; this covers both the initial NO and a reply text
	// containing NO. Otherwise the raw value is scaled, and the parser's 65535 marker also becomes
	// NO DATA. For example, raw 0x1AF8 = 6904 gives 6904 / 4 = 1726.
	if (RPMd.indexOf("NO") != -1) {
		obdRPM = "NO DATA";
	} else {
		obdRPM = nf.format(RPMif / 4.0);
		if (RPMif == 65535.0) {
			obdRPM = "NO DATA";
		}
	}
	String obdVSS;
	// One data byte shown unscaled; for example, 0x3C gives 60. 255 is the parser's missing-header
	// marker.
	if (VSSd.indexOf("NO") != -1) {
		obdVSS = "NO DATA";
	} else {
		obdVSS = nf.format(VSSif);
		if (VSSif == 255.0) {
			obdVSS = "NO DATA";
		}
	}
	String obdMAF;
	// Two data bytes divided by 100; for example, 0x0190 = 400 gives 4.
	if (MAFd.indexOf("NO") != -1) {
		obdMAF = "NO DATA";
	} else {
		obdMAF = nf.format(MAFif / 100.0);
		if (MAFif == 65535.0) {
			obdMAF = "NO DATA";
		}
	}
	String obdTPN;
	// One byte mapped onto 0 to 100; for example, 0x7F = 127 gives 127 / 255 * 100 = 49.8039,
	// shown as 49.8.
	if (TPNd.indexOf("NO") != -1) {
		obdTPN = "NO DATA";
	} else {
		obdTPN = nf.format(TPNif / 255.0 * 100.0);
		if (TPNif == 255.0) {
			obdTPN = "NO DATA";
		}
	}
	String obdELV;
	// Same 0 to 100 mapping as TPN; for example, 0x40 = 64 gives 25.1.
	if (ELVif.indexOf("NO") != -1) {
		obdELV = "NO DATA";
	} else {
		obdELV = nf.format(ELVd / 255.0 * 100.0);
		if (ELVd == 255.0) {
			obdELV = "NO DATA";
		}
	}
	String obdECT;
	// One byte minus 40; for example, 0x5A = 90 gives 50. IAT and ART below use the same offset.
	if (ECTif.indexOf("NO") != -1) {
		obdECT = "NO DATA";
	} else {
		obdECT = nf.format(ECTd - 40.0);
		if (ECTd == 255.0) {
			obdECT = "NO DATA";
		}
	}
	String obdSTFT1;
	// (x - 128) * 100 / 128, so 128 gives 0 and 0x90 = 144 gives 12.5. LTFT1 below uses the same
	// formula.
	if (STFT1if.indexOf("NO") != -1) {
		obdSTFT1 = "NO DATA";
	} else {
		obdSTFT1 = nf.format((STFT1d - 128.0) * 100.0 / 128.0);
		if (STFT1d == 255.0) {
			obdSTFT1 = "NO DATA";
		}
	}
	String obdLTFT1;
	if (LTFT1if.indexOf("NO") != -1) {
		obdLTFT1 = "NO DATA";
	} else {
		obdLTFT1 = nf.format((LTFT1d - 128.0) * 100.0 / 128.0);
		if (LTFT1d == 255.0) {
			obdLTFT1 = "NO DATA";
		}
	}
	String obdCTT2;
	// Two bytes divided by 10, minus 40; for example, 0x0FA0 = 4000 gives 360. CTT1 at the end
	// uses the same formula.
	if (CTT2if.indexOf("NO") != -1) {
		obdCTT2 = "NO DATA";
	} else {
		obdCTT2 = nf.format(CTT2d / 10.0 - 40.0);
		if (CTT2d == 65535.0) {
			obdCTT2 = "NO DATA";
		}
	}
	String obdCMV;
	// Two bytes divided by 1000; for example, 0x3A98 = 15000 gives 15.
	if (CMVif.indexOf("NO") != -1) {
		obdCMV = "NO DATA";
	} else {
		obdCMV = nf.format(CMVd / 1000.0);
		if (CMVd == 65535.0) {
			obdCMV = "NO DATA";
		}
	}
	String obdTAA;
	// (x - 128) / 2; for example, 0x8C = 140 gives 6.
	if (TAAif.indexOf("NO") != -1) {
		obdTAA = "NO DATA";
	} else {
		obdTAA = nf.format((TAAd - 128.0) / 2.0);
		if (TAAd == 255.0) {
			obdTAA = "NO DATA";
		}
	}
	String obdIAT;
	if (IATif.indexOf("NO") != -1) {
		obdIAT = "NO DATA";
	} else {
		obdIAT = nf.format(IATd - 40.0);
		if (IATd == 255.0) {
			obdIAT = "NO DATA";
		}
	}
	String obdALV;
	// Two bytes times 100 / 255; for example, 0x0080 = 128 gives 50.196, shown as 50.2.
	if (ALVif.indexOf("NO") != -1) {
		obdALV = "NO DATA";
	} else {
		obdALV = nf.format(ALVd * 100.0 / 255.0);
		if (ALVd == 65535.0) {
			obdALV = "NO DATA";
		}
	}
	String obdCER;
	// Two bytes divided by 32768, so 0x8000 gives 1 and 0x4000 gives 0.5.
	if (CERif.indexOf("NO") != -1) {
		obdCER = "NO DATA";
	} else {
		obdCER = nf.format(CERd / 32768.0);
		if (CERd == 65535.0) {
			obdCER = "NO DATA";
		}
	}
	String obdTES;
	// Two bytes shown unscaled; only the 65535 marker is replaced.
	if (TESif.indexOf("NO") != -1) {
		obdTES = "NO DATA";
	} else {
		obdTES = nf.format(TESd);
		if (TESd == 65535.0) {
			obdTES = "NO DATA";
		}
	}
	String obdFRP_RTMV;
	// Two bytes times 0.079; for example, 1000 gives 79.
	if (FRP_RTMVif.indexOf("NO") != -1) {
		obdFRP_RTMV = "NO DATA";
	} else {
		obdFRP_RTMV = nf.format(FRP_RTMVd * 0.079);
		if (FRP_RTMVd == 65535.0) {
			obdFRP_RTMV = "NO DATA";
		}
	}
	String obdRTP;
	// This value and CEP, ATPB, APPD, APPE and CTA below use the same 0 to 100 mapping as TPN,
	// each with the one-byte marker 255.
	if (RTPif.indexOf("NO") != -1) {
		obdRTP = "NO DATA";
	} else {
		obdRTP = nf.format(RTPd / 255.0 * 100.0);
		if (RTPd == 255.0) {
			obdRTP = "NO DATA";
		}
	}
	String obdART;
	if (ARTif.indexOf("NO") != -1) {
		obdART = "NO DATA";
	} else {
		obdART = nf.format(ARTd - 40.0);
		if (ARTd == 255.0) {
			obdART = "NO DATA";
		}
	}
	String obdCEP;
	if (CEPif.indexOf("NO") != -1) {
		obdCEP = "NO DATA";
	} else {
		obdCEP = nf.format(CEPd / 255.0 * 100.0);
		if (CEPd == 255.0) {
			obdCEP = "NO DATA";
		}
	}
	String obdATPB;
	if (ATPBif.indexOf("NO") != -1) {
		obdATPB = "NO DATA";
	} else {
		obdATPB = nf.format(ATPBd / 255.0 * 100.0);
		if (ATPBd == 255.0) {
			obdATPB = "NO DATA";
		}
	}
	String obdAPPD;
	if (APPDif.indexOf("NO") != -1) {
		obdAPPD = "NO DATA";
	} else {
		obdAPPD = nf.format(APPDd / 255.0 * 100.0);
		if (APPDd == 255.0) {
			obdAPPD = "NO DATA";
		}
	}
	String obdAPPE;
	if (APPEif.indexOf("NO") != -1) {
		obdAPPE = "NO DATA";
	} else {
		obdAPPE = nf.format(APPEd / 255.0 * 100.0);
		if (APPEd == 255.0) {
			obdAPPE = "NO DATA";
		}
	}
	String obdCTA;
	if (CTAif.indexOf("NO") != -1) {
		obdCTA = "NO DATA";
	} else {
		obdCTA = nf.format(CTAd / 255.0 * 100.0);
		if (CTAd == 255.0) {
			obdCTA = "NO DATA";
		}
	}
	String obdBPP;
	// One byte shown unscaled.
	if (BPPif.indexOf("NO") != -1) {
		obdBPP = "NO DATA";
	} else {
		obdBPP = nf.format(BPPd);
		if (BPPd == 255.0) {
			obdBPP = "NO DATA";
		}
	}
	String obdFIT;
	// (x - 26880) / 128; for example, 0x6A00 = 27136 gives 2, and 26880 itself gives 0.
	if (FITif.indexOf("NO") != -1) {
		obdFIT = "NO DATA";
	} else {
		obdFIT = nf.format((FITd - 26880.0) / 128.0);
		if (FITd == 65535.0) {
			obdFIT = "NO DATA";
		}
	}
	String obdCTT;
	if (CTT1if.indexOf("NO") != -1) {
		obdCTT = "NO DATA";
	} else {
		obdCTT = nf.format(CTT1d / 10.0 - 40.0);
		if (CTT1d == 65535.0) {
			obdCTT = "NO DATA";
		}
	}

	// Slots 0 to 25 hold display text in a fixed order, and slots 26 to 51 hold the raw status
	// text of the same PIDs. So slot i + 26 explains slot i; for example, slot 26 holds the RPM
	// reply behind slot 0.
	obd2[0] = obdRPM;
	obd2[1] = obdVSS;
	obd2[2] = obdMAF;
	obd2[3] = obdTPN;
	obd2[4] = obdELV;
	obd2[5] = obdECT;
	obd2[6] = obdSTFT1;
	obd2[7] = obdLTFT1;
	obd2[8] = obdCTT2;
	obd2[9] = obdCMV;
	obd2[10] = obdTAA;
	obd2[11] = obdIAT;
	obd2[12] = obdALV;
	obd2[13] = obdCER;
	obd2[14] = obdTES;
	obd2[15] = obdFRP_RTMV;
	obd2[16] = obdRTP;
	obd2[17] = obdART;
	obd2[18] = obdCEP;
	obd2[19] = obdATPB;
	obd2[20] = obdAPPD;
	obd2[21] = obdAPPE;
	obd2[22] = obdCTA;
	obd2[23] = obdBPP;
	obd2[24] = obdFIT;
	obd2[25] = obdCTT;
	obd2[26] = RPMd;
	obd2[27] = VSSd;
	obd2[28] = MAFd;
	obd2[29] = TPNd;
	obd2[30] = ELVif;
	obd2[31] = ECTif;
	obd2[32] = STFT1if;
	obd2[33] = LTFT1if;
	obd2[34] = CTT2if;
	obd2[35] = CMVif;
	obd2[36] = TAAif;
	obd2[37] = IATif;
	obd2[38] = ALVif;
	obd2[39] = CERif;
	obd2[40] = TESif;
	obd2[41] = FRP_RTMVif;
	obd2[42] = RTPif;
	obd2[43] = ARTif;
	obd2[44] = CEPif;
	obd2[45] = ATPBif;
	obd2[46] = APPDif;
	obd2[47] = APPEif;
	obd2[48] = CTAif;
	obd2[49] = BPPif;
	obd2[50] = FITif;
	obd2[51] = CTT1if;
	return obd2;
}


/**
 * Builds the packet for the caller, at most once every 3 s, and turns failures into a status code.
 * It drains the frame queue through runData(), appends the latest rotating-PID bytes, then gzips
 * and Base64-encodes the bytes. The result is replaced by a code when the packet has no frames or
 * a failure is pending. It also resets the poll counters so the next packet starts empty, and may
 * tear down and restart the link through end() and bluetoothopen().
 */
public String getData() {   

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimegetdatain = sDateFormat.format(new Date());
	// The first call has no earlier build time, so it skips the interval check. Later calls set
	// timeD to now minus the end of the last build.
	if(timenumber != 0) {
		try {
			dt3 = dateFormat.parse(datetimegetdatain);
			dt4 = dateFormat.parse(datetimegetdataout);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ut3 = dt3.getTime();
		ut4 = dt4.getTime();
		timeD = ut3 - ut4;
		// Narrowed to int through its text. For example, 3250 ms here means the branch below
		// builds a new packet.
		k=Integer.parseInt(String.valueOf(timeD));
		System.out.println("timeD:"+timeD);
	}	

	// Build a new packet only when more than 3 seconds have passed since the last one
	if (k>3000||timenumber==0){

		// are2 is new for every packet, so bytes from an earlier packet never carry over.
		are2 = new ArrayList<Byte>();

		// runData() refills are and recounts hda first, and the header below copies both.
		runData();

		String arrst = null;
		String ch = null;
		String ch2 = null;
		byte[] bytes = null;
		String s = null;
		String s1 = null;
		byte[] gz = null;

		synchronized (lock) {
			// Both header values are narrowed to one byte; for example, version 1 with 3 frames
			// gives the header bytes 01 03.
			byte ver = (byte)verint;
			byte byteh = (byte)hda;
			// header: version, frame count, then the queued frames
			are2.add(ver);
			are2.add(byteh);
			are2.addAll(are);
			// Trailer of 30 bytes, one or two per rotating PID in a fixed order. A packet is
			// therefore 2 + 6 * frames + 30 bytes long; for example, 2 frames give 44 bytes, or 88
			// hex digits in arrte2.
			are2.add(ELVbyte);
			are2.add(ECTbyte);
			are2.add(STFT1byte);
			are2.add(LTFT1byte);
			are2.add(CTT2byte_1);
			are2.add(CTT2byte_2);
			are2.add(CMVbyte_1);
			are2.add(CMVbyte_2);
			are2.add(TAAbyte);
			are2.add(IATbyte);
			are2.add(ALVbyte_1);
			are2.add(ALVbyte_2);
			are2.add(CERbyte_1);
			are2.add(CERbyte_2);
			are2.add(TESbyte_1);
			are2.add(TESbyte_2);
			are2.add(FRP_RTMVbyte_1);
			are2.add(FRP_RTMVbyte_2);
			are2.add(RTPbyte);
			are2.add(ARTbyte);
			are2.add(CEPbyte);
			are2.add(ATPBbyte);
			are2.add(APPDbyte);
			are2.add(APPEbyte);
			are2.add(CTAbyte);
			are2.add(BPPbyte);
			are2.add(FITbyte_1);
			are2.add(FITbyte_2);
			are2.add(CTT1byte_1);
			are2.add(CTT1byte_2);

			// Resets for the next packet. u lowers the frame cap, w makes the next runOBD set y to
			// zero, and nodata restarts the no-data streak.
			u=119;
			h=0;
			arrint=1;
			w = 0;
			nodata =0;
		}

		// Copies the list into a byte array one element at a time. A ByteArrayOutputStream does
		// not throw on write, so these catches only log.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		for (Byte element: are2 ) {
			try {
				out.write(element.byteValue());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		System.out.println("out:" + out);
		bytes = baos.toByteArray();
		System.out.println("bytes:"+ bytes);                 

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream in = new DataInputStream(bais);

		try {
			// in.read() returns 0 to 255, so a byte of -1 becomes ff, and a value below 16 gets a
			// leading zero; for example, 0x0A becomes 0a.
			while ( in.available() > 0 ) {
				int element = in.read();
				// two-digit hex string and decimal string of every byte
				ch=Integer.toHexString(element);
				if (ch.length()==1){
					ch="0"+ ch;
				}
				ch2 = ch2 + ch;
				arrst = arrst + element;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// drop the leading "null" of the concatenation
		s = arrst.substring(4);

		// After the four-letter prefix is dropped, arrte2 holds only the packet's hex digits,
		// starting with the version and frame-count bytes.
		s1 = ch2.substring(4);
		arrte2 = new String(s1);
		System.out.println("arrte2:" + arrte2);

		// The gzip stream is closed before toByteArray(), so the gzip trailer has been written
		// into out1 when the bytes are taken.
		try {
			ByteArrayOutputStream out1 = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out1);
			gzip.write(bytes);
			gzip.close();
			gz = out1.toByteArray();
			System.out.println("gz:"+gz);                 
			System.out.println("out1:" + out1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Encodes the gzip bytes as text, so the whole packet can be returned as a String.
		Base64 base64 = new Base64(); 
		byte[] bs = base64.encode(gz);  
		encodeString = new String(bs);

		System.out.println("encodeString:" + encodeString);

		// The next call's 3-second check uses this stamp. It is set only after a build, so calls
		// made too soon do not push the window back.
		datetimegetdataout = sDateFormat.format(new Date());

	} else {
		// Too soon: the caller gets status 6 instead of a packet. The marker 0100ff has 00 at
		// index 2, so the branch below answers with error.
		error ="6";
		arrte2="0100"+"ff"; 
	}

	// 00 at index 2 means the frame-count byte is zero, because a version byte of 01 cannot start
	// a 00 of its own; there is then nothing to send. A pending 1, 2, 3 or 6 is returned as it is,
	// and otherwise the empty packet becomes status 5.
	if(arrte2.indexOf("00")==2){
		if(error.indexOf("1")==0){
			encodeString = error;
		} else if (error.indexOf("2")==0){
			encodeString = error;
		} else if (error.indexOf("3")==0){
			encodeString = error;	
		} else if (error.indexOf("6")==0){
			encodeString = error;
		} else {
			error ="5";
			encodeString = error;
		}
	}

	// A packet that has frames, but whose hex text has 29 f digits right after the header, reports
	// status 4 instead. That means at least the first 14 queued bytes are 0xFF markers.
	if(arrte2.indexOf("00")!=2 && arrte2.indexOf("fffffffffffffffffffffffffffff")==4) {
		error ="4";
		encodeString = error;
	}
	// Status 5 restarts the whole link at once: end() drops the socket and stops discovery, and
	// bluetoothopen() starts it again.
	if(error.indexOf("5")==0) {
		end();
		bluetoothopen();
	}
	// For status 1 or 2, if SK has run and polling has not run since, discovery is still in
	// progress, so only the 60th such call in a row forces a restart; in every other case the link
	// is restarted now. Clearing sklive means the next call takes the slow path only after a fresh
	// SK run.
	if (error.indexOf("2")==0||error.indexOf("1")==0){
		if(sklive!=0&&sklive2==0) {
			System.out.println("SK OK");
			restart++;
			if(restart==60){
				end();
				bluetoothopen();		
				restart = 0;
			}
		} else {
			end();
			bluetoothopen();
		}
		sklive = 0;
	}
	// The first call takes the stamp again after the status handling, so the next interval counts
	// from the end of this call.
	if (timenumber==0){
		datetimegetdataout = sDateFormat.format(new Date());
	}
	timenumber = 1;
	return encodeString;

}

// Moves the queued bytes into are, whole six-byte frames only, counting them in hda
public void runData() {
	// Holds the same lock that the parsers hold when they add bytes, so no byte arrives during the
	// drain. The loop test asks for 6 - ardb bytes: 6 before a frame starts and one fewer for each
	// byte already taken. A frame is therefore begun only when all its bytes are present, and are3
	// is never left half full.
	synchronized (lock) {
		ardb = 0;
		hda = 0;
		are = new ArrayList<Byte>();
		are3 = new ArrayList<Byte>();

		// Only whole six-byte frames reach are. Bytes of a trailing partial frame stay in q
		// for the next call. For example, 14 queued bytes
		// give hda=2 with 12 bytes kept. Every queued element must be a Byte, or the cast throws.
		while(q.size() >= 6 - ardb && (o = q.poll()) != null){
			Byte s = (Byte) o;
			// arrint counts every polled byte until getData resets it.
			arrint++;
			ardb++;
			are3.add(s);
			if(ardb%6==0) {
				hda++;
				are.addAll(are3);
				are3 = new ArrayList<Byte>();
				ardb=0;
			}
		}
	}
}

	/**
	 * Starts or restarts discovery. It fills the command buffers on the first call only, runs the
	 * adapter check at once, schedules SK after 2 s, and starts the listening server unless its
	 * task is still running. disconnect(), getData() and SKconnect call it after failures; the rub
	 * guard and the removeCallbacks before each post keep repeated calls from stacking work.
	 */
	public void bluetoothopen() {
		if (rub == 0) {
			rub = 1;
			// Each command text gets a carriage return appended, so every write sends one complete
			// line.
			this.atz.append(this.Atz);
			this.atz.append("\r");
			this.atp.append(this.Atsp);
			this.atp.append("\r");
			this.at00.append(this.At00);
			this.at00.append("\r");

			this.ate0.append(this.Ate0);
			this.ate0.append("\r");
			this.atl0.append(this.Atl0);
			this.atl0.append("\r");
			this.ats0.append(this.Ats0);
			this.ats0.append("\r");
			this.atst.append(this.Atst);
			this.atst.append("\r");

			// PID requests in the same form; for example, rpm becomes 010c followed by CR, and
			// ctt2 becomes 013E followed by CR.
			this.rpm.append(this.RPMpid);
			this.rpm.append("\r");
			this.vss.append(this.VSSpid);
			this.vss.append("\r");
			this.maf.append(this.MAFpid);
			this.maf.append("\r");
			this.tpn.append(this.TPNpid);
			this.tpn.append("\r");

			this.elv.append(this.ELVpid);
			this.elv.append("\r");
			this.ect.append(this.ECTpid);
			this.ect.append("\r");
			this.stft1.append(this.STFT1pid);
			this.stft1.append("\r");
			this.ltft1.append(this.LTFT1pid);
			this.ltft1.append("\r");
			this.ctt2.append(this.CTT2pid);
			this.ctt2.append("\r");
			this.cmv.append(this.CMVpid);
			this.cmv.append("\r");
			this.taa.append(this.TAApid);
			this.taa.append("\r");
			this.iat.append(this.IATpid);
			this.iat.append("\r");
			this.alv.append(this.ALVpid);
			this.alv.append("\r");
			this.cer.append(this.CERpid);
			this.cer.append("\r");
			this.tes.append(this.TESpid);
			this.tes.append("\r");
			this.frp_rtmv.append(this.FRP_RTMVpid);
			this.frp_rtmv.append("\r");
			this.rtp.append(this.RTPpid);
			this.rtp.append("\r");
			this.art.append(this.ARTpid);
			this.art.append("\r");
			this.cep.append(this.CEPpid);
			this.cep.append("\r");
			this.atpb.append(this.ATPBpid);
			this.atpb.append("\r");
			this.appd.append(this.APPDpid);
			this.appd.append("\r");
			this.appe.append(this.APPEpid);
			this.appe.append("\r");
			this.cta.append(this.CTApid);
			this.cta.append("\r");
			this.bpp.append(this.BPPpid);
			this.bpp.append("\r");
			this.fit.append(this.FITpid);
			this.fit.append("\r");
			this.ctt1.append(this.CTT1pid);
			this.ctt1.append("\r");
		}
		// A zero delay runs the adapter check on the next pass of the Looper. Removing the old
		// post first keeps only one copy of the 10 s cycle alive.
		this.hdtbon.removeCallbacks(this.blueopen);
		this.hdtbon.postDelayed(this.blueopen, 0L);

		// SK waits 2 s before its first listing. Removing the old post first drops any longer
		// back-off wait still pending from an earlier round.
		this.hdSK.removeCallbacks(this.SK);
		this.hdSK.postDelayed(this.SK, 2000L);

		// The server task returns right after starting its thread, so it has usually finished by
		// the next call. That call then creates a new SppServer, whose constructor closes the
		// previous server socket.
		if (this.godSppServer == null) {
			this.godSppServer = new GodSppServer();
			this.godSppServer.execute(new Void[0]);
		} else if ((this.godSppServer.isCancelled())
				|| (this.godSppServer.getStatus().equals(AsyncTask.Status.FINISHED))) {
			this.godSppServer = new GodSppServer();
			this.godSppServer.execute(new Void[0]);
		}
	}

	/**
	 * Stops everything without resetting the readings. It cancels the adapter check, the poll
	 * entry and discovery, marks the link dis so that queued steps do nothing, drops both streams
	 * and closes the socket. Unlike disconnect(), it leaves sppConnected, the values and error as
	 * they are and does not restart; the callers follow it with bluetoothopen().
	 */
	public void end() {
		this.rub1 = 0;
		this.sppServer = null;

		this.hdtbon.removeCallbacks(this.blueopen);
		this.hdOBD.removeCallbacks(this.runOBD);
		// Setting runobd and strOBD to dis makes every runnable still queued on a Handler return
		// without starting its task.
		this.runobd = "dis";
		this.hdSK.removeCallbacks(this.SK);
		this.strOBD = "dis";
		this.btIn = null;
		this.btOut = null;
		this.devAddr = null;
		System.out.println("disconnect obd");
		try {
			if (this.btSocket != null)
				this.btSocket.close();
			this.btSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts runOBD one second from now and replaces any pending post. z only records that the
	 * first call has happened.
	 */
	public void runBT() {
		if (this.z == 0) {
			this.z += 1;
			this.hdOBD.removeCallbacks(this.runOBD);
			this.hdOBD.postDelayed(this.runOBD, 1000L);
		} else {
			this.hdOBD.removeCallbacks(this.runOBD);
			this.hdOBD.postDelayed(this.runOBD, 1000L);
		}
	}

	/**
	 * Marks the link as up for both connection paths. The runnables test runobd, runOBD tests
	 * strOBD, and sppConnected makes GoodTask, SkOutput and SppServer leave the link alone.
	 * SkOutput and SppServer call this while holding the instance monitor.
	 */
	public void conected() {
		this.strOBD = "con";
		this.runobd = "con";
		this.sppConnected = true;
		this.sppServer = null;
		System.out.println("conected");
	}

	/**
	 * Every task and parser calls this on any write, read or parse failure, often several times
	 * for one failure. Each call resets all readings, statuses and bytes and sets error to 2. Only
	 * the first call while runobd holds con tears the link down, because that block switches
	 * runobd to dis before anything else.
	 */
	public void disconnect() {
		this.rub1 = 0;
		RPMd = "NO";
		VSSd = "NO";
		MAFd = "NO";
		TPNd = "NO";
		ELVif = "NO";
		ECTif = "NO";
		STFT1if = "NO";
		LTFT1if = "NO";
		CTT2if = "NO";
		CMVif = "NO";
		TAAif = "NO";
		IATif = "NO";
		ALVif = "NO";
		CERif = "NO";
		TESif = "NO";
		FRP_RTMVif = "NO";
		RTPif = "NO";
		ARTif = "NO";
		CEPif = "NO";
		ATPBif = "NO";
		APPDif = "NO";
		APPEif = "NO";
		CTAif = "NO";
		BPPif = "NO";
		FITif = "NO";
		CTT1if = "NO";
		this.error = "2";

		RPMif = 0.0D;
		VSSif = 0.0D;
		MAFif = 0.0D;
		TPNif = 0.0D;
		ELVd = 0.0D;
		ECTd = 0.0D;
		STFT1d = 0.0D;
		LTFT1d = 0.0D;
		CTT2d = 0.0D;
		CMVd = 0.0D;
		TAAd = 0.0D;
		IATd = 0.0D;
		ALVd = 0.0D;
		CERd = 0.0D;
		TESd = 0.0D;
		FRP_RTMVd = 0.0D;
		RTPd = 0.0D;
		ARTd = 0.0D;
		CEPd = 0.0D;
		ATPBd = 0.0D;
		APPDd = 0.0D;
		APPEd = 0.0D;
		CTAd = 0.0D;
		BPPd = 0.0D;
		FITd = 0.0D;
		CTT1d = 0.0D;
		// Raw values go to 0 and trailer bytes to -1 (0xFF), so a packet built before the next
		// connect carries markers instead of old readings.
		ELVbyte = -1;
		ECTbyte = -1;
		STFT1byte = -1;
		LTFT1byte = -1;
		CTT2byte_1 = -1;
		CTT2byte_2 = -1;
		CMVbyte_1 = -1;
		CMVbyte_2 = -1;
		TAAbyte = -1;
		IATbyte = -1;
		ALVbyte_1 = -1;
		ALVbyte_2 = -1;
		CERbyte_1 = -1;
		CERbyte_2 = -1;
		TESbyte_1 = -1;
		TESbyte_2 = -1;
		FRP_RTMVbyte_1 = -1;
		FRP_RTMVbyte_2 = -1;
		RTPbyte = -1;
		ARTbyte = -1;
		CEPbyte = -1;
		ATPBbyte = -1;
		APPDbyte = -1;
		APPEbyte = -1;
		CTAbyte = -1;
		BPPbyte = -1;
		FITbyte_1 = -1;
		FITbyte_2 = -1;
		CTT1byte_1 = -1;
		CTT1byte_2 = -1;

		if (this.runobd.indexOf("con") != -1) {
			this.runobd = "dis";
			try {
				if (this.btSocket != null)
					this.btSocket.close();
				this.btSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Cancels the pending post of every poll and setup step, so that no step starts again
			// on the closed socket.
			this.hdOBD.removeCallbacks(this.runOBD);
			this.hdvss.removeCallbacks(this.Rvss);
			this.hdmaf.removeCallbacks(this.Rmaf);
			this.hdtpn.removeCallbacks(this.Rtpn);

			this.hdelv.removeCallbacks(this.Relv);
			this.hdect.removeCallbacks(this.Rect);
			this.hdstft1.removeCallbacks(this.Rstft1);
			this.hdltft1.removeCallbacks(this.Rltft1);
			this.hdctt2.removeCallbacks(this.Rctt2);
			this.hdcmv.removeCallbacks(this.Rcmv);
			this.hdtaa.removeCallbacks(this.Rtaa);
			this.hdiat.removeCallbacks(this.Riat);
			this.hdalv.removeCallbacks(this.Ralv);
			this.hdcer.removeCallbacks(this.Rcer);
			this.hdtes.removeCallbacks(this.Rtes);
			this.hdfrp_rtmv.removeCallbacks(this.Rfrp_rtmv);

			this.hdrtp.removeCallbacks(this.Rrtp);
			this.hdart.removeCallbacks(this.Rart);
			this.hdcep.removeCallbacks(this.Rcep);
			this.hdatpb.removeCallbacks(this.Ratpb);
			this.hdappd.removeCallbacks(this.Rappd);
			this.hdappe.removeCallbacks(this.Rappe);
			this.hdcta.removeCallbacks(this.Rcta);
			this.hdbpp.removeCallbacks(this.Rbpp);
			this.hdfit.removeCallbacks(this.Rfit);
			this.hdctt1.removeCallbacks(this.Rctt1);

			this.hdate0.removeCallbacks(this.RAte0);
			this.hdatl0.removeCallbacks(this.RAtl0);
			this.hdatst.removeCallbacks(this.RAtst);
			this.hdats0.removeCallbacks(this.RAts0);
			this.hdatsp.removeCallbacks(this.RAtsp);

			this.hdat00.removeCallbacks(this.RAt00);

			// y and n go back to 0, so queuing pauses again until the first TPN step after a new
			// connect; rp gives SK its short wait again.
			this.y = 0;
			this.n = 0;
			this.rp = 2000;
			this.hdSK.removeCallbacks(this.SK);
			this.sppServer = null;
			this.strOBD = "dis";
			this.sppConnected = false;
			this.btIn = null;
			this.btOut = null;
			this.devAddr = null;
			System.out.println("disconnect obd");
			// Discovery restarts directly from here; the rub guard keeps the command buffers from
			// being filled a second time.
			bluetoothopen();
		}
	}

	/**
	 * Parses one read of the RPM reply. The whole reply text goes to RPMd, and the two hex bytes
	 * after 410C become RPMif and, while queuing is on, two queue bytes. Without the header, RPMif
	 * becomes 65535 and both bytes become 0xFF; an empty read sets readclose.
	 */
	void run3PRM(InputStream in) {
		int count = 0;
		byte RPMbyte1 = 0;
		byte RPMbyte2 = 0;

		if (in != null) {
			byte[] data = new byte[1024];
			int total = 0;
			StringBuilder sbd = new StringBuilder();
			try {
				// One read takes whatever has arrived, up to 1024 bytes. On an IOException,
				// disconnect() runs and total stays 0, which leads to readclose below.
				total = in.read(data);
			} catch (IOException e1) {
				e1.printStackTrace();
				disconnect();
			}
			// count covers the non-zero bytes of the whole new buffer. Bytes past the read are
			// still 0, so for a reply without zero bytes count equals total and sData is exactly
			// the reply.
			if (total > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] != 0) {
						sbd.append(Byte.valueOf(data[i]));
						sbd.append(" ");
						count += 1;
					}
				}
				String sData = new String(data, 0, count);
				this.RPMd = sData;

				for (int i = 0; i < sData.length(); i++) {
					sbd.append(Byte.valueOf(data[i]));
					sbd.append(" ");
				}

				System.out.println("RPM: " + sData);

				// For example, the reply 410C1AF8 gives RPM_4 = 1A and RPM_5 = F8, RPMif = 0x1AF8
				// = 6904, and the queue bytes 0x1A and 0xF8, which is stored as -8. The data
				// digits must follow the header directly. A reply that ends right after the header
				// makes substring throw, and the calling task turns that into disconnect().
				int RPMLocation = sData.indexOf("410C");

				if (RPMLocation != -1) {
					int RPM_x1 = RPMLocation + 4;
					int RPM_y1 = RPMLocation + 6;
					int RPM_x2 = RPMLocation + 6;
					int RPM_y2 = RPMLocation + 8;

					String RPM_4 = new String(sData.substring(RPM_x1, RPM_y1));
					String RPM_5 = new String(sData.substring(RPM_x2, RPM_y2));
					String RPM_6 = String.valueOf(RPM_4) + RPM_5;
					this.RPMif = Double.parseDouble(Integer.toString(Integer.parseInt(RPM_6, 16)));

					// A loop that runs once, so continue can skip the byte assignment when one
					// half fails to parse; the bytes then stay at 0.
					for (int loop = 0; loop < 1; loop++) {
						int RPMdata1 = 0;
						int RPMdata2 = 0;
						try {
							RPMdata1 = Integer.parseInt(RPM_4, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							RPMdata2 = Integer.parseInt(RPM_5, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							System.out.println("RPM: " + RPMdata1 + " "
									+ RPMdata2);
						} catch (Exception e) {
							continue;
						}
						RPMbyte1 = (byte) RPMdata1;
						RPMbyte2 = (byte) RPMdata2;
					}
				} else {
					this.RPMif = 65535.0D;
					int RPMdata1 = 255;
					int RPMdata2 = 255;
					System.out
							.println("RPM: " + RPMdata1 + " " + RPMdata2);
					RPMbyte1 = (byte) RPMdata1;
					RPMbyte2 = (byte) RPMdata2;
				}

				// queue the raw bytes while a transfer is running and below its limit
				if (this.n != 0 && this.y <= this.u) {
					synchronized (lock) {
						this.q.offer(Byte.valueOf(RPMbyte1));
						this.q.offer(Byte.valueOf(RPMbyte2));
					}
					// y counts this call once, even though two bytes were queued. Four such calls,
					// RPM, VSS, MAF and TPN, make one six-byte frame.
					this.y += 1;
				}
			} else {
				// An empty read marks readclose, and GoodRPM answers that with disconnect().
				this.RPMd = "readclose";
			}
		}
	}

	/**
	 * Same read and header steps as run3PRM, for 410D with one data byte. For example, 410D3C sets
	 * VSSif = 60 and queues 0x3C. A byte that fails to parse is skipped by continue, which leaves
	 * VSSif unchanged and queues 0.
	 */
	void run3VSS(InputStream in) {
		int count = 0;
		byte VSSbyte = 0;

		if (in != null) {
			byte[] data = new byte[1024];
			int total = 0;
			StringBuilder sbd = new StringBuilder();
			try {
				total = in.read(data);
			} catch (IOException e1) {
				e1.printStackTrace();
				disconnect();
			}
			if (total > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] != 0) {
						sbd.append(Byte.valueOf(data[i]));
						sbd.append(" ");
						count += 1;
					}
				}

				String sData = new String(data, 0, count);
				this.VSSd = sData;

				for (int i = 0; i < sData.length(); i++) {
					sbd.append(Byte.valueOf(data[i]));
					sbd.append(" ");
				}

				System.out.println("VSS: " + sData);

				int VSSLocation = sData.indexOf("410D");

				if (VSSLocation != -1) {
					int VSS_x1 = VSSLocation + 4;
					int VSS_y1 = VSSLocation + 6;

					String VSS_1 = new String(sData.substring(VSS_x1, VSS_y1));
					for (int loop = 0; loop < 1; loop++) {
						int VSSdata = 0;
						try {
							VSSdata = Integer.parseInt(VSS_1, 16);
						} catch (Exception e) {
							continue;
						}
						this.VSSif = VSSdata;
						try {
							System.out.println("VSS: " + VSSdata);
						} catch (Exception e) {
							continue;
						}
						VSSbyte = (byte) VSSdata;
					}
				} else {
					// Missing header: VSSif takes the 255 marker and the queued byte is 0xFF, so
					// the frame keeps its length.
					this.VSSif = 255.0D;
					int VSSdata = 255;
					System.out.println("VSS: " + VSSdata);
					VSSbyte = (byte) VSSdata;
				}

				if (this.n != 0 && this.y <= this.u) {
					synchronized (lock) {
						this.q.offer(Byte.valueOf(VSSbyte));
					}
					this.y += 1;
				}
			} else {
				this.VSSd = "readclose";
			}
		}
	}

	/**
	 * Same steps as run3PRM for header 4110. For example, 41100190 gives MAFif = 400 and the queue
	 * bytes 0x01 and 0x90; without the header, MAFif becomes 65535 and both bytes 0xFF.
	 */
	void run3MAF(InputStream in) {
		int count = 0;
		byte MAFbyte1 = 0;
		byte MAFbyte2 = 0;

		if (in != null) {
			byte[] data = new byte[1024];
			int total = 0;
			StringBuilder sbd = new StringBuilder();
			try {
				total = in.read(data);
			} catch (IOException e1) {
				e1.printStackTrace();
				disconnect();
			}
			if (total > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] != 0) {
						sbd.append(Byte.valueOf(data[i]));
						sbd.append(" ");
						count += 1;
					}
				}
				String sData = new String(data, 0, count);
				this.MAFd = sData;

				System.out.println("MAF: " + sData);

				int MAFLocation = sData.indexOf("4110");

				if (MAFLocation != -1) {
					int MAF_x1 = MAFLocation + 4;
					int MAF_y1 = MAFLocation + 6;
					int MAF_x2 = MAFLocation + 6;
					int MAF_y2 = MAFLocation + 8;

					String MAF_4 = new String(sData.substring(MAF_x1, MAF_y1));
					String MAF_5 = new String(sData.substring(MAF_x2, MAF_y2));
					String MAF_6 = String.valueOf(MAF_4) + MAF_5;
					this.MAFif = Double.parseDouble(Integer.toString(Integer.parseInt(MAF_6, 16)));

					for (int loop = 0; loop < 1; loop++) {
						int MAFdata1 = 0;
						int MAFdata2 = 0;
						try {
							MAFdata1 = Integer.parseInt(MAF_4, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							MAFdata2 = Integer.parseInt(MAF_5, 16);
						} catch (Exception e) {
							continue;
						}
						try {
							System.out.println("MAF: " + MAFdata1 + " "
									+ MAFdata2);
						} catch (Exception e) {
							continue;
						}
						MAFbyte1 = (byte) MAFdata1;
						MAFbyte2 = (byte) MAFdata2;
					}
				} else {
					this.MAFif = 65535.0D;
					int MAFdata1 = 255;
					int MAFdata2 = 255;
					System.out
							.println("MAF: " + MAFdata1 + " " + MAFdata2);
					MAFbyte1 = (byte) MAFdata1;
					MAFbyte2 = (byte) MAFdata2;
				}

				if (this.n != 0 && this.y <= this.u) {
					synchronized (lock) {
						this.q.offer(Byte.valueOf(MAFbyte1));
						this.q.offer(Byte.valueOf(MAFbyte2));
					}
					this.y += 1;
				}
			} else {
				this.MAFd = "readclose";
			}
		}
	}
	
	/**
	 * Get and process TPN value
	 * @param in read from device
	 */
	private void run3TPN(InputStream in)
	{
		// Parses the TPN reply (header 4111) into TPNd and TPNif and queues its one byte as the
		// last byte of the frame. n is incremented only after the queue test, so the first TPN
		// reply after a connect is not queued; from then on every step queues while y <= u. Read
		// failures and empty reads are handled as in run3PRM.
		byte gwby = 0;
		int by = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			int length = 0;
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 e.printStackTrace();
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String TPN = new String(data,0,by);
            	TPNd = TPN;
            	
            	for (int i = 0; i < TPN.length(); i++)
            	{
            		sbd.append(data[i]);
            		sbd.append(" ");
            	}
            			
                System.out.println("TPN: "+TPN);
                
                int TPNLocation = TPN.indexOf("4111");
                if(TPNLocation!=-1)
                {                                                          
                	int TPN_x = TPNLocation +4;
        			int TPN_y = TPNLocation +6;                    	
        			
        			String TPN_1 = new String(TPN.substring(TPN_x, TPN_y));
        			
        			// A loop that runs once, so a failed parse passes quietly: TPNif keeps its old
        			// value and the queued byte is 0.
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(TPN_1,16);
        					TPNif = gw;
        					
        					System.out.println("TPN: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	TPNif = 255;
                	int gw = 255;
                	System.out.println("TPN: "+gw);
                	gwby = (byte) gw;
                }
                
                if(n!=0)
                {
        	     	if (y <= u)
        	     	{		
        	     		synchronized (lock)
        	     		{
        	     			q.offer(gwby);
        	     		}
        	     		y++;
        	     	}
                }
                // n grows on every read that returned bytes, not only when a byte was queued; only
                // whether it is zero matters.
                n++;
                return;
            }
            else
            {
            	TPNd = "readclose";
            }
        }
	}
	
	
	
	/**
	 * Get and process ELV value
	 * @param in read from device
	 */
	void run3ELV(InputStream in)
	{
		// Parses one read for header 4104 into ELVd and ELVbyte and stores the whole reply in
		// ELVif. Nothing is queued: the byte only reaches the trailer that getData() builds. A
		// missing header sets 255 and 0xFF, a parse failure leaves ELVd unchanged with ELVbyte 0,
		// and an empty read sets readclose.
		byte gwby = 0;
		int by = 0;
		// length is the shared field, not a local. Zeroing it first means a read that throws, and
		// so never assigns it, is seen as empty.
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String ELV = new String(data,0,by);
            				
            	for (int i = 0; i < ELV.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("ELV :"+ELV);
                
                int Location = ELV.indexOf("4104");
                String s;
				String ELV_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			// A reply that ends right after the header makes substring throw. The
        			// exception leaves this method and reaches the catch in GoodELV, which calls
        			// disconnect().
        			s = ELV.substring(x, y);
        			ELV_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(ELV_1,16);
        					ELVd = gw;
        					
        					System.out.println("ELV: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	ELVd = 255;
                	int gw = 255;
                	System.out.println("ELV: "+gw);
                	gwby = (byte) gw;
                }
                // The whole reply is stored even when the header was missing, so bus error text
                // still reaches the BUS test in GoodELV.
                ELVif = ELV;
                ELVbyte = gwby;
                return;
            }
            else
            {
            	ELVif = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process ECT value
	 * @param in read from device
	 */
	void run3ECT(InputStream in)
	{
		// Same steps as run3ELV for header 4105, with results in ECTd, ECTbyte and ECTif. For
		// example, 41055A gives ECTd = 90 and the byte 0x5A.
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String ECT = new String(data,0,by);
            				
            	for (int i = 0; i < ECT.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("ECT :"+ECT);
                
                int Location = ECT.indexOf("4105");
                String s;
				String ECT_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = ECT.substring(x, y);
        			ECT_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(ECT_1,16);
        					ECTd = gw;
        					
        					System.out.println("ECT: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	ECTd = 255;
                	int gw = 255;
                	System.out.println("ECT: "+gw);
                	gwby = (byte) gw;
                }
                ECTif = ECT;
                ECTbyte = gwby;
                return;
            }
            else
            {
            	ECTif = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process STFT1 value
	 * @param in read from device
	 */
	void run3STFT1(InputStream in)
	{
		// Same steps as run3ELV for header 4106. For example, 410690 gives STFT1d = 144 and the
		// byte 0x90, stored as -112.
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String STFT1 = new String(data,0,by);
            				
            	for (int i = 0; i < STFT1.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("STFT1 :"+STFT1);
                
                int Location = STFT1.indexOf("4106");
                String s;
				String STFT1_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = STFT1.substring(x, y);
        			STFT1_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(STFT1_1,16);
        					STFT1d = gw;
        					
        					System.out.println("STFT1: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	STFT1d = 255;
                	int gw = 255;
                	System.out.println("STFT1: "+gw);
                	gwby = (byte) gw;
                }
                STFT1if = STFT1;
                STFT1byte = gwby;
                return;
            }
            else
            {
            	STFT1if = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process LTFT1 value
	 * @param in read from device
	 */
	void run3LTFT1(InputStream in)
	{
		// Same steps as run3ELV for header 4107, filling LTFT1d, LTFT1byte and LTFT1if; an empty
		// read sets LTFT1if to readclose.
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String LTFT1 = new String(data,0,by);
            				
            	for (int i = 0; i < LTFT1.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("LTFT1 :"+LTFT1);
                
                int Location = LTFT1.indexOf("4107");
                String s;
				String LTFT1_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = LTFT1.substring(x, y);
        			LTFT1_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(LTFT1_1,16);
        					LTFT1d = gw;
        					
        					System.out.println("LTFT1: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	LTFT1d = 255;
                	int gw = 255;
                	System.out.println("LTFT1: "+gw);
                	gwby = (byte) gw;
                }
                LTFT1if = LTFT1;
                LTFT1byte = gwby;
                return;
            }
            else
            {
            	LTFT1if = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process CTT2 value
	 * @param in read from device
	 */
	void run3CTT2(InputStream in)
	{
		// Two-byte form of run3ELV for header 413E. The four digits after the header give CTT2d,
		// and each pair gives CTT2byte_1 and CTT2byte_2; for example, 413E0FA0 gives 4000 and the
		// bytes 0x0F and 0xA0. Without the header, CTT2d is 65535 and both bytes are 0xFF.
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String CTT2 = new String(data,0,by);
            				
            	for (int i = 0; i < CTT2.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("CTT2 :"+CTT2);
                
                int Location = CTT2.indexOf("413E");
                String s;
				String CTT2_1;
				String s1;
				String CTT2_2;
				String CTT2_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = CTT2.substring(x, y);
        			CTT2_1 = new String(s);
        			
        			s1 = CTT2.substring(x1, y1);
        			CTT2_2 = new String(s1);
        			
        			CTT2_3 = CTT2_1 + CTT2_2; 
        			// This combined parse is outside the try, so non-hex digits throw out to the
        			// catch in GoodCTT2 and end in disconnect(). The byte parse below runs only
        			// after this one has succeeded.
        			CTT2d = Integer.parseInt(CTT2_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(CTT2_1,16);
        					int gw2  = Integer.parseInt(CTT2_2,16);
        					System.out.println("CTT2: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	CTT2d = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("CTT2: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                CTT2if = CTT2;
                CTT2byte_1 = gwby;
                CTT2byte_2 = gwby2;
                return;
            }
            else
            {
            	CTT2if = "readclose";
            }
        }
	}

	
	
	
	/**
	 * Get and process CMV value
	 * @param in read from device
	 */
	void run3CMV(InputStream in)
	{
		// Two-byte parse like run3CTT2 for header 4142. For example, 41423A98 gives CMVd = 15000
		// and the bytes 0x3A and 0x98.
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String CMV = new String(data,0,by);
            				
            	for (int i = 0; i < CMV.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("CMV :"+CMV);
                
                int Location = CMV.indexOf("4142");
                String s;
				String CMV_1;
				String s1;
				String CMV_2;
				String CMV_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = CMV.substring(x, y);
        			CMV_1 = new String(s);
        			
        			s1 = CMV.substring(x1, y1);
        			CMV_2 = new String(s1);
        			
        			CMV_3 = CMV_1 + CMV_2; 
        			CMVd = Integer.parseInt(CMV_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(CMV_1,16);
        					int gw2  = Integer.parseInt(CMV_2,16);
        					System.out.println("CMV: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	CMVd = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("CMV: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                CMVif = CMV;
                CMVbyte_1 = gwby;
                CMVbyte_2 = gwby2;
                return;
            }
            else
            {
            	CMVif = "readclose";
            }
        }
	}
	
	
	
	
	
	
	/**
	 * Get and process TAA value
	 * @param in read from device
	 */
	void run3TAA(InputStream in)
	{
		// Same steps as run3ELV with header "410E".
		byte gwby = 0;
		// For example, the reply 410E8C gives TAAd = 140 and the byte 0x8C, stored as -116.
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String TAA = new String(data,0,by);
            				
            	for (int i = 0; i < TAA.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("TAA :"+TAA);
                
                int Location = TAA.indexOf("410E");
                String s;
				String TAA_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = TAA.substring(x, y);
        			TAA_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(TAA_1,16);
        					TAAd = gw;
        					
        					System.out.println("TAA: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	TAAd = 255;
                	int gw = 255;
                	System.out.println("TAA: "+gw);
                	gwby = (byte) gw;
                }
                TAAif = TAA;
                TAAbyte = gwby;
                return;
            }
            else
            {
            	TAAif = "readclose";
            }
        }
	}
	
	
	
	
	/**
	 * Get and process IAT value
	 * @param in read from device
	 */
	void run3IAT(InputStream in)
	{
		// Same steps as run3ELV for header 410F. For example, 410F3C gives IATd = 60, which
		// getobdiidata2() shows as 20.
		byte gwby = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String IAT = new String(data,0,by);
            				
            	for (int i = 0; i < IAT.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("IAT :"+IAT);
                
                int Location = IAT.indexOf("410F");
                String s;
				String IAT_1;
                if(Location!=-1)
                {
                	int x = Location + 4;
        			int y = Location + 6;
        			
        			s = IAT.substring(x, y);
        			IAT_1 = new String(s);
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw = Integer.parseInt(IAT_1,16);
        					IATd = gw;
        					
        					System.out.println("IAT: "+gw);
        					gwby = (byte) gw;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	IATd = 255;
                	int gw = 255;
                	System.out.println("IAT: "+gw);
                	gwby = (byte) gw;
                }
                IATif = IAT;
                IATbyte = gwby;
                return;
            }
            else
            {
            	IATif = "readclose";
            }
        }
	}
	
	
	
	/**
	 * Get and process ALV value
	 * @param in read from device
	 */
	void run3ALV(InputStream in)
	{
		// Two-byte parse like run3CTT2 for header 4143. For example, 41430080 gives ALVd = 128 and
		// the bytes 0x00 and 0x80.
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String ALV = new String(data,0,by);
            				
            	for (int i = 0; i < ALV.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("ALV :"+ALV);
                
                int Location = ALV.indexOf("4143");
                String s;
				String ALV_1;
				String s1;
				String ALV_2;
				String ALV_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = ALV.substring(x, y);
        			ALV_1 = new String(s);
        			
        			s1 = ALV.substring(x1, y1);
        			ALV_2 = new String(s1);
        			
        			ALV_3 = ALV_1 + ALV_2; 
        			ALVd = Integer.parseInt(ALV_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(ALV_1,16);
        					int gw2  = Integer.parseInt(ALV_2,16);
        					System.out.println("ALV: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	ALVd = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("ALV: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                ALVif = ALV;
                ALVbyte_1 = gwby;
                ALVbyte_2 = gwby2;
                return;
            }
            else
            {
            	ALVif = "readclose";
            }
        }
	}
	
	
	
	
	
	
	/**
	 * Get and process CER value
	 * @param in read from device
	 */
	void run3CER(InputStream in)
	{
		// Two-byte parse like run3CTT2 for header 4144. For example, 41448000 gives CERd = 32768
		// and the bytes 0x80 and 0x00.
		byte gwby = 0;
		byte gwby2 = 0;
		int by = 0;
		length = 0;
		InputStream input = in;
		
		if(input!=null)
		{
			byte[] data = new byte[1024];	
			StringBuilder sbd = new StringBuilder();
            try
            {
                length = input.read(data);
            }
            catch (IOException e)
            {
                 disconnect();
            }

            if (length > 0)
            {
            	for (int i = 0; i < data.length; i++)
            	{
            		if (data[i] != 0)
            		{             			
            			sbd.append(data[i]);
            			sbd.append(" ");
            			by++;
            		}
            	}
            	String CER = new String(data,0,by);
            				
            	for (int i = 0; i < CER.length(); i++)
            	{
            		sbd.append(data[i]);
            	}
            			
                System.out.println("CER :"+CER);
                
                int Location = CER.indexOf("4144");
                String s;
				String CER_1;
				String s1;
				String CER_2;
				String CER_3;
                if(Location!=-1)
                {
                	int x  = Location + 4;
        			int y  = Location + 6;
        			int x1 = Location + 6;
        			int y1 = Location + 8;
        			
        			s = CER.substring(x, y);
        			CER_1 = new String(s);
        			
        			s1 = CER.substring(x1, y1);
        			CER_2 = new String(s1);
        			
        			CER_3 = CER_1 + CER_2; 
        			CERd = Integer.parseInt(CER_3,16);
        			
        			int z=0;
        			while(z==0)
        			{
        				z++;
        				try
        				{
        					int gw   = Integer.parseInt(CER_1,16);
        					int gw2  = Integer.parseInt(CER_2,16);
        					System.out.println("CER: " + gw + " " + gw2);
        					gwby = (byte) gw;
        					gwby2 = (byte) gw2;
        				}
        				catch (Exception e){} 
        			} 
                }                           
                else
                {
                	CERd = 65535;
                	int gw  = 255;
                	int gw2 = 255;
                	System.out.println("CER: "+gw+" "+gw2);
                	gwby = (byte) gw;
                	gwby2 = (byte) gw2;
                }
                CERif = CER;
                CERbyte_1 = gwby;
                CERbyte_2 = gwby2;
                return;
            }
            else
            {
            	CERif = "readclose";
            }
        }
	}

	
	/**
	 * Two-byte parser for header 411F, with the same results as run3CTT2 in TESd, TESbyte_1,
	 * TESbyte_2 and TESif. For example, 411F0064 gives TESd = 100.
	 */
	void run3TES(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		// A null stream does nothing here, so TESif keeps its previous text for GoodTES to test.
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {

			// Read buffer and process incoming data
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String TES = new String(data, 0, by);

			
			for (int i = 0; i < TES.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			
			System.out.println("TES :" + TES);
			int Location = TES.indexOf("411F");
			String s;
			String s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = TES.substring(x, y);
				String TES_1 = new String(s);

				s1 = TES.substring(x2, y2);
				String TES_2 = new String(s1);
				
				String s2 = String.valueOf(TES_1);
				String TES_3 = new StringBuilder(s2).append(TES_2).toString();
				TESd= Integer.parseInt(TES_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(TES_1, 16);
						gw2 = Integer.parseInt(TES_2, 16);
						System.out.println("TES: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				TESd = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("TES: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			TESif = TES;
			TESbyte_1 = gwby;
			TESbyte_2 = gwby2;
			
		} else {
			TESif = "readclose";

		}
        }
	}

	/**
	 * Two-byte parser for header 4122. For example, 412203E8 gives FRP_RTMVd = 1000, and
	 * getobdiidata2() shows 79; without the header the value is 65535 and both bytes 0xFF.
	 */
	void run3FRP_RTMV(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String FRP_RTMV = new String(data, 0, by);
			
			for (int i = 0; i < FRP_RTMV.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("FRP_RTMV :" + FRP_RTMV);
			int Location = FRP_RTMV.indexOf("4122");
			String s,s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = FRP_RTMV.substring(x, y);
				String FRP_RTMV_1 = new String(s);

				s1 = FRP_RTMV.substring(x2, y2);
				String FRP_RTMV_2 = new String(s1);

				String s2 = String.valueOf(FRP_RTMV_1);
				String FRP_RTMV_3 = new StringBuilder(s2).append(FRP_RTMV_2).toString();
				FRP_RTMVd= Integer.parseInt(FRP_RTMV_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(FRP_RTMV_1, 16);
						gw2 = Integer.parseInt(FRP_RTMV_2, 16);
						System.out.println("FRP_RTMV: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				FRP_RTMVd = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("FRP_RTMV: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			FRP_RTMVif = FRP_RTMV;
			FRP_RTMVbyte_1 = gwby;
			FRP_RTMVbyte_2 = gwby2;
			
		} else {
			FRP_RTMVif = "readclose";

		}
        }
	}

	/**
	 * One-byte parser for header 4145. The digits after it give RTPd and RTPbyte, and a failed
	 * parse leaves both as they were before the try, with RTPbyte 0.
	 */
	void run3RTP(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String RTP = new String(data, 0, by);
			
			for (int i = 0; i < RTP.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("RTP :" + RTP);
			int Location = RTP.indexOf("4145");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = RTP.substring(x, y);
				String RTP_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(RTP_1, 16);
						RTPd = gw;
						System.out.println("RTP: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				RTPd = 255;

				  gw = 255;
				System.out.println("RTP: " + gw);
				gwby = (byte) gw;

			}
			RTPif = RTP;
			RTPbyte = gwby;
			
		} else {
			RTPif = "readclose";

		}
        }
	}

	/**
	 * One-byte parser for header 4146. For example, 41465A gives ARTd = 90, shown as 50 after the
	 * offset of 40.
	 */
	void run3ART(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String ART = new String(data, 0, by);
			
			for (int i = 0; i < ART.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("ART :" + ART);
			int Location = ART.indexOf("4146");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = ART.substring(x, y);
				String ART_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(ART_1, 16);
						ARTd = gw;
						System.out.println("ART: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				ARTd = 255;

				  gw = 255;
				System.out.println("ART: " + gw);
				gwby = (byte) gw;

			}
			ARTif = ART;
			ARTbyte = gwby;
			
		} else {
			ARTif = "readclose";
		}
        }
	}

	/**
	 * One-byte parser for header 412E, filling CEPd, CEPbyte and CEPif, or readclose after an
	 * empty read.
	 */
	void run3CEP(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String CEP = new String(data, 0, by);
			
			for (int i = 0; i < CEP.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("CEP :" + CEP);
			int Location = CEP.indexOf("412E");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = CEP.substring(x, y);
				String CEP_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(CEP_1, 16);
						CEPd = gw;
						System.out.println("CEP: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				CEPd = 255;

				  gw = 255;
				System.out.println("CEP: " + gw);
				gwby = (byte) gw;

			}
			CEPif = CEP;
			CEPbyte = gwby;
			
		} else {
			CEPif = "readclose";
		}
        }
	}
	
	/**
	 * One-byte parser for header 4147. Without the header it sets ATPBd to 255 and ATPBbyte to
	 * 0xFF.
	 */
	void run3ATPB(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String ATPB = new String(data, 0, by);
			
			for (int i = 0; i < ATPB.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("ATPB :" + ATPB);
			int Location = ATPB.indexOf("4147");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = ATPB.substring(x, y);
				String ATPB_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(ATPB_1, 16);
						ATPBd = gw;
						System.out.println("ATPB: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				ATPBd = 255;

				  gw = 255;
				System.out.println("ATPB: " + gw);
				gwby = (byte) gw;

			}
			ATPBif = ATPB;
			ATPBbyte = gwby;
			
		} else {
			ATPBif = "readclose";
		}
        }
	}
	
	/**
	 * One-byte parser for header 4149, filling APPDd, APPDbyte and APPDif.
	 */
	void run3APPD(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String APPD = new String(data, 0, by);
			
			for (int i = 0; i < APPD.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("APPD :" + APPD);
			int Location = APPD.indexOf("4149");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = APPD.substring(x, y);
				String APPD_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(APPD_1, 16);
						APPDd = gw;
						System.out.println("APPD: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				APPDd = 255;

				  gw = 255;
				System.out.println("APPD: " + gw);
				gwby = (byte) gw;

			}
			APPDif = APPD;
			APPDbyte = gwby;
			
		} else {
			APPDif = "readclose";
		}
        }
	}

	/**
	 * One-byte parser for header 414A, filling APPEd, APPEbyte and APPEif.
	 */
	void run3APPE(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String APPE = new String(data, 0, by);
			
			for (int i = 0; i < APPE.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("APPE :" + APPE);
			int Location = APPE.indexOf("414A");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = APPE.substring(x, y);
				String APPE_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(APPE_1, 16);
						APPEd = gw;
						System.out.println("APPE: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				APPEd = 255;

				  gw = 255;
				System.out.println("APPE: " + gw);
				gwby = (byte) gw;

			}
			APPEif = APPE;
			APPEbyte = gwby;
			
		} else {
			APPEif = "readclose";
		}
        }
	}

	/**
	 * One-byte parser for header 414C. For example, 414C80 gives CTAd = 128, shown as 50.2.
	 */
	void run3CTA(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String CTA = new String(data, 0, by);
			
			for (int i = 0; i < CTA.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("CTA :" + CTA);
			int Location = CTA.indexOf("414C");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = CTA.substring(x, y);
				String CTA_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(CTA_1, 16);
						CTAd = gw;
						System.out.println("CTA: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				CTAd = 255;

				  gw = 255;
				System.out.println("CTA: " + gw);
				gwby = (byte) gw;

			}
			CTAif = CTA;
			CTAbyte = gwby;
			
		} else {
			CTAif = "readclose";
		}
        }
	}

	/**
	 * One-byte parser for header 4133. For example, 413365 gives BPPd = 101, shown unscaled.
	 */
	void run3BPP(InputStream in) {

		int by = 0;
		byte gwby = 0;
		int gw;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String BPP = new String(data, 0, by);

			
			for (int i = 0; i < BPP.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("BPP :" + BPP);
			int Location = BPP.indexOf("4133");
			String s;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;

				s = BPP.substring(x, y);
				String BPP_1 = new String(s);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(BPP_1, 16);
						BPPd = gw;
						System.out.println("BPP: " + gw);
						gwby = (byte) gw;
					} catch (Exception e1) {
					}
				}

			} else {
				BPPd = 255;

				  gw = 255;
				System.out.println("BPP: " + gw);
				gwby = (byte) gw;
			}
			BPPif = BPP;
			BPPbyte = gwby;
			
		} else {
			BPPif = "readclose";
		}
        }
	}

	/**
	 * Two-byte parser for header 415D. For example, 415D6A00 gives FITd = 27136 and the bytes 0x6A
	 * and 0x00.
	 */
	void run3FIT(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String FIT = new String(data, 0, by);

			for (int i = 0; i < FIT.length(); i++) {
				sbd.append(data[i]);
			}
			
			
			System.out.println("FIT :" + FIT);
			int Location = FIT.indexOf("415D");
			String s,s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = FIT.substring(x, y);
				String FIT_1 = new String(s);

				s1 = FIT.substring(x2, y2);
				String FIT_2 = new String(s1);

				String s2 = String.valueOf(FIT_1);
				String FIT_3 = new StringBuilder(s2).append(FIT_2).toString();
				FITd= Integer.parseInt(FIT_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(FIT_1, 16);
						gw2 = Integer.parseInt(FIT_2, 16);
						System.out.println("FIT: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				FITd = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("FIT: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			FITif = FIT;
			FITbyte_1 = gwby;
			FITbyte_2 = gwby2;
			
		} else {
			FITif = "readclose";
		}
        }
	}

	/**
	 * Two-byte parser for header 413C, same steps as run3CTT2, filling CTT1d, CTT1byte_1,
	 * CTT1byte_2 and CTT1if.
	 */
	void run3CTT1(InputStream in) {

		int by = 0;
		byte gwby = 0;
		byte gwby2 = 0;
		int gw;
		int gw2;
		length = 0;
		
		InputStream input=in;
		if (input == null) {
            
        } else {
        	byte[] data = new byte[1024];
            StringBuilder sbd = new StringBuilder();
		try {
			length = input.read(data);
			
		} catch (IOException e) {
			disconnect();
		}

		if (length > 0) {
			
			for (int i = 0; i < data.length; i++) {
				if (data[i] != 0) {
					sbd.append(data[i]);
					sbd.append(" ");
					by++;
				}
			}
			String CTT1 = new String(data, 0, by);
			
			for (int i = 0; i < CTT1.length(); i++) {
				sbd.append(data[i]);
			}
			
			System.out.println("CTT :" + CTT1);
			int Location = CTT1.indexOf("413C");
			String s,s1;
			if (Location != -1) {
				int x = Location + 4;
				int y = Location + 6;
				int x2 = Location + 6;
				int y2 = Location + 8;

				s = CTT1.substring(x, y);
				String CTT1_1 = new String(s);

				s1 = CTT1.substring(x2, y2);
				String CTT1_2 = new String(s1);

				String s2 = String.valueOf(CTT1_1);
				String CTT1_3 = new StringBuilder(s2).append(CTT1_2).toString();
				CTT1d= Integer.parseInt(CTT1_3, 16);
				
				for (int z = 0; z < 1; z++) {
					try {
						gw = Integer.parseInt(CTT1_1, 16);
						gw2 = Integer.parseInt(CTT1_2, 16);
						System.out.println("CTT1: " + gw + " " + gw2);
						gwby = (byte) gw;
						gwby2 = (byte) gw2;
					} catch (Exception e1) {
					}
				}

			} else {
				CTT1d = 65535;

				  gw = 255; gw2 = 255;
				System.out.println("CTT1: " + gw + " " + gw2);
				gwby = (byte) gw;
				gwby2 = (byte) gw2;

			}
			CTT1if = CTT1;
			CTT1byte_1 = gwby;
			CTT1byte_2 = gwby2;
			
		} else {
			CTT1if = "readclose";

		}
        }
	}

/**
 * Listening side of the link. It waits for one incoming RFCOMM connection on the serial UUID and,
 * if no link exists yet, adopts it as btSocket together with its streams. Each instance accepts at
 * most once and then ends; bluetoothopen() starts another one through GodSppServer.
 */
private class SppServer extends Thread {
	public SppServer() {
		try {
			// Only one server socket is kept: the previous listener is closed before a new one is
			// opened on the same UUID. Closing it also makes an earlier thread blocked in accept()
			// fail with an exception, which that thread's catch swallows.
			if (btServerSocket != null) btServerSocket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// If listening cannot start, btServerSocket is left null and run() returns without
			// doing anything.
			btServerSocket = btAdapt.listenUsingRfcommWithServiceRecord("SSP", uuid);
		}
		catch (IOException e) {
			e.printStackTrace();
			btServerSocket = null;
		}
	}
	public void run() {
		if (btServerSocket == null)	{
			return;
		}
		try {
			// accept() blocks this thread until a device connects or the server socket is closed;
			// the catch below swallows every failure.
			BluetoothSocket bs = btServerSocket.accept();
			// Locks the same monitor as the poll tasks while the streams are replaced. If a
			// connection already exists, the new socket is closed.
			synchronized (OBDv03.this) {
				if (sppConnected) {
					bs.close();
					return;
				}
				btSocket = bs;
				btIn = bs.getInputStream();
				btOut = bs.getOutputStream();
				conected();
			}
		}
		catch(Exception e) {
		}
	}
}
/**
 * Reads one reply to the reset command and stores its text in getatz for getTAZ(). A read that
 * returns no bytes leaves getatz unchanged.
 */
void run3atz(InputStream in) {
    			int by=0;
    			InputStream input=in;
    			if (input != null) {
    			byte[] data = new byte[1024];
    			StringBuilder sbd = new StringBuilder();
    			try{
    			length = input.read(data);
    			} catch (IOException e) {
    			disconnect();
    			}   
    			if (length > 0) {
    			for (int i = 0; i < data.length; i++) {
    			if (data[i] != 0) {
    			sbd.append(data[i]);
    			sbd.append(" ");
    			by++;
    			}
    			}
    			String atz = new String(data, 0, by);
    			for (int i = 0; i < atz.length(); i++) {
    			sbd.append(data[i]);
    			}
    			getatz=atz;
    			System.out.println("atz :"+atz);
    			}
    			}
    }
/**
 * Reads and logs one reply for GoodEOG, GoodLOG, GoodST, GoodS0 and GoodSP. Nothing keeps the
 * text, so this call only takes the reply off the stream.
 */
void run3atsp(InputStream in) {
    			int by=0;
    			InputStream input=in;
    			if (input != null) {
    			byte[] data = new byte[1024];
    			StringBuilder sbd = new StringBuilder();
    			try{
    			length = input.read(data);
    			} catch (IOException e) {
    			disconnect();
    			}   
    			if (length > 0) {
    			for (int i = 0; i < data.length; i++) {
    			if (data[i] != 0) {
    			sbd.append(data[i]);
    			sbd.append(" ");
    			by++;
    			}
    			}
    			String atsp0 = new String(data, 0, by);
    			for (int i = 0; i < atsp0.length(); i++) {
    			sbd.append(data[i]);
    			}
    			System.out.println("atsp0 :"+atsp0);
    			}
    			}
    }
/**
 * Gzips the string's bytes in the platform charset and returns them as ISO-8859-1 text, which maps
 * each byte to one char, so uncompress() can get the exact bytes back. Null or empty input is
 * returned unchanged.
 */
public static String compress(String str) throws IOException {
	if (str != null && str.length() != 0) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		gzip.close();
		return out.toString("ISO-8859-1");
	}
	return str;
}
/**
 * Inverse of compress(). The ISO-8859-1 bytes are gunzipped 256 bytes at a time until read returns
 * -1, and the result is decoded with the platform charset. So compress followed by uncompress
 * gives back the original text when both use the same charset. Input that is not gzip data throws
 * an IOException from the GZIPInputStream constructor.
 */
public static String uncompress(String str) throws IOException {
	if (str != null && str.length() != 0) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n;
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toString();
	}
	return str;
}
/**
 * Calls the device's setPin(byte[]) through reflection with the bytes of the PIN text and returns
 * its result. getMethod finds only public methods, and any lookup or call failure is thrown to the
 * caller.
 */
public static boolean autoBond(Class btClass, BluetoothDevice device, String strPin) throws Exception {
	Method autoBondMethod = btClass.getMethod("setPin", byte[].class);
	Boolean result = (Boolean) autoBondMethod.invoke(device, new Object[]{strPin.getBytes()});
	return result;
}
/**
 * Starts pairing by calling the device's createBond() through reflection and returns its Boolean
 * result.
 */
public static boolean createBond(Class btClass, BluetoothDevice device) throws Exception {
	Method createBondMethod = btClass.getMethod("createBond");
	Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	return returnValue;
}
/**
 * Like autoBond(), but it looks the method up with getDeclaredMethod, so btClass must be the class
 * that declares setPin. Failures are printed and the call's result is not used, so this method
 * always returns true.
 */
public static boolean setPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
	try {
		Method removeBondMethod = btClass.getDeclaredMethod("setPin", byte[].class);
		Boolean b = (Boolean) removeBondMethod.invoke(btDevice, new Object[]{str.getBytes()});
	} catch (SecurityException e) {
		e.printStackTrace();
	} catch (IllegalArgumentException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return true;
}
/**
 * Calls the device's cancelPairingUserInput() through reflection; GoodTask calls it right after
 * createBond().
 */
public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
	Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
	Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	return returnValue;
}
/**
 * Calls the device's cancelBondProcess() through reflection and returns its result; GoodTask calls
 * it last in each pairing pass.
 */
public static boolean cancelBondProcess(Class btClass, BluetoothDevice device) throws Exception {
	Method createBondMethod = btClass.getMethod("cancelBondProcess");
	Boolean returnValue = (Boolean) createBondMethod.invoke(device);
	return returnValue;
}
/**
 * Poll step for ALV, started by Ralv when pidnumber % 22 is 9. Holding the instance monitor, it
 * writes the rpm request, whose 410C header the next step, GoodRPM, looks for, and runs run3ALV on
 * one read. A readclose status disconnects, and a BUS reply or a no-data streak of 40 restarts
 * setup through RAtz after 200 ms. Otherwise runOBD is posted after the rest of the 185 ms step.
 */
class GoodALV extends AsyncTask < Void, Integer, String > {
protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	// datetimeopen is taken before the write, so timeP covers the whole write, read and parse.
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {		
		try {
		btOut.write(rpm.toString().getBytes());
		} catch (Exception e) {
		disconnect();
		}
		try {
		run3ALV(btIn);
		}catch (Exception e) {
		disconnect();
		}
	}
		try {
			// The status tests run outside the monitor. A NullPointerException, for example from
			// dt1 or dt2 when parsing the time text failed, is turned into disconnect().
			if (ALVif.indexOf("readclose")!= -1){ 
				disconnect();
			}				
			else if(ALVif.indexOf("BUS")!=-1 || nodata==40){
				error="3";
				hdatz.removeCallbacks(RAtz);
				hdatz.postDelayed(RAtz, 200);
			if(nodata==40){
				nodata=0;}
			}
			else{		
			datetimeclose = sDateFormat.format(new java.util.Date());
			try {
				dt1 = dateFormat.parse(datetimeopen);
				dt2 = dateFormat.parse(datetimeclose);
				} catch (ParseException e) {
				e.printStackTrace();}
				ut1 = dt1.getTime();
				ut2 = dt2.getTime();
				timeP = ut2-ut1;
				int k=Integer.parseInt(String.valueOf(timeP));
				// For example, a 30 ms exchange gives 185 - 30 = 155 ms before runOBD; a 40 ms
				// exchange would give 145, which is raised to the 150 ms floor.
				int timeout=getload-(k);
				if(timeout<150){timeout=150;}
				hdOBD.removeCallbacks(runOBD);
				hdOBD.postDelayed(runOBD, timeout);
			}
		} catch (NullPointerException e) {
			disconnect();
		}
	}
	else{
		disconnect();
	}
return null;
}}

/**
 * Poll step for ART, started by Rart for remainder 14. It has the same write, parse and branching
 * as GoodALV, with run3ART and ARTif.
 */
class GoodART extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
		synchronized (OBDv03.this) {	
			try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {
			disconnect();
			}
			try {
			run3ART(btIn);
			}catch (Exception e) {
			disconnect();
			}
		}
		try {
			if (ARTif.indexOf("readclose")!= -1){ 
						disconnect();
						}				
						else if(ARTif.indexOf("BUS")!=-1 || nodata==40){
							error="3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);

						if(nodata==40){
							nodata=0;}
						}
						else{	
						datetimeclose = sDateFormat.format(new java.util.Date());	
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
							} catch (ParseException e) {
							e.printStackTrace();
							}
							ut1 = dt1.getTime();
							ut2 = dt2.getTime();
							timeP = ut2-ut1;
							int k=Integer.parseInt(String.valueOf(timeP));
							int timeout=getload-(k);
							if(timeout<150){timeout=150;}
							hdOBD.removeCallbacks(runOBD);
							hdOBD.postDelayed(runOBD, timeout);
							}
				
			} catch (NullPointerException e) {
			disconnect();
			}
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Poll step for ATPB, started by Ratpb for remainder 16. It follows GoodALV: a good step posts
 * runOBD, and a BUS reply or a no-data streak of 40 resets the adapter.
 */
class GoodATPB extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {			
		try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {
				disconnect();
			}
			try {
				run3ATPB(btIn);
			}catch (Exception e) {
				disconnect();
			}
	}
			try {
				if (ATPBif.indexOf("readclose")!= -1){ 	
						disconnect();
						}				
						else if(ATPBif.indexOf("BUS")!=-1 || nodata==40){
								error="3";
								hdatz.removeCallbacks(RAtz);
								hdatz.postDelayed(RAtz, 200);
							if(nodata==40){
							nodata=0;
							}
						}
						else{			
						datetimeclose = sDateFormat.format(new java.util.Date());	
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
						} catch (ParseException e) {
							e.printStackTrace();}
						ut1 = dt1.getTime();
						ut2 = dt2.getTime();
						timeP = ut2-ut1;
						int k=Integer.parseInt(String.valueOf(timeP));
						int timeout=getload-(k);
						if(timeout<150){timeout=150;}
						hdOBD.removeCallbacks(runOBD);
						hdOBD.postDelayed(runOBD, timeout);
						}				
			} catch (NullPointerException e) {
				disconnect();
		}
	
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Poll step for APPD, started by Rappd for remainder 17. It has the same flow as GoodALV and tests
 * APPDif, which run3APPD has just set.
 */
class GoodAPPD extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {
		try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {
				disconnect();
			}
			try {
				run3APPD(btIn);
			} catch (Exception e) {
				disconnect();
			}
	}
				try {
					if (APPDif.indexOf("readclose")!= -1){ 		
						disconnect();
						}					
						else if(APPDif.indexOf("BUS")!=-1 || nodata==40){		
								error="3";
								hdatz.removeCallbacks(RAtz);
								hdatz.postDelayed(RAtz, 200);
							if(nodata==40){
					nodata=0;}
					}
				else{	
				datetimeclose = sDateFormat.format(new java.util.Date());	
				try {
					dt1 = dateFormat.parse(datetimeopen);
					dt2 = dateFormat.parse(datetimeclose);
				} catch (ParseException e) {
				e.printStackTrace();
				}
				ut1 = dt1.getTime();
				ut2 = dt2.getTime();
				timeP = ut2-ut1;
				int k=Integer.parseInt(String.valueOf(timeP));
				int timeout=getload-(k);
				if(timeout<150){timeout=150;}
				hdOBD.removeCallbacks(runOBD);
				hdOBD.postDelayed(runOBD, timeout);

					}				
		} catch (NullPointerException e) {
			disconnect();
		}
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Poll step for APPE, started by Rappe for remainder 18. It has the same flow as GoodALV, with
 * run3APPE and APPEif.
 */
class GoodAPPE extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	datetimeopen = sDateFormat.format(new java.util.Date());
	if(btOut!=null){
	synchronized (OBDv03.this) {
		try {
			btOut.write(rpm.toString().getBytes());
			} catch (Exception e) {		
				disconnect();
			}
			try {
				run3APPE(btIn);
			}catch (Exception e) {
				disconnect();
			}
	}
					try {
						if (APPEif.indexOf("readclose")!= -1){ 	
						disconnect();
					}					
					else if(APPEif.indexOf("BUS")!=-1 || nodata==40){			
							error="3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);
						if(nodata==40){
							nodata=0;
						}
				}
				else{				
				datetimeclose = sDateFormat.format(new java.util.Date());	
				try {
				dt1 = dateFormat.parse(datetimeopen);
				dt2 = dateFormat.parse(datetimeclose);
				} catch (ParseException e) {
				e.printStackTrace();}
				ut1 = dt1.getTime();
				ut2 = dt2.getTime();
				timeP = ut2-ut1;
				int k=Integer.parseInt(String.valueOf(timeP));
				int timeout=getload-(k);
				if(timeout<150){timeout=150;}
				hdOBD.removeCallbacks(runOBD);
				hdOBD.postDelayed(runOBD, timeout);

				}				
		} catch (NullPointerException e) {
			disconnect();
		}
	}
	else{
		disconnect();
	}
return null;
}}
/**
 * Reads the reply to the 0100 request into atspauto for GoodAT00 to judge; a read that returns no
 * bytes sets readclose instead.
 */
void run3at00(InputStream in) {
    			int by=0;
    			InputStream input=in;
    			if (input != null) {
    			byte[] data = new byte[1024];
    			StringBuilder sbd = new StringBuilder();
    			try{
    			length = input.read(data);
    			} catch (IOException e) {
    			disconnect();
    			}   
    			if (length > 0) {
    			for (int i = 0; i < data.length; i++) {
    			if (data[i] != 0) {
    			sbd.append(data[i]);
    			sbd.append(" ");
    			by++;
    			}
    			}
    			String atsp0 = new String(data, 0, by);
    			for (int i = 0; i < atsp0.length(); i++) {
    			sbd.append(data[i]);
    			}
    			System.out.println("atsp0 :"+atsp0);
    			atspauto=atsp0;
    			}		
    			else {
    				atspauto="readclose";
    			}
    			}
    }
/**
 * Last setup step: sends 0100 and decides from the reply whether setup worked. readclose
 * disconnects, and a reply containing NO, BUS or STOP resets the adapter again through RAtz after
 * 200 ms. Any other reply repeats this step once after 2 s, and the second good reply posts runOBD
 * after 2 s, so polling starts about 4 s after the first good answer.
 */
class GoodAT00 extends AsyncTask < Void, Integer, String > {
	protected String doInBackground(Void...params) {
		error="3";
	if(btOut!=null){
	synchronized (OBDv03.this) {				
		try {
			btOut.write(at00.toString().getBytes());
		} catch (Exception e) {
			disconnect();
		}
		try {
			run3at00(btIn);
			}catch (Exception e) {
			disconnect();
		}
	}
					try {
						if (atspauto.indexOf("readclose")!= -1){ 	
						disconnect();
						}			
						else if(atspauto.indexOf("NO")!=-1 || atspauto.indexOf("BUS")!=-1 || atspauto.indexOf("STOP")!=-1){
								hdatz.removeCallbacks(RAtz);
								hdatz.postDelayed(RAtz, 200);
								}
						else{	
							// The reset path leaves at01 as it is. So after a good reply followed
							// by a bad one, the next good reply goes straight to runOBD after 2 s.
							if(at01==0){
									at01++;
									hdat00.removeCallbacks(RAt00);
									hdat00.postDelayed(RAt00, 2000);}
									else{	
										at01=0;
										hdOBD.removeCallbacks(runOBD);
										hdOBD.postDelayed(runOBD, 2000);}	
						}
					} catch (NullPointerException e) {
						disconnect();
					}

	}
	else{
		disconnect();
	}
return null;
}}

    /**
     * Poll step for BPP, started by Rbpp for remainder 20. The tests are written the other way
     * round, with the success branch first when the reply has no BUS and the streak is not 40; the
     * outcome matches GoodALV.
     */
    class GoodBPP extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3BPP(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (BPPif.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (BPPif.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);

                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }
    /**
     * Poll step for CTT1, the 22nd slot of the rotation. It has the same flow as GoodBPP:
     * readclose disconnects, a good reply posts runOBD after the rest of the step, and BUS or a
     * streak of 40 resets setup.
     */
    class GoodCTT1 extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3CTT1(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (CTT1if.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (CTT1if.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);



                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }
    /**
     * Poll step for CTT2 (remainder 5). It has the same flow as GoodBPP; a non-hex reply after
     * 413E throws inside run3CTT2 and is caught above as a disconnect.
     */
    class GoodCTT2 extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3CTT2(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (CTT2if.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (CTT2if.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);



                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }
    /**
     * Poll step for CTA (remainder 19). It has the same flow as GoodBPP, with run3CTA and CTAif.
     */
    class GoodCTA extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3CTA(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (CTAif.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (CTAif.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);



                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }
    /**
     * Poll step for CEP (remainder 15). It has the same flow as GoodBPP, with run3CEP and CEPif.
     */
    class GoodCEP extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3CEP(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (CEPif.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (CEPif.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);



                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }

    /**
     * Poll step for CER (remainder 10). It has the same flow as GoodBPP; the two-byte parse in
     * run3CER can throw out to the catch here.
     */
    class GoodCER extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3CER(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (CERif.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (CERif.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);



                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }


    /**
     * Poll step for CMV (remainder 6). It has the same flow as GoodBPP, with run3CMV and CMVif.
     */
    class GoodCMV extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3CMV(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (CMVif.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (CMVif.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);

                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }

    }


    /**
     * Poll step for ECT (remainder 2). It has the same flow as GoodBPP, with run3ECT and ECTif.
     */
    class GoodECT extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (Exception e) {
                        disconnect();
                    }
                    try {
                        run3ECT(btIn);
                    } catch (Exception e) {
                        disconnect();
                    }
                }

                try {
                    if (ECTif.indexOf("readclose") != -1) {
                        disconnect();
                    } else if (ECTif.indexOf("BUS") == -1 && nodata != 40) {
                        datetimeclose = sDateFormat.format(new Date());

                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        int timing = getload - timeC;
                        if(timing < 150) {
                            timing = 150;
                        }
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);
                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;




        }

    }

    /**
     * First step of each round, started by runOBD. It writes the vss request, whose 410D header
     * GoodVSS looks for next, and parses one read for the 410C RPM data, queuing two frame bytes.
     * A reply containing NO or STOP adds to the no-data streak. CAN or BUS in the reply, or a
     * streak of 40, resets the adapter through RAtz and clears the streak; otherwise Rvss runs
     * after the rest of the 185 ms step.
     */
    class GoodRPM extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(vss.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3PRM(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    // This readclose test is not joined by else to the tests below. After
                    // disconnect(), RPMd reads NO, so the streak grows by one and Rvss may be
                    // posted, but runobd is then dis, so Rvss starts nothing.
                    if (RPMd.indexOf("readclose") != -1) {
                        disconnect();
                    }
                    // VSS, MAF and TPN add to the same streak, and getData() resets it. So 40
                    // no-data replies from these four steps between two packet builds trigger a
                    // reset.
                    if (RPMd.indexOf("NO") != -1 || RPMd.indexOf("STOP") != -1) {
                        nodata++;
                    }
                    if (!(RPMd.indexOf("CAN") != -1 || RPMd.indexOf("BUS") != -1) && nodata != 40) {
                        datetimeclose = sDateFormat.format(new java.util.Date());
                        try {
                            dt1 = dateFormat.parse(datetimeopen);
                            dt2 = dateFormat.parse(datetimeclose);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        int k = Integer.parseInt(String.valueOf(timeP));
                        // wait out the rest of the poll period, but at least 150 ms
                        int load = getload - k;
                        if (load < 150) {
                            load = 150;
                        }
                        hdvss.removeCallbacks(Rvss);
                        hdvss.postDelayed(Rvss, load);
                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * Third step. It writes the tpn request (0111), whose 4111 header GoodTPN looks for, and reads
     * the MAF reply through run3MAF. Streak counting and the CAN or BUS reset follow GoodRPM, but
     * here they sit in the else of the readclose test; a good step posts Rtpn.
     */
    class GoodMAF extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(tpn.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3MAF(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    if (MAFd.indexOf("readclose") != -1) {
                        disconnect();
                    } else {
                        if (MAFd.indexOf("NO") != -1 || MAFd.indexOf("STOP") != -1) {
                            nodata++;
                        }
                        if (!(MAFd.indexOf("CAN") != -1 || MAFd.indexOf("BUS") != -1) && nodata != 40) {
                            datetimeclose = sDateFormat.format(new java.util.Date());
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            int k = Integer.parseInt(String.valueOf(timeP));
                            int load = getload - k;
                            if (load < 150) {
                                load = 150;
                            }
                            hdtpn.removeCallbacks(Rtpn);
                            hdtpn.postDelayed(Rtpn, load);
                        } else {
                            error = "3";
                            hdatz.removeCallbacks(RAtz);
                            hdatz.postDelayed(RAtz, 200);
                            if (nodata == 40) {
                                nodata = 0;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * ELV poll step, started by Relv for remainder 1. Unlike the first four steps, it tests only
     * for BUS, not CAN, and never adds to the no-data streak, but a streak of 40 left by those
     * steps still sends it down the reset path.
     */
    class GoodELV extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3ELV(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    if (ELVif.indexOf("readclose") != -1) {
                        disconnect();
                    } else {
                        if (!(ELVif.indexOf("BUS") != -1) && nodata != 40) {
                            datetimeclose = sDateFormat.format(new java.util.Date());
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            int k = Integer.parseInt(String.valueOf(timeP));
                            int load = getload - k;
                            if (load < 150) {
                                load = 150;
                            }
                            hdOBD.removeCallbacks(runOBD);
                            hdOBD.postDelayed(runOBD, load);
                        } else {
                            error = "3";
                            hdatz.removeCallbacks(RAtz);
                            hdatz.postDelayed(RAtz, 200);
                            if (nodata == 40) {
                                nodata = 0;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * Poll step for LTFT1 (remainder 4). It has the same flow as GoodELV, with run3LTFT1 and
     * LTFT1if.
     */
    class GoodLTFT1 extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3LTFT1(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    if (LTFT1if.indexOf("readclose") != -1) {
                        disconnect();
                    } else {
                        if (!(LTFT1if.indexOf("BUS") != -1) && nodata != 40) {
                            datetimeclose = sDateFormat.format(new java.util.Date());
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            int k = Integer.parseInt(String.valueOf(timeP));
                            int load = getload - k;
                            if (load < 150) {
                                load = 150;
                            }
                            hdOBD.removeCallbacks(runOBD);
                            hdOBD.postDelayed(runOBD, load);
                        } else {
                            error = "3";
                            hdatz.removeCallbacks(RAtz);
                            hdatz.postDelayed(RAtz, 200);
                            if (nodata == 40) {
                                nodata = 0;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * Poll step for IAT (remainder 8). It has the same flow as GoodELV, with run3IAT and IATif.
     */
    class GoodIAT extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3IAT(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    if (IATif.indexOf("readclose") != -1) {
                        disconnect();
                    } else {
                        if (!(IATif.indexOf("BUS") != -1) && nodata != 40) {
                            datetimeclose = sDateFormat.format(new java.util.Date());
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            int k = Integer.parseInt(String.valueOf(timeP));
                            int load = getload - k;
                            if (load < 150) {
                                load = 150;
                            }
                            hdOBD.removeCallbacks(runOBD);
                            hdOBD.postDelayed(runOBD, load);
                        } else {
                            error = "3";
                            hdatz.removeCallbacks(RAtz);
                            hdatz.postDelayed(RAtz, 200);
                            if (nodata == 40) {
                                nodata = 0;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * Poll step for FRP_RTMV (remainder 12). It has the same flow as GoodELV; the two-byte parse
     * in run3FRP_RTMV can throw out to the catch above.
     */
    class GoodFRP_RTMV extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3FRP_RTMV(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    if (FRP_RTMVif.indexOf("readclose") != -1) {
                        disconnect();
                    } else {
                        if (!(FRP_RTMVif.indexOf("BUS") != -1) && nodata != 40) {
                            datetimeclose = sDateFormat.format(new java.util.Date());
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            int k = Integer.parseInt(String.valueOf(timeP));
                            int load = getload - k;
                            if (load < 150) {
                                load = 150;
                            }
                            hdOBD.removeCallbacks(runOBD);
                            hdOBD.postDelayed(runOBD, load);
                        } else {
                            error = "3";
                            hdatz.removeCallbacks(RAtz);
                            hdatz.postDelayed(RAtz, 200);
                            if (nodata == 40) {
                                nodata = 0;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * Poll step for FIT (remainder 21). It has the same flow as GoodELV, and a good step posts
     * runOBD, so the CTT1 slot follows in a later round.
     */
    class GoodFIT extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        btOut.write(rpm.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3FIT(btIn);
                    } catch (final Exception e) {
                        disconnect();
                    }
                }
                try {
                    if (FITif.indexOf("readclose") != -1) {
                        disconnect();
                    } else {
                        if (!(FITif.indexOf("BUS") != -1) && nodata != 40) {
                            datetimeclose = sDateFormat.format(new java.util.Date());
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            int k = Integer.parseInt(String.valueOf(timeP));
                            int load = getload - k;
                            if (load < 150) {
                                load = 150;
                            }
                            hdOBD.removeCallbacks(runOBD);
                            hdOBD.postDelayed(runOBD, load);
                        } else {
                            error = "3";
                            hdatz.removeCallbacks(RAtz);
                            hdatz.postDelayed(RAtz, 200);
                            if (nodata == 40) {
                                nodata = 0;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                disconnect();
            }
            return null;
        }
    }

	//***********Run get RTP***********
	class GoodRTP extends AsyncTask<Void, Integer, String> {
		/**
		 * Poll step for RTP (remainder 13). It writes the rpm request, runs run3RTP, and branches
		 * on RTPif as GoodALV does.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			datetimeopen = sDateFormat.format(new Date()); //get current time
			if (btOut != null) { //send RTP
				synchronized (OBDv03.this) {
					try {
						btOut.write(rpm.toString().getBytes());
					} catch (Exception write) {
						OBDv03.this.disconnect();
					} //End try write
					try {
						OBDv03.this.run3RTP(btIn);
					} catch (Exception read) {
						OBDv03.this.disconnect();
					}
				}
				//Real RTP
				try { //try1
					if (RTPif.indexOf("readclose") != -1) {
						OBDv03.this.disconnect();
					} else if (RTPif.indexOf("BUS") == -1 && nodata != 40) {
						datetimeclose = sDateFormat.format(new Date());
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
						} //end try2
						catch (ParseException e) {
							e.printStackTrace();
						}
						ut1 = dt1.getTime();
						ut2 = dt2.getTime();
						timeP = ut2 - ut1;
						int k = Integer.parseInt(String.valueOf(timeP));
						int timeout = getload - k;
						if (timeout < 150) //minimum delay
						{
							timeout = 150;
						}
						hdOBD.removeCallbacks(runOBD); //restart Timer
						hdOBD.postDelayed(runOBD, timeout);

					} else { //No Data or bus error
						error = "3";
						hdatz.removeCallbacks(RAtz);
						hdatz.postDelayed(RAtz, 200);
						if (nodata == 40) {
							nodata = 0;
						}
					} //end if try1
				} catch (NullPointerException listconnect) {
					OBDv03.this.disconnect();
				} //end not real RTP
			} //End of send RTP
			else {
				OBDv03.this.disconnect(); //Error to send RTP
			}
			return null;
		}
	}

//***********Run get TES***********
class GoodTES extends AsyncTask<Void, Integer, String> {
	/**
	 * Poll step for TES (remainder 11). It has the same flow as GoodRTP. If btIn is null, run3TES
	 * leaves TESif as it was, so the tests see the previous status.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		datetimeopen = sDateFormat.format(new Date()); //get current time
		if (btOut != null) { //send TES
			synchronized (OBDv03.this) {
				try {
					btOut.write(rpm.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} //End try write
				try {
					OBDv03.this.run3TES(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
				//Real TES
				try { //try1
					if (TESif.indexOf("readclose") != -1) {
						OBDv03.this.disconnect();
					} else if (TESif.indexOf("BUS") == -1 && nodata != 40) {
						datetimeclose = sDateFormat
								.format(new Date());
						try {
							dt1 = dateFormat.parse(datetimeopen);
							dt2 = dateFormat.parse(datetimeclose);
						} //end try2
						catch (ParseException e) {
							e.printStackTrace();
						}
						ut1 = dt1.getTime();
						ut2 = dt2.getTime();
						timeP = ut2 - ut1;
						int k = Integer.parseInt(String
								.valueOf(timeP));
						int timeout = getload - k;
						if (timeout < 150) //minimum delay
						{
							timeout = 150;
						}
						hdOBD.removeCallbacks(runOBD); //restart Timer
						hdOBD.postDelayed(runOBD, timeout);

					} else { //No Data or bus error
						error = "3";
						hdatz.removeCallbacks(RAtz);
						hdatz.postDelayed(RAtz, 200);
						if (nodata == 40) {
							nodata = 0;
						}
					} //end if try1
				} catch (NullPointerException listconnect) {
					OBDv03.this.disconnect();
				} //end not real TES
			} //End of send TES
			else {
				OBDv03.this.disconnect(); //Error to send TES
			}
		
		return null;
	}
}
//***********Run get TAA***********
class GoodTAA extends AsyncTask<Void, Integer, String> {
	/**
	 * Poll step for TAA (remainder 7). It has the same flow as GoodRTP, with run3TAA and TAAif.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		datetimeopen = sDateFormat.format(new Date()); //get current time
		if (btOut != null) { //send TAA
			synchronized (OBDv03.this) {
				try {
					btOut.write(rpm.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} //End try write
				try {
					OBDv03.this.run3TAA(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
			//Real TAA
			try { //try1
				if (TAAif.indexOf("readclose") != -1) {
					OBDv03.this.disconnect();
				} else if (TAAif.indexOf("BUS") == -1 && nodata != 40) {
					datetimeclose = sDateFormat.format(new Date());
					try {
						dt1 = dateFormat.parse(datetimeopen);
						dt2 = dateFormat.parse(datetimeclose);
					} //end try2
					catch (ParseException e) {
						e.printStackTrace();
					}
					ut1 = dt1.getTime();
					ut2 = dt2.getTime();
					timeP = ut2 - ut1;
					int k = Integer.parseInt(String
							.valueOf(timeP));
					int timeout = getload - k;
					if (timeout < 150) //minimum delay
					{
						timeout = 150;
					}
					hdOBD.removeCallbacks(runOBD); //restart Timer
					hdOBD.postDelayed(runOBD, timeout);

				} else { //No Data or bus error
					error = "3";
					hdatz.removeCallbacks(RAtz);
					hdatz.postDelayed(RAtz, 200);
					if (nodata == 40) {
						nodata = 0;
					}
				} //end if try1
			} catch (NullPointerException listconnect) {
				OBDv03.this.disconnect();
			} //end not real TAA
		} //End of send TAA
		else {
			OBDv03.this.disconnect(); //Error to send TAA
		}
		return null;
	}
}
//***********Run get STFT1***********

class GoodSTFT1 extends AsyncTask<Void, Integer, String> {
	/**
	 * Poll step for STFT1 (remainder 3). It has the same flow as GoodRTP, with run3STFT1 and
	 * STFT1if.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		datetimeopen = sDateFormat.format(new Date()); //get current time
		if (btOut != null) { //send STFT1
			synchronized (OBDv03.this) {
				try {
					btOut.write(rpm.toString().getBytes());
				} catch (Exception write) {
					OBDv03.this.disconnect();
				} //End try write
				try {
					OBDv03.this.run3STFT1(btIn);
				} catch (Exception read) {
					OBDv03.this.disconnect();
				}
			}
			//Real STFT1
			try { //try1
				if (STFT1if.indexOf("readclose") != -1) {
					OBDv03.this.disconnect();
				} else if (STFT1if.indexOf("BUS") == -1 && nodata != 40) {
					datetimeclose = sDateFormat.format(new Date());
					try {
						dt1 = dateFormat.parse(datetimeopen);
						dt2 = dateFormat.parse(datetimeclose);
					} //end try2
					catch (ParseException e) {
						e.printStackTrace();
					}
					ut1 = dt1.getTime();
					ut2 = dt2.getTime();
					timeP = ut2 - ut1;
					int k = Integer.parseInt(String
							.valueOf(timeP));
					int timeout = getload - k;
					if (timeout < 150) //minimum delay
					{
						timeout = 150;
					}
					hdOBD.removeCallbacks(runOBD); //restart Timer
					hdOBD.postDelayed(runOBD, timeout);

				} else { //No Data or bus error
					error = "3";
					hdatz.removeCallbacks(RAtz);
					hdatz.postDelayed(RAtz, 200);
					if (nodata == 40) {
						nodata = 0;
					}
				} //end if try1
			} catch (NullPointerException listconnect) {
				OBDv03.this.disconnect();
			} //end not real STFT1
		} //End of send STFT1
		else {
			OBDv03.this.disconnect(); //Error to send STFT1
		}
		return null;
	}
}

	/**
	 * Outgoing connection. It opens an insecure RFCOMM socket to bta2 on the serial UUID and
	 * blocks in connect(). On success it hands the socket to SkOutput and starts the setup chain.
	 * An IOException records error 2, closes the socket and counts the failure; a
	 * NullPointerException restarts discovery from scratch.
	 */
	class SKconnect extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				System.out.println("bta2: " + bta2);
				// An insecure socket does not require an authenticated link key; the remote device
				// is asked for the channel registered under the UUID.
				btSocket = btAdapt.getRemoteDevice(bta2).createInsecureRfcommSocketToServiceRecord(uuid);
				System.out.println("btSocket: " + btSocket);
				btSocket.connect();
				// SkOutput and RAtz are posted with zero delay to Handlers on the same Looper, so
				// SkOutput runs first and switches runobd to con, which the test in RAtz needs.
				hdSKout.removeCallbacks(SkOutput);
				hdSKout.postDelayed(SkOutput, 0);
				System.out.println("isConnected(): " + btSocket.isConnected());
				
				strsk ="藍芽裝置已開啟";

				if(strsk.indexOf("藍芽裝置已開啟") !=-1){
					System.out.println("run obd");
					// Starts the setup chain on the Looper at once, right behind SkOutput.
					hdatz.postDelayed(RAtz, 0);
					
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// Error 2 lets getData() choose between waiting for SK's next round and
				// restarting. sppConnected is false, so the next GoodTask may dial again.
				error = "2";
				sppConnected = false;

				if (btSocket != null) {
					try {
						btSocket.close();
						System.out.println("SK close : " + btclose);
						btclose++;
						// after five failed connects, turn the adapter off
						if (btclose == 5) {
							btAdapt.disable();
							btclose = 0;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
				}

				// Cleared so that the next attempt creates a new socket; if the close itself
				// failed, btclose is not counted.
				btSocket = null;

			} catch (NullPointerException e) {
				// Any NullPointerException during the attempt tears down and restarts discovery at
				// once, unlike the IOException path, which waits for SK's next round.
				e.printStackTrace();
				error = "2";
				end();
				bluetoothopen();
				System.out.println("SK disconnect");
			}
			return null;
		}
	}

	/**
	 * Per-round connector started by SK. When no matching bonded device was found, it tries
	 * pairing with one fixed device through reflection, twice in a row. When a device was found
	 * and no link is up, it starts SKconnect unless an earlier attempt is still running.
	 */
	class GoodTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Each pairing pass sets a fixed PIN, starts bonding, cancels the user prompt, then
			// cancels the bond process. A failure only logs and ends that pass, and the second
			// pass still runs.
			if (bta2 == null) {
				String bta3 = "02:00:00:00:00:01";
				BluetoothDevice device = btAdapt.getRemoteDevice(bta3);
				// pairing is attempted twice
				try {
					autoBond(device.getClass(), device, "1234");
					createBond(device.getClass(), device);
					cancelPairingUserInput(device.getClass(), device);
					cancelBondProcess(device.getClass(), device);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					autoBond(device.getClass(), device, "1234");
					createBond(device.getClass(), device);
					cancelPairingUserInput(device.getClass(), device);
					cancelBondProcess(device.getClass(), device);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Dialling needs both conditions: no link yet and an address from SK's listing. The
			// task's result is not used, so both returns give null.
			if (!sppConnected && bta2 != null) {
				if (bta2 != null) {
					if (skconnect == null) {
						skconnect = new SKconnect();
						skconnect.execute();
					} else if (skconnect.isCancelled()
							|| skconnect.getStatus().equals(AsyncTask.Status.FINISHED)) {
						skconnect = new SKconnect();
						skconnect.execute();
					}
				}
				return null;
			}
			System.out.println("sppConnected: " + sppConnected);
			return null;
		}
	}
	/**
	 * Second step. It writes the maf request (0110), whose 4110 header GoodMAF looks for, then
	 * reads the VSS reply through run3VSS. NO or STOP adds to the streak; CAN, BUS or a streak of
	 * 40 resets setup through RAtz; otherwise Rmaf follows after the rest of the step.
	 */
	class GoodVSS extends AsyncTask<Void, Integer, String> {
		protected String doInBackground(Void... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); // 設置時間格式, 便於使用
            
            datetimeopen = sDateFormat.format(new java.util.Date());//抓取傳送資料的起始時間
			if (btOut != null) {
				synchronized (OBDv03.this) {

					try {
						btOut.write(maf.toString().getBytes());
					} catch (Exception e) {
						disconnect();
					}

					try {
						run3VSS(btIn);
					} catch (Exception e) {
						disconnect();
					}	
					
				}//end synchronized
				try {

					if (VSSd.indexOf("readclose") != -1) {
						disconnect();
					} else {
						if (VSSd.indexOf("NO") != -1 ||VSSd.indexOf("STOP") !=-1) {
							nodata++;
						}
						if (VSSd.indexOf("CAN") == -1 && VSSd.indexOf("BUS") == -1 && nodata !=40) {
							//指令結束時間
							datetimeclose = sDateFormat.format(new java.util.Date());//抓取傳送資料的時間
							
                            //計算執行指令時間
                            try {
                                dt1 = dateFormat.parse(datetimeopen);
                                dt2 = dateFormat.parse(datetimeclose);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            
                        	ut1 = dt1.getTime();
                            ut2 = dt2.getTime();
                            timeP = ut2 - ut1;
                            
                            int k = Integer.parseInt(String.valueOf(timeP));
                            
                            int newload = getload - k;
                            if (newload < 150) {
								newload = 150;
							}
                            
							hdmaf.removeCallbacks(Rmaf);
							hdmaf.postDelayed(Rmaf, newload);

						} else {
							error = "3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);
							if (nodata == 40)
								nodata = 0;
						}
					}
				} catch (NullPointerException e) {
					disconnect();
				}
			} else {
				disconnect();
			}
			return null;
		}

	}
	/**
	 * Fourth step and rotation point. It sends the request of the rotating PID that pidnumber
	 * picks and parses one read for the 4111 TPN header that GoodMAF's request asks for. On
	 * success it posts the runnable of that same PID, whose task looks for that PID's header. So
	 * each round covers four fixed PIDs plus one of 22 others, and a full rotation takes 22
	 * rounds.
	 */
	class GoodTPN extends AsyncTask<Void, Integer, String> {
		
		protected String doInBackground(Void... params) {
        	 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); // 設置時間格式, 便於使用
           
        	 datetimeopen = sDateFormat.format(new java.util.Date());//抓取傳送資料的時間
			// Incremented before use, so the write and the later post agree on one PID. For
			// example, pidnumber 5 sends ctt2 and then posts Rctt2.
			pidnumber++;
			if (btOut != null) {
				synchronized (OBDv03.this) {
					try{

					if (pidnumber%22==1){ //ELV
						btOut.write(elv.toString().getBytes());
					}else if (pidnumber%22==2){ //ECT
					btOut.write(ect.toString().getBytes());
					}else if (pidnumber%22==3){ //STFT1
						btOut.write(stft1.toString().getBytes());
					}else if (pidnumber%22==4){ //LTFT1
						btOut.write(ltft1.toString().getBytes());
					}else if (pidnumber%22==5){ //CTT2
						btOut.write(ctt2.toString().getBytes());
					}else if (pidnumber%22==6){ //CMV
						btOut.write(cmv.toString().getBytes());
					}else if (pidnumber%22==7){ //TAA
						btOut.write(taa.toString().getBytes());
					}else if (pidnumber%22==8){ //IAT
						btOut.write(iat.toString().getBytes());
					}else if (pidnumber%22==9){ //ALV
						btOut.write(alv.toString().getBytes());
					}else if (pidnumber%22==10){ //CER
						btOut.write(cer.toString().getBytes());
					}else if (pidnumber%22==11){ //TES
						btOut.write(tes.toString().getBytes());
					}else if (pidnumber%22==12){ //FRP_RTMV
						btOut.write(frp_rtmv.toString().getBytes());
					}else if (pidnumber%22==13){ //RTP
						btOut.write(rtp.toString().getBytes());
					}else if (pidnumber%22==14){ //ART
						btOut.write(art.toString().getBytes());
					}else if (pidnumber%22==15){ //CEP
						btOut.write(cep.toString().getBytes());
					}else if (pidnumber%22==16){ //ATPB
						btOut.write(atpb.toString().getBytes());
					}else if (pidnumber%22==17){ //APPD
						btOut.write(appd.toString().getBytes());
					}else if (pidnumber%22==18){ //APPE
						btOut.write(appe.toString().getBytes());
					}else if (pidnumber%22==19){ //CTA
						btOut.write(cta.toString().getBytes());
					}else if (pidnumber%22==20){ //BPP
						btOut.write(bpp.toString().getBytes());
					}else if (pidnumber%22==21){ //FIT
						btOut.write(fit.toString().getBytes());
					}else{ //CTT1
						btOut.write(ctt1.toString().getBytes());
					}
					
					}catch(Exception e){				
						disconnect();
					}
					
					
					try{
						run3TPN(btIn);
					}catch(Exception e){
						disconnect();
					}
					
				}//end synchronized
				try{
				
				if (TPNd.indexOf("readclose") != -1) {
					disconnect();
				} else {
					// Here only NO counts toward the streak. STOP joins CAN and BUS in the reset
					// test instead, unlike the other three fixed steps.
					if (TPNd.indexOf("NO") != -1) {
						nodata++;
					}
						if (TPNd.indexOf("CAN") == -1 && TPNd.indexOf("BUS") == -1 && nodata !=40 && TPNd.indexOf("STOP") == -1) {
								
								//指令結束時間
								datetimeclose = sDateFormat.format(new java.util.Date());//抓取傳送資料的時間
								
	                            //計算執行指令時間
	                            try {
	                                dt1 = dateFormat.parse(datetimeopen);
	                                dt2 = dateFormat.parse(datetimeclose);
	                            } catch (ParseException e) {
	                                e.printStackTrace();
	                            }
	                            
	                        	ut1 = dt1.getTime();
	                            ut2 = dt2.getTime();
	                            timeP = ut2 - ut1;
	                            
	                            
	                            int k = Integer.parseInt(String.valueOf(timeP));
	                            
	                            int newload = getload - k;
	                            if (newload < 150) {
									newload = 150;
								}
	                           

	                            		// Same remainder as the write above, so the runnable
	                            		// posted here starts the task that parses the reply to the
	                            		// request just sent.
	                            		if(pidnumber%22==1){//ELV
	                                		hdelv.removeCallbacks(Relv);
	                                		hdelv.postDelayed(Relv, newload);	
	                                		
	                                	}else if (pidnumber%22==2){//ECT
	                                		hdect.removeCallbacks(Rect);
	                                		hdect.postDelayed(Rect, newload);	
	                                		
	                                	}else if (pidnumber%22==3){//STFT1
	                                		hdstft1.removeCallbacks(Rstft1);
	                                		hdstft1.postDelayed(Rstft1, newload);	
	                                		
	                                	}else if (pidnumber%22==4){//LTFT1
	                                		hdltft1.removeCallbacks(Rltft1);
	                                		hdltft1.postDelayed(Rltft1, newload);	
	                                		
	                                	}else if (pidnumber%22==5){//CTT2
	                                		hdctt2.removeCallbacks(Rctt2);
	                                		hdctt2.postDelayed(Rctt2, newload);	
	                                		
	                                	}else if(pidnumber%22==6){//CMV
	                                		hdcmv.removeCallbacks(Rcmv);
	                                		hdcmv.postDelayed(Rcmv, newload);
	                                		
	                                	}else if(pidnumber%22==7){//TAA
	                                		hdtaa.removeCallbacks(Rtaa);
	                                		hdtaa.postDelayed(Rtaa, newload);	
	                                		
	                                	}else if (pidnumber%22==8){//IAT
	                                		hdiat.removeCallbacks(Riat);
	                                		hdiat.postDelayed(Riat, newload);
	                                		
	                                	}else if (pidnumber%22==9){//ALV
	                                		hdalv.removeCallbacks(Ralv);
	                                		hdalv.postDelayed(Ralv, newload);	
	                                		
	                                	}else if (pidnumber%22==10){//CER
	                                		hdcer.removeCallbacks(Rcer);
	                                		hdcer.postDelayed(Rcer, newload);
	                                		
	                                	}else if (pidnumber%22==11){//TES
	                                		hdtes.removeCallbacks(Rtes);
	                                		hdtes.postDelayed(Rtes, newload);	
	                                		
	                                	}else if (pidnumber%22==12){//FRP_RTMV
	                                		hdfrp_rtmv.removeCallbacks(Rfrp_rtmv);
	                                		hdfrp_rtmv.postDelayed(Rfrp_rtmv, newload);
	                                		
	                                	}else if(pidnumber%22==13){//RTP
	                                		hdrtp.removeCallbacks(Rrtp);
	                                		hdrtp.postDelayed(Rrtp, newload);	
	                                		
	                                	}else if (pidnumber%22==14){//ART
	                                		hdart.removeCallbacks(Rart);
	                                		hdart.postDelayed(Rart, newload);
	                                		
	                                	}else if (pidnumber%22==15){//CEP
	                                		hdcep.removeCallbacks(Rcep);
	                                		hdcep.postDelayed(Rcep, newload);	
	                                		
	                                	}else if (pidnumber%22==16){//ATPB
	                                		hdatpb.removeCallbacks(Ratpb);
	                                		hdatpb.postDelayed(Ratpb, newload);
	                                		
	                                	}
	                                	else if (pidnumber%22==17){//APPD
	                                		hdappd.removeCallbacks(Rappd);
	                                		hdappd.postDelayed(Rappd, newload);	
	                                		
	                                	}else if (pidnumber%22==18){//APPE
	                                		hdappe.removeCallbacks(Rappe);
	                                		hdappe.postDelayed(Rappe, newload);
	                                		
	                                	}else if (pidnumber%22==19){//CTA
	                                		hdcta.removeCallbacks(Rcta);
	                                		hdcta.postDelayed(Rcta, newload);	
	                                		
	                                	}else if (pidnumber%22==20){//BPP
	                                		hdbpp.removeCallbacks(Rbpp);
	                                		hdbpp.postDelayed(Rbpp, newload);
	                                		
	                                	}else if (pidnumber%22==21){//FIT
	                                		hdfit.removeCallbacks(Rfit);
	                                		hdfit.postDelayed(Rfit, newload);	
	                                		
	                                	}
	                                	else{//CTT1
	                                		hdctt1.removeCallbacks(Rctt1);
	                                		hdctt1.postDelayed(Rctt1, newload);	
	                                		// Reset only after the 22nd slot, CTT1, has been
	                                		// scheduled. On the reset path the counter keeps
	                                		// growing, and 23 % 22 = 1 starts again at ELV.
	                                		pidnumber = 0;
	                                	}
								
							
						} else {
							error = "3";
							hdatz.removeCallbacks(RAtz);
							hdatz.postDelayed(RAtz, 200);
							if (nodata == 40)
								nodata = 0;
						}
					}
				}catch(NullPointerException e){
					disconnect();
				}
				
			} else {
				disconnect();
			}
			return null;
		}

		
	}

}
