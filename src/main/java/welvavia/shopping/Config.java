/*
 * Holds app-wide settings as mutable static fields: server addresses, feature switches, guest
 * login values and photo size suffixes. GetBaseUrl chooses the server root from the Test switch
 * and the test address.
 */
package welvavia.shopping;

public class Config {
	public static String NotificatieSenderEmail = "notifications@shop.example";

	public static Boolean LocalWebshop = false;

	/**
	 * Computed once when the class loads, so changing LocalWebshop afterwards leaves BASEURL
	 * unchanged.
	 */
	public static String BASEURL = LocalWebshop ? "http://10.0.2.2:56043/Webshop/" : "http://www.shop.example:88/";
	public static String BASEURLTEST = null;
    public static String BASEURLIMG = "http://www.shop.example:88/pics/";

	public static Boolean Leverdatum = false;	
	public static Boolean LeverdatumBevestigen = false;
	public static Boolean Test = false;
    public static String PREFS = "PREFS";
    public static String DEMOLOGIN = "BC"; // Inloggen als gast
    public static String DEMOPASSW = "<demo-password>";
    public static String LOGINURL = "Login";
    public static String AUTHNAME = "FSAUTH";
    public static enum Tab {VOORRAAD, PARTIJ, WINKELWAGEN}

    public static Boolean ShowProgress = false;


	
	/**
	 * Returns BASEURLTEST only when Test is true and BASEURLTEST is non-null; with the shown
	 * values, Test false and BASEURLTEST null, it returns BASEURL.
	 */
	public static String GetBaseUrl() {
		if (Config.Test && Config.BASEURLTEST!=null) {
			return BASEURLTEST;
		} else {
			return BASEURL;
		}
	}

    // Bestandsextensies voor foto's per formaat

    public static String FOTOEXT_KLEIN = "_3.";
    public static String FOTOEXT_DETAIL = "_1.";
    public static String FOTOEXT_ZOOM = "_2.";

    public static enum WinkelWagenHeaderType {DEFAULT, INCLKK}

    public static boolean KoopWachtwoord = false;
    public static boolean OrdnrBijOpstartenKiezen = false;

    public static boolean TelefoonnrLogin = false;

    public static boolean NotificatieTest = false;


    public static String APPVERSION = "";
    public static WinkelWagenHeaderType WinkelwagenHeader = WinkelWagenHeaderType.DEFAULT;
    /**
     * Starts on PARTIJ rather than the first Tab constant, VOORRAAD.
     */
    public static Tab StartUpTab = Tab.PARTIJ;
}
