/*
 * Drives the download of extra game data through a chain of dialogs and handler messages.
 * downloadFiles creates the download thread and passes its isDownloaded() value to onResult.
 * onResult then asks the user to download, hands control back to the IResult callback, or shows a
 * localized error. The question dialogs post to handler: CHECK_NETWORK inspects the active
 * network, and START_DOWNLOAD shows a background view and a progress dialog, which in turn starts
 * the thread. Each dialog runs on its own new thread with its own Looper, while handler runs on
 * the thread that built this object, and all text comes from tabLocalizedStrings at the column
 * picked from the default locale.
 */
package com.fentefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ideaworks3d.airplay.AirplayActivity;

import java.util.Locale;

/**
 * Serves as the download thread's IResult and reports to the outer callback with two codes only: 0
 * after the user exits or dismisses an error, and -1 when the thread's result is 0 or 4.
 */
public class DownloadActivity implements IResult {

	// Messages
	private final int STOP_DOWNLOAD = 1;
	private final int DL_QUESTION = 2;
	private final int CHECK_NETWORK = 3;
	private final int START_DOWNLOAD = 4;
	
	// Strings 
	private final int TEXT_NO_CONNECTION = 0;
	/**
	 * Each string constant is a row index into tabLocalizedStrings. displayMessage reaches rows by
	 * result-1 instead, so results 1, 2 and 3 show TEXT_NO_CONNECTION, TEXT_NO_SPACE and
	 * TEXT_DL_ERROR.
	 */
	private final int TEXT_NO_SPACE = 1;
	private final int TEXT_DL_ERROR = 2;
	private final int TEXT_FIRST_POPUP = 3;
	private final int TEXT_SECOND_POPUP = 4;
	private final int TEXT_YES = 5;
	private final int TEXT_NO = 6;
	private final int TEXT_EXIT = 7;
	private final int TEXT_CONTINUE = 8;
	private final int TEXT_DOWNLOADING = 9;
	private final int TEXT_WIFI = 10;
	private final int TEXT_3G = 11;
	private final int TEXT_FIRST_POPUP_NO_WIFI = 12;
	
	/**
	 * Outer callback that receives only the codes 0 and -1 from this class.
	 */
	private IResult iResult = null;
	/**
	 * Used as the Context for every dialog, for system services and for setContentView.
	 */
	private AirplayActivity activity = null;
	private AlertDialog alertDialog = null;
	/**
	 * Shared by both question dialogs; button listeners dismiss whichever dialog was assigned here
	 * last.
	 */
	private AlertDialog questionDialog = null;
	/**
	 * Written on displayProgress's thread and read by the progress and stop handlers.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Makes downloadFiles create at most one download thread per instance.
	 */
	private boolean isStarted = false;
	/**
	 * Set only by the constructors; it changes the first popup text and makes checkNetwork accept
	 * nothing but Wi-Fi.
	 */
	private boolean useOnlyWiFi = false;
	
	/**
	 * Created in downloadFiles but started in displayProgress, so downloadFiles must run before
	 * START_DOWNLOAD is handled. Otherwise dmThread.start() throws a NullPointerException that
	 * displayProgress only logs.
	 */
	private DownloadManagerThread dmThread = null;
	private CheckDownloadThread checkThread = null;
	
