/*
 * Runs a single custom-popup session for one activity and one key, through a lazily created
 * singleton driven by the static entry points. Starting stores the activity and key and asks
 * PopupConfigLoader to download the config, registering this object for callbacks. When config
 * arrives, the first copy starts UserDialog and pushes the data to it, and later server copies are
 * pushed to the dialog that is already running. If the activity's window is hidden or the keyguard
 * is on, the listener is removed and a repeating DelayedCommand polls until the window is visible
 * again, then registers once more. Dialog events are forwarded to one static listener.
 */
package com.admixer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.Window;

import com.admixer.core.UserDialog;

import org.json.JSONObject;

public class CustomPopup implements PopupConfigLoader.PopupConfigListener, Command.OnCommandCompletedListener
{    
    final int MAX_CONFIG_COUNT = 2;
    
    /**
     * These tags are set on commands so that onCommandCompleted can tell a dialog-load result from
     * a visibility poll.
     */
    final int CID_LOAD_DIALOG = 1;
    final int CID_CHECK_ACTIVE = 2;
    
    /**
     * These event ids are mapped one to one onto CustomPopupListener callbacks in
     * handleDialogEvent.
     */
    static final int EVT_ID_STARTED = 1;
    static final int EVT_ID_WILL_SHOW = 2;
    static final int EVT_ID_SHOW = 3;
    static final int EVT_ID_WILL_CLOSE = 4;
    static final int EVT_ID_CLOSE = 5;
    static final int EVT_ID_NO_DIALOG = 6;

    static CustomPopup instance = null;
    /**
     * The listener is static and stop does not clear it, so it stays in place across sessions.
     */
    static CustomPopupListener dialogListener;
    boolean 	initialized;
    boolean 	isStarted;
    String		axKey;
    DelayedCommand delayCommand;
    JSONObject 	configData;
    //store context(activity)
    Activity mainActivity;
    
    private CustomPopup() {;}
    public static void startCustomPopup(Activity context,
    String axKey)
    {
        getInstance().initCustomPopup(context, axKey);
    }
    
    public static void stopCustomPopup(){
    	getInstance().stop();
    } 
    
    public static void checkPopupPage(Activity context, String pageName){
    	getInstance().checkPoint(context, pageName);
    } 
    
    public static void setCustomPopupListener(CustomPopupListener listener)
	{
    	dialogListener = listener;
	}
    
    static CustomPopup getInstance()
    {
        if(instance == null)
            instance = new CustomPopup();
        return instance;
    }
    
    /**
     * Calling stop first tears down any earlier session, including its dialog, config listener and
     * pending poll, before the new activity and key are stored.
     */
    void initCustomPopup(Activity context, String axKey)
    {
        stop();
        mainActivity = context;
        this.axKey = axKey;
        initialized = true;
        
        PopupConfigLoader.getInstance().init(
            context.getApplicationContext());        
        PopupConfigLoader.getInstance().startDownload(this.axKey, true, 5);        
        PopupConfigLoader.getInstance().addPopupConfigListener(this.axKey, this);
    }
    
    /**
     * Returns at once if no session was started. UserDialog is stopped only if checkStart had
     * started it.
     */
    void stop()
    {        
    	if(initialized == false) 
    		return;
    	
        if(isStarted)
        	UserDialog.stopUserDialog();        
        
        initialized = false;
        configData = null;
        isStarted = false;
        mainActivity = null;
        axKey = null;
        
        PopupConfigLoader.getInstance().removePopupConfigListener(this);
        if(delayCommand != null)
        {
            delayCommand.cancel();
            delayCommand = null;
        }
    }
    
    /**
     * Checks are passed to UserDialog only after the dialog has started. Before that they are
     * dropped.
     */
    void checkPoint(Activity context, String pointName)
    {
    	if(isStarted){
        	UserDialog.checkIssuePage(context, pointName);
    	}
    }
    
    /**
     * Any pending poll is cancelled first, so at most one DelayedCommand is held at a time. Its
     * completion comes back through onCommandCompleted with tag CID_CHECK_ACTIVE.
     */
    void startCheckActive()
    {
        stopCheckActive();
        try
        {
            delayCommand = new DelayedCommand(500);
                
            delayCommand.setOnCommandResult(this);
            delayCommand.setTag(CID_CHECK_ACTIVE);
            delayCommand.execute();
        }
        catch(Throwable tob)
        {
        	tob.printStackTrace();
        }
    }
    
