/*
 * Runs a guarded install of a bundled asset: a button click checks device model, battery, free
 * space and firmware number, then copies the asset to a fixed path on one thread and verifies its
 * CRC32 on a second. The two worker threads are chained through the handler. The copy thread posts
 * a done message, and the handler then starts the checking thread, whose result message updates
 * the screen. Battery level and charging state are shared with a broadcast receiver that is
 * registered only while the activity is resumed.
 */
package com.ralnemex.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

///////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Zii Updater
///////////////////////////////////////////////////////////////////////////////////////////////////////////
public class Main extends Activity 
{

	/**
	 * CRC32 value the copied file must have for the install to count as successful.
	 */
	private static final long CORRECT_CRC_VALUE = 451117219;
	private static final int MSG_CHECK_SUCCESS = 7;
	private static final int MSG_CHECK_FAIL = 3;
	private static final String CORRECT_MODEL = "ZiiO Shenbi";
	private static final int MSG_POST_COPY_DONE = 5;
	/**
	 * Highest firmware number accepted; also decides which message a failed version check shows.
	 */
	private static final int TARGETED_FW = 20101;
	Button btCopy = null;
	Button btQuit = null;
	AssetManager mAM = null;
	ProgressBar pb = null;
	TextView pText = null;
	TextView pWording = null;
	RelativeLayout rl = null;
	Thread	mChecking = null;
	Thread  mCopy = null;
	/**
	 * Stays zero until the first battery broadcast arrives, so an early click fails the battery
	 * check.
	 */
	int		mCurrentBatLevel = 0;
	/**
	 * Filled in by checkVersion and read afterwards to pick the failure message.
	 */
	int		nCurrentFw = 0;
	boolean mIsCharging = false;
	//
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) 
			{
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Converts the raw level to a percentage; for example, level 50 with scale 200
				// gives 25.
				mCurrentBatLevel = level * 100 / scale;
				// Only the CHARGING status sets the flag; full, discharging or unknown all count
				// as not charging.
				int nBatStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				if ( nBatStatus == BatteryManager.BATTERY_STATUS_CHARGING )
					mIsCharging = true;
				else
					mIsCharging = false;
			}
		}
	};
	/**
	 * Receives worker-thread messages on the thread that created the activity, so the view changes
	 * below happen there.
	 */
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == MSG_POST_COPY_DONE)
			{
				Log.w("ZiiUpdate", "Checking Start");
				// The check starts only after the copy has posted its done message, so the CRC is
				// computed over the finished file.
				mChecking.start();
			}
			else if(msg.what == MSG_CHECK_SUCCESS)
			{
		       	pb.setPadding(0, 0, 0, 0);
		        pWording.setPadding(10, 0, 0, 0);
		        pWording.setTextSize(15);
		        pWording.setText(R.string.Wording_finish);
		        pb.setVisibility(View.GONE);
		        btCopy.setEnabled(true);
    			btCopy.setText(R.string.close);
			}
			else if(msg.what == MSG_CHECK_FAIL)
			{
		       	pb.setPadding(0, 0, 0, 0);
		        pWording.setPadding(10, 0, 0, 0);
		        pWording.setTextSize(15);
		        pWording.setText(R.string.Wording_crc_failed);
				
				// A file that fails the check is removed so it is not left at the install path.
				File mFile = new File("/home/Firmware/Installer_android.pzp");
				mFile.delete();
				
		        pb.setVisibility(View.GONE);
		        btCopy.setEnabled(true);
		        btCopy.setText(R.string.close);
			}
		}
	};
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  Method: Override inherited onCreate for initializing the activity.
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		//
		setTitle(getResources().getString(R.string.app_name) + " " + getCurrentVersionName());

		
		// If that other package is present, the dialog offers its uninstall screen or closes this
		// activity; the view setup below runs either way.
		if(IsApplicationInstalled())
		{
			AlertDialog.Builder aDlgBuilder = new AlertDialog.Builder(Main.this);
			String appName = getResources().getString(R.string.app_name);
			aDlgBuilder.setMessage( getResources().getString(R.string.found_message, appName, appName, appName) );
			aDlgBuilder.setTitle(appName);
			aDlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
			{
		        public void onClick(DialogInterface dialog, int which) 
		        {
		        	    Intent i = new Intent(Intent.ACTION_DELETE);
		        	    i.setData(Uri.parse("package:com.ralnemex.update1328"));
		        	    startActivity(i);
		        }
		    });
			
			aDlgBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			{
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {
		        	Main.this.finish();
		        }
		    });
			
			aDlgBuilder.show();
		}
		
		mAM = getAssets();
		
		btCopy = findViewById(R.id.Button01);
        pb = findViewById(R.id.progress_icon);
        pWording = findViewById(R.id.wording_text);
        pb.setVisibility(View.GONE);
        rl = findViewById(R.id.rel_layout);
        pb.setPadding(0, 0, 0, 0);
        pWording.setPadding(10, 0, 0, 0);
        pWording.setTextSize(15);
        
        btQuit = findViewById(R.id.ButtonQuit);
        btQuit.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(final View v) 
			{
					finish();
			}
		});
        
        btCopy.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(final View v) 
			{
				outer: 
				{
					// The button text doubles as state: the start text runs the checks, and any
					// other text (close, after a result) finishes the activity.
					if ( btCopy.getText().equals(getResources().getString(R.string.start)) )
					{
						btQuit.setVisibility(View.GONE);
						// Checks run in order, and the first failure switches the button to close,
						// shows its message and leaves the block through break outer.
						if ( checkModel() == false )
						{
			    			btCopy.setText(R.string.close);	
							pWording.setText(R.string.Wording_model);
							break outer;
						}
						if ( checkBattery() == false )
						{
			    			btCopy.setText(R.string.close);	
							pWording.setText(R.string.Wording_battery);
							break outer;
						}
						if ( checkSpace() == false )
						{
			    			btCopy.setText(R.string.close);	
							pWording.setText(R.string.Wording_space);
							break outer;
						}
						if ( checkVersion() == false )
						{
			    			btCopy.setText(R.string.close);	
			    			// A failed version check above the target shows the version message;
			    			// anything below the accepted range shows the model message.
			    			if ( nCurrentFw > TARGETED_FW )
			    				pWording.setText(R.string.Wording_version);
			    			else
			    				pWording.setText(R.string.Wording_model);
							break outer;
						}
						
						// New thread objects are built on each run because a Thread can be started
						// only once.
						createNewThreads();
						pb.setVisibility(View.VISIBLE);
						pb.setPadding(0, 55, 210, 0);
						pWording.setPadding(10, 50, 0, 0);
						pWording.setText(R.string.Wording_installing);
						pWording.setTextSize(20);
						// Stays disabled until the handler re-enables it with a success or failure
						// result.
						btCopy.setEnabled(false);
						mCopy.start();
					}
					else
					{
						finish();		    		
					}
				}	
			}
		});		
	}
	
	// Check if the older updater package is installed
	private boolean IsApplicationInstalled() 
	{ 
	    // Initialize the manager
	    final List<PackageInfo> packs = this.getPackageManager().getInstalledPackages(0); 
	    // Search for the application
	    for(int i = 0; i < packs.size(); i++) 
	    { 
	        final PackageInfo p = packs.get(i); 
	        if (p.packageName.equals("com.ralnemex.update1328")) 
	        { 
	            // Application is found ! 
	            return true; 
	        } 
	    } 
	    return false; 
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  Hook to update version name
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String getCurrentVersionName()
	{
       PackageManager manager = getPackageManager();
       String packageName = getPackageName();
       // If the lookup fails this stays null, and the title then ends in the text "null".
       String myVersionName = null; // indicate not retrieved.
       try 
       {
           PackageInfo info = manager.getPackageInfo(packageName, 0);
           myVersionName = info.versionName; 
       } 
       catch(PackageManager.NameNotFoundException e) 
       {
       }
       return myVersionName;		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// listening battery state changes
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		unregisterReceiver(mBatteryInfoReceiver);
	}
	
	
	public boolean checkBattery()
	{
		// At 25 or above the check passes and at 15 or below it fails; from 16 to 24 it passes
		// only while charging (for example, 20 and charging gives true).
		if ( mCurrentBatLevel >=25 )
			return true;
		else
		{
			if ( mCurrentBatLevel <= 15 )
				return false;
			else
			{
				if(mIsCharging)
				{
					return true;
				}
				else
					return false;
			}
		}
	}
	
	public boolean checkVersion()
	{
		String strOS = Build.DISPLAY;
		// Joins the characters at index 1, 3 to 4 and 6 to 7 of the display string; for example,
		// "X1.01.01" gives "1" + "01" + "01" = 10101.
		String number_OS = strOS.substring(1, 2) + strOS.substring(3, 5) + strOS.substring(6, 8);
		nCurrentFw = Integer.parseInt(number_OS);
		// Accepted range is 10027 to 20101 inclusive.
		if ((nCurrentFw >= 10027) && (nCurrentFw <= TARGETED_FW) )
			return true;
		else 
			return false;
	}
	
	public boolean checkModel()
	{
		if ( Build.MODEL.equals(CORRECT_MODEL) )
			return true;
		else 
			return false;
	}
	public boolean checkSpace()
	{
		String storagePath = "/home/Firmware";	
		final StatFs stat = new StatFs(storagePath);
		final long blockSize = stat.getBlockSize();
		final long count = stat.getBlockCount();
		final long block = stat.getAvailableBlocks();
		// Requires more than 104857600 bytes (100 MiB) available; the product uses long values, so
		// large volumes do not overflow.
		if ( (block * blockSize) > (100 * 1024 * 1024) )
			return true;
		else
			return false;
	}
	
	public void createNewThreads()
	{
		mCopy = new Thread()
		{
			public void run()
			{
   				// Any earlier file is deleted before the asset is written to the same path.
   				File mFile = new File("/home/Firmware/Installer_android.pzp");
   				if ( mFile.exists() )
   					mFile.delete();
				CopyFile("data", "/home/Firmware/Installer_android.pzp");
				// Posted whether or not the copy succeeded; the CRC check then decides the
				// outcome.
				handler.sendMessage(handler.obtainMessage(MSG_POST_COPY_DONE, 0, 0));
			}
		};
		
		mChecking = new Thread()
		{
			public void run()
			{
				if(CRCCheckFile("/home/Firmware/Installer_android.pzp"))
					handler.sendMessage(handler.obtainMessage(MSG_CHECK_SUCCESS, 0, 0));
				else
				{
					handler.sendMessage(handler.obtainMessage(MSG_CHECK_FAIL, 0, 0));
				}
			   
			}
		};
	}
	
	
	public boolean CRCCheckFile(String srcPath)
	{
		long CRCVal = GetCRC(srcPath);
		Log.w("Zii Update", "CRCVal ="+ CRCVal);
		if (CRCVal == CORRECT_CRC_VALUE)
			return true;
		else
			return false;
	}
	
	
	public long GetCRC(String srcPath)
	{
	     // Stays -1 when opening or reading fails, which never matches the expected value, so the
	     // check reports failure.
	     long retVal = -1;
	     try
	     {
	          FileInputStream file = new FileInputStream(srcPath);
	          CheckedInputStream check = new CheckedInputStream(file, new CRC32());
	          BufferedInputStream in = new BufferedInputStream(check);
	          while (in.read() != -1 ) ;
	          in.close();
	          // CRC32 yields an unsigned 32-bit value held in a long.
	          retVal = check.getChecksum().getValue();
	     }
	     catch (Exception e)
	     {
	     }
	     return retVal;
	}

	public void CopyFile(String srcPath, String dstPath)
	{
		
		try 
		{
			InputStream in = mAM.open(srcPath);
			OutputStream out = new FileOutputStream(dstPath);

			// Copies in 1 KiB chunks until read returns -1 at the end of the asset.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} 
		catch (Exception e) 
		{
			// Errors are only printed, and the partly written file is left for the CRC check to
			// reject.
			e.printStackTrace();
		}

	}
}
