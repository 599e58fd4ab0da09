/*
 * Tests OBDv03 under Robolectric in two ways. The first test bonds a phone and an OBD adapter,
 * waits for the app to open the serial link, then plays an ELM327 on the shadow socket and checks
 * the command order and the decoded values. The second test feeds raw replies straight into the
 * run3 parsers and then checks the status reported when nothing is bonded. The shared elmOn flag
 * is the only way to stop the fake adapter's thread.
 */
package elvorio.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class OBDv03Test {

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Volatile because the test thread clears it while the ELM thread reads it, so the loop sees
	 * the change.
	 */
	private volatile boolean elmOn = true;

	/** Runs the main looper's clock in steps while the AsyncTasks work on their own threads. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Allows at most 600 rounds of 100 ms looper time plus 20 ms real sleep, about 60 s
		// simulated. It returns quietly on timeout, so the assertion that follows reports the
		// failure.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/**
	 * ELM327 stand-in: takes each command the app writes (up to CR) and answers it with the next
	 * reply, in the order the app reads them; after the last one it stays silent.
	 */
	private Thread elm327(ShadowBluetoothSocket socket, List<String> sent, String... replies) {
		Thread t = new Thread(() -> {
			InputStream commands = socket.getOutputStreamSink();
			OutputStream answers = socket.getInputStreamFeeder();
			StringBuilder cmd = new StringBuilder();
			int next = 0;
			while (elmOn) {
				try {
					int c = commands.read();
					if (c < 0) return;
					// Bytes collect until CR, so each recorded command excludes the CR itself.
					if (c != '\r') { cmd.append((char) c); continue; }
					sent.add(cmd.toString());
					cmd.setLength(0);
					// Each reply ends with two CRs and the ">" prompt. Once the replies run out,
					// commands are still recorded but get no answer.
					if (next < replies.length) answers.write((replies[next++] + "\r\r>").getBytes());
					answers.flush();
				} catch (IOException pipeBetweenWriters) {
					// the writing AsyncTask thread ended; the next task writes again
				}
			}
		});
		// Daemon, so a thread still blocked in read cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void readsThePidsFromTheBondedObdAdapterAfterTheAtSetup() throws Exception {
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(phone).setName("Phone");
		BluetoothDevice obdDevice = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(obdDevice).setName("OBDII");
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(phone, obdDevice)));

		OBDv03 obd = new OBDv03();
		obd.bluetoothopen();
		// Waits for both the socket and sppConnected, because the fake ELM needs the shadow socket
		// before it can attach.
		runUntil(() -> obd.btSocket != null && obd.sppConnected);
		assertEquals("00:1D:A5:68:98:8B", obd.bta2);

		List<String> sent = Collections.synchronizedList(new ArrayList<>());
		ShadowBluetoothSocket socket = shadowOf(obd.btSocket);
		elm327(socket, sent,
				"ELM327 v1.5", "OK", "OK", "OK", "OK", "OK", // atz, AT E0, AT L0, atst 10, AT S0, atsp0
				"4100BE3EB811", "4100BE3EB811",              // 0100 twice
				"410C0C80",                                  // RPM 0x0C80 = 3200 -> 800
				"410D3C",                                    // speed 0x3C = 60
				"411004E2",                                  // MAF 0x04E2 = 1250 -> 12.5
				"411180",                                    // throttle 128/255
				"410480");                                   // engine load 128/255
		// Slot 4 gets the last scripted reply (engine load), so it leaving "NO DATA" means the
		// whole script was consumed.
		runUntil(() -> !obd.getobdiidata2()[4].equals("NO DATA"));

		// Only the six AT setup commands and the two 0100 probes are checked for order.
		assertEquals(Arrays.asList("atz", "AT E0", "AT L0", "atst 10", "AT S0", "atsp0", "0100", "0100"),
				new ArrayList<>(sent.subList(0, 8)));
		String[] data = obd.getobdiidata2();
		assertEquals("800", data[0]);
		assertEquals("60", data[1]);
		assertEquals("12.5", data[2]);
		// Throttle 128/255 × 100 = 50.196…, shown as "50.2".
		assertEquals("50.2", data[3]);
		assertEquals("50.2", data[4]);
		assertEquals("0", obd.getStatus());
		elmOn = false;
		obd.end();
		socket.getInputStreamFeeder().close();
	}

	@Test
	public void replyWithoutItsHeaderIsNoDataAndNoBondedDeviceIsStatusOne() throws Exception {
		OBDv03 obd = new OBDv03();
		// Each parser gets another PID's reply, so the header check fails and the slot stays "NO
		// DATA". MAF gets a SEARCHING... line instead.
		obd.run3PRM(new ByteArrayInputStream("410D3C\r\r>".getBytes()));
		obd.run3VSS(new ByteArrayInputStream("410C0C80\r\r>".getBytes()));
		obd.run3MAF(new ByteArrayInputStream("SEARCHING...\r\r>".getBytes()));
		String[] data = obd.getobdiidata2();
		assertEquals(Arrays.asList("NO DATA", "NO DATA", "NO DATA"), Arrays.asList(data[0], data[1], data[2]));

		shadowOf(adapter).setEnabled(true);
		// With an empty bonded set, the test expects the status to become "1".
		shadowOf(adapter).setBondedDevices(new HashSet<>());
		obd.bluetoothopen();
		runUntil(() -> obd.getStatus().equals("1"));
		assertEquals("1", obd.getStatus());
		obd.end();
	}
}
