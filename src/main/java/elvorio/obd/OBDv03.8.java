package elvorio.obd;
import android.os.AsyncTask;
import android.os.Handler;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Handles the OBD-II connection with the adapter over Bluetooth.
 */
public class OBDv03 {

    /**
     * btOut is null when there is no adapter link. Every task checks it before writing and
     * disconnects instead.
     */
    protected OutputStream btOut;
    Date dt1, dt2;
    /**
     * timeP is the milliseconds from a poll's start until its reply was handled. It is overwritten
     * by whichever task finished last.
     */
    Long timeP, ut1, ut2;

    StringBuffer rpm = new StringBuffer();
    StringBuffer atz = new StringBuffer();

    /**
     * Handlers built with no argument bind to the Looper of the constructing thread. So this
     * object must be created on a thread that has a Looper, and every delayed run posted from the
     * background tasks executes on that thread.
     */
    Handler hdSK = new Handler();
    Handler hdOBD = new Handler();
    Handler hdatz = new Handler();
    Handler hdate0 = new Handler();

    /*
     * Configuration to receive and send data over Bluetooth Instream and OutStream buffers
     */
    protected InputStream btIn = null;


    /*
    Final message data checks and if statements
     */
    String ECTif = "NO";
    /**
     * Each status string is checked right after its run3 read: "readclose" disconnects and "BUS"
     * triggers the reset path. Starting at "NO" means the first check does not meet a null.
     */
    String CTT2if = "NO";
    String CMVif = "NO";
    String CERif = "NO";
    String CEPif = "NO";
    String CTAif = "NO";
    String BPPif = "NO";
    String CTT1if = "NO";

    /**
     * Start and end of the current poll, stored as formatted text. These fields are shared by all
     * tasks.
     */
    String datetimeopen = null;
    String datetimeclose = null;
    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    /*
    Variables for some OBDLink commands and extra that we'll need for connectionchecks etc.
     */
    String error = "0";
    int nodata = 0; // Used to check if a set of responses only returns NODATA.
    /**
     * Target period in milliseconds from one poll's start to the next, before the 150 ms floor is
     * applied.
     */
    int getload = 185;
    double k = 30.0;


    /*
    Async tasks that send a command to the adapter and read its response.
     */
    class GoodATZ extends AsyncTask<Void, Integer, String> {
        /**
         * Sends the atz command and reads its reply under the object lock. It also cancels any
         * pending SK callback and sets error to "3" first. Afterwards it schedules RAte0.
         */
        @Override
        protected String doInBackground(Void... params) {
            hdSK.removeCallbacks(SK);
            error = "3";
            if (btOut != null) {
                // The write and the read happen under one lock, so no other task can send a
                // command before this reply has been read.
                synchronized(OBDv03.this) {
                    try {
                        btOut.write(atz.toString().getBytes());
                    } catch (Exception e) {
                        // A failed write does not skip the read below; both failures call
                        // disconnect.
                        disconnect();
                    }
                    try {
                        run3atz(btIn);

                    } catch (Exception e) {
                        disconnect();
                    }
                }
                // Removing RAte0 before posting it leaves at most one run pending. A second reset
                // restarts the 3000 ms delay rather than adding another run.
                hdate0.removeCallbacks(RAte0);
                hdate0.postDelayed(RAte0, 3000);
            } else {
                disconnect();
            }
            return null;
        }
    }

    /**
     * One polling cycle. It records the start time, sends a command and reads the reply under the
     * lock, and checks BPPif. It then either schedules the next runOBD or falls back to RAtz. The
     * other Good tasks below repeat this cycle with their own run3 routine and status string.
     */
    class GoodBPP extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {

            // The timestamps are formatted and parsed back with the same millisecond pattern, so
            // the round trip keeps millisecond precision.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

            // The start time is taken before the lock is acquired. Any time spent waiting for
            // another task's I/O therefore counts as part of this poll.
            datetimeopen = sDateFormat.format(new Date());

            if (btOut != null) {
                synchronized (OBDv03.this) {
                    try {
                        // Every polling task writes the same rpm buffer. Only the run3 routine and
                        // the status string checked afterwards differ.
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

                // A null status string, or a null dt1 or dt2 after a failed parse, throws
                // NullPointerException here. The catch ends the connection.
                try {
                    // "readclose" is checked before "BUS", so a reply that contains both
                    // disconnects rather than resetting.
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
                        // If parsing failed, dt1 and dt2 still hold the previous poll's dates, or
                        // null on the first poll.
                        ut1 = dt1.getTime();
                        ut2 = dt2.getTime();
                        timeP = ut2 - ut1;
                        // The elapsed long is narrowed to int through its decimal text. A value
                        // outside the int range would throw NumberFormatException, which the catch
                        // below does not cover.
                        int timeC = Integer.parseInt(String.valueOf(timeP));
                        // The next poll waits the rest of the getload period. Example: 185 − 20 ms
                        // elapsed = 165 ms; 185 − 60 = 125, which is raised to 150.
                        int timing = getload - timeC;
                        // The 150 ms floor means a poll that ran longer than 35 ms still leaves at
                        // least 150 ms before the next one.
                        if(timing < 150) {
                            timing = 150;
                        }
                        // Removing runOBD before posting it keeps a single poll pending, even when
                        // several tasks finish close together.
                        hdOBD.removeCallbacks(runOBD);
                        hdOBD.postDelayed(runOBD, timing);

                    } else {
                        // Reset path: the command is resent through RAtz after 200 ms instead of
                        // scheduling another poll.
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        // Resending after 200 ms while removing any pending RAtz means repeated
                        // failures do not queue several resets.
                        hdatz.postDelayed(RAtz, 200);
                        // The counter is cleared only when it reached 40, so a reset caused by
                        // "BUS" alone keeps the current count.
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
     * Same cycle as GoodBPP, reading with run3CTT1 and checking CTT1if.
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
     * Same cycle as GoodBPP, reading with run3CTT2 and checking CTT2if.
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
     * Same cycle as GoodBPP, reading with run3CTA and checking CTAif.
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
     * Same cycle as GoodBPP, reading with run3CEP and checking CEPif.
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
     * Same cycle as GoodBPP, reading with run3CER and checking CERif.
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
     * Same cycle as GoodBPP, reading with run3CMV and checking CMVif.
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
     * Same cycle as GoodBPP, reading with run3ECT and checking ECTif.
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

}
