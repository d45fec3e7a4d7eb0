/*
 * Stand-in for the webshop server, which can't be had here. A small HTTP server on a free loopback
 * port that answers the calls of welvavia.shopping.ClientComm (Login.aspx and Data.method/Voorraad/...)
 * from its own data file, webshop.json beside this file: accounts, stocks and product groups, order
 * numbers, batches with units, prices and stock counts, and carts per account and order number.
 * Photos are plain generated images. The tests and the start run it in-process; it is not part of the app.
 */
package webshop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Runs an in-process HTTP server on a free loopback port, and start hands out one shared instance
 * after a reset. Each /webshop/ request is logged in verzoeken, then handle sends Login.aspx to
 * login and Data.method/Voorraad/ paths to data, which picks the method by name and answers JSON
 * built from the data file. The /pics/ requests get solid-colour PNGs made by png and chunk.
 * Sessions, free stock, carts and lists live in the instance maps under the instance lock, and
 * reset reloads the file and books each stored cart line through boek.
 */
public class Webshop {
	static final String DATA = "stubs/webshop/webshop.json";
	static final String ALLE_GROEPEN = "ALL___";
	private static Webshop instance;

	final HttpServer server;
	public JSONObject data;
	/** token of the .FSAUTH cookie -> account of the open session */
	final Map<String, String> sessies = new HashMap<String, String>();
	/** account -> token of its open session */
	final Map<String, String> openSessie = new HashMap<String, String>();
	final Map<Long, Integer> vrij = new HashMap<Long, Integer>();
	/** account|ordnr -> partijnr -> cart line */
	final Map<String, LinkedHashMap<Long, Regel>> winkelwagens = new HashMap<String, LinkedHashMap<Long, Regel>>();
	final Map<String, String> opmerkingen = new HashMap<String, String>();
	final Map<Long, Lijst> lijsten = new HashMap<Long, Lijst>();
	final Map<String, Long> laatsteLijst = new HashMap<String, Long>();
	/** account -> order number of the cart it loaded last, which SetWinkelwagenInfo's remark is for */
	final Map<String, String> laatsteOrdnr = new HashMap<String, String>();
	public final Map<String, String> apparaten = new HashMap<String, String>();
	public final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
	public final List<String> verzoeken = new ArrayList<String>();
	long volgendeLijst = 1;
	long volgendeBarcode = 1;

	public static class Regel {
		public int aantal, eenheid;
		double prijs;
		String handling;
		long barcode;
	}

	static class Lijst {
		final String account, ordnr;
		final List<JSONObject> partijen;

		Lijst(String account, String ordnr, List<JSONObject> partijen) {
			this.account = account;
			this.ordnr = ordnr;
			this.partijen = partijen;
		}
	}

	public static synchronized Webshop start() throws IOException, JSONException {
		if (instance == null) {
			instance = new Webshop();
		}
		instance.reset();
		return instance;
	}

