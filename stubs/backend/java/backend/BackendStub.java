// Stands in for the app's PHP backend (admin/phpService/AppServices.php and the files of its host),
// which can't be had. The restaurant's data comes from stubs/backend/data.json (or -Dbackend.dir);
// what users do lives in memory. SMS, mails and pushes are written to stdout instead of being sent.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStub {
    private static final DateTimeFormatter ID_FASCIA = DateTimeFormatter.ofPattern("yyyyMMddHHmm"),
            IT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"), HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] GIORNI = {"lunedì", "martedì", "mercoledì", "giovedì", "venerdì", "sabato", "domenica"},
            STATI = {"", "Ordine ricevuto", "In lavorazione", "In arrivo", "Consegnato", "Annullato", "In ritardo", "Confermato", "Pronto"};

    private final HttpServer server;
    private final File www;
    private final JSONObject d;
    private final List<JSONObject> utenti, ordini = new ArrayList<>(), prenotazioni = new ArrayList<>(), inviti = new ArrayList<>(),
            couponUtente = new ArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Random rnd = new Random();
    private LocalDateTime oraFissa;
    private String ultimo = "", host = "";
    private int seq = 100;
    private Map<String, String> p;

    private BackendStub(int port) throws Exception {
        File dir = new File(System.getProperty("backend.dir", "stubs/backend"));
        www = new File(dir, "www").getCanonicalFile();
        d = new JSONObject(Files.readString(new File(dir, "data.json").toPath()));
        JSONObject def = d.getJSONObject("localeDefault");
        for (JSONObject l : righe("locali", null))
            for (String k : chiavi(def)) if (!l.has(k)) l.put(k, def.get(k));
        utenti = righe("utenti", null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println("http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).port() + "/");
    }

    // Test hooks: change a field of a location (e.g. ServizioAttivo, BuildMinAndroid, TipiMenu "APP,BUSINESS"),
    // its modules, pin the clock that slots and discounts follow ("yyyy-MM-dd HH:mm", null = real time),
    // and read the last SMS, mail or push "sent" (e.g. "[sms] a 3331234567: il tuo codice è 1234").
    public synchronized void set(String idLocation, String key, String value) {
        try {
            locale(idLocation).put(key, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setModuli(String idLocation, String... codes) {
        set(idLocation, "Moduli", String.join(",", codes));
    }

    public synchronized void setOra(String dataOra) {
        oraFissa = dataOra == null ? null : LocalDateTime.parse(dataOra.replace(' ', 'T'));
    }

    public synchronized String ultimoMessaggio() {
        return ultimo;
    }

    private void invia(String messaggio) {
        System.out.println(messaggio);
        ultimo = messaggio;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] out = new byte[0];
        int code = 200;
        String pagina = path.startsWith("/traccia/") ? traccia(path.substring(9)) : null;
        if (path.endsWith("/phpService/AppServices.php")) {
            Map<String, String> req = new HashMap<>();
            parse(x.getRequestURI().getRawQuery(), req);
            parse(new String(x.getRequestBody().readAllBytes(), UTF_8), req);
            host = x.getRequestHeaders().getFirst("Host");
            out = rispondi(req).getBytes(UTF_8);
        } else if (pagina != null) {
            out = pagina.getBytes(UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            File f = new File(www, path).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(www.getPath())) {
                out = Files.readAllBytes(f.toPath());
                type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
            } else code = 404;
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private static void parse(String s, Map<String, String> into) {
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private synchronized String rispondi(Map<String, String> req) {
        p = req;
        try {
            return azione(p("action")).toString();
        } catch (Exception e) {
            System.out.println("[backend] " + p("action") + ": " + e);
            return "[]";
        }
    }

    private Object azione(String a) throws Exception {
        JSONObject u = tokens.get(p("token")), l = locale(p("IDLocation"));
        String idl = p("IDLocation");
        JSONArray r = new JSONArray();
        switch (a) {
            case "getLocation":
                return l == null ? r : arr(location(l));
            case "getAllLabel": {
                JSONObject lab = copia(d.getJSONObject("etichette")), ov = l == null ? null : l.optJSONObject("Labels");
                if (ov != null) for (String k : chiavi(ov)) lab.put(k, ov.get(k));
                for (String k : chiavi(lab)) r.put(o("code", k, "value", lab.get(k)));
                return r;
            }
            case "getDayOpen":
                for (int i = 0; i < 7; i++) {
                    JSONArray orari = new JSONArray();
                    for (String[] f : fasceOrarie(GIORNI[i])) orari.put(o("Dalle", f[0], "Alle", f[1]));
                    r.put(o("GiornoSettimana", "" + (i + 1), "GiornoSettimanaTxt", GIORNI[i], "Orari", orari));
                }
                return r;
            case "recuperoPassword": {
                JSONObject t = utente("Email", p("email"));
                if (t == null) return arr(o("status", "KO"));
                t.put("Pwd", "pw" + (1000 + rnd.nextInt(9000)));
                invia("[mail] a " + s(t, "Email") + ": la tua nuova password è " + s(t, "Pwd"));
                return arr(o("status", "OK"));
            }
            case "registerUser":
                return registra(l);
            case "resendSms":
            case "enableAccountSms": {
                JSONObject t = utente("SmsToken", p("token"));
                if (t == null || a.equals("enableAccountSms") && !s(t, "Otp").equals(p("otp"))) return esito("KO", "PLACEHOLDEROTP");
                if (a.equals("resendSms")) inviaOtp(t);
                else t.put("Attivo", "1").put("SmsToken", "");
                return esito("OK", "");
            }
            case "loginUser":
                return login();
            case "getAllTipiPagamento":
                for (JSONObject t : righe("pagamenti", idl))
                    r.put(copia(t, "IDTipoPagamento", s(t, "id"), "TipoPagamento", s(t, "nome"), "PrezzoExtra", s(t, "extra"), "Abilitato", s(t, "abilitato")));
                return r;
            case "getTipiMenu":
                for (String c : lista(s(l, "TipiMenu"))) {
                    String ds = s(d.getJSONObject("tipiMenu"), c);
                    r.put(o("codice", c, "descrizione", ds, "Codice", c, "Descrizione", ds));
                }
                return r;
            case "getLocationByMarketplace":
                return marketplace();
            case "getTipiAlimenti":
                for (JSONObject sz : sezioni(idl, p("Codice"))) if (!prodotti(sz, "", "").isEmpty()) r.put(sz);
                return r;
            case "getResourceList":
                for (JSONObject sz : sezioni(idl, p("Codice")))
                    if (p("IDService").isEmpty() || p("IDService").equals(s(sz, "IDService")))
                        for (JSONObject pr : prodotti(sz, p("typeOrdine"), p("searchQuery").toLowerCase())) r.put(pr);
                return r;
            case "getResource": {
                JSONObject pr = prodotto(idl, p("IDResource"));
                for (String c : lista(s(pr, "Componenti"))) {
                    JSONObject cp = prodotto(idl, c);
                    if (!lista(s(cp, "Escludi")).contains(p("Codice"))) r.put(cp);
                }
                return arr(pr.put("Composizione", r));
            }
            case "getIngredienti":
                return ingredienti(prodotto(idl, p("IDResource")));
            case "getCoupon": {
                if (p("Codice").isEmpty()) return u == null || couponPersonale(u, idl) == null ? r : arr(couponPersonale(u, idl));
                JSONObject c = coupon(idl, p("Codice"), u);
                return c == null ? o("error", "Codice non valido") : arr(c);
            }
            case "getAllTempiConsegna":
                return l == null ? r : fasce(l, p("TipoConsegna"));
            case "getSezioniCrosselling": {
                Set<String> inCarrello = new HashSet<>();
                for (String c : lista(p("codiciProdotti"))) inCarrello.add(s(trova(righe("prodotti", null), "IDResource", c), "IDService"));
                for (JSONObject sz : sezioni(idl, "CROSSSELLING")) if (!inCarrello.contains(s(sz, "IDService"))) r.put(sz);
                return r;
            }
            case "checkGeofence": {
                double m = p("distanza").isEmpty() ? km(l, Double.parseDouble(p("Lat")), Double.parseDouble(p("Lon"))) : Double.parseDouble(p("distanza")) * 1000;
                JSONObject z = zona(idl, m);
                return z == null ? r : arr(z);
            }
            case "newOrdine":
                return nuovoOrdine(u, l);
            case "joinUserLocation":
                if (u == null) return esito("KO", "ACCEDIOENTRA");
                if (!lista(s(u, "Locali")).contains(idl)) u.put("Locali", s(u, "Locali") + "," + idl);
                return esito("OK", "");
            case "getUser":
                return u == null ? r : arr(o("TotCoins", s(u, "TotCoins"), "TotCredito", s(u, "TotCredito")));
            case "updateUser":
                if (u == null) return esito("KO", "ACCEDIOENTRA");
                u.put("Phone", p("Phone")).put("Address", p("Address"));
                return esito("OK", "");
            case "getOrdiniUser":
                return ordiniUtente(u, idl);
            case "getPremi":
                for (JSONObject t : righe("premi", idl)) r.put(copia(t, "id", s(t, "IDPremio"), "title", s(t, "Title"), "symbol", s(t, "Symbol")));
                return r;
            case "updateCoins": {
                int costo = (int) num(l, "CoinSpin");
                if (u == null || num(u, "TotCoins") < costo) return esito("KO", "NOCOINSDESCR");
                u.put("TotCoins", "" + ((int) num(u, "TotCoins") - costo));
                JSONObject pr = trova(righe("premi", idl), "IDPremio", p("idpremio"));
                System.out.println("[backend] giro di " + s(u, "Email") + " per " + costo + " coins, premio: " + (pr == null ? "nessuno" : s(pr, "Title")));
                if (pr != null)
                    couponUtente.add(o("IDCoupon", "U" + ++seq, "IDLocation", idl, "IDPerson", s(u, "IDPerson"), "Codice", "", "Tipo", s(pr, "Tipo"),
                            "Testo", s(pr, "Title"), "Valore", s(pr, "Valore"), "SogliaPrezzo", pr.optString("SogliaPrezzo", "0"), "Emoticon", "", "Usato", "0"));
                return esito("OK", "");
            }
            case "getAllAmiciInvitati":
                for (int i = inviti.size() - 1; i >= 0; i--)
                    if (suo(inviti.get(i), u)) r.put(copia(inviti.get(i), "giorni", "" + giorniBonus(inviti.get(i))));
                return r;
            case "invitaUnAmico":
                if (u == null || p("nome").isEmpty() || p("tel").isEmpty()) return esito("KO", "ERRFIELDVUOTI");
                inviti.add(o("IDInvito", "" + ++seq, "IDPerson", s(u, "IDPerson"), "Nome", p("nome"), "Tel", p("tel"), "Status", "PENDING", "DataOra", ora().format(IT),
                        "PercCashback", s(l, "PercCashbackInvito"), "Giorni", s(l, "GiorniCashbackInvito"), "Registrato", ""));
                invia("[sms] a " + p("tel") + ": " + p("nome") + ", " + s(u, "Name") + " ti invita a ordinare da " + s(l, "Name"));
                return esito("OK", "");
            case "getLocaliByAdminUser":
                if (u != null && s(u, "Role").equals("admin"))
                    for (String id : lista(s(u, "IDLocali"))) r.put(o("ServizioAttivo", s(locale(id), "ServizioAttivo"), "IDLocation", id, "Name", s(locale(id), "Name")));
                return r;
            case "updateServizioAttivo":
                if (!gestisce(u, idl) || !lista("0,1").contains(p("newVal"))) return esito("KO", "DESCRIZIONEAREARIS");
                l.put("ServizioAttivo", p("newVal"));
                return esito("OK", "");
            case "updateStatoOrdine": {
                JSONObject o = trova(ordini, "IDOrdine", p("IDOrdine"));
                if (o == null || !gestisce(u, idl) || !s(o, "IDLocation").equals(idl) || !lista("1,2,3,4,5,6,7,8").contains(p("IDStato")))
                    return esito("KO", "DESCRIZIONEAREARIS");
                o.put("IDStato", p("IDStato"));
                if (lista("1,true").contains(p("sendNotifica")))
                    invia("[push] citypizza_" + idl + "_" + s(o, "IDPerson") + ": ordine " + s(o, "IDOrdine") + " nello stato " + p("IDStato"));
                return esito("OK", "");
            }
            case "newPrenotazione": {
                if (u == null) return esito("KO", "ACCEDIOENTRA");
                if (l == null || !s(l, "ServizioTavoliAttivo").equals("1")) return esito("KO", "SERVIZIONONATTIVO");
                if (p("DataOra").isEmpty() || !p("NumPersone").matches("[1-9][0-9]*")) return esito("KO", "ERRFIELDVUOTI");
                String id = "" + ++seq;
                prenotazioni.add(o("IDPrenotazione", id, "IDPerson", s(u, "IDPerson"), "IDLocation", idl, "NameLocation", s(l, "Name"),
                        "DataOra", p("DataOra"), "NumPersone", p("NumPersone"), "Note", p("Note"), "Status", "CONFERMATA"));
                invia("[push] citypizza_" + idl + "_admin: prenotazione " + id + " per " + p("NumPersone") + " il " + p("DataOra"));
                return arr(o("status", "OK", "message", "", "IDPrenotazione", id));
            }
            case "getPrenotazioniTavolo":
                for (int i = prenotazioni.size() - 1; i >= 0; i--) {
                    JSONObject b = prenotazioni.get(i);
                    if (suo(b, u)) r.put(copia(b, "idprenotazione", s(b, "IDPrenotazione"), "Stato", s(b, "Status"), "status", s(b, "Status")));
                }
                return r;
            case "deletePrenotazione": {
                JSONObject b = trova(prenotazioni, "IDPrenotazione", p("IDPrenotazione"));
                if (b == null || !suo(b, u)) return esito("KO", "NONVALIDO");
                b.put("Status", "ANNULLATA");
                return esito("OK", "");
            }
            default:
                System.out.println("[backend] azione sconosciuta: " + a);
                return r;
        }
    }

    // ---- locations, marketplace, zones

    private JSONObject location(JSONObject l) throws Exception {
        JSONArray mod = new JSONArray();
        for (String c : lista(s(l, "Moduli"))) mod.put(o("IDModulo", "" + (mod.length() + 1), "Name", c));
        return copia(l, "Moduli", mod, "PuntiConsegna", new JSONArray(righe("puntiConsegna", s(l, "IDLocation"))));
    }

    private JSONArray marketplace() throws Exception {
        List<String> tag = lista(p("IDSTag"));
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject l : righe("locali", null)) {
            List<String> lt = lista(s(l, "IDTags")), nomi = new ArrayList<>();
            for (String t : lt) nomi.add(s(d.getJSONObject("tags"), t));
            // The app's filter screen sends the tags as the rows show them (names); ids match too.
            if (!s(l, "IDMarketplace").equals(p("IDMarketplace")) || !tag.isEmpty() && Collections.disjoint(tag, lt) && Collections.disjoint(tag, nomi)) continue;
            if (!(s(l, "Name") + " " + String.join(" · ", nomi)).toLowerCase().contains(p("searchString").toLowerCase())) continue;
            double km = p("Lat").isEmpty() ? 0 : km(l, Double.parseDouble(p("Lat")), Double.parseDouble(p("Lon"))) / 1000;
            r.add(location(l).put("Tags", String.join(" · ", nomi)).put("distance", String.format(Locale.ROOT, "%.3f", km)));
        }
        String by = p("orderBy");
        r.sort(Comparator.comparingDouble(t -> num(t, by.equals("ImportoMinimo") ? "ImportoMinimo" : "distance")));
        if (by.equals("Name")) r.sort(Comparator.comparing(t -> s(t, "Name")));
        return new JSONArray(r);
    }

    // Zones are distance bands around the location (Raggio in metres), straight line or, when the app sends it, by road.
    private JSONObject zona(String idl, double metri) throws Exception {
        for (JSONObject z : righe("zone", idl)) if (metri <= num(z, "Raggio")) return z;
        return null;
    }

    private static double km(JSONObject l, double lat, double lon) {
        double la = Math.toRadians(num(l, "Lat")), a = Math.pow(Math.sin((Math.toRadians(lat) - la) / 2), 2)
                + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(Math.toRadians(lon - num(l, "Lon")) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    // ---- menu

    private List<JSONObject> sezioni(String idl, String codice) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject sz : righe("sezioni", idl))
            if (codice.equals("CROSSSELLING") ? s(sz, "Crosselling").equals("1") : lista(s(sz, "Menu")).contains(codice.isEmpty() ? "APP" : codice)) r.add(sz);
        return r;
    }

    private List<JSONObject> prodotti(JSONObject sz, String tipoOrdine, String cerca) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject t : righe("prodotti", null))
            if (s(t, "IDService").equals(s(sz, "IDService")) && !t.has("Nascosto") && !lista(s(t, "Escludi")).contains(tipoOrdine)
                    && (s(t, "Title") + " " + s(t, "Ingredienti") + " " + s(t, "Summary")).toLowerCase().contains(cerca)) r.add(prodotto(sz, t));
        return r;
    }

    private JSONObject prodotto(String idl, String id) throws Exception {
        JSONObject t = trova(righe("prodotti", null), "IDResource", id), sz = t == null ? null : trova(righe("sezioni", idl), "IDService", s(t, "IDService"));
        return sz == null ? null : prodotto(sz, t);
    }

    // A product with the defaults filled in and the discount (Scontistica) running now on its section.
    private JSONObject prodotto(JSONObject sz, JSONObject t) throws Exception {
        JSONObject r = copia(d.getJSONObject("prodottoDefault"), "ServiceName", s(sz, "Name"), "ServiceType", sz.optString("ServiceType", "F"));
        for (String k : chiavi(t)) r.put(k, t.get(k));
        if (!r.has("FullPrice")) r.put("FullPrice", s(r, "Price"));
        r.put("Content", t.has("img") ? arr(o("Type", "IMGCOVER", "Value", s(t, "img"))) : new JSONArray()).put("Scontistica", JSONObject.NULL);
        LocalTime ora = ora().toLocalTime();
        for (JSONObject sc : righe("scontistiche", s(sz, "IDLocation")))
            if (lista(s(sc, "Sezioni")).contains(s(sz, "IDService")) && !ora.isBefore(LocalTime.parse(s(sc, "Dalle"))) && !ora.isAfter(LocalTime.parse(s(sc, "Alle"))))
                r.put("Scontistica", s(sc, "Perc")).put("IDScontistica", s(sc, "IDScontistica")).put("ScontisticaOraFine", s(sc, "Alle"));
        return r;
    }

    // Base ingredients (Active "1") and add-ons (Active "0") of a product, group by group.
    private JSONArray ingredienti(JSONObject pr) throws Exception {
        JSONArray r = new JSONArray();
        for (JSONObject g : righe("gruppiIngredienti", null))
            for (String attivo : new String[]{"1", "0"})
                for (String id : lista(s(pr, attivo.equals("1") ? "Base" : "Extra"))) {
                    JSONObject i = trova(righe("ingredienti", null), "IDIngrediente", id);
                    if (s(i, "IDTipoIngrediente").equals(s(g, "IDTipoIngrediente")))
                        r.put(copia(g, "Name", s(i, "Name"), "Description", s(i, "Description"), "IDIngrediente", id, "Active", attivo, "Prezzo", s(i, "Prezzo")));
                }
        return r;
    }

    // ---- coupons and delivery slots

    private JSONObject coupon(String idl, String codice, JSONObject u) throws Exception {
        for (JSONObject c : righe("coupon", idl)) {
            if (!s(c, "Codice").equalsIgnoreCase(codice) || c.has("Scadenza") && ora().toLocalDate().isAfter(LocalDate.parse(s(c, "Scadenza")))) continue;
            for (JSONObject o : c.has("UsoSingolo") ? ordini : List.<JSONObject>of())
                if (suo(o, u) && s(o, "CodiceCoupon").equalsIgnoreCase(codice)) return null;
            return c;
        }
        return null;
    }

    private JSONObject couponPersonale(JSONObject u, String idl) throws Exception {
        for (JSONObject c : couponUtente) if (suo(c, u) && s(c, "IDLocation").equals(idl) && s(c, "Usato").equals("0")) return c;
        return null;
    }

    private List<String[]> fasceOrarie(String giorno) throws Exception {
        List<String[]> r = new ArrayList<>();
        for (String f : lista(s(d.getJSONObject("orari"), giorno).replace(' ', ','))) r.add(f.split("-"));
        return r;
    }

    // Today's slots still reachable after the lead time and not full; the next open day's when none is left.
    private JSONArray fasce(JSONObject l, String tipo) throws Exception {
        LocalDateTime ora = ora(), primo = ora.plusMinutes((long) (num(l, "MinutiPreparazione") + (tipo.equals("DELIVERY") ? num(l, "MinutiConsegna") : 0)));
        long passo = (long) num(l, "SlotMinuti");
        JSONArray r = new JSONArray();
        for (int g = 0; g < 7 && r.length() == 0; g++) {
            LocalDate giorno = ora.toLocalDate().plusDays(g);
            for (String[] f : fasceOrarie(GIORNI[giorno.getDayOfWeek().ordinal()]))
                for (LocalDateTime t = giorno.atTime(LocalTime.parse(f[0])); !t.plusMinutes(passo).isAfter(giorno.atTime(LocalTime.parse(f[1]))); t = t.plusMinutes(passo)) {
                    String id = t.format(ID_FASCIA);
                    if (t.isBefore(primo) || ordiniInFascia(l, id) >= num(l, "MaxOrdiniFascia")) continue;
                    JSONObject slot = o("IDTempoConsegna", id, "Tempo", testoFascia(l, id), "Sconto", JSONObject.NULL, "CouponSconto", "", "typeSconto", "");
                    for (JSONObject pr : righe("promozioni", s(l, "IDLocation"))) {
                        JSONObject c = coupon(s(l, "IDLocation"), s(pr, "CouponSconto"), null);
                        if (c != null && !t.toLocalTime().isBefore(LocalTime.parse(s(pr, "Dalle"))) && t.toLocalTime().isBefore(LocalTime.parse(s(pr, "Alle"))))
                            slot.put("Sconto", s(c, "Valore")).put("CouponSconto", s(c, "Codice")).put("typeSconto", s(c, "Tipo"));
                    }
                    r.put(slot);
                }
        }
        return r;
    }

    private String testoFascia(JSONObject l, String id) {
        LocalDateTime t = LocalDateTime.parse(id, ID_FASCIA);
        return (t.toLocalDate().equals(ora().toLocalDate()) ? "" : t.format(DateTimeFormatter.ofPattern("dd/MM "))) + t.format(HM) + " - "
                + t.plusMinutes((long) num(l, "SlotMinuti")).format(HM);
    }

    private int ordiniInFascia(JSONObject l, String id) {
        int n = 0;
        for (JSONObject o : ordini) if (s(o, "IDLocation").equals(s(l, "IDLocation")) && s(o, "IDTempoConsegna").equals(id)) n++;
        return n;
    }

    // ---- orders

    // Prices the lines from the menu data as the app does (Ordine.calcolaPrice), checks minimums, coupon and credit, stores the order.
    private JSONArray nuovoOrdine(JSONObject u, JSONObject l) throws Exception {
        if (l == null) return ko("NONDISPONIBILE");
        String idl = s(l, "IDLocation"), tp = p("IDTipoPagamento");
        if (u == null && !(p("token").isEmpty() && p("typeOrdine").equals("QRCODE"))) return ko("ACCEDIOENTRA");
        if (!s(l, "ServizioAttivo").equals("1")) return ko("SERVIZIONONATTIVO");
        JSONObject pag = trova(righe("pagamenti", idl), "id", tp);
        if (pag == null && lista("0,-1").contains(tp)) pag = o("id", tp, "nome", "", "extra", "0", "Delivery", tp.equals("0") ? "1" : "0", "Contanti", "1", "abilitato", "1");
        if (pag == null || !s(pag, "abilitato").equals("1")) return ko("ERRORNOPAGAMENTO");
        boolean consegna = s(pag, "Delivery").equals("1"), togli = modulo(l, "RIMUOVICOSTOSETOGLI");
        JSONArray righe = new JSONArray(p("Resources")), linee = new JSONArray();
        double merce = 0;
        int cibo = 0;
        for (int i = 0; i < righe.length(); i++) {
            JSONObject r = righe.getJSONObject(i), pr = prodotto(idl, r.optString("IDResource"));
            if (pr == null || lista(s(pr, "Escludi")).contains(p("typeOrdine"))) return ko("Prodotto non disponibile");
            double prezzo = num(pr, "Price") * (100 - (pr.isNull("Scontistica") ? 0 : num(pr, "Scontistica"))) / 100, aggiunte = 0, esclusiva = 0, tolti = 0;
            boolean fisso = s(pr, "PrezzoFisso").equals("1");
            int q = r.optInt("Qta") == 0 ? (int) num(pr, "MinOrdinabile") : r.optInt("Qta"), nAgg = 0;
            JSONArray addons = new JSONArray(), ar = r.optJSONArray("Addons") == null ? new JSONArray() : r.optJSONArray("Addons");
            for (int k = 0; k < ar.length(); k++) {
                boolean piu = !ar.getJSONObject(k).optString("Piumeno").equals("0");
                String id = ar.getJSONObject(k).optString("IDIngrediente");
                if (!lista(s(pr, piu ? "Extra" : "Base")).contains(id)) return ko("Variazione non valida");
                JSONObject ing = trova(righe("ingredienti", null), "IDIngrediente", id);
                boolean escl = s(trova(righe("gruppiIngredienti", null), "IDTipoIngrediente", s(ing, "IDTipoIngrediente")), "Molteplicita").equals("S");
                double pz = num(ing, "Prezzo");
                if (!piu) tolti += pz;
                else if (escl) esclusiva += pz;
                else { nAgg++; aggiunte += pz; }
                addons.put(o("NomeIngrediente", s(ing, "Name"), "Prezzo", soldi(piu && (escl || !fisso) ? pz : 0), "Piumeno", piu ? "1" : "0"));
            }
            merce += (prezzo + (nAgg > 0 ? num(pr, "PriceFirstAdd") : 0) + esclusiva + (fisso ? 0 : aggiunte) - (togli && !fisso ? tolti : 0)) * q / num(pr, "UnitMisMoltiplica");
            if (s(pr, "ServiceType").equals("F")) cibo += q;
            JSONObject linea = o("Quantita", "" + q, "PrezzoUnit", soldi(prezzo), "Addons", addons);
            for (String k : lista("IDResource,Title,UnitMisQta,UnitMisPrezzo,UnitMisMoltiplica,RichiedePesata,Ingredienti,Summary")) linea.put(k, s(pr, k));
            linee.put(linea);
        }
        if (linee.length() == 0) return ko("AGGIUNGIORDINE");
        JSONObject zona = trova(righe("zone", idl), "IDZona", p("Zona"));
        if (consegna) {
            if (merce < num(l, "ImportoMinimo")) return ko("Ordine minimo per la consegna: " + soldi(num(l, "ImportoMinimo")) + " €");
            if (cibo < num(l, "NumMinPietanze")) return ko("Pietanze minime per la consegna: " + s(l, "NumMinPietanze"));
            if (modulo(l, "GEOFENCE") && zona == null) return ko("POSIZIONENONGESTITA");
            if (merce < num(zona, "ImportoMinZona")) return ko("Ordine minimo in questa zona: " + soldi(num(zona, "ImportoMinZona")) + " €");
        }
        boolean conCoupon = p.containsKey("CodiceCoupon");
        JSONObject cp = !conCoupon ? null : p("CodiceCoupon").isEmpty() && u != null ? couponPersonale(u, idl) : coupon(idl, p("CodiceCoupon"), u);
        if (conCoupon && cp == null) return ko("NONVALIDO");
        double sconto = cp == null ? 0 : s(cp, "Tipo").equals("PERC") ? merce * num(cp, "Valore") / 100 : s(cp, "Tipo").equals("EURO") ? num(cp, "Valore") : 0;
        double spedizione = !consegna || p("IDPuntoConsegna").isEmpty() ? 0 : modulo(l, "GEOFENCE") ? num(zona, "Extra")
                : num(trova(righe("puntiConsegna", idl), "IDPuntoConsegna", p("IDPuntoConsegna")), "PrezzoExtra");
        double totale = merce - sconto + num(pag, "extra") + spedizione, credito = 0;
        if (cp != null && totale < num(cp, "SogliaPrezzo")) return ko("Codice valido da " + soldi(num(cp, "SogliaPrezzo")) + " €");
        if (s(pag, "Contanti").equals("2")) {
            if (u == null || num(u, "TotCredito") < totale) return ko("Credito insufficiente");
            credito = totale;
        } else if (u != null && p("usaCredito").equals("1"))
            credito = Math.max(0, Math.min(Math.min(num(u, "TotCredito"), num(l, "maxcashbackCredito")), merce - sconto));
        String fascia = p("IDTempoConsegna");
        if (!fascia.isEmpty() && ordiniInFascia(l, fascia) >= num(l, "MaxOrdiniFascia")) return ko("Fascia oraria esaurita");
        // noteOrdine holds the typed note and, after "###", the cart note.
        List<String> note = new ArrayList<>();
        for (String n : p("noteOrdine").split("###")) if (!n.trim().isEmpty()) note.add(n.trim());
        JSONObject o = o("IDOrdine", "" + ++seq, "IDPerson", s(u, "IDPerson"), "IDLocation", idl, "DataOraOrdineIT", ora().format(IT),
                "PrezzoTotale", soldi(totale - credito), "Pagato", credito > 0 && credito >= totale ? "1" : "0", "IDStato", "1", "PagatoStatus", "",
                "Coins", "" + (u == null ? 0 : (int) totale), "IDTipoPagamento", tp, "TipoPagamento", s(pag, "nome"), "PrezzoExtra", soldi(num(pag, "extra")),
                "Link", "", "IDTempoConsegna", fascia, "TempoConsegna", fascia.isEmpty() ? "" : testoFascia(l, fascia), "NameLocation", s(l, "Name"),
                "Nominativo", u == null ? p("ExtraData3") : s(u, "Name") + " " + s(u, "Surname"), "Indirizzo", p("Indirizzo").isEmpty() ? p("ExtraData2") : p("Indirizzo"),
                "Note", String.join(" - ", note), "Resources", linee, "SpeseConsegna", soldi(spedizione), "Sconto", soldi(sconto), "CreditoUsato", soldi(credito));
        for (String k : lista("CodiceCoupon,Zona,IDPuntoConsegna,typeOrdine,ExtraData1,ExtraData2,ExtraData3,usaCredito,idscontistica,Platform,"
                + "richiediFattura,ragioneSociale,indirizzoFattura,partitaIva,pec,codFisc,codiceUnivoco"))
            if (p.containsKey(k)) o.put(k, p(k));
        if (consegna) o.put("Link", "http://" + host + "/traccia/" + s(o, "IDOrdine"));
        ordini.add(o);
        if (cp != null && cp.has("Usato")) cp.put("Usato", "1");
        if (u != null) {
            double perc = num(l, "cashbackCredito");
            for (JSONObject t : inviti) if (suo(t, u) && !s(t, "Registrato").isEmpty() && giorniBonus(t) > 0) perc = num(l, "cashbackCredito") + num(t, "PercCashback");
            double cashback = modulo(l, "CASHBACK") && totale >= num(l, "importoMinimoCashback") ? totale * perc / 100 : 0;
            u.put("TotCoins", "" + ((int) num(u, "TotCoins") + (int) totale)).put("TotCredito", soldi(num(u, "TotCredito") - credito + cashback));
        }
        invia("[push] citypizza_" + idl + "_admin: nuovo ordine " + s(o, "IDOrdine") + " di " + soldi(totale) + " €");
        return arr(o("res", "OK", "data", s(o, "IDOrdine")));
    }

    // The tracking page of a delivery order: its current status, as plain HTML; null if there is no such order.
    private synchronized String traccia(String id) {
        JSONObject o = trova(ordini, "IDOrdine", id);
        if (o == null || s(o, "Link").isEmpty()) return null;
        return "<html><head><meta charset=\"utf-8\"><title>Ordine " + id + "</title></head><body><h1>" + s(o, "NameLocation") + " - ordine " + id
                + "</h1><p>Stato: " + STATI[Integer.parseInt(s(o, "IDStato"))] + "</p></body></html>";
    }

    // The user's orders (and, for an admin, those of the locations managed) of the location or of a marketplace's locations.
    private JSONArray ordiniUtente(JSONObject u, String idl) {
        JSONArray r = new JSONArray();
        Set<String> ambito = new HashSet<>(List.of(idl));
        for (JSONObject l : righe("locali", null)) if (s(l, "IDMarketplace").equals(idl)) ambito.add(s(l, "IDLocation"));
        int salta = p("start").isEmpty() ? 0 : Integer.parseInt(p("start")), max = p("limit").isEmpty() ? 100 : Integer.parseInt(p("limit"));
        for (int i = ordini.size() - 1; u != null && i >= 0 && r.length() < max; i--) {
            JSONObject o = ordini.get(i);
            if (ambito.contains(s(o, "IDLocation")) && (suo(o, u) || gestisce(u, s(o, "IDLocation"))) && salta-- <= 0) r.put(o);
        }
        return r;
    }

    private long giorniBonus(JSONObject invito) {
        return (long) num(invito, "Giorni") - (s(invito, "Registrato").isEmpty() ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(s(invito, "Registrato")), ora().toLocalDate()));
    }

    // ---- users

    private JSONArray registra(JSONObject l) throws Exception {
        String email = p("email").trim(), idl = s(l, "IDLocation");
        if (p("name").isEmpty() || p("surname").isEmpty() || email.isEmpty() || p("pwd").isEmpty() || p("phone").isEmpty()) return esito("KO", "ERRFIELDVUOTI");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return esito("KO", "ERRMAILNONVALIDA");
        if (utente("Email", email) != null) return esito("KO", "Email già registrata");
        List<JSONObject> punti = righe("puntiConsegna", idl);
        JSONObject punto = trova(punti, "IDPuntoConsegna", p("IDPuntoConsegna"));
        boolean sms = l != null && modulo(l, "REGISTRAZIONESMS");
        JSONObject u = nuovoUtente("Email", email, "Pwd", p("pwd"), "Name", p("name"), "Surname", p("surname"), "Phone", p("phone"), "Address", p("address"),
                "DataNascita", p("DataNascita"), "IDPuntoConsegna", s(punto != null || punti.isEmpty() ? punto : punti.get(0), "IDPuntoConsegna"), "Attivo", sms ? "0" : "1");
        for (JSONObject t : inviti)
            if (s(t, "Status").equals("PENDING") && stessoNumero(s(t, "Tel"), p("phone"))) t.put("Status", "REGISTRATO").put("Registrato", ora().toLocalDate().toString());
        if (!sms) return esito("OK", "");
        u.put("SmsToken", Long.toHexString(rnd.nextLong() & Long.MAX_VALUE));
        inviaOtp(u);
        return esito("OK|" + s(u, "SmsToken"), "");
    }

    private JSONObject nuovoUtente(Object... kv) throws Exception {
        JSONObject u = copia(o("IDPerson", "" + ++seq, "Pwd", "", "Role", "user", "Address", "", "IDPuntoConsegna", "", "IDLocali", "", "TotCoins", "0",
                "TotCredito", "0.00", "Attivo", "1", "SmsToken", ""), kv);
        utenti.add(u);
        return u;
    }

    private void inviaOtp(JSONObject u) throws Exception {
        u.put("Otp", "" + (1000 + rnd.nextInt(9000)));
        invia("[sms] a " + s(u, "Phone") + ": il tuo codice è " + s(u, "Otp"));
    }

    private JSONArray login() throws Exception {
        JSONObject u = utente("Email", p("username").trim());
        if (p("typeLogin").equals("FACEBOOK")) {
            u = p("idExt").isEmpty() ? null : utente("IdExt", p("idExt"));
            if (u == null && !p("Email").isEmpty()) u = utente("Email", p("Email"));
            if (u == null) u = nuovoUtente("Email", p("Email"), "Name", p("Nome"), "Surname", p("Cognome"), "Phone", p("Telefono"));
            u.put("IdExt", p("idExt"));
        } else if (u != null && (s(u, "Pwd").isEmpty() || !s(u, "Pwd").equals(p("pwd")))) u = null;
        boolean ok = u != null && s(u, "Attivo").equals("1");
        if (ok) u.put("PuntoConsegna", s(trova(righe("puntiConsegna", null), "IDPuntoConsegna", s(u, "IDPuntoConsegna")), "PuntoConsegna"));
        JSONObject dati = new JSONObject();
        for (String k : lista("Role,Name,Surname,Phone,Address,IDPerson,IDPuntoConsegna,PuntoConsegna,IDLocali")) dati.put(k, ok ? s(u, k) : "");
        String token = UUID.randomUUID().toString().replace("-", "");
        if (ok) tokens.put(token, u);
        return arr(o("status", ok ? "OK|" + token : "KO", "message", ok ? "" : u == null ? "ERRLOGINUSER" : "Account non attivo: inserisci il codice SMS", "user", arr(dati)));
    }

    private JSONObject utente(String k, String v) {
        for (JSONObject u : utenti) if (s(u, k).equalsIgnoreCase(v)) return u;
        return null;
    }

    private static boolean suo(JSONObject riga, JSONObject u) {
        return u != null && s(riga, "IDPerson").equals(s(u, "IDPerson"));
    }

    private static boolean gestisce(JSONObject u, String idl) {
        return u != null && s(u, "Role").equals("admin") && lista(s(u, "IDLocali")).contains(idl);
    }

    private static boolean stessoNumero(String a, String b) {
        a = a.replaceAll("\\D", "");
        b = b.replaceAll("\\D", "");
        return !a.isEmpty() && !b.isEmpty() && (a.endsWith(b) || b.endsWith(a));
    }

    // ---- helpers

    private String p(String k) {
        return p.getOrDefault(k, "");
    }

    private LocalDateTime ora() {
        return oraFissa != null ? oraFissa : LocalDateTime.now();
    }

    private JSONObject locale(String id) {
        return trova(righe("locali", null), "IDLocation", id);
    }

    private static boolean modulo(JSONObject l, String code) {
        return lista(s(l, "Moduli")).contains(code);
    }

    private List<JSONObject> righe(String tabella, String idl) {
        List<JSONObject> r = new ArrayList<>();
        JSONArray a = d.optJSONArray(tabella);
        for (int i = 0; i < a.length(); i++) if (idl == null || s(a.optJSONObject(i), "IDLocation").equals(idl)) r.add(a.optJSONObject(i));
        return r;
    }

    private static JSONObject trova(List<JSONObject> a, String k, String v) {
        for (JSONObject o : a) if (s(o, k).equals(v)) return o;
        return null;
    }

    private static String s(JSONObject o, String k) {
        return o == null ? "" : o.optString(k);
    }

    private static double num(JSONObject o, String k) {
        return s(o, k).isEmpty() ? 0 : Double.parseDouble(s(o, k));
    }

    private static List<String> lista(String s) {
        List<String> r = new ArrayList<>();
        for (String t : s.split(",")) if (!t.trim().isEmpty()) r.add(t.trim());
        return r;
    }

    private static List<String> chiavi(JSONObject o) {
        List<String> r = new ArrayList<>();
        o.keys().forEachRemaining(r::add);
        return r;
    }

    private static String soldi(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static JSONObject o(Object... kv) throws Exception {
        return copia(new JSONObject(), kv);
    }

    private static JSONObject copia(JSONObject src, Object... kv) throws Exception {
        JSONObject o = new JSONObject(src.toString());
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONArray arr(Object... v) {
        return new JSONArray(Arrays.asList(v));
    }

    private static JSONArray esito(String status, String message) throws Exception {
        return arr(o("status", status, "message", message));
    }

    private static JSONArray ko(String message) throws Exception {
        return arr(o("res", "KO|" + message, "data", ""));
    }
}
