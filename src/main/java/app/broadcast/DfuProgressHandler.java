/*
 * Turns DFU library callbacks into updates on the shared CdtsTripSync controller. Connection,
 * start and progress events are passed on as sendTransferProgress calls, and are skipped when no
 * dispatcher is set. The three terminal events record an outcome in lastTripCount (1 aborted, 0
 * completed, -1 error) and then open closedCondition, which wakes the firmware-update loop in
 * TransferTask; that loop starts another attempt only after -1.
 */
package app.broadcast;

import com.fenmeno.cycling.service.LoggerService;

import app.text.FontRequestFormatter;
import app.trip.CommandDispatcher;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

public final class DfuProgressHandler extends DfuProgressListenerAdapter {
	public final CdtsTripSync controller;

	public DfuProgressHandler(CdtsTripSync controller) {
		super();
		this.controller = controller;
	}

	@Override public final void onDeviceConnected(String deviceAddress) {
		CdtsTripSync c = controller;
		LoggerService svc = c.service;
		CommandDispatcher disp = c.dispatcher;
		if (disp != null)
			disp.sendTransferProgress(1, -1, 0, FontRequestFormatter.combine("Connected ", deviceAddress));
	}

	@Override public final void onDeviceConnecting(String deviceAddress) {
		CdtsTripSync c = controller;
		LoggerService svc = c.service;
		CommandDispatcher disp = c.dispatcher;
		if (disp != null)
			disp.sendTransferProgress(1, -1, 0, FontRequestFormatter.combine("Connecting ", deviceAddress));
	}

	@Override public final void onDfuAborted(String deviceAddress) {
		CdtsTripSync c = controller;
		// lastTripCount is written before open so the woken loop reads this outcome.
		c.lastTripCount = 1;
		c.closedCondition.open();
	}

	@Override public final void onDfuCompleted(String deviceAddress) {
		CdtsTripSync c = controller;
		c.lastTripCount = 0;
		c.closedCondition.open();
	}

	/**
	 * The timeout flag is set and the acknowledgement flag cleared even when no dispatcher is
	 * attached.
	 */
	@Override public final void onDfuProcessStarted(String deviceAddress) {
		CdtsTripSync c = controller;
		LoggerService svc = c.service;
		c.timeoutPending.set(true);
		c.ackPending.set(false);
		CommandDispatcher disp = c.dispatcher;
		if (disp != null)
			disp.sendTransferProgress(1, -1, 0, FontRequestFormatter.combine("DFU Started ", deviceAddress));
	}

	@Override public final void onDfuProcessStarting(String deviceAddress) {
		CdtsTripSync c = controller;
		LoggerService svc = c.service;
		CommandDispatcher disp = c.dispatcher;
		if (disp != null)
			disp.sendTransferProgress(1, -1, 0, FontRequestFormatter.combine("DFU Starting ", deviceAddress));
	}

	@Override public final void onError(String s, int errorType, int statusCode, String message) {
		CdtsTripSync c = controller;
		LoggerService svc = c.service;
		c.lastTripCount = -1;
		c.closedCondition.open();
	}

	/**
	 * The first int argument is sent as the current value against a fixed total of 100, with no
	 * text.
	 */
	@Override public final void onProgressChanged(String deviceAddress, int i, float f1, float f2, int cmdId, int progress) {
		CdtsTripSync c = controller;
		LoggerService svc = c.service;
		CommandDispatcher disp = c.dispatcher;
		if (disp != null)
			disp.sendTransferProgress(1, 100, i, null);
	}

}