	// List of messages
	private String[][] tabLocalizedStrings = { 
	
		// 0 : TEXT_NO_CONNECTION
		{ "No Internet connection detected. Check your connection and try again later.",
		  "Pas de connection internet détectée. Vérifiez votre connection et réessayez un peu plus tard." ,
		  "Nessuna connessione internet rilevata. Verifichi la sua connessione e riprovi piu tardi." ,
		  "Keine Internet-Verbindung erkannt. Bitte prüfen Sie die Verbindung und versuchen Sie es später noch einmal.",
		  "No se ha detectado una conexión a internet. Por favor revisa tu conexión e inténtalo nuevamente más tarde.",
		  "인터넷 접속이 확인되지 않았습니다. 접속을 확인하신후, 잠시후 다시 시도해주시기 바랍니다.",
		  "インターネット接続が確認できませんでした。 接続を確認し、後ほど再度お試しください。"
		},
		// 1 : TEXT_NO_SPACE
		{ "Not enough space on memory card. Please release the 155MB required for downloading process and try again.",
		  "Vous n'avez pas suffisamment d'espace libre dans votre carte mémoire. Libérez les 155Mo nécessaire au téléchargement et réessayez a nouveau." ,
		  "Non dispone di spazio sufficiente nella memory card. Si prega di fare spazio per i 155MB necessari per il processo di download e riprovare." ,
		  "Nicht genügend Speicherplatz auf der Speicherkarte. Bitte machen Sie Platz für 155 MB und versuchen Sie es erneut.",
		  "No tienes suficiente espacio en tu tarjeta de memoria. Por favor haz espacio para descargar 155 MB e intenta nuevamente la descarga.",
		  "단말기 혹은 메모리카드의 용량이 부족합니다. 155MB이상의 용량을 확보하신후, 다시 한번 시도해주시기 바랍니다.",
		  "端末かメモリーカードの容量が不足しています。 155MB以上の容量を空けてから、再度お試しください。"
		},
		// 2 : TEXT_DL_ERROR
		{ "Download error. The server is not available or validation of the files is not successful. Please try again later.",
		  "Erreur de téléchargement. Le serveur est indisponible ou la validation des fichiers n'a pas pu se faire correctement. Réessayez un peu plus tard." ,
		  "Errore download. Il server non e pronto per il download. Si prega di riprovare piu tardi." ,
		  "Download -Fehler. Der Server ist nicht zum Download bereit. Bitte versuchen Sie es später erneut.",
		  "Error de descarga. El servidor no está listo para el proceso de descarga. Por favor vuelve a intentarlo más tarde.",
		  "다운로드 에러 서버를 이용할수 없는 상태이거나, 파일 확인에 실패 했습니다. 잠시후 다시 시도해주시기 바랍니다.",
		  "ダウンロードエラー サーバーが利用できないか、ファイルの確認に失敗しました。 後ほど再度お試しください。"
		},
		// 3 : TEXT_FIRST_POPUP
		{ "This game requires additional data (50 MB) to launch on your Phone. For faster download and no data charges, we recommend switching to a Wi-Fi connection.",
		  "Pour démarrer sur\u00a0votre téléphone, ce jeu nécessite des données supplémentaires (50 Mo).\u00a0Nous conseillons d'utiliser une connexion Wi-Fi pour un transfert plus rapide et sans frais." ,
		  "Per essere eseguito sul tuo cellulare questo gioco richiede alcuni dati aggiuntivi (50 MB). Per scaricare i dati piu velocemente e senza costi, ti consigliamo di passare a una connessione Wi-Fi." ,
		  "Für dieses Spiel werden zusätzliche Daten (50 MB) auf dem Handy benötigt. Um einen schellen Download zu gewährleisten und Datenkosten zu verhindern, wird eine WLAN-Verbindung empfohlen.",
		  "Este juego precisa datos adicionales (50 MB) para ejecutarse en este dispositivo. Para una descarga más rápida y evitar cargos de datos, recomendamos conectarse a una red Wi-Fi.",
		  "다운로드중에는 단말기의 전원을 제거하지 마십시요. \u3000X\u3000MB 다운로드중입니다.",
		  "" },
		// 4 : TEXT_SECOND_POPUP
		{ "What connexion would you like to use for downloading additional data (50MB)?",
		  "Quelle connexion souhaitez-vous utiliser pour télécharger les données supplémentaires (50 Mo) ?" ,
		  "Quale connessione desideri usare per scaricare i dati aggiuntivi (50 MB)?" ,
		  "Welche Verbindung möchten Sie zum Herunterladen der zusätzlichen Daten (50MB) verwenden?",
		  "¿Qué conexión quieres usar para descargar datos adicionales (50MB)?",
		  "What connexion would you like to use for downloading additional data (50MB)?",
		  "" },
		// 5 : TEXT_YES
		{ "Yes",
		  "Oui" ,
		  "Si" ,
		  "Ja",
		  "Si",
		  "네",
		  "はい" },
		// 6 : TEXT_NO
		{ "No",
		  "Non" ,
		  "No" ,
		  "Nein",
		  "No",
		  "아니오",
		  "いいえ" },
		// 7 : TEXT_EXIT
		{ "Exit",
		  "Quitter" ,
		  "Esci" ,
		  "Beenden",
		  "Salir",
		  "끝내기",
		  "終了" },
		// 8 : TEXT_CONTINUE
		{ "Continue",
		  "Continuer" ,
		  "Continua" ,
		  "Fortsetzen",
		  "Continuar",
		  "Continue",
		  "進む" },
		// 9 : TEXT_DOWNLOADING
		{ "Downloading...",
		  "Téléchargement en cours..." ,
		  "Scaricare..." ,
		  "Herunterladen...",
		  "Descargar...",
		  "전진한다",
		  "進む" },
		// 10 : TEXT_WIFI
		{ "Wi-Fi",
		  "Wi-Fi" ,
		  "Wi-Fi" ,
		  "Wi-Fi",
		  "Wi-Fi",
		  "Wi-Fi" },
		// 11 : TEXT_3G
		{ "3G/Edge/GPRS",
		  "3G/Edge/GPRS" ,
		  "3G/Edge/GPRS" ,
		  "3G/Edge/GPRS",
		  "3G/Edge/GPRS",
		  "3G/Edge/GPRS" },
		  // 12 : TEXT_FIRST_POPUP_NO_WIFI
		{ "This game requires additional data (50 MB) to launch on your phone. Please enable the Wifi connection in order to download it.",
		  "Ce jeu a besoin de données supplémentaires (50 Mo) pour démarrer sur ton mobile. Active la connexion Wifi pour le télécharger." ,
		  "Per essere eseguito sul tuo cellulare, questo gioco richiede alcuni dati aggiuntivi (50 MB). Attiva la connessione Wi-Fi per scaricarli." ,
		  "Damit dieses Spiel auf Ihrem Phone starten kann, benötigt es zusätzliche Daten (50 MB). Bitte aktivieren Sie die Wifi-Verbindung, um diese herunterzuladen.",
		  "Este juego necesita datos adicionales (50 MB) para iniciarse en tu teléfono. Por favor, activa la conexión Wi-Fi para descargarlos.",
		  "",
		  ""}
	};
	
