/*
 * Holds every user-facing text in four languages and chooses which language is returned. The
 * static block fills a map from each key to a four-element array whose positions follow JEZICI. A
 * single volatile index into that order selects the column that t reads for every key. postaviZa
 * sets the index by taking the first non-blank language from the organisation policy, the saved
 * state or the enrolment answer, then the device language, then hr, using jezikOrganizacije,
 * izaberi and postavi in that order. Callers fetch texts through t, which formats them with
 * Locale.ROOT when arguments are given and throws for an unknown key.
 */
package eu.vellerix.dpc;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sve poruke koje aplikacija prikazuje korisniku, na sva četiri jezika.
 *
 * <p>Jezik se uzima iz pravila organizacije, pa iz spremljenog stanja, pa iz
 * odgovora na upis, pa iz jezika u Androidu, a inače je hrvatski.</p>
 */
public final class Tekstovi {

    /**
     * The order of these codes is the column order of every array stored by d and the meaning of
     * the index in jezik. Position 0, hr, is the fallback both in izaberi and in postavi, so
     * reordering this array changes which text each key returns and which language is the default.
     */
    public static final String[] JEZICI = {"hr", "en", "sl", "de"};

    /** ključ u sva četiri jezika redom kao u JEZICI */
    private static final Map<String, String[]> SVI = new HashMap<>();

    /**
     * Index into JEZICI and into each stored array, so 0 means hr. It is the only mutable state in
     * the class. volatile makes a value written by postavi on one thread visible to t on another
     * thread without extra locking.
     */
    private static volatile int jezik = 0;

    /**
     * Other classes cannot create instances; every member is static and the state lives in the
     * class itself.
     */
    private Tekstovi() {}

    /**
     * Registers one key with its texts in the argument order hr, en, sl, de. That order must match
     * JEZICI because t reads the array at the position held in jezik. Calling d again with an
     * existing key replaces the earlier array, since HashMap.put overwrites.
     */
    private static void d(String k, String hr, String en, String sl, String de) {
        SVI.put(k, new String[] {hr, en, sl, de});
    }

    /** prvi od dva koda jezika koji je dostupan, inače hrvatski */
    public static String izaberi(String prviKod, String drugiKod) {
        // The two codes are tried in order, so the first one wins whenever it names an available
        // language. The second code matters only when the first is null or not in JEZICI.
        String[] kodovi = {prviKod, drugiKod};
        for (String kod : kodovi) {
            // A null code is skipped instead of reaching toLowerCase and throwing.
            if (kod == null) continue;
            // Locale.ROOT keeps the lowercasing independent of the device locale, so "EN" becomes
            // "en". Only letter case is normalised; the comparison below is exact. A region form
            // or padded code matches nothing: izaberi("en-GB", "de") returns "de", while
            // izaberi("EN", "de") returns "en".
            String l = kod.toLowerCase(Locale.ROOT);
            for (String dostupan : JEZICI) {
                if (dostupan.equals(l)) return dostupan;
            }
        }
        // Reached when neither code is usable. For example, izaberi("fr", null) gives "hr". The
        // result is therefore one of the JEZICI entries, which postavi accepts as it is.
        return "hr";
    }

    /** postavlja aktivni jezik ako je dostupan, inače hrvatski */
    public static void postavi(String kod) {
        // Linear search over the codes; the position found becomes the column that t reads.
        for (int i = 0; i < JEZICI.length; i++) {
            // The match is exact and case-sensitive, with no lowercasing as in izaberi, so
            // postavi("EN") ends at index 0. Calling equals on the array element means a null code
            // does not throw; it simply finds no match.
            if (JEZICI[i].equals(kod)) {
                jezik = i;
                return;
            }
        }
        // An unknown, null or differently cased code resets the index to 0 (hr) instead of keeping
        // the previous language.
        jezik = 0;
    }

    public static String jezik() {
        // Maps the current index back to its code; for example, index 2 gives "sl".
        return JEZICI[jezik];
    }

    /**
     * Postavlja aktivni jezik prema izvorima po redu: jezik iz pravila
     * organizacije, jezik iz spremljenog stanja, jezik iz odgovora na upis
     * i jezik u Androidu.
     *
     * @return je li se aktivni jezik promijenio
     */
    public static boolean postaviZa(Context ctx) {
        // Policy object from PravilaKlijent; a null result is treated below as an empty language,
        // so it does not stop the lookup.
        JSONObject p = PravilaKlijent.vrijedeca(ctx);
        // Starts empty, so a parse failure in the try block leaves this source blank and the next
        // source is used.
        String izStanja = "";
        try {
            // Reads the JSON string stored under "tijelo" in the private "stanje" preferences. The
            // default "{}" means a missing entry parses to an empty object and gives "". Only a
            // malformed stored string reaches the catch.
            izStanja = new JSONObject(ctx
                    .getSharedPreferences("stanje", Context.MODE_PRIVATE)
                    .getString("tijelo", "{}"))
                    .optString("jezik", "");
        } catch (JSONException ignorirano) {
            // neispravno spremljeno stanje, jezik iz njega ostaje prazan
        }
        // Takes the first non-blank of policy, saved state and enrolment answer, and only that
        // value is tested for availability. With policy "fr", state "sl" and device "de",
        // jezikOrganizacije returns "fr", izaberi rejects it and falls through to the device
        // language, giving "de". The saved "sl" is not consulted again.
        String jezikOrg = jezikOrganizacije(p == null ? "" : p.optString("jezik", ""),
                izStanja, Upis.odgovor(ctx).optString("jezik", ""));
        // The old index is captured before postavi writes, so the return value compares positions
        // rather than codes.
        int prije = jezik;
        // The default locale's language is the second candidate. If neither the organisation code
        // nor this one is in JEZICI, izaberi returns hr.
        String izabran = izaberi(jezikOrg, Locale.getDefault().getLanguage());
        postavi(izabran);
        // True only when the index moved, for example from 0 to 1 after "en" is chosen. Choosing
        // the language that was already active returns false.
        return prije != jezik;
    }

