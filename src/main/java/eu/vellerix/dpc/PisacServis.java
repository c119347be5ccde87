/*
 * Exposes the policy-allowed IPP printers to the Android print system. Each discovery rereads the
 * list and publishes every printer with the same fixed capabilities. A queued job is matched by
 * its local id and started, then its document is sent on a new thread through PisacIpp.posalji.
 * The result is posted back to the main looper to complete or fail the job.
 */
package eu.vellerix.dpc;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class PisacServis extends PrintService {

	/**
	 * PrintJob methods must be called on the main thread, so the worker thread reports its result
	 * through this handler.
	 */
	private final Handler glavna = new Handler(Looper.getMainLooper());

	/**
	 * Rereads the policy on each call, so a changed printer list applies at the next discovery or
	 * job.
	 */
	private List<PisacIpp.Pisac> pisaci() {
		return PisacIpp.izPaketa(PravilaKlijent.vrijedeca(this));
	}

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		return new PrinterDiscoverySession() {

			@Override
			public void onStartPrinterDiscovery(List<PrinterId> prioritized) {
				List<PrinterInfo> out = new ArrayList<>();
				for (PisacIpp.Pisac p : pisaci()) {
					// The local id given here is what onPrintJobQueued later compares with
					// Pisac.id.
					PrinterId id = generatePrinterId(p.id);
					// Every printer gets A4 as the default size, Letter, 300 dpi, colour or
					// monochrome with monochrome as default, and no minimum margins.
					PrinterCapabilitiesInfo caps = new PrinterCapabilitiesInfo.Builder(id)
							.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
							.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
							.addResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300), true)
							.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
									PrintAttributes.COLOR_MODE_MONOCHROME)
							.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
							.build();
					out.add(new PrinterInfo.Builder(id, p.naziv, PrinterInfo.STATUS_IDLE)
							.setDescription(Tekstovi.t("pisac_opis"))
							.setCapabilities(caps).build());
				}
				addPrinters(out);
			}

			@Override public void onStopPrinterDiscovery() {}
			@Override public void onValidatePrinters(List<PrinterId> printerIds) {}
			@Override public void onStartPrinterStateTracking(PrinterId printerId) {}
			@Override public void onStopPrinterStateTracking(PrinterId printerId) {}
			@Override public void onDestroy() {}
		};
	}

	@Override
	protected void onPrintJobQueued(PrintJob job) {
		// A job without a printer id gets an empty id, which matches no entry because ids are
		// never empty.
		String printerId = job.getInfo().getPrinterId() == null ? "" : job.getInfo().getPrinterId().getLocalId();
		PisacIpp.Pisac izabran = null;
		// There is no break, so when ids are duplicated the last matching entry is used.
		for (PisacIpp.Pisac p : pisaci()) {
			if (p.id.equals(printerId)) {
				izabran = p;
			}
		}
		if (izabran == null) {
			job.fail(Tekstovi.t("pisac_nema"));
			return;
		}
		final PisacIpp.Pisac nadjeni = izabran;
		// If the job can't be started, it is left as it is, without being failed.
		if (!job.start()) {
			return;
		}
		// The name and descriptor are read on the main thread before the worker starts.
		final String name = job.getDocument().getInfo().getName();
		final ParcelFileDescriptor data = job.getDocument().getData();
		new Thread(() -> {
			String poruka;
			// The descriptor and stream are closed when sending ends, whatever the outcome.
			try (data;
					FileInputStream pdf = new FileInputStream(data.getFileDescriptor())) {
				// A size that doesn't match the bytes actually read ends as posalji's "changed
				// during sending" message.
				long velicina = data.getStatSize();
				poruka = PisacIpp.posalji(nadjeni, name, pdf, velicina);
			} catch (Exception e) {
				Log.w("VelleRixPisac", "ispis nije poslan", e);
				// posalji catches its own errors, so this catches failures to open the stream,
				// read the size or close.
				poruka = "dokument nije citljiv";
			}
			String konacna = poruka;
			glavna.post(() -> {
				if (konacna == null) {
					job.complete();
				} else {
					job.fail(konacna);
				}
			});
		}).start();
	}

	@Override
	protected void onRequestCancelPrintJob(PrintJob job) {
		// Cancels the job at once, without contacting the printer.
		job.cancel();
	}
}