	/**
	 * Built during construction with the no-argument Handler constructor, so it runs on the
	 * constructing thread. msg.what carries the new progress value; for example, a message with
	 * what 40 sets the bar to 40.
	 */
	private Handler progressDialogHandler = new Handler() {
	
        public void handleMessage(Message msg) {
            
        	// Progress messages may arrive before displayProgress has created the dialog, so they
        	// are ignored until then.
        	if ( progressDialog != null ) {
				
        		progressDialog.setProgress(msg.what);
			}
        }
    };
    
	/**
	 * Defaults to allowing mobile data. String.matches acts as whole-string equality here because
	 * the patterns contain no regex characters, and any unlisted language falls back to column 0,
	 * English.
	 */
	public DownloadActivity( AirplayActivity act , IResult cb ){
	
		activity = act;
		iResult = cb;
		useOnlyWiFi = false;
		
		Locale lc = Locale.getDefault();
		
		if ( lc.getLanguage().matches("fr")) {
		
			usedLang = 1;
		}
		else if ( lc.getLanguage().matches("it")) {
		
			usedLang = 2;
		}
		else if ( lc.getLanguage().matches("de")) {
		
			usedLang = 3;
		}
		else if ( lc.getLanguage().matches("es")) {
		
			usedLang = 4;
		}
		else if ( lc.getLanguage().matches("ko")) {
		
			usedLang = 5;
		}
		else if ( lc.getLanguage().matches("jp") ) {
		
			usedLang = 6;
		}
		else {
		
			usedLang = 0;
		}
	}
	
/**
 * Uses the same locale selection as the two-argument constructor; wifiOnly true limits downloading
 * to a Wi-Fi network.
 */
public DownloadActivity( AirplayActivity act , IResult cb , boolean wifiOnly ){
	
	activity = act;
	iResult = cb;
	useOnlyWiFi = wifiOnly;
	
	Locale lc = Locale.getDefault();
	
	if ( lc.getLanguage().matches("fr")) {
	
		usedLang = 1;
	}
	else if ( lc.getLanguage().matches("it")) {
	
		usedLang = 2;
	}
	else if ( lc.getLanguage().matches("de")) {
	
		usedLang = 3;
	}
	else if ( lc.getLanguage().matches("es")) {
	
		usedLang = 4;
	}
	else if ( lc.getLanguage().matches("ko")) {
	
		usedLang = 5;
	}
	else if ( lc.getLanguage().matches("jp") ) {
	
		usedLang = 6;
	}
	else {
	
		usedLang = 0;
	}
}
	