    /** prvi neprazan od tri izvora, bez razmaka na rubovima */
    static String jezikOrganizacije(String izPravila, String izStanja, String izOdgovora) {
        // The array order fixes the priority: policy first, then saved state, then enrolment
        // answer. null values and values made only of whitespace are skipped.
        for (String s : new String[] {izPravila, izStanja, izOdgovora}) {
            // The value is trimmed before it is returned but is neither lowercased nor checked
            // against JEZICI. "  EN " becomes "EN", which izaberi then lowercases and matches.
            if (s != null && !s.trim().isEmpty()) return s.trim();
        }
        // Empty when all three sources are null or blank. izaberi finds no match for an empty code
        // and moves on to its second code.
        return "";
    }

    /** uzima tekst za aktivni jezik, formatiran argumentima ako ih ima */
    public static String t(String key, Object... arg) {
        // Fetches all four texts for the key first; the language column is chosen afterwards from
        // the current index.
        String[] redci = SVI.get(key);
        if (redci == null) {
            // An unknown key fails with an exception instead of showing an empty string or a
            // placeholder.
            throw new IllegalArgumentException("nema teksta " + key);
        }
        // jezik is read once here, so a concurrent postavi changes only the result of later calls.
        String tekst = redci[jezik];
        // Without arguments the raw text is returned, so a %s in it stays literal. With arguments,
        // String.format uses Locale.ROOT, so formatting does not depend on the device locale.
        // Example: with the index at 1, t("telefon_sms_za", "X") yields "SMS to X". Passing fewer
        // arguments than the text has placeholders makes String.format throw.
        return arg.length == 0 ? tekst : String.format(Locale.ROOT, tekst, arg);
    }

    /** svi ključevi */
    static Set<String> kljucevi() {
        // Returns the map's live key view, not a copy. Its iteration order is the unspecified
        // HashMap order, not the order of the d calls.
        return SVI.keySet();
    }

    static String[] svi(String key) {
        // Returns the stored array itself in JEZICI order, or null for an unknown key instead of
        // throwing as t does.
        return SVI.get(key);
    }