    void stopCheckActive()
    {
        if(delayCommand == null)
            return;
        
        delayCommand.cancel();
        delayCommand = null;        
    }
    
    /**
     * Config is taken when none is held yet, or whenever it comes from the server. A non-server
     * config that arrives after one is already held is ignored.
     */
    @Override
    public void onPopupConfigReady(boolean fromServer)
    {
        if(configData == null || fromServer)
        {
        	configData = PopupConfigLoader.getInstance().getConfigData();
        	if(isStarted == false)
        	{
        		checkStart();
        	}
        	else
        	{
        		UserDialog.pushServerConfigData(configData);
        	}
        }        
    }
    
    @Override
    public void onPopupConfigFailed()
    {        
    }
    
    /**
     * The window counts as shown only if it is active and its decor view is shown. If it is not
     * shown, or the keyguard is on, config callbacks stop until handleCheckActive finds the window
     * visible again.
     */
    @Override
    public void onServerConfigLoaded()
    {
        final Window window = mainActivity.getWindow();
    	boolean isActive = window != null && window.isActive();
    	boolean isShown = isActive && window.getDecorView() != null && window.getDecorView().isShown();
        if(isShown == false || isKeyguardOn())
        {
            PopupConfigLoader.getInstance().removePopupConfigListener(this);
            startCheckActive();
        }
    }
    
    /**
     * Returns false when no activity is stored, for example after stop.
     */
    boolean isKeyguardOn()
    {
        if(mainActivity == null)
            return false;
        
        final KeyguardManager keyguardManager = 
            (KeyguardManager)mainActivity.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
    
    /**
     * Each poll either registers the listener again, once the window is shown and unlocked, or
     * schedules another poll. The polling continues until one of these happens or stopCheckActive
     * cancels it.
     */
    void handleCheckActive()
    {
    	final Window window = mainActivity.getWindow();
    	boolean isActive = window != null && window.isActive();
    	boolean isShown = isActive && window.getDecorView() != null && window.getDecorView().isShown();
        if(isShown && !isKeyguardOn())
        {
            PopupConfigLoader.getInstance().addPopupConfigListener(axKey, this);
        }
        else
        {
        	startCheckActive();
        }
    }
    
    @Override
    public void onCommandCompleted(Command command)
    {
        switch(command.getTag())
        {
        case CID_LOAD_DIALOG:
            if(command.getErrorCode() == Command.ERR_SUCCESS)
            	checkStart();
            
            break;
        case CID_CHECK_ACTIVE:
            handleCheckActive();
            break;
        }
    }
    
    /**
     * Does nothing until config data exists. UserDialog is started at most once per session, and
     * the current config is pushed to it right after it starts.
     */
    void checkStart(){
    	if(configData == null) return;
    	if(isStarted == false)
    	{
    		UserDialog.startUserDialog(mainActivity, axKey, this);
    		isStarted = true;
    		UserDialog.pushServerConfigData(configData);
    	}
    }
    
    /**
     * Events are dropped when no listener is set. SHOW, WILL_CLOSE and CLOSE call toString on
     * param, so they expect a non-null value. WILL_SHOW casts param to String.
     */
    public void handleDialogEvent(Integer eventID, Object param) 
	{
		if(dialogListener == null)
			return;
		
		switch(eventID)
		{
 		case EVT_ID_STARTED:
			dialogListener.onStartedCustomPopup();
			break;
			
   		case EVT_ID_WILL_SHOW:
   			dialogListener.onWillShowCustomPopup((String)param);
			break;
			
		case EVT_ID_SHOW:
			dialogListener.onShowCustomPopup(param.toString());
			break;
			
		case EVT_ID_WILL_CLOSE:
			dialogListener.onWillCloseCustomPopup(param.toString());
			break;
			
		case EVT_ID_CLOSE:
			dialogListener.onCloseCustomPopup(param.toString());
			break;
			
		case EVT_ID_NO_DIALOG:
			dialogListener.onHasNoCustomPopup();
			break;
		}
	}
}
