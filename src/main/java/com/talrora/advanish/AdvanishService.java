/*
 * Watches which apps are in the foreground and cuts mobile data or Wi-Fi while any app chosen in
 * AdVanishMain is there, then restores the connection once none is. Each start command runs one
 * pass on a background task, which first schedules an Alarm00 broadcast two seconds ahead; that
 * receiver starts the service again, so passes repeat about every two seconds. A pass reads the
 * selection list and the shared exit flag through AdVanishMain, while the service's own flags
 * record whether Wi-Fi or mobile data was cut. Mobile data is switched through hidden platform
 * methods found by reflection, with one fallback between two routes.
 */
package com.talrora.advanish;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdvanishService extends  Service {
   Intent inten;

   public static final String  SELAPP_NAME = "selectedapp";
   /**
    * Set by onCreate and by each onStartCommand, and cleared in onDestroy, so isInstanceCreated
    * reports whether a service object is live.
    */
   static Service instance = null;
    static String constdelimiter = "&&&&";
    /**
     * Holds the foreground process names from the latest pass; each branch that reads it clears
     * and refills it first.
     */
    private static  List <String > processNameList = new ArrayList <String> ();

    public static boolean isInstanceCreated() {
    	return instance != null;
   }

   public IBinder onBind(Intent arg0) {
	return binder;
   }

    public void onCreate() {
    	instance = this;
    }

    public int onStartCommand(Intent intent, int flags, int startid) {
    	   instance = this;
    	
    	try{
    	// The next pass is scheduled inside this task, so if the task never runs, this start
    	// schedules no later pass.
    	new DoBackgroundTask().execute(new URL[0]);
    	}catch(Exception e){
    		
    	}
	// START_STICKY asks the system to recreate the service after it is killed, which calls
	// onStartCommand again and restarts the pass chain even if no alarm is pending.
	return START_STICKY;
    	}
    
    private Method setMobileDataEnabledMethod = null;
    @SuppressWarnings("ConstantConditions")
    private void doSomethingRepeatedly() {
    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
    	ConnectivityManager conMgr = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);

    	// First branch: some connection is up or coming up. On a device without mobile networks
    	// stateOf gives null, both mobile tests fail, and only the Wi-Fi tests can enter here.
    	if ((stateOf(conMgr, ConnectivityManager.TYPE_MOBILE) == State.CONNECTED) ||
    			(stateOf(conMgr, ConnectivityManager.TYPE_MOBILE) == State.CONNECTING) ||
    			(conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == State.CONNECTING) ||
    			(conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == State.CONNECTED))	
    	{
    			processNameList.clear();

    		{
    			int i =0;
    		for (i=0;i<runningAppProcessInfo.size();i++){
              	RunningAppProcessInfo it = runningAppProcessInfo.get(i);
              	// Only processes at foreground importance count, and the match below is exact
              	// string equality with package names, so a process whose name differs from its
              	// package is not matched.
              	if(it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
              	{
              		processNameList.add(it.processName);
              	}
              }
    		
    		for (i=0; i<AdVanishMain.getSelPackInfoList().size();i++)   
                		if(processNameList.contains(AdVanishMain.getSelPackInfoList().get(i).getPackageName()))	
                		{
                			// Recorded before cutting so the second branch knows a connection must
                			// come back once the app leaves the foreground.
                			AdVanishMain.setHaveToTurnOnAtExitOfApp(true);
                			// Mobile data takes priority over Wi-Fi: if mobile is up, only mobile
                			// is cut and the search stops.
                			if ((stateOf(conMgr, ConnectivityManager.TYPE_MOBILE) == State.CONNECTED)
                					|| (stateOf(conMgr, ConnectivityManager.TYPE_MOBILE) == State.CONNECTING)) {
                				
                				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
 	                    		// GINGERBREAD is API 9, so API 10 and up use the
 	                    		// ConnectivityManager route and set havetoSetNetworkOn, while API
 	                    		// 9 and below use the telephony route and leave that flag unset.
 	                    		if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD){
 	                    			setMobileDataEnabledGingerplus(this, false);
 	                    			havetoSetNetworkOn = true;
 	                    		}
 	                    		else {
 	                    			switchMobileDataEnabledGingerLess(this, false);
 	                                }  
                				
                				break;
                			} else {
                				// Only Wi-Fi is up here, and there is no break, so each further
                				// foreground match disables it again.
                				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                		     	wifiManager.setWifiEnabled(false);
                		     	wifiIsDisabled = true;
                			}
                		}//end if = selappname
    		}//if connected
    			return ;
    		}
          
    		else if (((stateOf(conMgr, ConnectivityManager.TYPE_MOBILE) == State.DISCONNECTED) || (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == State.DISCONNECTED))  && (AdVanishMain.isHaveToTurnOnAtExitOfApp())) {
    		// Second branch runs only after a cut was recorded and mobile or Wi-Fi reports
    		// DISCONNECTED; a null mobile state never matches, so a Wi-Fi-only device relies on
    		// the Wi-Fi test.
    		processNameList.clear();
    		{
    			int i =0;
    			boolean haveToEnable = true;
    		for (i=0;i<runningAppProcessInfo.size();i++){
              	RunningAppProcessInfo it = runningAppProcessInfo.get(i);
              	if(it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
              	{
              		processNameList.add(it.processName);
              	}
              }
   
    		for (i=0; i<AdVanishMain.getSelPackInfoList().size();i++)
                		if(processNameList.contains(AdVanishMain.getSelPackInfoList().get(i).getPackageName()))	
                		{
                			haveToEnable = false;
                			break;
                		}
    			
    			// While any selected app is still in the foreground, the connection stays cut
    			// until a later pass.
    			if (haveToEnable != true)
    				return;
    			
    			// Wi-Fi is restored only when it was the one cut and no mobile cut is pending.
    			// Otherwise mobile data is switched on. Either way the flag is cleared, so a
    			// connection that the user turns off later stays off.
    			if ((wifiIsDisabled == true) && (havetoSetNetworkOn == false))
    			{
    				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                 	wifiManager.setWifiEnabled(true);
                 	wifiIsDisabled = false;
                 	AdVanishMain.setHaveToTurnOnAtExitOfApp(false);
    			}
    			else
    			{
                    AdVanishMain.setHaveToTurnOnAtExitOfApp(false);
                    // For example, after mobile data was cut on API 10 or higher,
                    // havetoSetNetworkOn is true, so this branch runs even if Wi-Fi was also
                    // marked cut, and only mobile data is switched back on.
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD){
                    	setMobileDataEnabledGingerplus(this, true);
                    	havetoSetNetworkOn = false;
                    }
                    else {
                    		switchMobileDataEnabledGingerLess(this, true);
                }
    			}
    		}
          }// if disconnected
    	else
    		return;
    	}

    /** The state of a network type, or null on a device without it, such as a Wi-Fi-only tablet. */
    private static State stateOf(ConnectivityManager conMgr, int networkType) {
        NetworkInfo info = conMgr.getNetworkInfo(networkType);
        return info == null ? null : info.getState();
    }
    
    /**
     * Both flags live only as long as this service object, so a recreated service starts with both
     * false.
     */
    private boolean wifiIsDisabled = false;
    private boolean havetoSetNetworkOn = false;


    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @SuppressWarnings("unchecked")
    private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
        try {
            ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Resolves the runtime class of the manager, then reads its private mService field to
            // reach the object that carries setMobileDataEnabled(boolean).
            Class iConnectivityManagerClass = Class.forName(conman.getClass().getName());
            Field iConnectivityManagerField = iConnectivityManagerClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            iConnectivityManager = iConnectivityManagerField.get(conman);
            iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones; if the method is missing, NoSuchMethodException is thrown and ignored.
            setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            // Reflection failures are ignored silently; only an exception thrown by the invoked
            // method itself leads to the telephony fallback.
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (SecurityException e) {

        } catch (IllegalArgumentException e) {

        } catch (ClassNotFoundException e) {

        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        } catch (NoSuchMethodException e) {

        } catch (InvocationTargetException e) {
            // justonce is shared with the telephony route and cleared before the first fallback. So
            // the two routes call each other at most once per service instance and cannot recurse
            // back and forth.
            if (justonce) {
                justonce= false;
                switchMobileDataEnabledGingerLess(context, enabled);
            }
        }
    }
    /**
     * Holds the object last read from mService; it is fetched again on every call.
     */
    Object iConnectivityManager  = null;


    @SuppressWarnings("unchecked")
    private void switchMobileDataEnabledGingerLess(Context cont, boolean flag)
    {

        TelephonyManager telephonyService = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);

        Class telephonyManagerClass = null;
        try {
            telephonyManagerClass = Class.forName(telephonyService.getClass().getName());
        } catch (ClassNotFoundException e) {
        }

        try {
            // Calls the hidden getITelephony method on TelephonyManager, then the disable or
            // enable method on the returned object, chosen by flag: false disables, true enables.
            Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);

            Object ITelephonyStub = getITelephonyMethod.invoke(telephonyService);
            Class ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());

            Method dataConnSwitchmethod;


            if (!flag)
                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");

            else
                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");

            dataConnSwitchmethod.setAccessible(true);
            dataConnSwitchmethod.invoke(ITelephonyStub);}
            catch (SecurityException e) {

        } catch (IllegalArgumentException e) {

        } catch(InvocationTargetException e)
        {if (justonce) {
            justonce = false;
            setMobileDataEnabledGingerplus(cont, flag);
            }
        }
        catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        }

    }
    private boolean justonce= true;

    protected void onPostExecute(Long result) {
    	stopSelf();
    	}

    /**
     * Returned by onBind, so a client in the same process can reach the service object through
     * getService.
     */
    public class MyBinder extends Binder {
    	AdvanishService getService() { 
            return AdvanishService.this;
        }
    }
    public class DoBackgroundTask extends AsyncTask <URL, Integer, Long> { 

    	@Override
		protected Long doInBackground(URL... urls) {
			// The loop body returns after its first pass; repetition comes from the alarm, which
			// restarts the service and runs a new task.
			Long linter = 0L;
    	long result = 0;
		while(true){
			
			try{
		 
			Calendar cal = Calendar.getInstance();    
		      cal.setTimeInMillis(System.currentTimeMillis());
			Intent activate = new Intent(getApplicationContext(), Alarm00.class);
		      // Request code 0 with the same explicit Intent gives a matching PendingIntent on
		      // each pass, so cancel removes the alarm set by the previous pass before a new one
		      // is set.
		      PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, activate, 0);   
		      AlarmManager alarams = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		      try {alarams.cancel(alarmIntent);} catch (Exception e) {};
		      // RTC_WAKEUP wakes the device at a wall-clock time. A pass at time t schedules the
		      // next one at t + 2000 ms before its own check runs, so a check that throws still
		      // leaves the next alarm set.
		      try{alarams.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (2000), alarmIntent);
		      doSomethingRepeatedly();
		      }catch(Exception e){
		      break;}
			}catch (Exception e) {break;}
			return linter;
			
		}
		return result;
        }

    }
    private final IBinder binder = new MyBinder();
}