    static {
        // Runs once when the class is initialized, so the map is complete before any static method
        // can be called from another class. Each text with %s placeholders expects that many
        // arguments in t. Texts without placeholders are returned as they are.
        d("zabrana",
                "Ovu radnju je ograničio administrator.",
                "This action has been restricted by your administrator.",
                "To dejanje je omejil skrbnik.",
                "Diese Aktion wurde von Ihrem Administrator eingeschränkt.");

        // Status texts for one screen. They take no arguments, and each language keeps the feature
        // name unchanged.
        d("dechaos_nema", "DeChaos nije instaliran na uređaju.",
                "DeChaos is not installed on this device.",
                "DeChaos ni nameščen v napravi.",
                "DeChaos ist auf diesem Gerät nicht installiert.");
        d("dechaos_nije_povezan", "DeChaos još nije povezan.",
                "DeChaos is not connected yet.",
                "DeChaos še ni povezan.",
                "DeChaos ist noch nicht verbunden.");
        d("dechaos_ucitava", "DeChaos se učitava.",
                "Loading DeChaos.",
                "DeChaos se nalaga.",
                "DeChaos wird geladen.");
        d("dechaos_greska", "DeChaos trenutno nije dostupan.",
                "DeChaos is not available right now.",
                "DeChaos trenutno ni na voljo.",
                "DeChaos ist gerade nicht erreichbar.");
        // Headings are written in capitals in every column; t returns them without changing case.
        d("dechaos_kalendar", "KALENDAR", "CALENDAR", "KOLEDAR", "KALENDER");
        d("dechaos_zadaci", "ZADACI", "TASKS", "NALOGE", "AUFGABEN");
        d("dechaos_kalendar_prazan",
                "Nema događaja u idućih sedam dana.",
                "No events in the next seven days.",
                "V naslednjih sedmih dneh ni dogodkov.",
                "Keine Termine in den nächsten sieben Tagen.");
        d("dechaos_zadaci_prazno", "Nema otvorenih zadataka.",
                "No open tasks.",
                "Ni odprtih nalog.",
                "Keine offenen Aufgaben.");
        // One %s, placed after the comma in every language, so the argument order is the same in
        // all four columns.
        d("dechaos_kasni", "kasni, %s",
                "overdue, %s",
                "zamuja, %s",
                "überfällig, %s");
        d("lozinka_naslov", "Lozinka organizacije", "Organisation password",
                "Geslo organizacije", "Passwort der Organisation");
        // One argument, inserted where the sentence names the user name; the three lozinka texts
        // with %s use it the same way.
        d("lozinka_postavi",
                "Prije prijave u chat postavi lozinku organizacije. Korisničko ime je %s, a lozinku biraš sam.",
                "Before signing in to chat, set your organisation password. Your user name is %s and you choose the password.",
                "Pred prijavo v klepet nastavi geslo organizacije. Uporabniško ime je %s, geslo pa izbereš sam.",
                "Lege vor der Anmeldung im Chat das Passwort der Organisation fest. Dein Benutzername ist %s, das Passwort wählst du selbst.");
        d("lozinka_istekla",
                "Poveznica za postavljanje lozinke je istekla. Ako lozinku organizacije još nemaš, zatraži novu poveznicu od administratora. Korisničko ime je %s.",
                "The link for setting your password has expired. If you do not have an organisation password yet, ask your administrator for a new link. Your user name is %s.",
                "Povezava za nastavitev gesla je potekla. Če gesla organizacije še nimaš, prosi skrbnika za novo povezavo. Uporabniško ime je %s.",
                "Der Link zum Festlegen des Passworts ist abgelaufen. Wenn du noch kein Passwort der Organisation hast, bitte deinen Administrator um einen neuen Link. Dein Benutzername ist %s.");
        d("lozinka_gumb", "Postavi lozinku", "Set password", "Nastavi geslo", "Passwort festlegen");
        d("lozinka_imam", "Već imam lozinku", "I already have a password", "Geslo že imam", "Ich habe schon ein Passwort");
        // Refers to the button whose label comes from lozinka_spremljena. The wording matches that
        // key in each column (Spremljena je, Saved, Shranjeno, Gespeichert), so the two keys must
        // be edited together.
        d("lozinka_povratak",
                "Kad stranica napiše da je lozinka spremljena, dodirni Spremljena je i VelleRix otvara chat. Ako si stranicu zatvorio prije toga, otvori je ponovo. Korisničko ime je %s.",
                "When the page says the password is saved, tap Saved and VelleRix opens chat. If you closed the page before that, open it again. Your user name is %s.",
                "Ko stran napiše, da je geslo shranjeno, tapni Shranjeno in VelleRix odpre klepet. Če si stran zaprl prej, jo odpri znova. Uporabniško ime je %s.",
                "Wenn die Seite meldet, dass das Passwort gespeichert ist, tippe auf Gespeichert und VelleRix öffnet den Chat. Hast du die Seite vorher geschlossen, öffne sie erneut. Dein Benutzername ist %s.");
        d("lozinka_ponovo", "Otvori stranicu ponovo", "Open the page again",
                "Odpri stran znova", "Seite erneut öffnen");
        d("lozinka_spremljena", "Spremljena je", "Saved", "Shranjeno", "Gespeichert");
        d("element_x_prijava",
                "U Elementu dodirni prijavu na poslužitelj organizacije, pa se prijavi svojim imenom i lozinkom organizacije.",
                "In Element tap sign in to your organisation's server, then sign in with your organisation name and password.",
                "V Elementu tapni prijavo na strežnik organizacije, nato se prijavi z imenom in geslom organizacije.",
                "Tippe in Element auf die Anmeldung beim Server der Organisation und melde dich mit deinem Namen und Passwort der Organisation an.");
        // Button names such as Sign in and Continue with SSO stay in English in every column,
        // while the word for back is translated per language.
        d("element_sign_in",
                "U Elementu dodirni Sign in, a Continue with SSO i Natrag ne diraj. Zatim povuci obavijesti i dodirni obavijest VelleRix-a.",
                "Tap Sign in in Element, but not Continue with SSO or Back. Then pull down the notifications and tap the VelleRix notification.",
                "V Elementu tapni Sign in, Continue with SSO in Nazaj pa ne. Nato povleci obvestila in tapni obvestilo VelleRix.",
                "Tippe in Element auf Sign in, aber nicht auf Continue with SSO oder Zurück. Ziehe dann die Benachrichtigungen herunter und tippe auf die VelleRix-Benachrichtigung.");
        d("oporavak_naslov", "Ključ za oporavak chata", "Chat recovery key", "Ključ za obnovitev klepeta", "Wiederherstellungsschlüssel für den Chat");
        // Names the two on-screen actions in English in all four columns and takes no arguments.
        d("oporavak_uputa",
                "Ključ za oporavak praviš sam i samo ga ti imaš, a VelleRix i organizacija ga nemaju. U Elementu X dodirni Get recovery key, pa Generate your recovery key, zapiši ključ na papir i čuvaj ga izvan telefona. Bez njega na novom telefonu ne vidiš stare poruke.",
                "You create the recovery key yourself and only you hold it, VelleRix and your organisation do not. In Element X tap Get recovery key, then Generate your recovery key, write the key on paper and keep it away from the phone. Without it a new phone cannot show your old messages.",
                "Ključ za obnovitev narediš sam in ga imaš samo ti, VelleRix in organizacija ga nimata. V Elementu X tapni Get recovery key, nato Generate your recovery key, ključ zapiši na papir in ga hrani zunaj telefona. Brez njega na novem telefonu ne vidiš starih sporočil.",
                "Den Wiederherstellungsschlüssel erstellst du selbst und nur du hast ihn, VelleRix und die Organisation nicht. Tippe in Element X auf Get recovery key und dann Generate your recovery key, schreibe den Schlüssel auf Papier und bewahre ihn außerhalb des Telefons auf. Ohne ihn zeigt ein neues Telefon deine alten Nachrichten nicht.");
        d("oporavak_otvori", "Otvori Element X", "Open Element X", "Odpri Element X", "Element X öffnen");
        d("oporavak_imam", "Već imam ključ", "I already have a key", "Ključ že imam", "Ich habe schon einen Schlüssel");
        d("oporavak_opet", "Postavi ključ za oporavak chata", "Set up the chat recovery key", "Nastavi ključ za obnovitev klepeta", "Wiederherstellungsschlüssel für den Chat einrichten");
        // Like the next two keys, this names on-screen button labels in English inside otherwise
        // translated sentences.
        d("nextcloud_prijava", "Nextcloud dobiva tvoj račun. Kad pita za prijavu, dodirni Yes, a lozinku ne upisuj.",
                "Nextcloud is receiving your account. When it asks to confirm the login, tap Yes and do not type a password.",
                "Nextcloud prejema tvoj račun. Ko vpraša za prijavo, tapni Yes, gesla pa ne vpisuj.",
                "Nextcloud erhält dein Konto. Wenn nach der Anmeldung gefragt wird, tippe auf Yes und gib kein Passwort ein.");
        d("davx5_prijava", "DAVx5 dobiva tvoj kalendar i zadatke. Dodirni Login, pa Finish, pa uključi kalendar personal.",
                "DAVx5 is receiving your calendar and tasks. Tap Login, then Finish, then switch on the personal calendar.",
                "DAVx5 prejema tvoj koledar in opravila. Tapni Login, nato Finish, nato vklopi koledar personal.",
                "DAVx5 erhält deinen Kalender und deine Aufgaben. Tippe auf Login, dann Finish, dann schalte den Kalender personal ein.");
        d("biljeske_prijava", "Bilješke se spajaju na tvoj Nextcloud. Dodirni Choose account, odaberi svoj račun, OK, pa Allow.",
                "Notes is connecting to your Nextcloud. Tap Choose account, pick your account, OK, then Allow.",
                "Zapiski se povezujejo s tvojim Nextcloudom. Tapni Choose account, izberi svoj račun, OK, nato Allow.",
                "Notizen verbinden sich mit deiner Nextcloud. Tippe auf Choose account, wähle dein Konto, OK und dann Allow.");
        // Heading in capitals; telefon_plocica below is the short label, and it is the same word
        // in three columns.
        d("telefon_naslov", "POSLOVNI TELEFON", "WORK PHONE",
                "SLUŽBENI TELEFON", "DIENSTTELEFON");
        d("telefon_plocica", "Telefon", "Phone", "Telefon", "Telefon");
        // One %s for the SIM description that the caller passes in.
        d("telefon_sim", "Poslovni SIM je %s", "Work SIM is %s",
                "Službeni SIM je %s", "Dienstliche SIM ist %s");
        d("telefon_promijeni", "promijeni", "change", "spremeni", "ändern");
        d("telefon_bez_sima", "Telefon nema SIM za pozive.",
                "This phone has no SIM for calls.",
                "Telefon nima kartice SIM za klice.",
                "Das Telefon hat keine SIM für Anrufe.");
        d("telefon_izbor_sima", "Koji SIM je poslovni?",
                "Which SIM is for work?", "Katera kartica SIM je službena?",
                "Welche SIM ist dienstlich?");
        d("telefon_brisi", "Briši", "Delete", "Izbriši", "Löschen");
        d("telefon_imenik", "Imenik", "Contacts", "Imenik", "Kontakte");
        d("telefon_nazovi", "Nazovi", "Call", "Pokliči", "Anrufen");
        // Identical in all four columns but still registered, because t throws for any key that is
        // missing from the map.
        d("telefon_sms", "SMS", "SMS", "SMS", "SMS");
        d("telefon_sms_za", "SMS za %s", "SMS to %s", "SMS za %s", "SMS an %s");
        d("telefon_sms_poslan", "SMS je poslan.", "SMS sent.",
                "SMS je poslan.", "SMS gesendet.");
        d("telefon_upisi_broj", "Upiši broj.", "Enter a number.",
                "Vpiši številko.", "Nummer eingeben.");
        // One %s, placed in parentheses in every language, for the error detail supplied by the
        // caller.
        d("telefon_greska", "Nije uspjelo (%s).", "It did not work (%s).",
                "Ni uspelo (%s).", "Hat nicht funktioniert (%s).");
        // Longer variant of telefon_napomena that adds the explanation about SMS and incoming
        // calls outside the work profile.
        d("telefon_napomena_profil",
                "Pozivi odavde idu s poslovnog SIM-a. SMS se otvara u osobnoj aplikaciji za poruke, jer Android na privatnom telefonu ne pusta slanje iz poslovnog profila. Dolazne pozive i poruke vidiš u osobnim aplikacijama za telefon i poruke.",
                "Calls from here use the work SIM. SMS opens in your personal messaging app, because Android does not let the work profile send SMS on a personal phone. Incoming calls and messages appear in the personal phone and messaging apps.",
                "Klici od tu gredo s službene kartice SIM. SMS se odpre v osebni aplikaciji za sporočila, ker Android na zasebnem telefonu ne dovoli pošiljanja iz delovnega profila. Dohodne klice in sporočila vidiš v osebnih aplikacijah.",
                "Anrufe von hier gehen über die dienstliche SIM. SMS öffnet sich in deiner persönlichen Nachrichten-App, weil Android auf einem privaten Telefon kein SMS aus dem Arbeitsprofil erlaubt. Eingehende Anrufe und Nachrichten siehst du in den persönlichen Apps.");
        d("telefon_napomena",
                "Pozivi i poruke odavde idu s poslovnog SIM-a.",
                "Calls and messages from here use the work SIM.",
                "Klici in sporočila od tu gredo s službene kartice SIM.",
                "Anrufe und Nachrichten von hier gehen über die dienstliche SIM.");
        // Refers to Sign in and SSO by their English labels in every column, matching
        // element_sign_in.
        d("element_nastavi", "Nakon Sign in u Elementu dodirni ovdje, a ne SSO", "After Sign in in Element tap here, not SSO", "Po Sign in v Elementu tapni tukaj, ne SSO", "Nach Sign in in Element hier tippen, nicht SSO");
        d("potvrda_ceka", "Instalacija aplikacije čeka tvoju potvrdu",
                "An app installation is waiting for your confirmation",
                "Namestitev aplikacije čaka na tvojo potrditev",
                "Eine App-Installation wartet auf deine Bestätigung");
        d("uprava_greska", "Uprava se ne otvara (%s).", "Administration does not open (%s).",
                "Uprava se ne odpre (%s).", "Verwaltung öffnet sich nicht (%s).");
        // One %s for a file name, quoted without quotation marks inside the sentence.
        d("posta_uvoz", "U Thunderbirdu odaberi Uvezi postavke, pa datoteku %s iz Preuzimanja.",
                "In Thunderbird choose Import settings, then the file %s from Downloads.",
                "V Thunderbirdu izberi Uvozi nastavitve, nato datoteko %s iz Prenosov.",
                "Wähle in Thunderbird Einstellungen importieren und dann die Datei %s aus Downloads.");

        d("trgovina", "Trgovina organizacije", "Organisation store", "Trgovina organizacije", "Store der Organisation");
        d("zatrazi", "Zatraži aplikaciju", "Request an app", "Zaprosi za aplikacijo", "App anfordern");
        d("o_aplikaciji", "O aplikaciji", "About this app", "O aplikaciji", "Über diese App");
        // One %s, placed directly after the app name, for text supplied by the caller. The rest of
        // the licence sentence takes no arguments.
        d("licenca",
                "VelleRix %s je otvoreni kod pod licencom Apache 2.0. Popis ugrađenih komponenti s njihovim licencama (SBOM) objavljen je uz APK.",
                "VelleRix %s is open source under the Apache License 2.0. The list of bundled components and their licences (SBOM) is published next to the APK.",
                "VelleRix %s je odprtokodna programska oprema pod licenco Apache 2.0. Seznam vgrajenih komponent z njihovimi licencami (SBOM) je objavljen ob APK.",
                "VelleRix %s ist Open Source unter der Apache-Lizenz 2.0. Die Liste der enthaltenen Komponenten mit ihren Lizenzen (SBOM) ist neben der APK veröffentlicht.");
        d("upisi_pin", "Upiši PIN", "Enter PIN", "Vnesi PIN", "PIN eingeben");
        // The digit count exists only in this wording; nothing in this class checks a PIN.
        d("pin_opis", "PIN od 8 znamenaka dobio si od admina organizacije.",
                "Your organisation's administrator gave you an 8-digit PIN.",
                "8-mestni PIN ti je dal skrbnik organizacije.",
                "Den 8-stelligen PIN hat Ihnen der Administrator Ihrer Organisation gegeben.");
        d("pin_za_osobnu", "Ovaj PIN nije za poslovni profil. Zatraži od admina PIN za poslovni profil.",
                "This PIN is not for a work profile. Ask your administrator for a work profile PIN.",
                "Ta PIN ni za delovni profil. Prosi skrbnika za PIN za delovni profil.",
                "Diese PIN ist nicht für ein Arbeitsprofil. Bitte deinen Administrator um eine PIN für das Arbeitsprofil.");
        d("pin_za_profil", "Ovaj PIN je za poslovni profil. Otvori VelleRix u poslovnom profilu i upiši ga ondje.",
                "This PIN is for the work profile. Open VelleRix in the work profile and enter it there.",
                "Ta PIN je za delovni profil. Odpri VelleRix v delovnem profilu in ga vpiši tam.",
                "Diese PIN ist für das Arbeitsprofil. Öffne VelleRix im Arbeitsprofil und gib sie dort ein.");
        d("pin_u_profil", "PIN je za poslovni profil. Otvaram VelleRix u profilu, a ako traži PIN, zalijepi ga jer je u međuspremniku.",
                "This PIN is for the work profile. Opening VelleRix in the work profile, and if it asks for the PIN, paste it from the clipboard.",
                "Ta PIN je za delovni profil. Odpiram VelleRix v profilu, in če zahteva PIN, ga prilepi, ker je v odložišču.",
                "Diese PIN ist für das Arbeitsprofil. VelleRix im Arbeitsprofil wird geöffnet, und wenn es nach der PIN fragt, füge sie aus der Zwischenablage ein.");
        d("poveznica_naslov", "Upis u %s", "Enrol in %s", "Vpis v %s", "Anmeldung bei %s");
        // Two adjacent %s with no separator, so the second argument is appended directly to the
        // first. Any space or punctuation must come inside the arguments: in English,
        // t("poveznica_clan", "A", "") gives "This phone will be enrolled in A. The
        // organisation...".
        d("poveznica_clan",
                "Ovaj telefon upisuje se u %s%s. Organizacija će ga zatim moći održavati.",
                "This phone will be enrolled in %s%s. The organisation will then be able to manage it.",
                "Ta telefon se vpiše v %s%s. Organizacija ga bo nato lahko vzdrževala.",
                "Dieses Telefon wird bei %s%s angemeldet. Die Organisation kann es dann verwalten.");
        d("poveznica_profil_naslov", "Poslovni profil za %s", "Work profile for %s", "Delovni profil za %s", "Arbeitsprofil für %s");
        // Same %s%s pattern as poveznica_clan. The \n\n splits each text into two paragraphs
        // wherever it is displayed.
        d("poveznica_profil",
                "Na ovom telefonu napravit će se poslovni profil za %s%s, s aplikacijama i podacima organizacije. Osobne aplikacije i podaci ostaju odvojeni i organizacija ih ne vidi.\n\nSljedeća dva zaslona su Androidova. Dodirni Prihvati i nastavi, pa Dalje, i pričekaj da se otvori VelleRix s oznakom aktovke. PIN se ne upisuje i profil se ne briše.",
                "A work profile for %s%s will be created on this phone, with the organisation's apps and data. Personal apps and data stay separate and the organisation cannot see them.\n\nThe next two screens are Android's. Tap Accept and continue, then Next, and wait for VelleRix with the briefcase badge to open. Do not enter the PIN and do not delete the profile.",
                "Na tem telefonu se ustvari delovni profil za %s%s, z aplikacijami in podatki organizacije. Osebne aplikacije in podatki ostanejo ločeni in jih organizacija ne vidi.\n\nNaslednja dva zaslona sta Androidova. Tapni Sprejmi in nadaljuj, nato Naprej, in počakaj, da se odpre VelleRix z oznako aktovke. PIN-a ne vpisuj in profila ne briši.",
                "Auf diesem Telefon wird ein Arbeitsprofil für %s%s angelegt, mit den Apps und Daten der Organisation. Persönliche Apps und Daten bleiben getrennt und die Organisation sieht sie nicht.\n\nDie nächsten zwei Bildschirme sind von Android. Tippe auf Akzeptieren und fortfahren, dann Weiter, und warte, bis sich VelleRix mit dem Aktentaschen-Symbol öffnet. Die PIN nicht eingeben und das Profil nicht löschen.");
        d("poveznica_profil_gumb", "Napravi poslovni profil", "Create work profile", "Ustvari delovni profil", "Arbeitsprofil anlegen");
        d("poveznica_profil_postoji",
                "Poslovni profil već postoji. PIN ću predati VelleRix-u u profilu i on će se sam upisati.",
                "The work profile already exists. VelleRix will hand the PIN to VelleRix in the profile, which enrols itself.",
                "Delovni profil že obstaja. PIN bom predal VelleRix-u v profilu, ki se bo vpisal sam.",
                "Das Arbeitsprofil existiert bereits. VelleRix übergibt die PIN an VelleRix im Profil, das sich selbst anmeldet.");
        d("pin_iz_osobne",
                "PIN s gumba je već upisan. Dodirni Pošalji i poslovni profil će se upisati.",
                "The PIN from the button is already filled in. Tap Send and the work profile will be enrolled.",
                "PIN z gumba je že vpisan. Tapni Pošlji in delovni profil se bo vpisal.",
                "Die PIN von der Schaltfläche ist bereits eingetragen. Tippe auf Senden, und das Arbeitsprofil wird angemeldet.");
        // Ends with the single ellipsis character rather than three dots in every column.
        d("pin_salje", "Upisujem poslovni profil…", "Enrolling the work profile…",
                "Vpisujem delovni profil…", "Arbeitsprofil wird angemeldet…");
        d("profil_novi_pin",
                "Poslovni profil je obrisan. Za novi profil upiši novi PIN koji ti da admin.",
                "The work profile was removed. Enter the new PIN from your administrator to create a new profile.",
                "Delovni profil je bil izbrisan. Za nov profil vpiši nov PIN, ki ti ga da skrbnik.",
                "Das Arbeitsprofil wurde entfernt. Gib für ein neues Profil die neue PIN deines Administrators ein.");
        d("poveznica_ne_vrijedi",
                "Ovaj PIN je već iskorišten ili više ne vrijedi. Telefon je upisan i ništa se ne mijenja.",
                "This PIN has already been used or is no longer valid. The phone is enrolled and nothing changes.",
                "Ta PIN je že porabljen ali ne velja več. Telefon je vpisan in nič se ne spremeni.",
                "Diese PIN wurde bereits verwendet oder ist nicht mehr gültig. Das Telefon ist registriert, es ändert sich nichts.");
        // The PIN outcome texts from here to pin_upisan take no arguments.
        d("pin_krivi", "PIN ne vrijedi. Provjeri ga s adminom.",
                "This PIN is not valid. Check it with your administrator.",
                "PIN ni veljaven. Preveri ga pri skrbniku.",
                "Dieser PIN ist ungültig. Prüfen Sie ihn mit Ihrem Administrator.");
        d("pin_previse", "Previše pokušaja. Pokušaj ponovno za sat vremena.",
                "Too many attempts. Try again in an hour.",
                "Preveč poskusov. Poskusi znova čez eno uro.",
                "Zu viele Versuche. Versuchen Sie es in einer Stunde erneut.");
        d("pin_mreza", "Upis nije uspio jer vault nije dostupan. Pokušaj ponovno.",
                "Enrolment failed because the vault could not be reached. Try again.",
                "Vpis ni uspel, ker trezor ni dosegljiv. Poskusi znova.",
                "Die Registrierung ist fehlgeschlagen, weil der Vault nicht erreichbar ist. Versuchen Sie es erneut.");
        d("pin_upisan", "Telefon je upisan.", "This phone is enrolled.",
                "Telefon je vpisan.", "Dieses Telefon ist registriert.");
        d("uprava", "Uprava", "Administration", "Uprava", "Verwaltung");
        d("uprava_nema", "Preglednik nije dostupan.", "No browser is available.",
                "Brskalnik ni na voljo.", "Kein Browser verfügbar.");
        d("vpn_naslov", "VPN organizacije", "Organisation VPN", "VPN organizacije", "VPN der Organisation");
        d("vpn_opis",
                "Uključit će se VPN organizacije, preko kojeg telefon dolazi do mreže organizacije i Uprave. Android drži samo jedan VPN, pa će se drugi VPN na telefonu isključiti.",
                "Your organisation's VPN will be turned on so this phone can reach the organisation's network and Administration. Android keeps only one VPN, so any other VPN on this phone will be turned off.",
                "Vklopil se bo VPN organizacije, prek katerega telefon dostopa do omrežja organizacije in Uprave. Android ima lahko samo en VPN, zato se bo drug VPN na telefonu izklopil.",
                "Das VPN Ihrer Organisation wird eingeschaltet, damit dieses Telefon das Netz der Organisation und die Verwaltung erreicht. Android erlaubt nur ein VPN, daher wird ein anderes VPN auf diesem Telefon ausgeschaltet.");
        d("vpn_ukljuci", "Uključi", "Turn on", "Vklopi", "Einschalten");
        // One %s for the address shown in the confirmation question.
        d("poveznica_potvrda", "Upisati ovaj telefon u organizaciju na %s?",
                "Enrol this phone in the organisation at %s?",
                "Vpisati ta telefon v organizacijo na %s?",
                "Dieses Telefon bei der Organisation auf %s registrieren?");
        // One %s naming who approves the apps; trgovina_prazna below takes no argument.
        d("trgovina_pod", "Aplikacije koje odobrava %s", "Apps approved by %s", "Aplikacije, ki jih odobri %s", "Von %s freigegebene Apps");
        d("trgovina_prazna", "Organizacija još nije odobrila nijednu aplikaciju za instalaciju.", "Your organisation has not approved any apps yet.", "Organizacija še ni odobrila nobene aplikacije.", "Ihre Organisation hat noch keine Apps freigegeben.");
        d("instaliraj", "Instaliraj", "Install", "Namesti", "Installieren");
        d("instaliram", "Instaliram", "Installing", "Nameščam", "Wird installiert");
        d("otvori", "Otvori", "Open", "Odpri", "Öffnen");
        d("sto_vidi", "Što organizacija vidi", "What your organisation can see", "Kaj vidi organizacija", "Was Ihre Organisation sieht");
        d("u_redu", "U redu", "OK", "V redu", "OK");
        d("nije_upravljan", "Uređaj nije upravljan, pa pravila kioska nisu na snazi.", "This device is not managed, so kiosk rules are not in effect.", "Naprava ni upravljana, zato pravila kioska ne veljajo.", "Dieses Gerät wird nicht verwaltet, daher gelten die Kiosk-Regeln nicht.");
        // In German the argument begins the sentence, so the position of %s differs between
        // columns while the count stays one.
        d("preuzimam", "Preuzimam %s.", "Downloading %s.", "Prenašam %s.", "%s wird heruntergeladen.");
        d("dopusti_instalaciju", "Dopusti instalaciju iz ove aplikacije, pa se vrati. Instalacija se nastavlja sama.", "Allow installs from this app, then come back. The installation continues on its own.", "Dovoli namestitve iz te aplikacije in se vrni. Namestitev se nadaljuje sama.", "Erlaube Installationen aus dieser App und kehre zurück. Die Installation läuft dann von selbst weiter.");
        d("instalacija_pokrenuta", "Instalacija je pokrenuta.", "Installation has started.", "Namestitev se je začela.", "Die Installation wurde gestartet.");
        // One %s after the comma for the reason the caller passes in.
        d("nije_instalirano", "Nije instalirano, %s.", "Not installed, %s.", "Ni nameščeno, %s.", "Nicht installiert, %s.");
        d("zatvori", "Zatvori", "Close", "Zapri", "Schließen");
        d("hint_paket", "Naziv aplikacije, npr. Firefox", "App name, e.g. Firefox", "Ime aplikacije, npr. Firefox", "Name der App, z. B. Firefox");
        d("hint_razlog", "Zašto vam treba", "Why you need it", "Zakaj jo potrebujete", "Wofür Sie sie brauchen");
        d("zahtjev_adminu", "Zahtjev adminu", "Request to administrator", "Prošnja skrbniku", "Anfrage an den Administrator");
        d("posalji", "Pošalji", "Send", "Pošlji", "Senden");
        // The 2 to 80 character range appears only in this text; no length check is made in this
        // class.
        d("neispravan_paket", "Upiši naziv aplikacije (2 do 80 znakova).", "Enter the app name (2 to 80 characters).", "Vnesi ime aplikacije (2 do 80 znakov).", "Geben Sie den Namen der App ein (2 bis 80 Zeichen).");
        d("zahtjev_poslan", "Zahtjev je poslan adminu.", "Your request has been sent to the administrator.", "Prošnja je bila poslana skrbniku.", "Ihre Anfrage wurde an den Administrator gesendet.");
        // One %s in parentheses for the reason the request was refused.
        d("zahtjev_odbijen", "Zahtjev nije prihvaćen (%s).", "The request was not accepted (%s).", "Prošnja ni bila sprejeta (%s).", "Die Anfrage wurde nicht angenommen (%s).");
        d("zahtjev_nije_poslan", "Zahtjev nije poslan.", "The request could not be sent.", "Prošnje ni bilo mogoče poslati.", "Die Anfrage konnte nicht gesendet werden.");
        d("odustani", "Odustani", "Cancel", "Prekliči", "Abbrechen");
        d("izlaz_nema", "Izlaz iz kioska nije postavljen.", "Kiosk exit is not configured.", "Izhod iz kioska ni nastavljen.", "Der Kiosk-Ausgang ist nicht eingerichtet.");
        d("tajna_izlaza", "Tajna za izlaz", "Exit secret", "Skrivnost za izhod", "Geheimnis zum Beenden");
        d("izadji", "Izađi", "Exit", "Izhod", "Beenden");
        d("upravljanje_skinuto", "Upravljanje uređajem je skinuto.", "Device management has been removed.", "Upravljanje naprave je odstranjeno.", "Die Geräteverwaltung wurde entfernt.");
        d("pogresna_tajna", "Pogrešna tajna.", "Wrong secret.", "Napačna skrivnost.", "Falsches Geheimnis.");
        d("pisac_opis", "Pisač organizacije", "Organisation printer", "Tiskalnik organizacije", "Drucker der Organisation");
        d("pisac_nema", "Pisač više nije u pravilima organizacije.", "This printer is no longer in your organisation's rules.", "Tiskalnika ni več v pravilih organizacije.", "Dieser Drucker ist nicht mehr in den Regeln Ihrer Organisation.");
        // organizacija and Organizacija are separate entries because HashMap keys are
        // case-sensitive. The en and de values differ only in capitalisation between the two keys.
        d("organizacija", "organizacija", "your organisation", "organizacija", "Ihre Organisation");
        d("Organizacija", "Organizacija", "Your organisation", "Organizacija", "Ihre Organisation");
        // One %s for the managing party, placed as the subject or the agent depending on the
        // language.
        d("upravlja", "Ovim telefonom upravlja %s.", "This phone is managed by %s.", "Ta telefon upravlja %s.", "Dieses Telefon wird von %s verwaltet.");
        // %s is the subject that opens the sentence in every column, so the argument is the first
        // word.
        d("vidi_zadano",
                "%s vidi model telefona, serijski broj, verziju Androida i sigurnosnu zakrpu, jesu li obavezne aplikacije instalirane i koja pravila vrijede za tvoju grupu. Ne vidi poruke, pozive, fotografije, datoteke, lokaciju ni povijest preglednika.",
                "%s can see the phone model, serial number, Android version and security patch, whether required apps are installed and which rules apply to your group. It cannot see your messages, calls, photos, files, location or browsing history.",
                "%s vidi model telefona, serijsko številko, različico Androida in varnostni popravek, ali so obvezne aplikacije nameščene in katera pravila veljajo za tvojo skupino. Ne vidi sporočil, klicev, fotografij, datotek, lokacije in zgodovine brskanja.",
                "%s sieht das Telefonmodell, die Seriennummer, die Android-Version und den Sicherheitspatch, ob die Pflicht-Apps installiert sind und welche Regeln für deine Gruppe gelten. Nachrichten, Anrufe, Fotos, Dateien, Standort und Browserverlauf sieht sie nicht.");
        d("vidi_profil",
                "Organizacija upravlja samo poslovnim profilom, dakle aplikacijama, postavkama i podacima u njemu. Privatne aplikacije, poruke, fotografije i preglednik izvan profila ne vidi. Ako prijaviš telefon kao izgubljen, briše se samo poslovni profil.",
                "The organisation manages only the work profile, meaning the apps, settings and data in it. It cannot see your personal apps, messages, photos or browser outside the profile. If you report the phone as lost, only the work profile is erased.",
                "Organizacija upravlja samo s službenim profilom, torej z aplikacijami, nastavitvami in podatki v njem. Zasebnih aplikacij, sporočil, fotografij in brskalnika zunaj profila ne vidi. Če telefon prijaviš kot izgubljen, se izbriše samo službeni profil.",
                "Die Organisation verwaltet nur das Arbeitsprofil, also die Apps, Einstellungen und Daten darin. Private Apps, Nachrichten, Fotos und den Browser außerhalb des Profils sieht sie nicht. Wenn du das Telefon als verloren meldest, wird nur das Arbeitsprofil gelöscht.");
        d("napravi_profil", "Napravi poslovni profil", "Create work profile",
                "Ustvari službeni profil", "Arbeitsprofil erstellen");
        d("dechaos_zadaci_u_kalendaru", "Svi zadaci s rokom su u kalendaru.",
                "All tasks with a due time are in the calendar.",
                "Vse naloge z rokom so v koledarju.",
                "Alle Aufgaben mit Termin stehen im Kalender.");
        d("trgovina_kratko", "Trgovina", "Store", "Trgovina", "Store");
        d("aplikacije_posao", "POSAO", "WORK", "SLUŽBENO", "ARBEIT");
        d("aplikacije_osobno", "OSOBNO", "PERSONAL", "OSEBNO", "PRIVAT");
        d("otvori_profil", "Otvori poslovni profil", "Open work profile",
                "Odpri službeni profil", "Arbeitsprofil öffnen");
        d("profil_greska", "Poslovni profil se ne može napraviti (%s).",
                "The work profile cannot be created (%s).",
                "Službenega profila ni mogoče ustvariti (%s).",
                "Das Arbeitsprofil kann nicht erstellt werden (%s).");
        // The vidi_ variants from here on take no arguments, unlike vidi_zadano, which needs one.
        d("vidi_cope",
                "Telefon je u vlasništvu organizacije. Ako ga prijaviš kao izgubljen, organizacija ga briše na daljinu.",
                "The phone belongs to your organisation. If you report it lost, your organisation wipes it remotely.",
                "Telefon je last organizacije. Če ga prijaviš kot izgubljenega, ga organizacija izbriše na daljavo.",
                "Das Telefon gehört der Organisation. Wenn du es als verloren meldest, löscht die Organisation es aus der Ferne.");
        d("vidi_kiosk",
                "Telefon je zaključan na aplikacije koje je organizacija odobrila. Ako se prijavi kao izgubljen, organizacija ga briše na daljinu.",
                "The phone is locked to apps your organisation has approved. If it is reported lost, your organisation wipes it remotely.",
                "Telefon je zaklenjen na aplikacije, ki jih je odobrila organizacija. Če je prijavljen kot izgubljen, ga organizacija izbriše na daljavo.",
                "Das Telefon ist auf die von der Organisation freigegebenen Apps beschränkt. Wird es als verloren gemeldet, löscht die Organisation es aus der Ferne.");
        d("vidi_maloljetni",
                "Za maloljetne članove organizacija smije primati izvještaje o stranicama koje filtar nije ocijenio.",
                "For members under 18, your organisation may receive reports about websites the filter has not rated.",
                "Za mladoletne člane sme organizacija prejemati poročila o straneh, ki jih filter ni ocenil.",
                "Bei minderjährigen Mitgliedern darf die Organisation Berichte über Websites erhalten, die der Filter nicht bewertet hat.");
        // Two %s in the same order in every column: who sees comes first, then what is seen.
        d("vidi", "%s vidi %s.", "%s can see %s.", "%s vidi %s.", "%s sieht %s.");
        // One %s listing what is not visible; the German column moves it to the end of the
        // sentence.
        d("ne_vidi", "Ne vidi %s.", "It cannot see %s.", "Ne vidi %s.", "Nicht sichtbar sind %s.");
        d("kontakt", "Pitanja možeš poslati na %s.", "You can send questions to %s.", "Vprašanja lahko pošlješ na %s.", "Fragen kannst du an %s senden.");
        // Each value includes a space on both sides, so it can be placed between two items without
        // adding spaces. In German, "A" + this + "B" gives "A und B".
        d("i", " i ", " and ", " in ", " und ");
    }
}