	/**
	 * The no-argument Handler constructor binds this to the constructing thread's Looper, so the
	 * constructor must run on a Looper thread such as the UI thread. Dialog callbacks on the
	 * worker threads post here so that each follow-up step runs on that thread.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
                case STOP_DOWNLOAD:
                	
                	// Sent by the Exit button and by the OK button of error messages.
                	iResult.onResult("", 0);
                	break;
                	
                case DL_QUESTION:
                	
                	displayDownloadQuestion();
                	break;
                	
                case CHECK_NETWORK:
                	
                	checkNetwork();
                	break;
                	
                case START_DOWNLOAD:
                	
                	// The activity's content is replaced before the progress dialog is shown over
                	// it.
                	BgView bgView = new BgView(activity);
                	bgView.invalidate();
                	activity.setContentView( bgView );
                	bgView.invalidate();
                	startDownload();
                	break;
            }
        }
    };
    
    private boolean resume = false;

    /**
     * Result -1 asks the download question again, and 0 or 4 are passed to the outer callback as
     * -1. Any other value shows an error dialog; for example, result 3 shows row 2, TEXT_DL_ERROR.
     */
    public void onResult( String message , int result ){
	
		// stopHandler exists once displayProgress has run, before the download thread starts;
		// message 0 dismisses the progress dialog before the result is acted on.
		if ( stopHandler != null ) {
		
			stopHandler.sendEmptyMessage(0);
		}
		
		Log.e( "DA" , "onResult " + result);
		
		if ( result == -1 ) {
		
			handler.sendEmptyMessage( DL_QUESTION );
		}
		else if ( result == 0 || result == 4 || result == -1 ) {

			if ( result == 0 || result == 4 ) {
				
				iResult.onResult("", -1);
			}
		}
		else {
		
			// displayMessage reads row result-1, so only values from 1 to 13 name an existing row.
			displayMessage( result );	
		}
	}
	
	/**
	 * testNetwork returns ConnectivityManager's type constant (0 for mobile, 1 for Wi-Fi) or -1
	 * when nothing is connected. Without the Wi-Fi restriction, no connection opens Wi-Fi settings
	 * and asks again, mobile asks which network to use, Wi-Fi starts the download, and any other
	 * type does nothing. With the restriction, every value except 1 opens settings and asks again.
	 */
	public void checkNetwork() {
	
		int ntType = testNetwork();
		
		if ( useOnlyWiFi == false ) {
			
			if ( ntType == -1 ) {
				
				// Settings are opened and the first question is posted at once, without waiting
				// for the settings result.
				startWifiManager();
				handler.sendEmptyMessage( DL_QUESTION );
			} 
			else if ( ntType == 0 ) {
			
				displayNetworkQuestion();
			}
			else {
				
				if ( ntType == 1 ) {
				
					handler.sendEmptyMessage( START_DOWNLOAD );
				}
			}
		}
		else {
			
			if ( ntType != 1 ) {
				
				startWifiManager();
				handler.sendEmptyMessage( DL_QUESTION );
			} 
			else {
				
				if ( ntType == 1 ) {
				
					handler.sendEmptyMessage( START_DOWNLOAD );
				}
			}
		}
	}
	