	Webshop() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/webshop/", this::handle);
		server.createContext("/pics/", this::foto);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "webshop");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/webshop/";
	}

	public String imageUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pics/";
	}

	/** Reads the data file again and forgets all sessions, lists, carts, devices and pushes. */
	public synchronized void reset() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		sessies.clear();
		openSessie.clear();
		vrij.clear();
		winkelwagens.clear();
		opmerkingen.clear();
		lijsten.clear();
		laatsteLijst.clear();
		laatsteOrdnr.clear();
		apparaten.clear();
		pushes.clear();
		verzoeken.clear();
		JSONArray partijen = data.getJSONArray("partijen");
		for (int i = 0; i < partijen.length(); i++) {
			vrij.put(partijen.getJSONObject(i).getLong("nr"), partijen.getJSONObject(i).getInt("stuks"));
		}
		JSONArray wagens = data.getJSONArray("winkelwagens");
		for (int i = 0; i < wagens.length(); i++) {
			JSONObject w = wagens.getJSONObject(i);
			String key = w.getString("account") + "|" + w.getString("ordnr");
			opmerkingen.put(key, w.getString("opmerking"));
			JSONArray regels = w.getJSONArray("regels");
			for (int j = 0; j < regels.length(); j++) {
				JSONObject r = regels.getJSONObject(j);
				JSONObject p = partij(r.getLong("partijnr"));
				boek(key, p, r.getInt("aantal"), r.getInt("eenheid"), "");
			}
		}
	}

	/** Opens a session for the account as another device would, so the app's login meets an open one. */
	public synchronized void loginElders(String user) {
		String token = UUID.randomUUID().toString();
		openSessie.put(user, token);
		sessies.put(token, user);
	}

	/** Ends the account's session at the server side, as a time-out would. */
	public synchronized void sessieVerlopen(String user) {
		sessies.remove(openSessie.remove(user));
	}

	public synchronized boolean heeftSessie(String user) {
		return openSessie.containsKey(user);
	}

	public synchronized Regel regel(String user, String ordnr, long partijnr) {
		LinkedHashMap<Long, Regel> w = winkelwagens.get(user + "|" + ordnr);
		return w == null ? null : w.get(partijnr);
	}

	public synchronized String opmerking(String user, String ordnr) {
		return opmerkingen.get(user + "|" + ordnr);
	}

	public synchronized int vrijeVoorraad(long partijnr) {
		return vrij.get(partijnr);
	}

	void handle(HttpExchange ex) throws IOException {
		String pad = ex.getRequestURI().getPath().substring("/webshop/".length());
		String query = ex.getRequestURI().getRawQuery();
		try {
			synchronized (this) {
				verzoeken.add(pad + (query == null ? "" : "?" + query));
			}
			if (pad.equals("Login.aspx")) {
				login(ex, query(query));
			} else if (pad.startsWith("Data.method/Voorraad/")) {
				String account = account(ex);
				String antwoord;
				synchronized (this) {
					antwoord = account == null ? "{\"ReloadPage\":true}"
							: data(pad.substring("Data.method/Voorraad/".length()), args(query), account).toString();
				}
				stuur(ex, 200, "application/json", antwoord.getBytes(StandardCharsets.UTF_8));
			} else {
				stuur(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException | JSONException e) {
			e.printStackTrace();
			stuur(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	void login(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
		String user = q.get("user");
		int status = 200;
		synchronized (this) {
			JSONObject account = account(user);
			String versie = ex.getRequestHeaders().getFirst("APPVERSION");
			if (versie == null || vergelijkVersie(versie, data.getString("laagsteAppVersie")) < 0) {
				status = 204;
			} else if (account != null && account.getString("pass").equals(q.get("pass"))) {
				String open = openSessie.get(user);
				String eigen = cookie(ex, ".FSAUTH");
				if (open != null && !open.equals(eigen) && !account.getString("pass").equals(q.get("pass2"))) {
					status = 203;
				} else {
					sessies.remove(open);
					String token = UUID.randomUUID().toString();
					openSessie.put(user, token);
					sessies.put(token, user);
					ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + UUID.randomUUID() + "; path=/; HttpOnly");
					ex.getResponseHeaders().add("Set-Cookie", ".FSAUTH=" + token + "; path=/; HttpOnly");
					status = 202;
				}
			}
		}
		stuur(ex, status, "text/plain", new byte[0]);
	}

	static int vergelijkVersie(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Double.compare(i < x.length ? Double.parseDouble(x[i]) : 0, i < y.length ? Double.parseDouble(y[i]) : 0);
			if (d != 0) return d;
		}
		return 0;
	}

	JSONObject data(String methode, String[] a, String account) throws JSONException {
		switch (methode) {
		case "GetVoorraden": return voorraden(account);
		case "GetPartijenInfo": return partijenInfo(account, a[0], a[1], a[2], a[3], Integer.parseInt(a[4]), Long.parseLong(a[5]));
		case "GetPartijen":
		case "GetVerdelingen": return pagina(Long.parseLong(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
		case "GetWinkelwagenInfo": return winkelwagenInfo(account, a[0], Integer.parseInt(a[1]));
		case "SetWinkelwagenInfo":
			opmerkingen.put(account + "|" + laatsteOrdnr(account), a[0]);
			return new JSONObject();
		case "StopWinkelen":
			sessieVerlopen(account);
			return new JSONObject();
		case "SetDeviceInfo":
			apparaten.put(account, a[1]);
			return new JSONObject();
		case "TestNotificatie": return testNotificatie(account, a[1]);
		case "Koop": return koop(account, a);
		default: throw new IllegalArgumentException("onbekende methode " + methode);
		}
	}

	JSONObject voorraden(String account) throws JSONException {
		JSONObject acc = account(account);
		JSONArray items = new JSONArray();
		JSONArray vrd = data.getJSONArray("voorraden");
		for (int i = 0; i < vrd.length(); i++) {
			JSONObject v = vrd.getJSONObject(i);
			JSONArray groepen = new JSONArray();
			JSONArray g = v.getJSONArray("Groepen");
			for (int j = 0; j < g.length(); j++) {
				groepen.put(new JSONObject().put("Code", g.getJSONObject(j).getString("Code"))
						.put("Omschrijving", g.getJSONObject(j).getString("Omschrijving"))
						.put("ImageUrl", "G" + g.getJSONObject(j).getString("Code") + "_3.jpg"));
			}
			items.put(new JSONObject().put("Code", v.getString("Code")).put("Omschrijving", v.getString("Omschrijving"))
					.put("DefaultCelCod", v.getString("DefaultCelCod")).put("ImageUrl", "pics/V" + v.getString("Code") + "_1.jpg")
					.put("Groepen", groepen));
		}
		return new JSONObject().put("DefaultVoorcod", acc.getString("defaultVoorcod")).put("Items", items)
				.put("Ordnrs", acc.getJSONArray("ordnrs"));
	}

	JSONObject partijenInfo(String account, String voorcod, String celcod, String ordnr, String filter, int itemCount, long partijnr) throws JSONException {
		String zoek = "";
		for (String deel : filter.split(";")) {
			if (deel.startsWith("Zoek=")) zoek = deel.substring(5).toLowerCase(Locale.ROOT);
		}
		List<JSONObject> gevonden = new ArrayList<JSONObject>();
		JSONArray partijen = data.getJSONArray("partijen");
		for (int i = 0; i < partijen.length(); i++) {
			JSONObject p = partijen.getJSONObject(i);
			if (p.getString("voorcod").equalsIgnoreCase(voorcod)
					&& (celcod.equalsIgnoreCase(ALLE_GROEPEN) || p.getString("celcod").equalsIgnoreCase(celcod))
					&& p.getString("oms").toLowerCase(Locale.ROOT).contains(zoek)) {
				gevonden.add(p);
			}
		}
		sorteer(gevonden);
		Lijst lijst = new Lijst(account, ordnr, gevonden);
		long id = volgendeLijst++;
		lijsten.put(id, lijst);
		laatsteLijst.put(account, id);

		JSONObject info = lijstInfo(id, lijst, itemCount);
		JSONObject vrd = voorraad(voorcod);
		info.put("Opmerking", vrd == null ? "" : vrd.getString("Opmerking"));
		for (int i = 0; i < gevonden.size(); i++) {
			if (gevonden.get(i).getLong("nr") == partijnr || (zoek.length() > 0 && gevonden.size() == 1)) {
				info.put("Partij", partijJson(lijst, i));
			}
		}
		return info;
	}

	JSONObject winkelwagenInfo(String account, String ordnr, int itemCount) throws JSONException {
		Lijst lijst = new Lijst(account, ordnr, new ArrayList<JSONObject>());
		LinkedHashMap<Long, Regel> regels = winkelwagens.get(account + "|" + ordnr);
		if (regels != null) {
			for (long nr : regels.keySet()) lijst.partijen.add(partij(nr));
		}
		sorteer(lijst.partijen);
		long id = volgendeLijst++;
		lijsten.put(id, lijst);
		laatsteOrdnr.put(account, ordnr);
		JSONObject info = lijstInfo(id, lijst, itemCount);
		String opm = opmerkingen.get(account + "|" + ordnr);
		return info.put("Header", header(account, ordnr).put("Opmerking", opm == null ? "" : opm));
	}

	String laatsteOrdnr(String account) {
		String o = laatsteOrdnr.get(account);
		return o == null ? "" : o;
	}

	JSONObject header(String account, String ordnr) throws JSONException {
		double bedrag = 0, volume = 0;
		LinkedHashMap<Long, Regel> regels = winkelwagens.get(account + "|" + ordnr);
		if (regels != null) {
			for (Map.Entry<Long, Regel> e : regels.entrySet()) {
				Regel r = e.getValue();
				bedrag += r.aantal * r.eenheid * r.prijs;
				volume += (double) r.aantal * r.eenheid / partij(e.getKey()).getInt("inhoud");
			}
		}
		double totaal = Math.round(bedrag * 100) / 100.0;
		double kk = regels == null || regels.isEmpty() ? 0 : account(account).getDouble("kostKorting");
		return new JSONObject().put("TotaalBedrag", totaal).put("TotaalVolume", volume)
				.put("Valuta", data.getString("valuta")).put("KKBedrag", kk).put("GrandTotal", totaal + kk);
	}

	JSONObject lijstInfo(long id, Lijst lijst, int itemCount) throws JSONException {
		JSONArray secties = new JSONArray();
		String vorige = null;
		for (int i = 0; i < lijst.partijen.size(); i++) {
			String g = groep(lijst.partijen.get(i));
			if (!g.equals(vorige)) secties.put(new JSONObject().put("Index", i).put("Id", g));
			vorige = g;
		}
		return new JSONObject().put("Id", id).put("Count", lijst.partijen.size()).put("Sections", secties)
				.put("Items", pagina(id, 0, itemCount));
	}

	JSONObject pagina(long id, int van, int aantal) throws JSONException {
		Lijst lijst = lijsten.get(id);
		JSONArray items = new JSONArray();
		for (int i = Math.max(0, van); lijst != null && i < Math.min(lijst.partijen.size(), van + aantal); i++) {
			items.put(partijJson(lijst, i));
		}
		return new JSONObject().put("Id", id).put("Items", items);
	}

	JSONObject partijJson(Lijst lijst, int index) throws JSONException {
		JSONObject p = lijst.partijen.get(index);
		long nr = p.getLong("nr");
		int inhoud = p.getInt("inhoud");
		int stuks = vrij.get(nr);
		JSONObject j = new JSONObject().put("Index", index).put("Partijnr", nr).put("Omschrijving", p.getString("oms"))
				.put("Voorcod", p.getString("voorcod")).put("Ordnr", lijst.ordnr).put("ReadOnly", false)
				.put("Kenmerk", (int) p.getString("kenmerk").charAt(0)).put("ImageZoom", p.optBoolean("zoom"))
				.put("ImageUrl", "P" + nr + "_1.jpg").put("ImageUrl2", p.optBoolean("foto2") ? "P" + nr + "b_1.jpg" : "")
				.put("Valcod", data.getString("valuta")).put("Colli", stuks / inhoud).put("Inhoud", inhoud)
				.put("Stuks", stuks).put("Fust", p.getString("fust")).put("Kweker", p.getString("kweker"));
		JSONArray kenmerken = new JSONArray();
		for (int i = 0; i < p.getJSONArray("kenmerken").length(); i++) {
			JSONArray k = p.getJSONArray("kenmerken").getJSONArray(i);
			kenmerken.put(new JSONObject().put("Label", k.getString(0)).put("Value", k.getString(1)));
		}
		JSONArray eenheden = new JSONArray();
		JSONArray e = p.getJSONArray("eenheden");
		for (int i = 0; i < e.length(); i++) {
			JSONArray ve = e.getJSONArray(i);
			eenheden.put(new JSONObject().put("Stuks", ve.getInt(0)).put("Prijs", ve.getDouble(1))
					.put("Omschrijving", ve.getString(2)).put("Handling", ""));
		}
		j.put("Prijs", e.getJSONArray(e.length() - 1).getDouble(1)).put("Kenmerken", kenmerken).put("Eenheden", eenheden);
		JSONArray tiers = p.optJSONArray("prijzen");
		if (tiers != null) {
			JSONArray prijzen = new JSONArray();
			for (int i = 0; i < tiers.length(); i++) {
				prijzen.put(new JSONObject().put("VanafStuks", tiers.getJSONArray(i).getInt(0)).put("Prijs", tiers.getJSONArray(i).getDouble(1)));
			}
			j.put("Prijzen", prijzen);
		}
		Regel r = regel(lijst.account, lijst.ordnr, nr);
		if (r != null) {
			j.put("Koop", new JSONObject().put("Barcode", r.barcode).put("Eenheid", r.eenheid).put("Aantal", r.aantal)
					.put("Prijs", r.prijs).put("Handling", r.handling));
		}
		return j;
	}

	/** args: winkelwagen, partijnr, aantal, eenheid, voorcod, ordnr, -, -, handling */
	JSONObject koop(String account, String[] a) throws JSONException {
		JSONObject p = partij(Long.parseLong(a[1]));
		int aantal = Integer.parseInt(a[2]);
		int eenheid = Integer.parseInt(a[3]);
		String ordnr = a[5];
		String key = account + "|" + ordnr;
		String fout = p == null ? "Partij onbekend" : boek(key, p, aantal, eenheid, a.length > 8 ? a[8] : "");
		JSONObject antwoord = new JSONObject().put("Result", fout == null ? 1 : 0).put("Respons", fout == null ? "" : fout);
		if (fout != null) return antwoord;

		List<JSONObject> enkel = new ArrayList<JSONObject>();
		enkel.add(p);
		antwoord.put("Partij", partijJson(new Lijst(account, ordnr, enkel), 0));
		Long id = laatsteLijst.get(account);
		Lijst lijst = id == null ? null : lijsten.get(id);
		if (lijst != null && lijst.partijen.contains(p)) {
			antwoord.put("VoorraadPositie", new JSONObject().put("ListID", id).put("Index", lijst.partijen.indexOf(p)));
		}
		return antwoord.put("WinkelwagenHeader", header(account, ordnr));
	}

	/** Books, changes or with aantal 0 cancels a cart line; gives the reason when it can't. */
	String boek(String key, JSONObject p, int aantal, int eenheid, String handling) throws JSONException {
		long nr = p.getLong("nr");
		double prijs = -1;
		JSONArray e = p.getJSONArray("eenheden");
		for (int i = 0; i < e.length(); i++) {
			if (e.getJSONArray(i).getInt(0) == eenheid) prijs = e.getJSONArray(i).getDouble(1);
		}
		if (prijs < 0) return "Eenheid " + eenheid + " is niet leverbaar";
		if (aantal < 0) return "Ongeldig aantal";
		LinkedHashMap<Long, Regel> regels = winkelwagens.computeIfAbsent(key, k -> new LinkedHashMap<Long, Regel>());
		Regel oud = regels.get(nr);
		int erbij = aantal * eenheid - (oud == null ? 0 : oud.aantal * oud.eenheid);
		if (erbij > vrij.get(nr)) return "Niet genoeg voorraad, nog " + (vrij.get(nr) + erbij - aantal * eenheid) + " stuks vrij";
		vrij.put(nr, vrij.get(nr) - erbij);
		if (aantal == 0) {
			regels.remove(nr);
			return null;
		}
		Regel r = oud != null ? oud : new Regel();
		if (oud == null) r.barcode = volgendeBarcode++;
		r.aantal = aantal;
		r.eenheid = eenheid;
		r.prijs = prijs;
		r.handling = handling;
		regels.put(nr, r);
		return null;
	}

	JSONObject testNotificatie(String account, String apparaat) throws JSONException {
		JSONArray partijen = data.getJSONArray("partijen");
		for (int i = 0; i < partijen.length(); i++) {
			JSONObject p = partijen.getJSONObject(i);
			if (p.getString("voorcod").equals("AAN___") && apparaat.equals(apparaten.get(account))) {
				Map<String, String> push = new HashMap<String, String>();
				push.put("voorcod", "AAN___");
				push.put("celcod", p.getString("celcod"));
				push.put("partijnr", Long.toString(p.getLong("nr")));
				push.put("registration_id", apparaat);
				pushes.add(push);
				break;
			}
		}
		return new JSONObject();
	}

	/** Plain images: a solid block sized by the key's suffix (_3 list, _1 detail, _2 zoom). */
	void foto(HttpExchange ex) throws IOException {
		String naam = ex.getRequestURI().getPath().substring("/pics/".length());
		int[] maat = naam.contains("_3.") ? new int[] {153, 101} : naam.contains("_1.") ? new int[] {480, 320}
				: naam.contains("_2.") ? new int[] {1200, 800} : null;
		if (maat == null) {
			stuur(ex, 404, "text/plain", new byte[0]);
			return;
		}
		stuur(ex, 200, "image/png", png(maat[0], maat[1], naam.hashCode() | 0x404040));
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			byte[] rij = new byte[1 + 3 * w];
			for (int x = 0; x < w; x++) {
				rij[1 + 3 * x] = (byte) (rgb >> 16);
				rij[2 + 3 * x] = (byte) (rgb >> 8);
				rij[3 + 3 * x] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) z.write(rij);
		}
		ByteArrayOutputStream uit = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(uit);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(ihdr);
		i.writeInt(w);
		i.writeInt(h);
		i.write(new byte[] {8, 2, 0, 0, 0});
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", pixels.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return uit.toByteArray();
	}

	static void chunk(DataOutputStream d, String type, byte[] inhoud) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(inhoud);
		d.writeInt(inhoud.length);
		d.writeBytes(type);
		d.write(inhoud);
		d.writeInt((int) crc.getValue());
	}

	JSONObject account(String user) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("user").equalsIgnoreCase(String.valueOf(user))) return accounts.getJSONObject(i);
		}
		return null;
	}

	JSONObject voorraad(String code) {
		JSONArray v = data.optJSONArray("voorraden");
		for (int i = 0; i < v.length(); i++) {
			if (v.optJSONObject(i).optString("Code").equalsIgnoreCase(code)) return v.optJSONObject(i);
		}
		return null;
	}

	JSONObject partij(long nr) throws JSONException {
		JSONArray partijen = data.getJSONArray("partijen");
		for (int i = 0; i < partijen.length(); i++) {
			if (partijen.getJSONObject(i).getLong("nr") == nr) return partijen.getJSONObject(i);
		}
		return null;
	}

	/** In the order of product group, then description; the sections follow the groups. */
	void sorteer(List<JSONObject> partijen) {
		partijen.sort(Comparator.comparing(p -> groep(p) + p.optString("oms")));
	}

	String groep(JSONObject p) {
		JSONArray g = voorraad(p.optString("voorcod")).optJSONArray("Groepen");
		for (int i = 0; i < g.length(); i++) {
			if (g.optJSONObject(i).optString("Code").equals(p.optString("celcod"))) return g.optJSONObject(i).optString("Omschrijving");
		}
		return p.optString("celcod");
	}

	/** The account of the open session whose .FSAUTH cookie came with the request, else null. */
	synchronized String account(HttpExchange ex) {
		String token = cookie(ex, ".FSAUTH");
		return token == null ? null : sessies.get(token);
	}

	static String cookie(HttpExchange ex, String naam) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		String gevonden = null;
		for (String h : headers == null ? new ArrayList<String>() : headers) {
			for (String c : h.split(";")) {
				String[] nv = c.trim().split("=", 2);
				if (nv.length == 2 && nv[0].equals(naam) && nv[1].length() > 0) gevonden = nv[1];
			}
		}
		return gevonden;
	}

	static Map<String, String> query(String query) {
		Map<String, String> q = new HashMap<String, String>();
		for (String deel : query == null ? new String[0] : query.split("&")) {
			String[] nv = deel.split("=", 2);
			q.put(decode(nv[0]), nv.length > 1 ? decode(nv[1]) : "");
		}
		return q;
	}

	static String[] args(String query) {
		String raw = query != null && query.startsWith("args=") ? query.substring(5) : "";
		String[] a = raw.split(",", -1);
		for (int i = 0; i < a.length; i++) a[i] = decode(a[i]);
		return a;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void stuur(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
