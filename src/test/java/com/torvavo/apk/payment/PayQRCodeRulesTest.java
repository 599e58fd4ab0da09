package com.torvavo.apk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torvavo.apk.AppHarness;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.obj.AESHelper;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** What PayQRCodeActivity encodes and badges for each kind of pay method. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayQRCodeRulesTest {

	static Bitmap image(PayQRCodeActivity screen) {
		Drawable drawable = ((ImageView) screen.findViewById(R.id.imgPayQRCode)).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	static String decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
	}

	/** The screen as MainView opens it on a successful BE reply. */
	static PayQRCodeActivity show(String message, String method) {
		Bundle bundle = new Bundle();
		bundle.putString("mode", "BE");
		bundle.putString("PayConfirmNo", message.split(";")[2]);
		bundle.putString("message", message);
		bundle.putString("PayMethod", method);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayQRCodeActivity.class).putExtras(bundle);
		PayQRCodeActivity screen = Robolectric.buildActivity(PayQRCodeActivity.class, intent).setup().get();
		AppHarness.waitFor(() -> image(screen) != null);
		return screen;
	}

	static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static int logo(int drawable) {
		Bitmap logo = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		return centre(logo);
	}

	static boolean grey(int color) {
		return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
	}

	@Test
	public void eachMethodKindEncodesItsPayloadUnderItsBadge() throws Exception {
		Tcpservice.strOnlinePayMethod = "LINEPay,PiPay,JKOPAY,AndroidPay,CompanyPay,Cash";
		Tcpservice.strOnlinePayMethodChinese = "LINE Pay,Pi錢包,街口,安卓支付,公司簽單,現金";
		String base = "ORD1;150;CN1;0;;;;;";
		String[][] kinds = {{"LINEPay", "qr-line"}, {"JKOPAY", "qr-jko"}, {"PiPay", "qr-pi"}};
		int[] logos = {R.drawable.linepay, R.drawable.jkopay, R.drawable.pipay};
		for (int i = 0; i < kinds.length; i++) {
			PayQRCodeActivity screen = show(base + kinds[i][0] + ";" + kinds[i][1], kinds[i][0]);
			assertEquals(kinds[i][1], decode(image(screen)));
			assertEquals(logo(logos[i]), centre(image(screen)));
		}

		// phone-pay kinds: the whole reply, AES-wrapped between STX and EOT, under the phone-pay badge
		for (String method : new String[] {"AndroidPay", "GooglePay", "ApplePay"}) {
			String message = base + method + ";qr-phone";
			PayQRCodeActivity screen = show(message, method);
			String text = decode(image(screen));
			assertTrue(text.startsWith("\u0002") && text.endsWith("\u0004"));
			assertEquals(message, AESHelper.Decrypt(text.substring(1, text.length() - 1), null));
			assertEquals(logo(R.drawable.android_apple_pay), centre(image(screen)));
		}

		// no logo of its own: field 9 under a text badge of the method's display name
		PayQRCodeActivity company = show(base + "CompanyPay;qr-company", "CompanyPay");
		assertEquals("qr-company", decode(image(company)));
		assertEquals("公司簽單", company.strPayMethod);
		assertTrue(grey(centre(image(company))));
		PayQRCodeActivity cash = show(base + "Cash;qr-cash", "Cash");
		assertEquals("qr-cash", decode(image(cash)));
		assertEquals("現金", cash.strPayMethod);

		// fewer than ten fields: the whole reply is encoded, and a logo kind falls back to the text badge
		PayQRCodeActivity shortLine = show("ORD2;90;CN2;0;;;;;LINEPay", "LINEPay");
		assertEquals("ORD2;90;CN2;0;;;;;LINEPay", decode(image(shortLine)));
		assertEquals("LINE Pay", shortLine.strPayMethod);
		assertTrue(grey(centre(image(shortLine))));
	}
}