	/**
	 * The actual transfer begins inside displayProgress, once its handlers exist.
	 */
	private void startDownload() {
	
		displayProgress();
	}
	
	/**
	 * The thread is constructed and given top priority but not started here. Its isDownloaded()
	 * value is routed through onResult, and displayProgress starts the thread later.
	 */
	public void downloadFiles() {
	
		
		if ( !isStarted ) {
			
			isStarted = true;
			dmThread = new DownloadManagerThread( activity , this , progressDialogHandler );
			dmThread.setPriority(Thread.MAX_PRIORITY);
			
			onResult( "" , dmThread.isDownloaded() );
		}
	}
	
	/**
	 * Uses request code 1, unlike start3GManager, which opens operator settings without expecting
	 * a result.
	 */
	protected void startWifiManager() {
		
		Intent intent =  new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		activity.startActivityForResult(intent,1);
	}
	
	protected void start3GManager() {
		
		Intent intent =  new Intent(android.provider.Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
		activity.startActivity(intent);
	}
	
	protected int testNetwork() {
		
		ConnectivityManager conman = (ConnectivityManager) activity.getSystemService( Activity.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conman.getActiveNetworkInfo();
		
		// A network that is present but not connected also yields -1.
		if ( netInfo != null && netInfo.isConnected() ) {
		
			Log.e( "DM" , "network " + netInfo.getType() );
			return netInfo.getType();
		} 
		else {
		
			return -1;
		}
	}
	
	/**
	 * Column index into tabLocalizedStrings in the order English, French, Italian, German,
	 * Spanish, Korean, Japanese; set once by the constructor.
	 */
	private int usedLang = 0;
	
	/**
	 * Builds the dialog on a new thread with its own Looper, and Looper.loop keeps that thread
	 * alive to dispatch the dialog's events. The dialog cannot be cancelled, so OK is the only way
	 * out and it posts STOP_DOWNLOAD.
	 */
	public void displayMessage( final int result ) {
		
		new Thread(new Runnable() {
			
            public void run() {
            	
                Looper.prepare();
                alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle("");
				// For example, result 1 reads row 0, TEXT_NO_CONNECTION, in the chosen language.
				alertDialog.setMessage( tabLocalizedStrings[result-1][usedLang] );
				
				alertDialog.setCancelable( false);
				alertDialog.setButton( AlertDialog.BUTTON_POSITIVE , "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					handler.sendEmptyMessage( STOP_DOWNLOAD );
				} });
				alertDialog.show();
                Looper.loop();
            }
        }).start();
	}
	
	/**
	 * In Wi-Fi-only mode the message asks the user to enable Wi-Fi instead of recommending it.
	 * Exit posts STOP_DOWNLOAD and Continue posts CHECK_NETWORK, and each then dismisses
	 * questionDialog.
	 */
	public void displayDownloadQuestion(){
		
		Log.e( "DA" , "displayQuestion");
		
		new Thread(new Runnable() {
			
            public void run() {
            	
                Looper.prepare();
                
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("");
				
				if ( useOnlyWiFi == false ) { 	
				
					builder.setMessage( tabLocalizedStrings[ TEXT_FIRST_POPUP ][usedLang] );
				}
				else {
				
					builder.setMessage( tabLocalizedStrings[ TEXT_FIRST_POPUP_NO_WIFI ][usedLang] );
				}
				
				builder.setNegativeButton( tabLocalizedStrings[ TEXT_EXIT ][usedLang] , new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						handler.sendEmptyMessage(STOP_DOWNLOAD);
						questionDialog.dismiss();
					}
				});
				
				builder.setPositiveButton( tabLocalizedStrings[ TEXT_CONTINUE ][usedLang] , new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						handler.sendEmptyMessage( CHECK_NETWORK );
						questionDialog.dismiss();
					}
				});
				
				// Stored in the shared field so the button listeners, which run after this
				// assignment, can dismiss it.
				questionDialog = builder.create();
				questionDialog.setCancelable(false);
				questionDialog.show();
				
