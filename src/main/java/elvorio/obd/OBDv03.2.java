package elvorio.obd;

import android.os.AsyncTask;

/**
 * Holds one AsyncTask per query and one Runnable per task that starts it. The Runnables are meant
 * to be posted on Handlers and fire again and again.
 */
public class OBDv03 {
    /**
     * Each task field stays null until its Runnable first runs, and then always holds the most
     * recently started instance.
     */
    GoodALV goodALV;
    GoodAPPD goodAPPD;
    GoodAPPE goodAPPE;
    GoodART goodART;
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
    GoodEOG goodEOG;
    GoodFIT goodFIT;
    GoodFRP_RTMV goodFRP_RTMV;
    GoodIAT goodIAT;
    GoodLOG goodLOG;
    GoodLTFT1 goodLTFT1;
    GoodRTP goodRTP;
    GoodS0 goodS0;
    GoodSP goodSP;
    GoodST goodST;
    GoodSTFT1 goodSTFT1;
    GoodTAA goodTAA;
    GoodTES goodTES;

    /**
     * Starts as "con", so every Runnable may start its task as soon as it is posted. It is tested
     * with indexOf, so any value containing "con" lets tasks start.
     */
    protected String runobd = "con";

    // Each runnable starts its task again only while connected and when no earlier run is still pending.
    private Runnable Rect = new Runnable() {
        public void run() {
            if (runobd.indexOf("con") != -1) {
                if (goodECT == null) {
                    goodECT = new GoodECT();
                    goodECT.execute();
                } else {
                    // An AsyncTask instance can be executed only once, so a finished or cancelled
                    // task is replaced with a new instance. A task still PENDING or RUNNING is
                    // left alone, because calling execute on it would throw IllegalStateException.
                    // A tick that arrives before the previous query ends is therefore dropped, not
                    // queued.
                    if (goodECT.isCancelled() || goodECT.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        goodECT = new GoodECT();
                        goodECT.execute();
                    }
                }
            }
        }
    };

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
     * First step of a chain in which each step posts the next one. The order is atz, then 3000 ms
     * later ate0 (GoodEOG), then 300 ms later atl0 (GoodLOG), then 300 ms later atst (GoodST),
     * then 300 ms later RAts0 (GoodS0).
     */
    class GoodATZ extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... ignore) {
            // Any pending SK on hdSK is dropped before atz is sent, and this task does not post it
            // again.
            hdSK.removeCallbacks(SK);
            error = "3";
            if (btOut != null) {
                synchronized (OBDv03.this) {
                    // A failed write calls disconnect, but the read is still attempted and the
                    // next step is still posted. The next Runnable only starts its task if runobd
                    // still contains "con".
                    try {btOut.write(atz.toString().getBytes());} catch (Exception e) {disconnect();}
                    try {run3atz(btIn);} catch (Exception e) {disconnect();}
                }
                // Removing RAte0 first keeps at most one pending on hdate0. If this step runs
                // twice, the 3000 ms delay starts over instead of queuing two runs.
                hdate0.removeCallbacks(RAte0);
                hdate0.postDelayed(RAte0, 3000);
            } else {disconnect();}
            return null;
        }
    }

    /**
     * Entry point of the setup chain. Posting it again while GoodATZ is still running has no
     * effect.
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
     * Second step of the setup chain, posted 3000 ms after atz. It sends ate0 and posts RAtl0.
     */
    class GoodEOG extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... ignore) {
            error = "3";
            if (btOut != null) {
                // Write and reply are done under the same monitor, so among tasks that use lock,
                // the reply read here follows this command with no other command written in
                // between.
                synchronized (lock) {
                    try {btOut.write(ate0.toString().getBytes());} catch (Exception e) {disconnect();}
                    try {run3atsp(btIn);} catch (Exception e) {disconnect();}
                }
                // Removing before posting keeps a single pending RAtl0, so repeated runs of this
                // step do not start GoodLOG twice.
                hdatl0.removeCallbacks(RAtl0);
                hdatl0.postDelayed(RAtl0, 300);
            } else {disconnect();}
            return null;
        }
    }

    /**
     * Posted by GoodATZ, not by a repeating timer. It runs once per reset unless posted again.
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
     * Third step of the setup chain. It sends atl0 and posts RAtst 300 ms later.
     */
    class GoodLOG extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... ignore) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {btOut.write(atl0.toString().getBytes());} catch (Exception e) {disconnect();}
                    try {run3atsp(btIn);} catch (Exception e) {disconnect();}
                }
                // Removing before posting keeps only one RAtst pending on hdatst.
                hdatst.removeCallbacks(RAtst);
                hdatst.postDelayed(RAtst, 300);
            } else {disconnect();}
            return null;
        }
    }

    /**
     * Posted by GoodEOG 300 ms after ate0 was sent.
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
    class GoodST extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... ignore) {
            error = "3";
            if (btOut != null) {
                synchronized (lock) {
                    try {btOut.write(atst.toString().getBytes());} catch (Exception e) {disconnect();}
                    try {run3atsp(btIn);} catch (Exception e) {disconnect();}
                }
                // Removing before posting keeps only one RAts0 pending on hdats0.
                hdats0.removeCallbacks(RAts0);
                hdats0.postDelayed(RAts0, 300);
            } else {disconnect();}
            return null;
        }
    }

    /**
     * Posted by GoodLOG 300 ms after atl0 was sent.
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
     * Posted by GoodST 300 ms after atst was sent. It starts GoodS0, the last step of the chain in
     * this class.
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
}
