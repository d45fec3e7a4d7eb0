/*
 * Wraps the app's HTTP traffic with one server: logging in, calling JSON endpoints under
 * "Data.method/", turning their replies into list, cart, stock and purchase objects, and
 * downloading images. Login stores session and auth cookies in static fields, so the data instance
 * and the image instance both reuse them. Every data call goes through CallRemote, which sends the
 * cookies, decompresses gzip, and watches for a ReloadPage reply to report lost authorization. The
 * parse helpers (readPartij, readWWHeader and others) fill plain objects field by field. A missing
 * required JSON key stops parsing at that point and keeps whatever was already filled in.
 */
package welvavia.shopping;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import welvavia.shopping.adapter.Image;
import welvavia.shopping.adapter.ImageCache;
import welvavia.shopping.adapter.KoopResult;
import welvavia.shopping.adapter.ListSection;
import welvavia.shopping.adapter.PartijFilter;
import welvavia.shopping.adapter.PartijenResult;
import welvavia.shopping.adapter.PartijenVirtualListInfo;
import welvavia.shopping.adapter.VerdelingenVirtualListInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientComm {
	/**
	 * Login assigns INVALID by default and switches to VALID, DOUBLELOGINREQUESTED or
	 * INVALIDVERSION based on the HTTP status of the login reply.
	 */
	public enum LoginResults {
	    UNKNOWN,
	    INVALID,
	    VALID,
	    DOUBLELOGINREQUESTED,
	    INVALIDVERSION
	}

	/**
	 * Text is filled only for INVALIDVERSION, from the reason phrase of the HTTP status line.
	 */
	public class LoginResult {
		public LoginResults Result;
		public String Text;
	}

	/**
	 * Built by the constructor through getThreadSafeClient and set back to null by reset.
	 * CallRemote skips the request and returns null while it is null.
	 */
	HttpClient httpclient;
	/**
	 * Holds the request in flight so that reset can abort it from elsewhere. It is cleared as soon
	 * as execute returns.
	 */
	HttpGet currentHttpGet=null;
	public String userId;
	public String password;
	public String taalcode;
	/**
	 * These cookie fields are static, so getInstance and getImageInstance objects share them, and
	 * destroy does not clear them.
	 */
	static String sessieCookie="";
	static String fsauthCookie="";
	/**
	 * Combined Cookie header value built by Login and sent by CallRemote. authUserId records which
	 * user it belongs to.
	 */
	static String authCookie="";
	static String authUserId="";
	static ClientComm instance;
	/**
	 * Gets an empty Message placed at the front of its queue whenever onUnauthorized runs.
	 */
	public static Handler uiUnauthorizedHandler;
	/**
	 * Remembered by GetPartijenInfo so that recallLastPartijenInfo can replay the same request.
	 */
	PartijenInfoInput lastPartijenInfoInput;


	/**
	 * Creates the shared data instance lazily on first use. No locking is done around the null
	 * check.
	 */
	public static ClientComm getInstance() {
		if (instance==null) {
			instance = new ClientComm();
		}
		return instance;
	}

	public static ClientComm imageInstance = null;

	/**
	 * Kept apart from the data instance, with its own client and currentHttpGet, so aborting one
	 * never touches the other's request.
	 */
	public static ClientComm getImageInstance() {
		if (imageInstance==null) {
			imageInstance = new ClientComm();
		}
		return imageInstance;
	}



	/**
	 * Aborts and shuts down both instances and drops them. The next getInstance builds a fresh
	 * client, but the static cookies stay, so a later Login for the same user resends authCookie.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.reset();
		}
		instance=null;
		if (imageInstance != null) {
			imageInstance.reset();
		}
		imageInstance = null;
	}

	public ClientComm() {
		getThreadSafeClient();
	}

	/**
	 * Aborts any request in flight, then shuts down the connection pool. After this httpclient is
	 * null, so CallRemote returns null until getThreadSafeClient runs again. Any exception is only
	 * printed.
	 */
	public void reset() {
		try {
			if (currentHttpGet != null) {
				currentHttpGet.abort();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
				httpclient=null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the client once and returns the same one afterwards. Connect and read timeouts are
	 * 60000 ms when Config.ShowProgress is set and 10000 ms otherwise. If setting up the SSL
	 * scheme throws, httpclient stays null and null is returned.
	 */
	public HttpClient getThreadSafeClient() {

        if (httpclient==null) {
		    HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            HttpConnectionParams.setConnectionTimeout(params, Config.ShowProgress? 60000:10000);
            HttpConnectionParams.setSoTimeout(params, Config.ShowProgress? 60000:10000);
            params.setBooleanParameter("http.protocol.expect-continue", false);
            // With redirects off, a status such as 202 or 203 reaches Login exactly as the server
            // sent it.
            params.setBooleanParameter("http.protocol.handle-redirects", false);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            try {
                SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

                factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                registry.register(new Scheme("https", factory, 443));

                // The thread-safe manager lets requests from several threads share one connection
                // pool.
                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
                httpclient = new DefaultHttpClient(ccm, params);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

		return httpclient;
	}



	/**
	 * Always throws, so in CallRemote a ReloadPage reply always ends in the UnauthorizedException
	 * catch and onUnauthorized.
	 */
	private Boolean restoreAuthorization() throws UnauthorizedException {
		throw new UnauthorizedException();
	}

	/**
	 * Adds the APPVERSION header to the given request and returns the same object. Login and
	 * CallRemote use it; loadImage does not.
	 */
	HttpGet AddDefaultHeaders(HttpGet httpgetmethod){
		httpgetmethod.addHeader("APPVERSION", Config.APPVERSION);
		return httpgetmethod;
	}

	/**
	 * Sends the credentials as query parameters. On HTTP 202 it collects the cookies and stores
	 * them statically. The result stays INVALID for any other status not listed below and for any
	 * exception.
	 */
	public LoginResult Login(String userid, String password,String password2, String taal,String telnr) {
		LoginResult lr = new LoginResult();
		lr.Result = LoginResults.INVALID;

		// The session cookie is kept across users; only the auth cookies are dropped when a
		// different user logs in.
		if (!authUserId.equalsIgnoreCase(userid)) {
			// reset cookies if different login
			fsauthCookie = "";
			authCookie = "";
		}

		userId=userid;
		this.password = password;
		taalcode = taal;

		try {
			// Only the passwords are URL-encoded; spaces in the user id become %20. The pass2,
			// taal and telnr parameters are left out when null, e.g. taal null gives no "&taal=".
			String request = Config.GetBaseUrl() + Config.LOGINURL
					+ ".aspx?user=" + userId.replace(" ", "%20")
					+ "&pass=" + URLEncoder.encode(password, "UTF-8")
					+ (password2==null ? "" : "&pass2=" + URLEncoder.encode(password2, "UTF-8"))
					+ "&returnurl=no"
					+ "&app=1"
					+ (taal==null ? "" : "&taal=" + taal)
					+ (telnr==null ? "" : "&telnr=" + telnr);

			currentHttpGet = AddDefaultHeaders(new HttpGet(request));
			// When the same user logs in again, the cookies stored from the previous login are
			// resent.
			if (authCookie.length() > 0) {
				currentHttpGet.addHeader("Cookie", authCookie);
			}
		    HttpResponse rawresponse = httpclient.execute(currentHttpGet);
		    currentHttpGet = null;
		    StatusLine statusline = rawresponse.getStatusLine();
		    // Consuming the body releases the connection, and the headers can still be read
		    // afterwards.
		    EntityUtils.consume(rawresponse.getEntity()); // gives the connection back to the pool
		    if (statusline.getStatusCode()==HttpStatus.SC_ACCEPTED) {
		    	// Successful login, cookies received
			    Header[] cookieheaders = rawresponse.getHeaders("Set-Cookie");
			    for (Header cookieheader : cookieheaders) {
			    	String cookie = cookieheader.getValue();
			    	// Only the name=value part before the first ';' is kept. For example
			    	// "ASP.NET_SessionId=abc; path=/" gives cookievalue "ASP.NET_SessionId=abc"
			    	// and name "ASP.NET_SessionId".
			    	String[] parts = cookie.split(";");
			    	String cookievalue = parts[0];
			    	String name = cookievalue.split("=")[0];
			    	if (name.compareToIgnoreCase("ASP.NET_SessionId")==0) {
			    		sessieCookie= cookievalue;
			    	}
			    	else
			    		if (name.compareToIgnoreCase("."+ Config.AUTHNAME)==0) {
			    			fsauthCookie = cookievalue;
			    			Session.Instance.isAuthenticated=true;
			    		}
			    }

      	    // Built even if one cookie was missing. For example sessieCookie
      	    // "ASP.NET_SessionId=abc" and fsauthCookie ".X=def" give "ASP.NET_SessionId=abc;
      	    // .X=def;".
      	    authCookie = sessieCookie + "; " + fsauthCookie + ";";
      	    authUserId = userId;

      	    // The result is VALID only if the combined string contains Config.AUTHNAME. For the
      	    // same user, an fsauthCookie kept from an earlier login also satisfies this check.
      	    lr.Result = authCookie.contains(Config.AUTHNAME) ? LoginResults.VALID: LoginResults.INVALID;

		    }
		    else {
		    	// Status 203 maps to DOUBLELOGINREQUESTED and status 204 maps to INVALIDVERSION.
		    	if (statusline.getStatusCode()==HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION){
		    		lr.Result = LoginResults.DOUBLELOGINREQUESTED;
		    	}
		    	else
		    	if (statusline.getStatusCode()==HttpStatus.SC_NO_CONTENT){
		    		lr.Result = LoginResults.INVALIDVERSION;
		    		lr.Text = statusline.getReasonPhrase();
		    	}
		    }

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return lr;
	}

	/**
	 * Asks the server to build a list for the given input. It reads the list id, count, optional
	 * Partij and Sections, then the first page of Items. A null reply returns an empty info
	 * object.
	 */
	public PartijenVirtualListInfo GetPartijenInfo(PartijenInfoInput p) {
		lastPartijenInfoInput = p;
		PartijenVirtualListInfo vli = new PartijenVirtualListInfo();
		// Sets ordnr on the caller's object itself, and that same object is the one stored in
		// lastPartijenInfoInput.
		if (p.ordnr==null) p.ordnr="";
		// A null filter leaves an empty slot. For example voorcod "A", celcod "B", ordnr "", no
		// filter, itemCount 20 and partijnr 0 give "args=A,B,,,20,0".
		String call = "Voorraad/GetPartijenInfo?args=" + p.voorcod + "," + p.celcod + "," + p.ordnr + "," + (p.filter!=null?p.filter.toArgs():"") + "," + p.itemCount + "," + p.partijnr;
		JSONObject obj = CallRemote(call);

		if (obj!=null) {
			try {
		    	vli.Voorcod = p.voorcod;
		    	vli.Celcod = p.celcod;
                vli.ListId = obj.getLong("Id");
                vli.Count = obj.getInt("Count");
                vli.Opmerking = obj.optString("Opmerking");
                JSONObject jsonobject = obj.optJSONObject("Partij");
                if (jsonobject != null) {
                	vli.partij = new Partij();
                	readPartij(jsonobject,vli.partij);
                }

                JSONArray sectionsarray = obj.getJSONArray("Sections");
                vli.Sections = new ListSection[sectionsarray.length()];
                for (int i=0;i<sectionsarray.length();i++) {
                	JSONObject sectionobject = (JSONObject)sectionsarray.get(i);
                	ListSection s = new ListSection();
                	s.Index = sectionobject.getInt("Index");
                	s.Id = sectionobject.getString("Id");
                	vli.Sections[i]=s;
                }
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
            // Items are parsed in their own try block, so a failure in Sections or Partij above
            // still lets the first page be read.
            try {
                JSONObject jsonobject = null;
            	if (obj.has("Items")) {
            		jsonobject = obj.getJSONObject("Items");
                    vli.Items = GetPartijenResult(jsonobject);
            	}
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
		}

		return vli;
	}

	/**
	 * A null reply makes result.getLong and result.has throw, and both catches absorb this. The
	 * defaults at the end then give an empty header and item list.
	 */
	public VerdelingenVirtualListInfo GetWinkelwagenInfo(String ordnr, int itemCount) {
		VerdelingenVirtualListInfo vli = new VerdelingenVirtualListInfo();

		String call = "Voorraad/GetWinkelwagenInfo?args=" + (ordnr==null ? "" : ordnr) + "," + itemCount;
		JSONObject result = CallRemote(call);

		try {
            vli.ListId = result.getLong("Id");
            vli.Count = result.getInt("Count");
            JSONObject headerobj = result.optJSONObject("Header");
            // readWWHeader returns a default header when "Header" is absent.
            vli.Header = readWWHeader(headerobj);

            JSONArray sectionsarray = result.getJSONArray("Sections");
            vli.Sections = new ListSection[sectionsarray.length()];
            for (int i=0;i<sectionsarray.length();i++) {
            	JSONObject sectionobject = (JSONObject)sectionsarray.get(i);
            	ListSection s = new ListSection();
            	s.Index = sectionobject.getInt("Index");
            	s.Id = sectionobject.getString("Id");
            	vli.Sections[i]=s;
            }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
            JSONObject jsonobject = null;
        	if (result.has("Items")) {
        		jsonobject = result.getJSONObject("Items");
                vli.Items = GetPartijenResult(jsonobject);
        	}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

		// fill empty objects when nothing was read
		if (vli.Header==null) vli.Header = new WinkelwagenHeader();
		if (vli.Items==null) vli.Items = new PartijenResult();

		return vli;
	}

	public void SetDeviceInfo(String deviceid) {
		// The reply is ignored; the leading 0 is sent as the first argument.
		String call = "Voorraad/SetDeviceInfo?args=0," + deviceid;
		CallRemote(call);
	}
	public void TestNotificatie(String deviceId) {
		String call = "Voorraad/TestNotificatie?args=0," + deviceId;
		CallRemote(call);
	}

	public void StopWinkelen() {
		String call = "Voorraad/StopWinkelen";
		CallRemote(call);

	}

	public void SetWinkelwagenInfo(String opmerking) {
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into '+'.
		String call = "Voorraad/SetWinkelwagenInfo?args=" + URLEncoder.encode(opmerking);
		CallRemote(call);
	}

	/**
	 * Fills the header in the order shown. A missing required key stops at that field but keeps
	 * those already set, and a null object yields a default header. Valuta is optional.
	 */
	private WinkelwagenHeader readWWHeader(JSONObject headerobject) {
		WinkelwagenHeader header = new WinkelwagenHeader();
		if (headerobject!=null) {
			try {
				header.TotaalBedrag = headerobject.getDouble("TotaalBedrag");
				header.TotaalVolume = headerobject.getDouble("TotaalVolume");
				header.Valuta = headerobject.optString("Valuta");
				header.Opmerking = headerobject.getString("Opmerking");
				header.GrandTotal = headerobject.getDouble("GrandTotal");
				header.KostKortingBedrag = headerobject.getDouble("KKBedrag");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return header;
	}

	/**
	 * Any failure inside the loop ends the whole parse. Items added before the failure stay in
	 * res.Items, which is never null.
	 */
	public Voorraden GetVoorraden(Context context) {
		Voorraden res = new Voorraden();
		ArrayList<Voorraad> result = new ArrayList<Voorraad>();
		res.Items = result;

		JSONObject jsonobject = CallRemote("Voorraad/GetVoorraden");
		try {
			if (jsonobject!=null) {
				res.DefaultVoorcod = jsonobject.getString("DefaultVoorcod");
				JSONArray items = jsonobject.getJSONArray("Items");
				for (int i=0;i<items.length();i++) {
					JSONObject item = (JSONObject)items.get(i);
					Voorraad p = new Voorraad();
					p.Code = item.getString("Code");
					p.Omschrijving = item.getString("Omschrijving");
					p.DefaultCelcod = item.getString("DefaultCelCod");

					// vervang _1 door _3.
					String s = item.getString("ImageUrl");
					// Only the file name after the last '/' is kept, e.g. "x/y/abc_1.png" gives
					// "abc_1.png", which the next step turns into "abc_3.png".
					String key = s.substring(s.lastIndexOf("/")+1);
					p.Image = new Image();
					p.Image.key = key.replace("_1.", "_3.");
					p.Image.url = Config.BASEURLIMG + p.Image.key;

					JSONArray groepenarray = item.optJSONArray("Groepen");
					if (groepenarray!=null) {
						p.Productgroepen = readGroepen(groepenarray);
					}

					result.add(p);
				}

				JSONArray ordernummersarray = jsonobject.optJSONArray("Ordnrs");
				if (ordernummersarray!=null) {
					res.Ordernummers = readOrdernummers(ordernummersarray);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}


		return res;
	}

	/**
	 * Each entry has its own try block, so a malformed entry is skipped and the rest are still
	 * read.
	 */
	private ArrayList<Ordernummer> readOrdernummers(JSONArray ordernummersarray) {
		ArrayList<Ordernummer> result = new ArrayList<Ordernummer>();
		for (int i=0;i<ordernummersarray.length();i++) {
			try {
				JSONObject item = (JSONObject)ordernummersarray.get(i);
				Ordernummer p = new Ordernummer();
				p.Text = item.getString("Text");
				p.Value = item.getString("Value");
				result.add(p);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * Unlike GetVoorraden, ImageUrl is used as the key without stripping any path, and an invalid
	 * entry is skipped.
	 */
	private ArrayList<Productgroep> readGroepen(JSONArray groepenarray) {
		ArrayList<Productgroep> result = new ArrayList<Productgroep>();
		for (int i=0;i<groepenarray.length();i++) {
			try {
				JSONObject item = (JSONObject)groepenarray.get(i);
				Productgroep p = new Productgroep();
				p.Code = item.getString("Code");
				p.Omschrijving = item.getString("Omschrijving");
				String key = item.getString("ImageUrl");
				p.Image = new Image();
				p.Image.key = key;
				p.Image.url = Config.BASEURLIMG + p.Image.key;
				result.add(p);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Pages through a list built earlier by GetPartijenInfo, using listinfo.ListId. The handler,
	 * which would rebuild that list, is consulted only if restoreAuthorization returns true.
	 */
	public PartijenResult GetPartijen(PartijenVirtualListInfo listinfo, int from, int count) {
		JSONObject result = CallRemote("Voorraad/GetPartijen?args=" + listinfo.ListId + "," + from + "," + count,
				new IUnauthorizedHandler() {
					@Override
					public Boolean onHandleUnauthorized() {
						return recallLastPartijenInfo();
					}
				});

		return GetPartijenResult(result);
	}

	/**
	 * Replays the stored input, which also stores it again. It returns false when GetPartijenInfo
	 * has never run.
	 */
	Boolean recallLastPartijenInfo() {
		if (lastPartijenInfoInput!=null) {
			GetPartijenInfo(lastPartijenInfoInput);
			return true;
		}
		return false;
	}

	public PartijenResult GetVerdelingen(VerdelingenVirtualListInfo listinfo, int from, int count) {
		JSONObject result = CallRemote("Voorraad/GetVerdelingen?args=" + listinfo.ListId + "," + from + "," + count);
		return GetPartijenResult(result);
	}

	/**
	 * Always returns a non-null Items list. A null reply, or a missing "Id" (read before the
	 * items), leaves the list empty.
	 */
	public PartijenResult GetPartijenResult(JSONObject result) {
		PartijenResult res = new PartijenResult();
		ArrayList<Partij> partijen = new ArrayList<Partij>();
		res.Items = partijen;

		try {
			if (result!=null) {
				JSONArray items = result.optJSONArray("Items");
                res.ListId = result.getLong("Id");
				if (items!=null) {
					for (int i=0;i<items.length();i++) {
						JSONObject item = (JSONObject)items.get(i);
						Partij p = new Partij();
						readPartij(item, p);
						partijen.add(p);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Throws JSONException on the first missing required key, leaving p partly filled. Callers
	 * decide whether to keep it.
	 */
	private void readPartij(JSONObject item, Partij p) throws JSONException {
			p.Index = item.getInt("Index");
			p.Omschrijving = item.getString("Omschrijving");
			p.Partijnr = item.getLong("Partijnr");
			p.Voorcod = item.getString("Voorcod");
			p.Ordnr = item.getString("Ordnr");
			p.ReadOnly = item.optBoolean("ReadOnly");
			p.Kenmerk = Partij.PartijKenmerken.convert(item.getInt("Kenmerk"));
			p.Zoom = item.optBoolean("ImageZoom");

			// splits Image url op in base url en filename
            String s = item.getString("ImageUrl");
		    int pos = s.lastIndexOf("/");
		    String key = s.substring(pos+1);
		    String baseurl = s.substring(0, pos+1);
		    if (baseurl.length()==0) baseurl = Config.BASEURLIMG;
		    // indien filename niet voldoet als algemen foto <code>_1.jpg</code>,gebruik dan keypart als url
		    boolean usekey = true;
		    if (!key.contains("_1.jpg")) {
		    	key = s;
		    	baseurl = "";
		    	usekey = false;
		    }
		    p.Image = new Image();
		    // String.replace swaps every "_1." in the key for the size-specific suffix from
		    // Config.
		    p.Image.key = usekey ? key.replace("_1.", Config.FOTOEXT_KLEIN) : key;
		    p.Image.url = baseurl + p.Image.key;

		    p.ImageDetail = new Image();
		    p.ImageDetail.key = usekey ? key.replace("_1.", Config.FOTOEXT_DETAIL) : key;
		    p.ImageDetail.url = baseurl + p.ImageDetail.key;

		    p.ImageZoom = new Image();
		    p.ImageZoom.key = usekey ? key.replace("_1.", Config.FOTOEXT_ZOOM) : key;
		    p.ImageZoom.url = baseurl + p.ImageZoom.key;

            // ImageUrl2 goes through the same split and suffix rules to fill the second set of
            // images.
            s = item.getString("ImageUrl2");
            pos = s.lastIndexOf("/");
            key = s.substring(pos+1);
            baseurl = s.substring(0, pos+1);
            if (baseurl.length()==0) baseurl = Config.BASEURLIMG;
            // indien filename niet voldoet als algemen foto <code>_1.jpg</code>,gebruik dan keypart als url
            usekey = true;
            if (!key.contains("_1.jpg")) {
                key = s;
                baseurl = "";
                usekey = false;
            }
            p.Image2 = new Image();
            p.Image2.key = usekey ? key.replace("_1.", Config.FOTOEXT_KLEIN) : key;
            p.Image2.url = baseurl + p.Image2.key;

            p.ImageDetail2 = new Image();
            p.ImageDetail2.key = usekey ? key.replace("_1.", Config.FOTOEXT_DETAIL) : key;
            p.ImageDetail2.url = baseurl + p.ImageDetail2.key;

            p.ImageZoom2 = new Image();
            p.ImageZoom2.key = usekey ? key.replace("_1.", Config.FOTOEXT_ZOOM) : key;
            p.ImageZoom2.url = baseurl + p.ImageZoom2.key;

            p.Prijs = item.getDouble("Prijs");
			p.Valcod = item.getString("Valcod");
			p.Colli = item.getInt("Colli");
			p.Inhoud = item.getInt("Inhoud");
			// optInt returns 0 when these keys are absent.
			p.InhoudPlaat = item.optInt("InhPlaat");
			p.InhoudKar = item.optInt("InhKar");

			p.Stuks = item.getInt("Stuks");
			p.Fustcode = item.getString("Fust");
			p.Kweker = item.getString("Kweker");

	        p.IsAanvoerPartij = item.optBoolean("AanvoerPartij");

			// Kenmerken, Eenheden, Prijzen and Koop stay null when absent from the JSON.
			JSONArray kenmerken = item.optJSONArray("Kenmerken");
			if (kenmerken!=null) {
				p.Kenmerken = new Partij.Kenmerk[kenmerken.length()];
				for (int j=0;j<kenmerken.length();j++) {
					JSONObject kenmerk = (JSONObject) kenmerken.get(j);
					// Kenmerk and Verkoopeenheid are inner classes, so each instance is created
					// through p.
					Partij.Kenmerk k = p.new Kenmerk();
					k.Label = kenmerk.getString("Label");
					k.Value = kenmerk.getString("Value");
					p.Kenmerken[j]=k;
				}
			}
			JSONArray eenheden = item.optJSONArray("Eenheden");
			if (eenheden!=null) {
				p.Eenheden = new Partij.Verkoopeenheid[eenheden.length()];
				for (int j=0;j<eenheden.length();j++) {
					JSONObject eenheid = (JSONObject) eenheden.get(j);
					Partij.Verkoopeenheid ve = p.new Verkoopeenheid();
					// Eenheden use the key "Stuks", while Prijzen below use "VanafStuks" for the
					// same field.
					ve.VanafStuks = eenheid.getInt("Stuks");
					ve.Prijs = eenheid.getDouble("Prijs");
					ve.Default = eenheid.optBoolean("DefaultKeuze");
					ve.Omschrijving = optString(eenheid,"Omschrijving");
					ve.Handling = optString(eenheid, "Handling");
					p.Eenheden[j] = ve;
				}
			}
			JSONArray prijzen = item.optJSONArray("Prijzen");
			if (prijzen!=null) {
				p.Prijzen = new Partij.Verkoopeenheid[prijzen.length()];
				for (int j=0;j<prijzen.length();j++) {
					JSONObject eenheid = (JSONObject) prijzen.get(j);
					Partij.Verkoopeenheid ve = p.new Verkoopeenheid();
					ve.VanafStuks = eenheid.getInt("VanafStuks");
					ve.Prijs = eenheid.getDouble("Prijs");
					p.Prijzen[j] = ve;
				}
			}
			JSONObject koop = item.optJSONObject("Koop");
			if (koop!=null) {
				p.Koop = new Koop();
				p.Koop.Barcode = koop.getLong("Barcode");
				p.Koop.Eenheid = koop.getInt("Eenheid");
				p.Koop.Aantal = koop.getInt("Aantal");
				p.Koop.Prijs = koop.getDouble("Prijs");
				p.Koop.Handling = optString(koop,"Handling");
			}
	}

	/**
	 * Returns "" for a missing key or a JSON null instead of the text "null", and trims any other
	 * value.
	 */
	private String optString(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key,"").trim();
	}

	/**
	 * The two empty slots are sent as-is. For example cart true, Partijnr 42, aantal 5, eenheid 2,
	 * Voorcod "A", Ordnr "7" and handling "H" give "1,42,5,2,A,7,,,H".
	 */
	public KoopResult Koop(boolean winkelwagen, Partij p, int aantal, int eenheid, String levdat, String handling) {
		JSONObject result = CallRemote("Voorraad/Koop?args=" + (winkelwagen?"1":"0") + "," + p.Partijnr + "," + aantal + "," + eenheid + "," + p.Voorcod + "," + p.Ordnr + "," + "," + "," + handling);
		return GetKoopResult(result);
	}

	/**
	 * Fills a KoopResult; any missing required key stops the rest of the parse. "Result" and
	 * "Respons" are read after Partij, so a bad Partij ends parsing before them.
	 */
	private KoopResult GetKoopResult(JSONObject result) {
		KoopResult k = new KoopResult();

		try {
			if (result!=null) {
				JSONObject item = result.optJSONObject("Partij");
				if (item!=null) {
					k.Partij = new Partij();
					readPartij(item, k.Partij);
				}
				k.Result = result.getInt("Result");
				k.Respons = result.getString("Respons");

				JSONObject positie = result.optJSONObject("VoorraadPositie");
				// The same JSON is parsed a second time into a separate Partij, so setting listId
				// and Index does not change k.Partij.
				if (positie!=null && item!=null) {
					// partij data, with the position in the voorraad list
					k.PartijVoorraad = new Partij();
					readPartij(item, k.PartijVoorraad);
					k.PartijVoorraad.listId = positie.getLong("ListID");
					k.PartijVoorraad.Index = positie.getInt("Index");
				}

				// The item variable is reused here. This header requires Valuta and does not read
				// Opmerking, unlike readWWHeader.
				item = result.optJSONObject("WinkelwagenHeader");
				if (item!=null) {
					k.WinkelwagenHeaderUpdate = new WinkelwagenHeader();
					k.WinkelwagenHeaderUpdate.TotaalBedrag = item.getDouble("TotaalBedrag");
					k.WinkelwagenHeaderUpdate.TotaalVolume = item.getDouble("TotaalVolume");
					k.WinkelwagenHeaderUpdate.Valuta = item.getString("Valuta");
					k.WinkelwagenHeaderUpdate.GrandTotal = item.getDouble("GrandTotal");
					k.WinkelwagenHeaderUpdate.KostKortingBedrag = item.getDouble("KKBedrag");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return k;
	}

	private JSONObject CallRemote(String request) {
        return CallRemote(request, null);
	}

	/**
	 * Sends a GET with the cookies and returns the parsed JSON. It returns null when there is no
	 * client, when reading or parsing fails, or when authorization is lost.
	 */
	private JSONObject CallRemote(String request,IUnauthorizedHandler unauthorizedHandler) {
		JSONObject jresult = null;

		if (httpclient!=null) {
			HttpGet httpGet = AddDefaultHeaders(new HttpGet(Config.GetBaseUrl() + "Data.method/" + request));
			currentHttpGet = httpGet;
			// The header is sent even when authCookie is empty, e.g. before any login.
			httpGet.addHeader("Cookie", authCookie);
            httpGet.addHeader("Accept-Encoding", "gzip");

			try {
			    HttpResponse rawresponse = httpclient.execute(httpGet);
			    currentHttpGet = null;

			    InputStream ins = rawresponse.getEntity().getContent();
			    Header ceheader = rawresponse.getFirstHeader("Content-Encoding");
			    // The body is decompressed only when the server marks it as gzip.
			    if (ceheader!=null && ceheader.getValue().equalsIgnoreCase("gzip")) {
			    	ins = new GZIPInputStream(ins);
            	}
			    String jsonstr = convertStreamToString(ins);
		    	ins.close();

		    	// The exact prefix {"ReloadPage":true} signals lost authorization. A retry goes
		    	// through the one-argument overload, so the handler is not used twice.
		    	if (jsonstr.startsWith("{\"ReloadPage\":true}")) {
        			if (restoreAuthorization()) {
        			    if (unauthorizedHandler==null || unauthorizedHandler.onHandleUnauthorized()) {
        			        return CallRemote(request);
        			    }
        			}
        		}
				// If the branch above does not return, the ReloadPage text itself is parsed as the
				// result.
				jresult = new JSONObject(jsonstr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			} catch (UnauthorizedException e) {
                onUnauthorized();
            }
		}
		return jresult;
	}

    /**
     * Marks the session as not authenticated and tells the UI handler, if one is set.
     */
    private void onUnauthorized() {
        Session.Instance.isAuthenticated=false;
        if (uiUnauthorizedHandler!=null) {
            uiUnauthorizedHandler.sendMessageAtFrontOfQueue(Message.obtain());
        }
    }

    /**
     * Fetches an image with the shared client and stores it through ImageCache. It sends no cookie
     * or APPVERSION header and returns null on a non-200 status or any exception.
     */
    public Bitmap loadImage(String cacheKey, String url) {
		Bitmap bm = null;
		// spaties in de url coderen
		url = url.replace(" ", "%20").replace('\\','/');
		currentHttpGet = new HttpGet(url);
		try {
		    HttpResponse response = httpclient.execute(currentHttpGet);
		    currentHttpGet = null;
			int status = response.getStatusLine().getStatusCode();
			Log.w("LOADIMAGE", "URL: " + url + " Status: " + status);

		    if (status==HttpStatus.SC_OK) {
		    	InputStream rins = response.getEntity().getContent();
		    	bm = ImageCache.getCache().add(cacheKey, rins);
		    	rins.close();
		    }
		    else {
		    	// The body of a non-200 reply is closed as well, which releases the pooled
		    	// connection.
		    	InputStream rins = response.getEntity().getContent();
		    	rins.close();
		    }

		}
		catch (Exception ex) {
			Log.w("LOADIMAGE", ex.toString() + " " + url);
		}
		return bm;
	}

	/**
	 * A static variant using HttpURLConnection, independent of any instance or httpclient. The
	 * connection is disconnected in every case, and failures are only logged.
	 */
	public static Bitmap loadImage2(String cacheKey,String url) {
		Bitmap bm = null;
		HttpURLConnection urlConnection=null;
		try {
			url = url.replace(" ", "%20");
			URL imageUrl = new URL(url);
			urlConnection = (HttpURLConnection) imageUrl.openConnection();
			// setDefaultUseCaches changes the default for connections opened later, not just this
			// one.
			urlConnection.setDefaultUseCaches(true);

			InputStream in = urlConnection.getInputStream();
			bm = ImageCache.getCache().add(cacheKey,in);
		} catch (Exception e) {
			Log.w("IMAGE",e.toString());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return bm;
	}

	/**
	 * Reads the stream line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n". It uses the platform default charset, closes the stream itself, and returns
	 * partial text if reading fails.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
		StringBuilder sb = new StringBuilder();

		try {
			String line = null;
			while ((line = reader.readLine()) !=null) {
		    	sb.append(line + "\n");
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
		    try {
                is.close();
            } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		return sb.toString();

	}

	/**
	 * A static factory for PartijenInfoInput.
	 */
	public static PartijenInfoInput getPartijenInfoInput(String voorcod, String celcod, String ordnr,
                                                         PartijFilter filter, int itemCount, long partijnr) {
		return (new PartijenInfoInput(voorcod, celcod, ordnr, filter, itemCount, partijnr));
	}

	/**
	 * Mutable holder for the arguments of GetPartijenInfo. GetPartijenInfo may replace a null
	 * ordnr with "".
	 */
	public static class PartijenInfoInput {
		public String voorcod;
		public String celcod;
		public String ordnr;
		public PartijFilter filter;
		public int itemCount;
		public long partijnr;


		public PartijenInfoInput(String voorcod, String celcod, String ordnr, PartijFilter filter, int itemCount, long partijnr) {
			this.voorcod = voorcod;
			this.celcod = celcod;
			this.ordnr = ordnr;
			this.filter = filter;
			this.itemCount = itemCount;
			this.partijnr = partijnr;
		}
	}

}
