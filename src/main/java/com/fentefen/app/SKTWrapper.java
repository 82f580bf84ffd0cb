/*
 * Binds once to the service behind IArmService, calls executeArm with AID and turns the returned
 * code into a callback or an error dialog. startSKT binds through runService; the connection's
 * onServiceConnected makes the call, passes the code to messageSKT and then unbinds through
 * releaseService. A code of 1 reports -1 through IResult at once. Any other code shows a message
 * picked from the errorCode and errorMessage tables, and the dialog's OK button reports 0.
 */
package com.fentefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.skt.arm.aidl.IArmService;

import java.util.Locale;

public class SKTWrapper {
	
private Activity activity;
private IResult iResult;

private IArmService service;
private String AID = "YOUR_APP_ID";
private ArmServiceConnection armCon;
private boolean isStarted = false;

/**
 * Each code's index selects the errorMessage row with the same index; 0xFFFFFFFF, which equals -1
 * as an int, is the last entry and also the fallback row.
 */
private int[] errorCode = new int[] {0xF0000004, 0xF0000008, 0xF000000E, 
		0xF0000009, 0xF000000A, 0xF000000C, 0xF000000D, 0xF0000011, 
		0xF0000012, 0xF0000013, 0xF0000014, 0xFFFFFFFF};

/**
 * Column 0 is English; column 1 is the Korean text shown when the default locale's language is ko.
 */
private String[][] errorMessage = new String[][]{ 
{ "License issuance has been failed due to temporary malfunctions. Please try it again later. (04)", 
	"일시적인 장애로 라이선스 발급에 실패 하였습니다. 잠시 후에 다시 시도해 주십시오.(04)"}, 
{ "License issuance has been failed due to temporary malfunctions. Please try it again later. (04)", 
	"일시적인 장애로 라이선스 발급에 실패 하였습니다. 잠시 후에 다시 시도해 주십시오.(08)"}, 
{ "License issuance has been failed due to temporary malfunctions. Please try it again later. (0E)", 
	"일시적인 장애로 라이선스 발급에 실패 하였습니다. 잠시 후에 다시 시도해 주십시오.(0E)"}, 
{ "Purchase history confirmation has been failed. Please contact the customer center. (09)", 
	"상품 구매내역 확인에 실패하였습니다. 자세한 사항은 고객센터로 문의 바랍니다.(09)"}, 
{"This device has not been registered to the T store. "
+ "Please use it again after registering to the T store.", 
"Tstore 미 가입된 단말입니다. 가입 후 이용을 해주시기 바랍니다.(0A)"}, 
{ "License issuance has been failed due to temporary malfunctions. Please try it again later. (0C)", 
	"일시적인 장애로 라이선스 발급에 실패 하였습니다. 잠시후에 다시 시도해 주십시오.(0C)"}, 
{ "We cannot identify the application license information. Please contact the customer center. (0D)", 
	"어플리케이션의 라이선스 정보 확인이 불가능합니다. 자세한 사항은 고객센터로 문의 바랍니다.(0D)"}, 
{ "We cannot check the cell phone number. Check USIM card and its status (11).", 
	"핸드폰 번호를 확인 할 수 없습니다. USIM 장착여부 확인 및 USIM 잠금이 된 경우 해제를 해 주시기 바랍니다. (11)"}, 
{ "We cannot check the application information. Please contact the customer center. (12)", 
	"어플리케이션의 정보 확인이 불가능 합니다. 자세한 사항은 고객센터로 문의 바랍니다.(12)"}, 
{ "Data communication from your cell phone does not work. Please check your cell phone data communication status. (13)", 
	"핸드폰에서 데이타통신(3G, WIFI)이 되고 있지 않습니다. 핸드폰의 데이터 통신 설정부분을 확인 후 "
	+ "재 실행을 해 주십시오. (13)"}, 
{ "You do not have the T-store program. Please re-start after installing the T-store program.", 
	"Tstore 전용프로그램이 설치 되어 있지 않습니다. Tstore 전용프로그램을 설치하신 후 재 실행을 해 주십시오. (14)"}, 
{"Unexpected error.", 
"예상치 못한 오류."}
};


public SKTWrapper(Activity activity, IResult iResult) {
	this.activity = activity;
	this.iResult = iResult;
}

/**
 * isStarted makes only the first call bind. If binding fails, messageSKT(-1) matches the last code
 * and shows the generic error.
 */
public void startSKT()
{
	if(!isStarted)
	{
		isStarted = true;
		if(runService())
		{
			return;
		}
		else
		{
			resMsg = "";
			messageSKT(-1);
		}
	}
}

