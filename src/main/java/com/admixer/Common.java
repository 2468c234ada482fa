/*
 * Holds shared constants and static helpers for the ad module. These cover the server endpoints,
 * the ad shape ids and package flags, and the default timeouts in milliseconds. The helpers build
 * local file paths under the app's private files directory and read device, network and carrier
 * details. They also keep the advertising id and its limit flag as static state, which is read and
 * written only through synchronized accessors.
 */
package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.Random;

public class Common 
{

	 public static final String SDK_VERSION = "1.4.7";
	//default config
    public static final String 	MODULE_VERSION 					= "0.624";    			//* android module version    
    public static final String  GA_CODE							= "6e61736d65646961";
    
	//set to false for publish   
	public static final boolean IS_TEST_SERVER = false;

	/**
	 * These endpoint fields are mutable, so a change to one also changes the local file name that
	 * the path helpers below derive from its last path segment.
	 */
	public static String SERVER_CONFIG_URL = "http://dispatch.adnetwork.example:10606/AxDispatch";
	public static String SERVER_LOG_URL = "http://adn.adnetwork.example/log";
	public static String POPUP_CONFIG_URL = "http://custom.adnetwork.example:10616/AxCustomPopup";
	public static String AP_AD_GA_URL = "http://adn.adnetwork.example/ga";
		
	//for publish & debug
	public static String HOUSE_AD_IMPRESS_URL = "http://impress.adnetwork.example:10202/AxImpress";
	public static String HOUSE_AD_CLICK_URL = "http://click.adnetwork.example:10505/AxClick";    
	public static String AP_AD_REQUEST_URL= "http://adn.adnetwork.example:10303/view";
	public static String AP_AD_NCPI_REQUEST_URL= "http://adn.adnetwork.example:10303/view_ex";
	
	 //ad shape ids
    public static final String AD_SHAPE_ID_BANNER    		= "1";
    public static final String AD_SHAPE_ID_INTERSTITIAL     = "2";
    public static final String AD_SHAPE_ID_HALF				= "3";
	
	public static final String NEW_PACKAGE_FLAG 			= "0";
	public static final String ADD_PACKAGE_FLAG				= "1";
	public static final String DEL_PACKAGE_FLAG				= "2";

    public static String[] blockList = {
        "com.sec.webbrowserminiapp"
    };

    public static String[] exceptPackageList = {"com.admixer.core ", "com.admixer"};

	/**
	 * Every local path in this class starts from this directory, which is the app's internal files
	 * directory plus "/admixer".
	 */
	public static String getBasePath(Context ct)
	{
        String filepath = ct.getFilesDir().getAbsolutePath() + "/admixer";
        return filepath;
	}
	
	/**
	 * Takes the text after the URL's last '/' as the file name. For example, a URL ending in
	 * "/AxDispatch" gives "<files>/admixer/AxDispatch".
	 */
	public static String getLocalServerConfigPath(Context ct)
	{
        String configpath = SERVER_CONFIG_URL.substring(SERVER_CONFIG_URL.lastIndexOf('/')+1);
        String filepath = getBasePath(ct) + "/" + configpath;
        return filepath;
	}
	
	public static String getLocalPopupConfigPath(Context ct)
	{
        String configpath = POPUP_CONFIG_URL.substring(POPUP_CONFIG_URL.lastIndexOf('/')+1);
        String filepath = getBasePath(ct) + "/" + configpath;
        return filepath;
	}
	
	public static String getDefAdBasePath(Context ct)
	{
        String filepath = getBasePath(ct) + "/AdImage";
        return filepath;
	}
	
	/**
	 * Keeps only the last path segment of the remote path. If remotepath has no '/', lastIndexOf
	 * returns -1, so substring(0) keeps the whole string. Two remote paths with the same final
	 * segment map to the same local file.
	 */
	public static String getDefAdFilename(Context ct, String remotepath)
	{
        String adimgpath = remotepath.substring(remotepath.lastIndexOf('/')+1);
        String filepath = getBasePath(ct) + "/AdImage/" + adimgpath;
        return filepath;
	}
	

        
    /**
     * All four defaults are in milliseconds, so 5 * 60 * 1000 = 300000 ms, or five minutes.
     */
    public static int DEFAULT_RELOAD_CONFIG_TIME 						= 5 * 60 * 1000;             //5 minute
    public static int DEFAULT_POPUP_CONFIG_TIME 						= 1 * 60 * 1000;             //1 minute
    public static int DEFAULT_INTERSTITIAL_TIMEOUT							= 20 * 1000;			
    public static int DEFAULT_HALF_TIMEOUT							= 20 * 1000;			

