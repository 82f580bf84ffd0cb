/*
 * Checks the app's license with the platform licensing service and shows a localized dialog for
 * the outcome. The constructor derives the store link, a storage path and the public key from the
 * package name. startDRM picks the message language and starts an asynchronous check. The
 * callback's allow, dontAllow and applicationError methods either report straight to IResult or go
 * through displayMessage. Its OK button reports 1 for a pass and 0 otherwise. The callback threads
 * and the dialog thread share usedLang, checkError and mChecker.
 */
package com.fentefen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.ideaworks3d.airplay.AirplayActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Checks the application license with the Android Market licensing service and reports the result through IResult.
 */
public class DRMWrapper {
	
	private static final String BASE64_PUBLIC_KEY_EU = "YOUR_BASE64_PUBLIC_KEY_EU";
	private static final String BASE64_PUBLIC_KEY_US = "YOUR_BASE64_PUBLIC_KEY_US";
	/**
	 * Chosen by package name in the constructor; static, so it is shared by every instance.
	 */
	private static String BASE64_PUBLIC_KEY;
	/**
	 * Store page opened from the dialog's OK button after a negative check.
	 */
	private static String MARKET_URL;
	
	// placeholder salt, replace with your own random bytes
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Created in startDRM; the dialog's OK handler calls onDestroy on it, so startDRM must run
	 * before displayMessage.
	 */
	private LicenseChecker mChecker;
	protected final String BASE_PATH = "/sdcard/Android/data/";
	/**
	 * BASE_PATH + package name + "/files/", e.g. "/sdcard/Android/data/<package>/files/"; holds
	 * DRMSave.bin.
	 */
	protected String PATH;
	private AirplayActivity activity;
	private IResult iResult;
	/**
	 * Set from 2 to 8 by applicationError and appended to the result-2 message; stays 0 otherwise.
	 */
	int checkError = 0;
	/**
	 * Guards startDRM so that a second call does nothing, even when the first call failed.
	 */
	boolean isStarted = false;
	public Thread thread = null;

	/**
	 * Column into errorMessage: 0 default, 1 fr, 2 it, 3 de, 4 es, 5 ko, 6 ja, set in startDRM.
	 */
	private int usedLang = 0;
	/**
	 * Rows are indexed by displayMessage's result: 0 negative check, 1 positive check, 2 check
	 * error. Each row has seven entries, one per usedLang value.
	 */
	private final String[][] errorMessage = { { "Application license verified negatively. Touch  \"OK\" to go to Android Market to buy licensed version, your application will quit.", "La v\u00e9rification de la license a \u00e9t\u00e9 n\u00e9gative. Appuyez sur \"OK\" pour aller sur l'Android Market pour acheter une version licensi\u00e9e. L'application sera ferm\u00e9e.", "La verifica della licenza ha avuto esito negativo. Prema \"OK\" per acquistare una versione autorizzata nell'Android Market. L'applicazione verra chiusa.", "Die Lizenz f\u00fcr die Applikation ist ung\u00fcltig. Dr\u00fccken Sie \"OK\", um eine lizensierte Version auf dem Android Market zu kaufen. Die Applikation wird jetzt geschlossen.", "La verificaci\u00f3n de la licencia ha sido negativa. Presiona \"OK\" para poder comprar una versi\u00f3n original en Android Market. La aplicaci\u00f3n se cerrar\u00e1.", "\uc5b4\ud50c\ub9ac\ucf00\uc774\uc158\uc758 \ub77c\uc774\uc13c\uc2a4\uac00 \ud655\uc778\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. \u300cOK\u300d\ub97c \ud130\uce58\ud558\uc2e0\ud6c4, \uc548\ub4dc\ub85c\uc774\ub4dc \ub9c8\ucf13\uc5d0\uc11c \ub77c\uc774\uc13c\uc2a4\ud310\uc744 \uad6c\uc785\ud574\uc8fc\uc2dc\uae30\ubc14\ub78d\ub2c8\ub2e4. \ud574\ub2f9 \uc5b4\ud50c\ub9ac\ucf00\uc774\uc158\uc744 \uc885\ub8cc\ud558\uaca0\uc2b5\ub2c8\ub2e4.","\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30e9\u30a4\u30bb\u30f3\u30b9\u304c\u78ba\u8a8d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002 \u300cOK\u300d\u306b\u30bf\u30c3\u30c1\u3057\u3001\u30a2\u30f3\u30c9\u30ed\u30a4\u30c9\u30de\u30fc\u30b1\u30c3\u30c8\u3067\u30e9\u30a4\u30bb\u30f3\u30b9\u7248\u3092\u8cfc\u5165\u3057\u3066\u304f\u3060\u3055\u3044\u3002 \u3053\u306e\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u306f\u7d42\u4e86\u3044\u305f\u3057\u307e\u3059\u3002" }, { "Application license verified positively.", "La v\u00e9rification de la license a \u00e9t\u00e9 positive.", "La verifica della licenza ha avuto esito positivo.", "Die Lizenz f\u00fcr die Applikation ist g\u00fcltig.", "La verificaci\u00f3n de la licencia ha sido positiva.", "", ""}, { "An error has occurred. Please try again later. Touch \"OK\" to exit application.", "Une erreur est survenue. R\u00e9essayez un peu plus tard. Appuyez sur \"OK\" pour quitter l'application.", "Si e verificato un errore. Si prega di riprovare piu tardi. Prema \"OK\" per uscire dall'applicazione.", "Ein Fehler ist aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal. Dr\u00fccken Sie \"OK\", um die Applikation zu beenden.", "Se ha producido un error. Por favor intenta hacerlo m\u00e1s tarde. Presione \"OK\" para salir de la aplicaci\u00f3n.", "\uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc\ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \u300cOK\u300d\ub85c \uc5b4\ud50c\ub9ac\ucf00\uc774\uc158\uc744 \uc885\ub8cc\ud558\uaca0\uc2b5\ub2c8\ub2e4.", "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002 \u5f8c\u307b\u3069\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002 \u300cOK\u300d\u3067\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3044\u305f\u3057\u307e\u3059\u3002" } };

