/*
 * Runs a staged self-check of a fresh EZPayment: load config, set the terminal id, check every
 * account, then verify every account. It stops at the first failing stage, prints an error, and
 * returns false. Progress messages appear only when debugLevel is nonzero, but errors are always
 * printed.
 */
package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionConfigError;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionDataPrepareFailed;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionInitFailed;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionNetworkTimeout;

public final class SelfTester extends ConfigHelper {
	private EZPayment payment;
	private int debugLevel;

	private void log(String message) {
		if (this.debugLevel != 0) {
			debug(message);
		}
	}

	/**
	 * Any of the three caught exceptions, or a false result, stops the loop at that account. With
	 * zero accounts the method returns true.
	 */
	private boolean checkAccounts() {
		boolean result = false;

		for (int i = 0; i < payment.getAccounts(); i++) {
			try {
				result = this.payment.checkAccount(i);
			} catch (EZPExceptionConfigError e) {
				return false;
			} catch (EZPExceptionDataPrepareFailed e) {
				return false;
			} catch (EZPExceptionNetworkTimeout e) {
				return false;
			}

			if (!result) {
				return false;
			}
		}

		return true;
	}

	private boolean updateBankKeys() {
		boolean result;
		for (int i = 0; i < payment.getAccounts(); i++) {
			// The first account that fails verification ends the loop with false.
			result = payment.verifyAccount(i);

			if (!result) {
				return false;
			}
		}

		return true;

	}

	/**
	 * Both init exceptions turn into false, so the caller sees one failure case.
	 */
	private boolean initPayment(String configFile) {
		try {
			this.payment.init(configFile);
		} catch (EZPExceptionInitFailed e) {
			return false;
		} catch (EZPExceptionConfigError e) {
			return false;
		}

		return true;
	}

	public final boolean runSelfTest(String configFile, String terminalID, int debugLevel) {
		// Each run builds a new EZPayment, so nothing from a previous run carries over.
		this.payment = new EZPayment();
		this.debugLevel = debugLevel;

		log("EZPayment Version:" + EZPayment.getVersion());

		log("Start Self Test:");

		if (!this.initPayment(configFile)) {
			logError("Config load failed");
			return false;
		}
		// The terminal id is set after init and before any account call that may use it.
		payment.setTermID(terminalID);

		log("init test success");

		if (!this.checkAccounts()) {
			logError("check account failed");
			return false;
		}
		log("check account success");

		if (this.updateBankKeys()) {
			log("update bank key success");
		} else {
			logError("Can't update bank key");
			return false;
		}

		log("All test success");
		return true;
	}

}
