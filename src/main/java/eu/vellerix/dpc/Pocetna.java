package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Jednom otvara početnu stranicu iz konfiguracije u Fennecu. Adresa smije
 * biti samo https, bez razmaka, i najviše petsto znakova.
 */
final class Pocetna {

	static final String FENNEC = "org.mozilla.fennec_fdroid";
	private static final String PREF = "pocetna";

	private Pocetna() {
	}

	/**
	 * Adresa koju ovaj telefon smije otvoriti, ili prazan niz.
	 */
	static String url(Context c) {
		JSONObject pravila = PravilaKlijent.vrijedeca(c);
		JSONObject telefon = (pravila == null) ? null : pravila.optJSONObject("telefon");
		// telefon.pocetna takes precedence over a root-level pocetna.
		String adresa = (telefon == null) ? "" : telefon.optString("pocetna", "").trim();
		if (adresa.isEmpty() && pravila != null) {
			adresa = pravila.optString("pocetna", "").trim();
		}
		return ispravna(adresa) ? adresa : "";
	}

	static boolean ispravna(String url) {
		return url != null && url.matches("^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[^\\s]*)?$")
				&& url.length() <= 500;
	}

	/**
	 * Otvara početnu Fennecom ako nije otvorena za ovu instalaciju.
	 *
	 * @return <code>true</code> ako je Fennec okinut
	 */
	static boolean otvori(Activity a, String paket) {
		// Only Fennec gets the start page.
		if (!FENNEC.equals(paket)) {
			return false;
		}
		String url = url(a);
		if (url.isEmpty()) {
			return false;
		}
		/*
		 * Pamti se vrijeme instalacije zajedno s adresom, pa nova instalacija
		 * ili nova adresa opet otvaraju stranicu.
		 */
		long ulaz;
		try {
			ulaz = a.getPackageManager().getPackageInfo(paket, 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		String znak = ulaz + " " + url;
		SharedPreferences sjecanje = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (znak.equals(sjecanje.getString("otvorena", ""))) {
			return false;
		}
		try {
			// setPackage limits the intent to Fennec. If Fennec is missing, the resulting
			// exception is caught below and nothing is recorded.
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.setPackage(paket)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			/*
			 * Zapisuje se tek nakon što je otvaranje uspjelo.
			 */
			sjecanje.edit().putString("otvorena", znak).apply();
			return true;
		} catch (RuntimeException e) {
			Log.w("VelleRixPocetna", "pocetna nije otvorena", e);
			return false;
		}
	}
}
