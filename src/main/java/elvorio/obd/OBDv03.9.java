package elvorio.obd;

import android.os.AsyncTask;
import android.os.Handler;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OBDv03 {

    /**
     * Static, so every OBDv03 instance shares it. Only GoodEOG and GoodLOG synchronize on it.
     */
    public static Object lock = new Object();
    protected OutputStream btOut;

    Date dt1,dt2;
    Long timeP,ut1, ut2;

    StringBuffer rpm = new StringBuffer();
    StringBuffer vss = new StringBuffer();
    StringBuffer tpn = new StringBuffer();
    StringBuffer ate0 = new StringBuffer();
    StringBuffer atl0 = new StringBuffer();

    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so this
     * object must be created on a thread that has one. Posted runnables run there, not on the
     * AsyncTask worker.
     */
    Handler hdOBD = new Handler();
    Handler hdvss = new Handler();
    Handler hdtpn = new Handler();

    Handler hdatz = new Handler();
    Handler hdatl0 = new Handler();
    Handler hdatst = new Handler();

    protected InputStream btIn = null;

    String ELVif = "NO";
    String LTFT1if = "NO";
    String IATif = "NO";
    String FRP_RTMVif = "NO";
    String FITif = "NO";

    String datetimeopen = null, datetimeclose = null;
    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    String error = "0";
    String RPMd = "NO";
    String MAFd = "NO";
    int nodata = 0;
    /**
     * Target poll period in ms between the start of one request and the next.
     */
    int getload = 185;
    double k = 30.0;

    /**
     * Sends the vss buffer, reads the reply through run3PRM, checks RPMd, and schedules the next
     * Rvss on hdvss after the rest of the getload period.
     */
    class GoodRPM extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {

            // SimpleDateFormat is not thread-safe. Each run parses with this local instance, while
            // formatting uses the shared sDateFormat field.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            datetimeopen = sDateFormat.format(new java.util.Date());
            if (btOut != null) {
                // Holding the instance monitor across both write and read keeps each request
                // paired with its own reply among the polling tasks. A failed write still falls
                // through to the read.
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
                    // Unlike the other polling tasks, disconnecting here does not skip the rest:
                    // the counting and rescheduling below still run.
                    if (RPMd.indexOf("readclose") != -1) {
                        disconnect();
                    }
                    // RPMd starts as "NO", so if run3PRM leaves it unchanged the poll counts as no
                    // data, just like any reply containing NO or STOP.
                    if (RPMd.indexOf("NO") != -1 || RPMd.indexOf("STOP") != -1) {
                        nodata++;
                    }
                    // nodata is shared by all polling tasks. When it reaches exactly 40, the poll
                    // chain is not rescheduled: RAtz runs after 200 ms instead and the counter
                    // restarts at 0. A reply containing CAN or BUS takes the same path.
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
                        // Elapsed time of this exchange in ms, found by formatting both timestamps
                        // at millisecond precision and parsing them back. This local k hides the
                        // double field k. With getload 185, a 60 ms exchange gives 125, which is
                        // raised to 150; a 20 ms exchange gives 165.
                        int k = Integer.parseInt(String.valueOf(timeP));
                        // wait out the rest of the poll period, but at least 150 ms
                        int load = getload - k;
                        if (load < 150) {
                            load = 150;
                        }
                        // Removing first keeps at most one Rvss pending, so overlapping runs of
                        // this task cannot stack extra polls.
                        hdvss.removeCallbacks(Rvss);
                        hdvss.postDelayed(Rvss, load);
                    } else {
                        error = "3";
                        hdatz.removeCallbacks(RAtz);
                        hdatz.postDelayed(RAtz, 200);
                        // Resetting here starts a fresh count of 40 no-data replies before the
                        // next hand-off to RAtz.
                        if (nodata == 40) {
                            nodata = 0;
                        }
                    }
                } catch (NullPointerException e) {
                    disconnect();
                }
            } else {
                // With no output stream nothing is rescheduled, so the poll chain ends here.
                disconnect();
            }
            return null;
        }
    }

    /**
     * Same cycle as GoodRPM, but with the tpn buffer, run3MAF and MAFd, rescheduling Rtpn on
     * hdtpn. A "readclose" reply disconnects without rescheduling.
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
     * Sends the rpm buffer, reads via run3ELV, checks ELVif and reschedules runOBD on hdOBD. Only
     * a BUS reply or nodata at 40 diverts to RAtz. This task reads nodata but does not add to it.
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
     * Same cycle as GoodELV, reading via run3LTFT1 and checking LTFT1if.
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
     * Same cycle as GoodELV, reading via run3IAT and checking IATif.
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
     * Same cycle as GoodELV, reading via run3FRP_RTMV and checking FRP_RTMVif.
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
     * Same cycle as GoodELV, reading via run3FIT and checking FITif.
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

    /**
     * Sets error to "3", sends the ate0 buffer, reads the reply via run3atsp, then posts RAtl0
     * after 300 ms.
     */
    class GoodEOG extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            error = "3";
            if (btOut != null) {
                // This is the static lock, a different monitor from the instance one the polling
                // tasks hold, so this exchange does not exclude them.
                synchronized (lock) {
                    try {
                        btOut.write(ate0.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3atsp(btIn);
                    } catch (final Exception e) {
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

    /**
     * Same as GoodEOG with the atl0 buffer, then posts RAtst after 300 ms.
     */
    class GoodLOG extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(final Void... params) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {
                        btOut.write(atl0.toString().getBytes());
                    } catch (final Exception e) {
                        disconnect();
                    }
                    try {
                        run3atsp(btIn);
                    } catch (final Exception e) {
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

}
