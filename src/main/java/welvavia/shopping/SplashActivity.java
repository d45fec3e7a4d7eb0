/*
 * Login screen that pre-fills credentials, sends a login request and routes to the next step based
 * on the result. onResume fills the fields. doeLogin builds a LoginInput, shows a progress dialog,
 * starts LoginAsync and saves the credentials. LoginAsync calls ClientComm.getInstance().Login,
 * and onAfterExecute dispatches on the result. A double-login result prompts for a second password
 * and re-enters doeLogin with it. A valid login may first ask for an order number, then launches
 * MainActivity.
 */
package welvavia.shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SplashActivity extends Activity {
	/**
	 * Created only when a login is started with a non-empty username, so it stays null before
	 * that; dismissProgress checks for null.
	 */
	ProgressDialog progress;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.splash);
		// Stores this activity on the shared Session instance.
		Session.Instance.splash = this;
		
		EditText password = (EditText) findViewById(R.id.password);
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the keyboard in the password field follows the same path as the
				// Continue button; returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClickContinue(null);
				}
				return false;
			}
		});
    }
	
	@Override
	protected void onStart() {
	    super.onStart();

		// Runs on every start, before onResume reads ClientComm.getInstance() to pre-fill the
		// fields.
		ClientComm.destroy();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		EditText username = (EditText) findViewById(R.id.username);
		EditText password = (EditText) findViewById(R.id.password);
		
		// Pre-fill order: the credentials held by ClientComm, then the saved USER and PASS
		// preferences, then the demo login. On a first run with no USER key, both fields get
		// DEMOLOGIN and DEMOPASSW.
		if (ClientComm.getInstance().userId != null) {
			username.setText(ClientComm.getInstance().userId);
			password.setText(ClientComm.getInstance().password);
		} else {
			SharedPreferences prefs = getSharedPreferences(Config.PREFS, Context.MODE_PRIVATE);
		    
			String user = prefs.getString("USER", null);
			String passw = prefs.getString("PASS", null);
			if (user == null) {
				user = Config.DEMOLOGIN;
				passw = Config.DEMOPASSW;
			}
			
			username.setText(user);
			password.setText(passw);
		}
	}
	
	public void onClickContinue(View view) {
		doeLogin(null);
	}
	
	/**
	 * password2 is null for a normal login and holds the re-entered password when called from the
	 * double-login prompt.
	 */
	private void doeLogin(String password2) {
		LoginInput input = new LoginInput();
		EditText username = (EditText) findViewById(R.id.username);
		EditText password = (EditText) findViewById(R.id.password);
	
		input.debnr = username.getText().toString();
		Config.Test = false;
		// A leading slash switches on test mode and is stripped: "/1234" sends debnr "1234" with
		// Config.Test true. Test is reset to false on every attempt.
		if (input.debnr.startsWith("/"))
		{
			Config.Test = true;
			input.debnr = input.debnr.substring(1);
		}
		input.password = password.getText().toString();
		// Sends the two-letter language code of the device's default locale.
		input.taal = Locale.getDefault().getLanguage();
		input.password2 = password2;
		
		Resources res = getResources();
		if (Config.APPVERSION == "") {
			// intialiseer app versie
			try {
				// Reads the versionName of this app's package; if the lookup fails, "0.000000" is
				// used instead.
				Config.APPVERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Config.APPVERSION = "0.000000";
			}
		}
		// With an empty username nothing is sent and focus moves to the username field; an empty
		// password is still sent.
		if (username.length() > 0) {
			// Indeterminate and not cancelable, so it stays up until a result handler calls
			// dismissProgress.
			progress = ProgressDialog.show(this, res.getString(R.string.BezigAanmelden), res.getString(R.string.EvenWachten), true, false);

			if (Config.TelefoonnrLogin)
			{
				TelephonyManager tMgr =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			    // Only filled when TelefoonnrLogin is set; otherwise telnr stays null.
			    input.telnr = tMgr.getLine1Number();
			}
			LoginAsync login = new LoginAsync(input); 
			login.start();
			
			// Credentials are saved and the session is reset right after the request starts,
			// before its result is known. The saved user is the one without the leading slash.
			saveLoginPreference(input);
			Session.Instance.reset();
		} else {
			username.requestFocus();
		}
	}
	
	private void saveLoginPreference(LoginInput input) {
	    // We need an Editor object to make preference changes.
	    SharedPreferences prefs = getSharedPreferences(Config.PREFS, Context.MODE_PRIVATE);

	    // Writes the USER and PASS keys that onResume reads back; commit writes synchronously.
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("USER", input.debnr);
	    editor.putString("PASS", input.password);

	    // Commit the edits!
	    editor.commit();
	}

	public class LoginAsync extends FAsyncTask<LoginInput, ClientComm.LoginResult> {
		public LoginAsync(LoginInput input) {
			super(input);
		}

		@Override
		protected void onAfterExecute(ClientComm.LoginResult result) {
			// Any result other than VALID, DOUBLELOGINREQUESTED or INVALIDVERSION is reported as a
			// failed login.
			if (result.Result ==  ClientComm.LoginResults.VALID) {
				startMain();
			}
			else if (result.Result == ClientComm.LoginResults.DOUBLELOGINREQUESTED) {
				startDoubleLogin();
			}
			else if(result.Result == ClientComm.LoginResults.INVALIDVERSION) {
				invalidClientVersion(result.Text);
			}
			else {
				loginFailed();
			}
		}

		@Override
		protected ClientComm.LoginResult doInBackground(LoginInput input) {
			return ClientComm.getInstance().Login(input.debnr, input.password, input.password2, input.taal, input.telnr);
		}
	}
	
	void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}
	
	/**
	 * Closes the progress dialog and then finishes this activity.
	 */
	public void dismiss() {
		dismissProgress();
		finish();
	}

	public void startMain() {
		// The chooser appears only when OrdnrBijOpstartenKiezen is set and HasOrdernummers reports
		// at least one usable order number.
		if (Config.OrdnrBijOpstartenKiezen && Session.Instance.getVoorraden(this, true).HasOrdernummers().booleanValue()) {
			  final Voorraden voorraden = Session.Instance.getVoorraden(this, false);
			  AlertDialog.Builder b = new AlertDialog.Builder(this);
			  b.setTitle(R.string.vertrekdag);

			  // Labels come from each Ordernummer's Text, so the clicked index maps straight back
			  // into Ordernummers.
			  final String[] items = new String[voorraden.Ordernummers.size()];
			  for (int i = 0; i < voorraden.Ordernummers.size(); i++) {
				  items[i] = voorraden.Ordernummers.get(i).Text;
			  }  
			  b.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        Ordernummer o = voorraden.Ordernummers.get(which);
			        Session.Instance.ordnr = o.Value;
					startMainActivity();
			    }
			  });
			  
			  AlertDialog d = b.create();
			  d.show();
			  // Returning here means MainActivity starts only after an order number is picked.
			  return;
		}
		
		startMainActivity();
	}

	void startMainActivity() {
		Intent i=new Intent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		i.setClass(this, MainActivity.class);
		
        // Extras from the intent that opened this screen are passed on to MainActivity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
           i.putExtras(extras);
        }
        
		startActivity(i);       
	}

	public void loginFailed() {
		dismissProgress();
		Toast t = Toast.makeText(this, R.string.LoginMislukt, Toast.LENGTH_SHORT);
		t.show();
	}
	
	public void invalidClientVersion(String text) {
		dismissProgress();
		Toast t = Toast.makeText(this, R.string.OudeAppVersie, Toast.LENGTH_SHORT);
		t.show();
	}

	public void startDoubleLogin() {
		// Closes the progress dialog and asks for the password again. OK re-runs doeLogin, which
		// re-reads both fields and adds this value as password2; Cancel shows the failed-login
		// toast.
		dismissProgress();
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.HerhaalWachtwoord);
		final EditText input = new EditText(this);
		input.setHint(R.string.Wachtwoord);
		b.setView(input);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	String password2 = input.getText().toString();
	        	doeLogin(password2);
	        }
	    });

		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	loginFailed();
	        }
	    });

		AlertDialog d = b.create();
		d.show();
	}

	class LoginInput {
		public String debnr;
		public String password;
		public String password2;
	    public String taal;
	    public String telnr;
	}
}