                Looper.loop();
            }
        }).start();
	}
	
	/**
	 * Reached only when the active network is mobile data. The 3G button starts the download on
	 * the current connection, while the Wi-Fi button checks the network again at click time.
	 */
	public void displayNetworkQuestion() {
		
		Log.e( "DA" , "displayQuestion");
		
		new Thread(new Runnable() {
			
            public void run() {
            	
                Looper.prepare();
                
				AlertDialog.Builder builder = new AlertDialog.Builder( activity );
				
				builder.setTitle("");
				
				builder.setMessage( tabLocalizedStrings[ TEXT_SECOND_POPUP ][usedLang] );
				
				builder.setNegativeButton( tabLocalizedStrings[ TEXT_3G ][usedLang] , new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						handler.sendEmptyMessage( START_DOWNLOAD );
						questionDialog.dismiss();
					}
				});
				
				builder.setPositiveButton( tabLocalizedStrings[TEXT_WIFI][usedLang],  new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					
						
						// If Wi-Fi is still not connected, settings open and the first question is
						// posted again. This branch does not dismiss questionDialog, and the new
						// question then assigns its own dialog to the field.
						if ( testNetwork() != 1 ) {
							
							startWifiManager();
							handler.sendEmptyMessage( DL_QUESTION );
						}
						else {
							
							handler.sendEmptyMessage( START_DOWNLOAD );
							questionDialog.dismiss();
						}
					}
				});
				
				builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
					
					// Because the dialog is not cancelable, this listener is how Back is handled.
					public boolean onKey(DialogInterface dialog , int keyCode, KeyEvent event) {
						
						// Back returns to the first question; any other key leaves this dialog
						// shown and is not consumed.
						if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
						
							handler.sendEmptyMessage( DL_QUESTION );
							questionDialog.dismiss();
							return true;
						}
						else {
							
							return false;
						}
					}
				});
				
				questionDialog = builder.create();
				
				questionDialog.setCancelable(false);
				questionDialog.show();
                Looper.loop();
            }
        }).start();
	}
	
	/**
	 * Null until displayProgress runs, which is why onResult checks it before posting. Any
	 * message, whatever its what, dismisses the progress dialog.
	 */
	private Handler stopHandler;
	
	/**
	 * Creates a non-cancelable horizontal progress dialog on a fresh Looper thread. Both handlers
	 * are created on that same thread before dmThread starts, so progress updates and the
	 * dismissal run where the dialog was created. Any exception during setup is logged, and the
	 * thread then ends without looping.
	 */
	public void displayProgress() {
	
		new Thread(new Runnable() {
			
            public void run() {
            	
            	try {

	                Looper.prepare();
	                progressDialog = new ProgressDialog( activity );
					progressDialog.setProgress( 0 );
					progressDialog.setCancelable( false );
					
					progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(  tabLocalizedStrings[ TEXT_DOWNLOADING ][usedLang] );
					progressDialog.show();
					
					stopHandler = new Handler() {
						
						public void handleMessage(Message msg) {
							
				            try {
				            			            	            
				            	// Exceptions from dismiss are logged and not rethrown, so a stop
				            	// message never ends this thread's loop.
				            	progressDialog.dismiss();
				            }
				            catch( Exception e ) {
				    			
				            	Log.e( "PD" , "handleMessage() " + e.toString());
				    		}
				        }
					};
					
					// Replaces the field with a handler on this thread. dmThread already holds the
					// instance passed in downloadFiles, so only code that reads the field
					// afterwards sees this one.
					progressDialogHandler = new Handler() {
					
				        public void handleMessage(Message msg) {
				            
				        	progressDialog.setProgress(msg.what);
				        }
				    };
					
					// Started only once stopHandler exists, so that the result always dismisses
					// the dialog.
					dmThread.start();
					// Keeps this thread alive to deliver dialog events and the progress and stop
					// messages.
					Looper.loop();
            	}
	        	catch( Exception e ) {
	    			
	        		Log.e( "PD" , "startHandler() " + e.toString());
	    		}
            }
        }).start();	
	}
}
