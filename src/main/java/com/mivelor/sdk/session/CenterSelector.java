package com.mivelor.sdk.session;

import com.mivelor.sdk.ConnectionException;
import com.mivelor.sdk.CturlfException;
import com.mivelor.sdk.util.Log2;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sniff out the closest data center.
 * 
 * 
 */
public final class CenterSelector extends Thread {

	private String urlTemplate = "";
	private String bestCenter = "";
	/**
	 * The thread waits this long between probe rounds.
	 */
	private long reconnectIntervalMs = 30 * 1000; // 30sec

	protected CenterSelector(String _sUrlTemplate) {
		super();
		urlTemplate = _sUrlTemplate;
	}

	private synchronized boolean hasBestCenter() {
		return bestCenter.length() > 0;
	}

	/**
	 * Gets the best center.
	 * 
	 * @return the best center
	 */
	private synchronized String getBestCenter() {
		return bestCenter;
	}

	/**
	 * Sniff out the closest data center.
	 * 
	 * @return the best center
	 * 
	 * @throws CturlfException
	 *             the cturlf exception
	 * @throws ConnectionException
	 *             the connection exception
	 */
	public final synchronized String findBestCenter() throws CturlfException {
		// Candidate hosts come from formatting the template with 1 to 5, and each one is probed on
		// port 80.
		int maxNumOfDataCenters = 5;// number of finds
		String sConn = "";
		// 1000000 ms works as "nothing connected yet"; if it is still unchanged after the loop, no
		// host was reached.
		long lMin = 1000000L;

		for (int i = 1; i <= maxNumOfDataCenters; i++) {
			// try again
			sConn = String.format(urlTemplate, i);
			try {
				// test the connection
				long lStart = System.currentTimeMillis();
				// The connect time decides the choice; the socket is closed right after.
				Socket probe = new Socket(sConn, 80);
				long lElapsed = System.currentTimeMillis() - lStart;
				probe.close();
				Log2.debug("CTSessionBroker::FindBestCenter ", "lElapsed=" + lElapsed);

				// check which connection time is better
				if (lElapsed < lMin) {
					// connected ok
					bestCenter = sConn;
					lMin = lElapsed;
				}
			} // if connection was successful
			catch (UnknownHostException e) {
				Log2.error("CTSessionBroker::FindBestCenter ", "UnknownHost:" + sConn);
			} catch (IOException e) {
				Log2.error("CTSessionBroker::FindBestCenter ", "IO Exception:" + sConn);
			}
		}

		if (lMin == 1000000L) {
			throw new ConnectionException("CTSessionBroker::FindBestCenter "
					+ "Failed to set DC");
		}
		Log2.debug("CTSessionBroker::FindBestCenter ", "Best Center:" + bestCenter);
		return (bestCenter);
	} // FindBestCenter()

	/** {@inheritDoc} */
	@Override
	public final void run() {
		// The thread runs until interrupted, and failed rounds are ignored.
		while (true) {
			// try to find best center
			try {
				findBestCenter();

				synchronized (this) {
					wait(reconnectIntervalMs, 0);
				}
			} catch (CturlfException e) {
			} catch (InterruptedException irx) {
				return;
			}
		}
	}
}