    /**
     * Spaces become underscores, so a model such as "Galaxy S" is reported as "Galaxy_S".
     */
    public static String getDeviceModel()
    {
    	return android.os.Build.MODEL.replace(" ", "_");
    }
    
    /**
     * Returns true only when Build.BRAND is exactly "generic", and the comparison is
     * case-sensitive.
     */
    public static boolean isEmulator() 
    {
        boolean ret = android.os.Build.BRAND.equals("generic");
        return ret;
    }
    
    public static String getOSVersion()
    {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public static String PLATFORM = "android";
    public static String SDK = "android";
    
	/**
	 * These three values are static state. androidAdId and adIdLimited are read and written only
	 * through the synchronized accessors below.
	 */
	static String androidAdId;
	static boolean adIdLimited;
	static String udid = null;

	/**
	 * Builds a string of size characters, each drawn from 62 symbols. An index of 0 to 9 maps to a
	 * digit, 10 to 35 maps to 'A' to 'Z', and 36 to 61 maps to 'a' to 'z'. For example, index 40
	 * becomes 40 - 36 = 4, which is 'e'. The Random is seeded with the current time in
	 * milliseconds, so two calls in the same millisecond with the same size return the same
	 * string. A size of zero or less returns "".
	 */
	static String generateRandomCODE(int size)
	{
		int ID_SIZE = size;                            // 아이디 사이즈
		// INTERVAL is 0, so it adds nothing to the character arithmetic below.
		int NUM_OF_CHARS = 62;                              // 문자 종류 = 10+26+26 = 62개
		int MIN='0', INTERVAL = 0;                          // 아스키 코드 이용

		StringBuffer      id = new StringBuffer();
		long              now = new Date().getTime();       // 현재 시간을 이용한 시드를 만듭니다.
		Random            r = new Random(now);

		int index = 0;

		for(int x=0;x<ID_SIZE;x++)
		{
			index = r.nextInt(NUM_OF_CHARS);            // 0 ~ (NUM_OF_CHARS-1) 까지 정수를 램덤하게 반환합니다.

			if(index < 10)
			{
				id.append((char)(MIN+INTERVAL+index));
			} // 0-9
			else if(10 <= index && index < 36)
			{
				index -= 10;
				id.append((char)('A'+INTERVAL+index));
			} // A-Z
			else
			{
				index -= (10+26);
				id.append((char)('a'+INTERVAL+index));
			} // a-z
		}
		return id.toString();
	}

	/**
	 * The result is "-" when there is no active network, when the network is neither Wi-Fi nor
	 * mobile, or when it is not connected or connecting. Any exception, such as the
	 * SecurityException thrown without the network-state permission, yields "permission".
	 */
	public static String getNetworkType(Context context)
	{
		String network = "-";
		try {
			ConnectivityManager connect = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connect.getActiveNetworkInfo();
			if (activeNetwork != null) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
						&& activeNetwork.isConnectedOrConnecting())
					network = "WIFI";
				else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
						&& activeNetwork.isConnectedOrConnecting())
					network = "3G"; // 3G
			}
		} catch (Exception e) {
			network = "permission";
		}
		return network;
	}
	 
	public synchronized static void setAndroidAdId(String id)
	{
		androidAdId = id;
	}
	
	/**
	 * The context parameter is not used. The method returns whatever setAndroidAdId last stored,
	 * which is null until the first call.
	 */
	public synchronized static String getAndroidAdId(Context ctx)
	{
		return androidAdId;
	}
	
	public synchronized static void setAdIdLimited(boolean enabled)
	{
		adIdLimited = enabled;
	}
	
	public synchronized static boolean getAdIdLimited()
	{
		return adIdLimited;
	}
	
	/**
	 * A null context returns an empty string before any system service is touched. Otherwise a
	 * null operator name is turned into "" and then URL-encoded through JSONCommand.
	 */
	public static String getCarrier(Context ctx)
	{
		if(ctx == null)
			return "";
		
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tm.getNetworkOperatorName();
        if(carrier == null)
        	carrier = "";
        return JSONCommand.encodeUrl(carrier);
	}
	
	/**
	 * Unlike getCarrier, this method does not check ctx for null before it dereferences it.
	 */
	public static String getPacakageName(Context ctx)
	{
        String pkg = ctx.getApplicationContext().getPackageName();
        if(pkg == null)
        	pkg = "";
        return JSONCommand.encodeUrl(pkg);
	}

}
