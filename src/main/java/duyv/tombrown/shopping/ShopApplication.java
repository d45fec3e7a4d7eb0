/*
 * Sets the shared static Config fields before the base shop application's onCreate runs, so the
 * base startup sees this shop's URLs and preference name.
 */
package duyv.tombrown.shopping;

import welvavia.shopping.Config;

public class ShopApplication extends welvavia.shopping.ShopApplication {
	@Override
	public void onCreate() {
		setConfigSettings();
		
		super.onCreate(); // call after setting all the params up
	}
	
	private void setConfigSettings()
	{
		Config.NotificatieSenderEmail = ""; 
		
		Config.LocalWebshop = false;
		// LocalWebshop is set to false just above, so this always picks the remote https address.
		Config.BASEURL = Config.LocalWebshop ? "http://10.0.2.2:5080/Webshop/" : "https://shop.flowershop.example/webshop2/";
		Config.BASEURLIMG = "https://shop.flowershop.example/webshop2/";
		
		Config.PREFS = "PREFS";
		Config.DEMOLOGIN = "";
		Config.DEMOPASSW = "";
	}
}