 /**
  * Returns true only when a new binding was requested. If armCon already exists or bindService
  * fails, any connection is released and false is returned.
  */
 private boolean runService()
 {
	 try
	 {
		 if(armCon == null)
		 {
			 armCon = new ArmServiceConnection();
			 
			 if(activity.bindService(new Intent(IArmService.class.getName()), armCon, Context.BIND_AUTO_CREATE)) {
				 return true;
			 }
		 }
	 } 
	 catch(Exception e) 
	 {
		 e.printStackTrace(); 
	 }
	 releaseService();
	 return false;
 }
 
 /**
  * Clears both fields so a later connection callback can't use a service that is no longer bound.
  */
 private void releaseService()
 {
	 if(armCon != null)
	 {
		 activity.unbindService(armCon);
		 armCon = null;
		 service = null;
	 }
 }
 
 private String resMsg;
 
 /**
  * Success (1) is reported directly. Other codes need a dialog, which is built on a new thread
  * that prepares its own Looper, because AlertDialog needs a Looper on the thread that creates it.
  */
 public void messageSKT(final int result)
 {
	 if (result != 1) 
	 {
		 new Thread(new Runnable()
		 {
			 public void run(){
		         int localLag = 0;
		         
		         if (Locale.getDefault().getLanguage().matches("ko")) {
		             localLag = 1;
		         }
		         
		         String errorMsg = errorMessage[11][localLag];
		         int i = 0;
		         
		         // Example: 0xF000000A matches index 4, the unregistered-device row; an unknown
		         // code keeps the row-11 default.
		         for (i = 0; i < errorCode.length; i++) {
		             if (errorCode[i] == result) {
		                 errorMsg = errorMessage[i][localLag];
		                 break;
		             }
		         }
		         
		         Looper.prepare();
		         
		         AlertDialog dlg = new AlertDialog.Builder(activity).create();
		         dlg.setTitle("Error");
		         dlg.setMessage(errorMsg);

		         dlg.setCancelable(false);
		         
		         dlg.setButton("OK", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int which) {
		            	 iResult.onResult("", 0);
		             }
		         });

		         dlg.show();
		         
		         // The loop runs dialog events for this thread and blocks it from here on, since
		         // nothing in this class quits the looper.
		         Looper.loop();
		     }
		 }).start();
	 } 
	 else if(result == 1)
	 {
		 iResult.onResult("", -1);
	 }
 }
	
/**
 * An inner class, so it reads and clears the outer wrapper's service field.
 */
class ArmServiceConnection implements ServiceConnection {

@Override
public void onServiceConnected(ComponentName name, IBinder binder) {
	if (SKTWrapper.this.service == null) {
		SKTWrapper.this.service = IArmService.Stub.asInterface(binder);
	}
	
	try 
	{
		// Exactly one call is made per binding; the result goes to messageSKT before the binding
		// is released.
		int res = service.executeArm(AID);
		messageSKT(res);
		resMsg = "\u00b0\u00e1\u00b0\u00fa\u00c4\u00da\u00b5\u013a="+Integer.toHexString(res);
		 
	} 
	catch(Exception e) 
	{
			// Any failure is handled as code -1, which shows the generic message, and the service
			// is unbound.
			messageSKT(0xFFFFFFFF);
			e.printStackTrace();
			releaseService();
			return;
	}
	releaseService();
}

@Override
public void onServiceDisconnected(ComponentName arg0) {
	SKTWrapper.this.service = null;
	}
}	
}
