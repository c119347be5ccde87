// Plain stand-in for the organisation's vault, not the product: the service-account paths (chat,
// Nextcloud, mail, calendar) answered from the member's entry in vault.json, with secrets
// encrypted to the device's RSA key.
package vault;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Usluge {

    private Usluge() {}

    static Vault.Odg obradi(String put, JSONObject u, JSONObject clan, JSONObject t) throws Exception {
        switch (put) {
            case "/vault/api/chat/prijava": {
                String hs = Vault.s.optString("chat_hs", "");
                if (hs.isEmpty()) return ceka();
                String token = "syl_" + Vault.nasumicno(24);
                u.put("chat_token", token);
                return Vault.json(200, new JSONObject().put("hs", hs).put("token", token));
            }
            case "/vault/api/chat/potvrdi": {
                JSONObject c = clan.optJSONObject("chat");
                boolean prijavljen = c != null && c.optBoolean("prijavljen", false);
                boolean clanDrzi = c != null && c.optBoolean("clan_drzi", false);
                // Vault potpisuje uređaj samo kad identitet drži on, a ne član.
                JSONArray potpisani = new JSONArray();
                if (prijavljen && !clanDrzi) potpisani.put(Vault.sha256(u.getString("oznaka")).substring(0, 16));
                return Vault.json(200, new JSONObject().put("potpisani", potpisani)
                        .put("clan_drzi", clanDrzi).put("prijavljen", prijavljen));
            }
            case "/vault/api/datoteke/lozinka":
                return racun(clan.optJSONObject("nextcloud"), t);
            case "/vault/api/kalendar/racun":
                return racun(clan.optJSONObject("kalendar"), t);
            case "/vault/api/posta/postavke": {
                JSONObject p = clan.optJSONObject("posta");
                if (p == null) return ceka();
                String ime = (Vault.s.getString("org") + "-" + p.getString("korisnik").replaceFirst("@.*", ""))
                        .replaceAll("[^A-Za-z0-9._-]", "_");
                return Vault.json(200, new JSONObject().put("datoteka", ime + ".k9s")
                        .put("sadrzaj", thunderbird(p, clan.getString("ime"))));
            }
            case "/vault/api/posta/lozinka": {
                JSONObject p = clan.optJSONObject("posta");
                if (p == null || !p.has("lozinka")) return ceka();
                String s = sifriraj(t, p.getString("lozinka"));
                return s == null ? Vault.greska(400, "javni_kljuc nije ispravan")
                        : Vault.json(200, new JSONObject().put("korisnik", p.getString("korisnik")).put("sifrirano", s));
            }
            case "/vault/api/posta/kljucevi": {
                JSONObject p = clan.optJSONObject("posta");
                if (p == null || !p.has("kljucevi")) return ceka();
                String s = sifriraj(t, p.getString("kljucevi"));
                String ime = p.getString("korisnik").replaceAll("[^A-Za-z0-9._-]", "_");
                return s == null ? Vault.greska(400, "javni_kljuc nije ispravan")
                        : Vault.json(200, new JSONObject().put("datoteka", ime + ".asc").put("sifrirano", s));
            }
            default:
                return Vault.greska(404, "nema puta " + put);
        }
    }

    private static Vault.Odg ceka() throws Exception {
        return Vault.json(200, new JSONObject().put("ceka", true));
    }

    /** Račun {url, korisnik, lozinka} iz postavki člana: url, korisnik i šifrirana lozinka. */
    private static Vault.Odg racun(JSONObject r, JSONObject t) throws Exception {
        if (r == null) return ceka();
        String s = sifriraj(t, r.getString("lozinka"));
        if (s == null) return Vault.greska(400, "javni_kljuc nije ispravan");
        return Vault.json(200, new JSONObject().put("url", r.getString("url"))
                .put("korisnik", r.getString("korisnik")).put("sifrirano", s));
    }

    /**
     * Tajna za ključ uređaja ("javni_kljuc", X.509 RSA): RSA-OAEP (SHA-256, MGF1 SHA-256) novog
     * 16-bajtnog AES ključa, 12-bajtni IV, pa AES/GCM šifrat; Base64. Null kad ključa nema.
     */
    static String sifriraj(JSONObject t, String tajna) throws Exception {
        PublicKey javni;
        try {
            javni = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(t.optString("javni_kljuc", ""))));
        } catch (Exception e) {
            return null;
        }
        byte[] aes = new byte[16];
        byte[] iv = new byte[12];
        Vault.SLUCAJ.nextBytes(aes);
        Vault.SLUCAJ.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, javni, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] k = rsa.doFinal(aes);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new GCMParameterSpec(128, iv));
        byte[] c = gcm.doFinal(tajna.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(k.length + iv.length + c.length).put(k).put(iv).put(c).array());
    }

    /** Postavke Thunderbirda (K-9 izvoz) za poštu člana. */
    private static String thunderbird(JSONObject p, String ime) throws Exception {
        String adresa = p.getString("adresa");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<k9settings format=\"1\" version=\"94\">\n<accounts>\n"
                + "<account uuid=\"" + UUID.nameUUIDFromBytes(adresa.getBytes(StandardCharsets.UTF_8)) + "\">\n"
                + "<name>" + xml(Vault.s.getString("naziv")) + "</name>\n"
                + posluzitelj("incoming-server", "IMAP", p.getString("imap"), p.getString("korisnik"))
                + posluzitelj("outgoing-server", "SMTP", p.getString("smtp"), p.getString("korisnik"))
                + "<identities>\n<identity>\n<name>" + xml(ime) + "</name>\n<email>" + xml(adresa)
                + "</email>\n</identity>\n</identities>\n</account>\n</accounts>\n</k9settings>\n";
    }

    private static String posluzitelj(String oznaka, String vrsta, String hostPort, String korisnik) {
        String[] h = hostPort.split(":");
        return "<" + oznaka + " type=\"" + vrsta + "\">\n<host>" + xml(h[0]) + "</host>\n<port>" + h[1]
                + "</port>\n<connection-security>SSL_TLS_REQUIRED</connection-security>\n"
                + "<authentication-type>PLAIN</authentication-type>\n<username>" + xml(korisnik)
                + "</username>\n</" + oznaka + ">\n";
    }

    private static String xml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