	/**
     * constructor for DRMWrapper
     * @param myActivity the activity that runs the license check
     * @param myHandler receives the result of the check
     */
	public DRMWrapper(AirplayActivity myActivity, IResult myHandler){
		activity = myActivity;
		iResult = myHandler;
		MARKET_URL = new String("market://details?id=" + activity.getPackageName() );
		PATH = new String(BASE_PATH + activity.getPackageName() + "/files/");
		
		// Only these two package names assign a key; for any other package BASE64_PUBLIC_KEY keeps
		// its previous value.
		if(activity.getPackageName().equals("com.obririx.pes2011")){
			BASE64_PUBLIC_KEY = new String(BASE64_PUBLIC_KEY_EU );
		}
		else if(activity.getPackageName().equals("us.konami.pes2011")){
			BASE64_PUBLIC_KEY = new String(BASE64_PUBLIC_KEY_US );
		}
		
	}

	/**
     * Starts the license check once, picking the message language from the default locale.
     */
	public void startDRM() {
		if (isStarted==false){
			isStarted = true;
			Locale myLocale = Locale.getDefault();
			// matches is a full regex match, so it behaves like equals for these literals; a fr_CA
			// locale has language "fr" and gives 1.
			if (myLocale.getLanguage().matches("fr"))
				usedLang=1;
			else if (myLocale.getLanguage().matches("it"))
				usedLang = 2;
			else if (myLocale.getLanguage().matches("de"))
				usedLang = 3;
			else if (myLocale.getLanguage().matches("es"))
				usedLang = 4;
			else if (myLocale.getLanguage().matches("ko"))
				usedLang = 5;
			else if (myLocale.getLanguage().matches("ja"))
				usedLang = 6;
			else usedLang = 0;
			try {
				String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
				mLicenseCheckerCallback = new MyLicenseCheckerCallback();
				mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity, new AESObfuscator(SALT, activity.getPackageName(), android_id)), BASE64_PUBLIC_KEY);
				// checkAccess returns at once; the outcome arrives later through one of
				// MyLicenseCheckerCallback's methods.
				doCheck();
				Log.e("LC", "license wait");
			}
			catch (Exception ex)
			{
				// If setup throws, no check runs, so no dialog or onResult follows from this call.
				Log.e("LC", "license " + ex.toString());
			}
			
		}
	}

	private void doCheck() {
		Log.e("DRM", "do check");
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Receives the licensing outcome from LicenseChecker and turns it into a stored marker, a
	 * dialog or a direct result.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			Log.e("DRM", "allow");
			try{
				File file = new File(PATH);
				// Creates the save directory on the first run so that the marker file can be
				// created inside it.
				if (!file.exists() && !file.isDirectory()){
					file.mkdirs();
				}
				File drmFile = new File(PATH, "DRMSave.bin");
				if (drmFile.exists() != true)		// file does not exist, means this is the first check, thus creating and save the allowed results
				{
					drmFile.createNewFile();
				}
				// Reading the first byte tells a new, empty marker (-1) apart from one written by
				// an earlier positive check.
				FileInputStream fis = new FileInputStream(drmFile);
				int readFirstByte = fis.read();
				if (readFirstByte==-1)	// empty file: first positive check, store it and show the message
				{
					// Writes a single byte 1 and makes the file read-only, so later passes find it
					// non-empty and skip the dialog.
					FileOutputStream fos = new FileOutputStream(drmFile);	
					fos.write((byte)1);
					fos.flush();
					fos.close();
					drmFile.setReadOnly();
					displayMessage(1);
				}
				else {
					Log.e("DRM", "display 2 ");
					// Later positive checks report success directly, with no dialog.
					iResult.onResult("", 1);	
				}					
			}
			catch(Exception ex)
			{
				// A failure here is only logged; no dialog is shown and onResult is not called.
				Log.e("DRM", "exc " + ex.toString());
			}
		}

		public void dontAllow() {
			Log.e("DRM", "dont_allow");
			// Row 0 dialog; its OK opens the store page and reports 0.
			displayMessage(0);
		}
		
		public void applicationError(ApplicationErrorCode errorCode) {
			Log.e("DRM", "errorCode " + errorCode);
			// Maps each error code to a number shown to the user, e.g. INVALID_PUBLIC_KEY gives 6
			// and "error code: 6"; any code not listed gives 8.
			if (errorCode == ApplicationErrorCode.INVALID_PACKAGE_NAME)
				checkError = 2;
			else if (errorCode == ApplicationErrorCode.NON_MATCHING_UID) 
				checkError = 3;
			else if (errorCode == ApplicationErrorCode.NOT_MARKET_MANAGED) 
				checkError = 4;
			else if (errorCode == ApplicationErrorCode.CHECK_IN_PROGRESS) 
				checkError = 5;
			else if (errorCode == ApplicationErrorCode.INVALID_PUBLIC_KEY) 
				checkError = 6;
			else if (errorCode == ApplicationErrorCode.MISSING_PERMISSION) 
				checkError = 7;
			else checkError = 8;
			displayMessage(2);
		}
	}

	/**
	 * result selects the errorMessage row (0, 1 or 2). The dialog is built on a new thread, and
	 * that thread runs its own Looper to handle the button click.
	 */
	public void displayMessage(final int result) {
		new Thread(new Runnable() {
			public void run() {
				// Creating an AlertDialog needs a Looper on the current thread; without prepare
				// the builder throws.
				Looper.prepare();
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle("");
				// Only the error dialog gets the numeric checkError suffix.
				if (result != 2)
					alertDialog.setMessage("" + errorMessage[result][usedLang]);
				else
					alertDialog.setMessage("" + errorMessage[result][usedLang] + " error code: "+checkError);

				// Not cancelable, so the dialog can only be left through OK, which always reports
				// a result.
				alertDialog.setCancelable(false);
				alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (result==0)
						{
							Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(MARKET_URL));
							activity.startActivity(marketIntent);
						}
						// Frees the checker's resources once the user has acknowledged any
						// outcome.
						mChecker.onDestroy();
						if (result == 0 || result ==2)	// not licensed or check error: report failure
						{
							// Result 0 (not licensed) and result 2 (error) both report 0; result 1
							// reports 1.
							iResult.onResult("",0);
						}
						else
							iResult.onResult("",1);
					}});
				alertDialog.show();
				Looper.loop();
			}
		}).start();
	}

}
