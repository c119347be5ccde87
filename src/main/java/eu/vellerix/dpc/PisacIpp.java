package eu.vellerix.dpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slanje PDF-a pisaču jednim IPP Print-Job zahtjevom.
 */
public final class PisacIpp {

	/** Jedan pisač kojeg tvrtka dopušta, kako stoji u konfiguraciji. */
	public static final class Pisac {

		/**
		 * Never empty, because izPaketa skips entries without an id; PisacServis uses it as the
		 * local printer id and matches queued jobs against it.
		 */
		public final String id;
		/**
		 * Falls back to id when the configured name is blank.
		 */
		public final String naziv;
		/**
		 * The full ipp URI as configured, trimmed; it is parsed again when sending and is also
		 * sent as the printer-uri attribute.
		 */
		public final String uri;

		Pisac(String id, String naziv, String uri) {
			this.id = id;
			this.naziv = naziv;
			this.uri = uri;
		}
	}

	private PisacIpp() {
	}

	/**
	 * Prihvaća samo IPv4 adrese u rasponu 100.64.0.0/10.
	 */
	static boolean uMeshu(String adresa) {
		// Host names fail here or at parsing, so "printer.lan" (2 parts) and "a.b.c.d"
		// (NumberFormatException) are both rejected.
		String[] dijelovi = adresa.split("\\.");
		if (dijelovi.length != 4) {
			return false;
		}
		try {
			int prvi = Integer.parseInt(dijelovi[0]);
			int drugi = Integer.parseInt(dijelovi[1]);
			for (String dio : dijelovi) {
				int broj = Integer.parseInt(dio);
				if (broj < 0 || broj > 255) {
					return false;
				}
			}
			return prvi == 100 && drugi >= 64 && drugi <= 127;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static List<Pisac> izPaketa(JSONObject root) {
		List<Pisac> out = new ArrayList<>();
		// A missing root, "telefon" or "pisaci" gives an empty immutable list; otherwise the
		// result is a new mutable list, which may also be empty.
		JSONObject tel = (root == null) ? null : root.optJSONObject("telefon");
		JSONArray arr = (tel == null) ? null : tel.optJSONArray("pisaci");
		if (arr == null) {
			return Collections.emptyList();
		}
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o == null) {
				continue;
			}
			String id = o.optString("id", "").trim();
			String uri = o.optString("ipp", "").trim();
			// An entry is skipped silently if the URI doesn't parse, the scheme isn't exactly
			// lowercase "ipp", there is no host, or the host is outside the mesh range.
			try {
				URI p = new URI(uri);
				if (id.isEmpty() || !"ipp".equals(p.getScheme()) || p.getHost() == null) {
					continue;
				}
				if (!uMeshu(p.getHost())) {
					continue;
				}
			} catch (Exception e) {
				continue;
			}
			String naziv = o.optString("naziv", "").trim();
			out.add(new Pisac(id, naziv.isEmpty() ? id : naziv, uri));
		}
		return out;
	}

	/**
	 * Writes one IPP attribute: the value tag, a 2-byte big-endian name length, the name, a 2-byte
	 * value length and the value. For example, "hr" is written as 00 02 68 72.
	 */
	private static void atribut(ByteArrayOutputStream b, int tag, String ime, String vrijednost) {
		byte[] a = ime.getBytes(StandardCharsets.UTF_8);
		byte[] v = vrijednost.getBytes(StandardCharsets.UTF_8);
		b.write(tag);
		b.write(a.length >> 8);
		b.write(a.length & 0xff);
		b.write(a, 0, a.length);
		b.write(v.length >> 8);
		b.write(v.length & 0xff);
		b.write(v, 0, v.length);
	}

	/** Gradi zaglavlje IPP Print-Job zahtjeva; PDF se šalje iza njega. */

	public static byte[] printJob(String printerUri, String jobName, int reqId) {
		// Layout: version 2.0, operation 0x0002, a 4-byte request id, the operation-attributes
		// tag, six attributes and the end tag 0x03. The PDF must follow directly, which is why
		// posalji adds its length to Content-Length.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x02); // verzija
		b.write(0x00);
		b.write(0x00); // operation-id: Print-Job
		b.write(0x02);
		// Big-endian request id; posalji always passes a non-negative value.
		b.write(reqId >>> 24);
		b.write((reqId >>> 16) & 0xff);
		b.write((reqId >>> 8) & 0xff);
		b.write(reqId & 0xff);
		b.write(0x01); // grupa operation-attributes
		// IPP requires charset and natural-language to be the first two operation attributes, in
		// this order.
		atribut(b, 0x47, "attributes-charset", "utf-8");
		atribut(b, 0x48, "attributes-natural-language", "hr");
		atribut(b, 0x45, "printer-uri", printerUri);
		atribut(b, 0x42, "requesting-user-name", "vellerix");
		// A null or blank name becomes "VelleRix", and names longer than 200 chars are cut to 200.
		String ime = (jobName == null || jobName.trim().isEmpty()) ? "VelleRix" : jobName.trim();
		atribut(b, 0x42, "job-name", ime.length() > 200 ? ime.substring(0, 200) : ime);
		atribut(b, 0x49, "document-format", "application/pdf");
		b.write(0x03); // kraj atributa; PDF ide nakon njega
		return b.toByteArray();
	}

	/** IPP statusni kod iz odgovora (bajtovi 2-3), ili -1 ako je odgovor kratak. */
	public static int status(byte[] resp) {
		// A response starts with 2 bytes of version, 2 of status and 4 of request id; anything
		// shorter than 8 bytes gives -1. For example, bytes 04 00 give 0x0400, a client error.
		return (resp == null || resp.length < 8) ? -1 : ((resp[2] & 0xff) << 8) | (resp[3] & 0xff);
	}

	/** Uspješni IPP statusni kodovi su u rasponu 0x0000..0x00ff. */
	public static boolean uspjeh(int code) {
		// The -1 from status falls outside this range, so a short response counts as failure.
		return code >= 0 && code <= 0xff;
	}

	/**
	 * Expects an HTTP/1.x status line with code 200, reads the headers up to the empty line, and
	 * then reads the body. Chunked encoding is used first if present, then Content-Length, and
	 * otherwise everything until the connection closes.
	 */
	static byte[] httpTijelo(InputStream in) throws IOException {
		String status = red(in);
		if (!status.startsWith("HTTP/1.")) {
			throw new IOException("pisac nije odgovorio HTTP-om");
		}
		String[] dijelovi = status.split(" ");
		if (dijelovi.length < 2 || !dijelovi[1].equals("200")) {
			throw new IOException("pisac je vratio " + status.trim());
		}
		long duljina = -1;
		boolean chunked = false;
		String r;
		while (!(r = red(in)).isEmpty()) {
			String malo = r.toLowerCase(Locale.ROOT);
			if (malo.startsWith("content-length:")) {
				// 15 is the length of "content-length:"; a non-numeric value throws
				// NumberFormatException, which posalji reports as unreachable.
				duljina = Long.parseLong(malo.substring(15).trim());
			}
			if (malo.startsWith("transfer-encoding:") && malo.contains("chunked")) {
				chunked = true;
			}
		}
		ByteArrayOutputStream resp = new ByteArrayOutputStream();
		if (chunked) {
			for (;;) {
				// Chunk extensions after ';' are dropped and the size is hex, so "1a;x" means 26
				// bytes; a size of zero ends the body without reading trailers.
				String chunkSize = red(in).split(";")[0].trim();
				int velicina = Integer.parseInt(chunkSize, 16);
				if (velicina <= 0) {
					break;
				}
				kopiraj(in, resp, velicina);
				// Consumes the CRLF that ends each chunk's data.
				red(in);
			}
		} else if (duljina >= 0) {
			kopiraj(in, resp, duljina);
		} else { /*
					 * Bez duljine, zatvaranje veze je kraj odgovora.
					 */
			int n;
			byte[] buf = new byte[8192];
			// Stops at end of stream or once at least 1 MiB has been collected.
			while ((n = in.read(buf)) > 0 && resp.size() < 1 << 20) {
				resp.write(buf, 0, n);
			}
		}
		return resp.toByteArray();
	}

	/** Kopira točno n bajtova odgovora, najviše 1 MiB. */
	private static void kopiraj(InputStream in, ByteArrayOutputStream resp, long n) throws IOException {
		// Rejects a declared length over 1 MiB before reading anything; an early end of stream
		// throws instead of returning a short body.
		if (n > 1 << 20) {
			throw new IOException("odgovor pisaca je prevelik");
		}
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				throw new IOException("veza s pisacem je prekinuta");
			}
			resp.write(buf, 0, r);
			n -= r;
		}
	}

	/**
	 * Red do <code>\n</code>, bez <code>\r</code>, najviše 8192 bajta.
	 */
	private static String red(InputStream in) throws IOException {
		// Reads one byte at a time so that nothing past the line is consumed, because the body
		// follows on the same stream. At end of stream it returns what it has, so an empty result
		// also ends the header loop.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (;;) {
			int c = in.read();
			if (c == -1 || c == '\n') {
				return b.toString("UTF-8");
			}
			if (c != '\r') {
				b.write(c);
			}
			if (b.size() > 8192) {
				throw new IOException("predug redak");
			}
		}
	}

	/** Vraća null ako je uspjelo, poruku za admina ako nije. */
	public static String posalji(Pisac pisac, String jobName, InputStream pdf, long pdfDuljina) {
		try {
			URI u = new URI(pisac.uri);
			// Defaults to port 631 and path "/ipp/print" when the URI gives none.
			int port = u.getPort() > 0 ? u.getPort() : 631;
			String put = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/ipp/print" : u.getRawPath();
			// Uses the lower 31 bits of the clock, so the request id is never negative.
			byte[] ipp = printJob(pisac.uri, jobName, (int) (System.currentTimeMillis() & 0x7fffffff));
			try (Socket s = new Socket()) {
				// Connection timeout is 10 s; each read, including waiting for the printer's
				// reply, may block up to 120 s.
				s.connect(new InetSocketAddress(u.getHost(), port), 10000);
				s.setSoTimeout(120000);
				OutputStream out = s.getOutputStream();
				// Content-Length is the header size plus the declared PDF length, so the stream
				// must deliver exactly pdfDuljina bytes. Connection: close lets the reply end when
				// the socket closes.
				out.write(("POST " + put + " HTTP/1.1\r\n" + "Host: " + u.getHost() + ":" + port + "\r\n"
						+ "Content-Type: application/ipp\r\n" + "Content-Length: " + (ipp.length + pdfDuljina) + "\r\n"
						+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(ipp);
				byte[] buf = new byte[16384];
				long n = 0;
				int r;
				while ((r = pdf.read(buf)) > 0) {
					out.write(buf, 0, r);
					n += r;
				}
				// A count that differs from the declared length means the request body didn't
				// match its header, so the reply is not read.
				if (n != pdfDuljina) {
					return "dokument se promijenio tijekom slanja";
				}
				out.flush();
				// The reply is read only after the whole request has been written.
				byte[] resp = httpTijelo(s.getInputStream());
				int st = status(resp);
				return uspjeh(st) ? null
						: st < 0 ? "pisac nije vratio IPP odgovor"
								: String.format(Locale.ROOT, "pisac je odbio posao (0x%04x)", st);
			}
		} catch (Exception e) {
			// Parse errors, timeouts, refused connections and non-200 replies all end here,
			// reported by exception class name only.
			return "pisac nije dostupan (" + e.getClass().getSimpleName() + ")";
		}
	}
}
