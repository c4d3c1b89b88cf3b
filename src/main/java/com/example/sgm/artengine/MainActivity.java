package com.example.sgm.artengine;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Random;

/**
 * Writes four user-entered values plus four fixed bytes to an NfcV tag each time one is presented
 * while this activity is in the foreground.
 */
public class MainActivity extends Activity implements NfcvListener, View.OnClickListener {
    byte dataArray[];
    byte pageBuffer[];

	NfcAdapter mNfcAdapter;
	 private String[][] mTechLists;
	 PendingIntent pendingIntent;
	 IntentFilter intentFilterArray[];
	 Tag tag;
	 NfcV mTag;
	 NfcvEvent event;
	 LinearLayout	mLinearLayout;
	 
	 Button bt_randomize;
	 EditText  IPhi,IP1,IP2,IPLo;
	 
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //init the UI elements
        IPhi    = findViewById(R.id.textIPHi);
        IP1     = findViewById(R.id.textIP1);
        IP2     = findViewById(R.id.textIP2);
        IPLo    = findViewById(R.id.textIPL); 
        mLinearLayout = findViewById(R.id.linearLayout_focus); 
        
        bt_randomize = findViewById(R.id.bt_randomize); 
        bt_randomize.setOnClickListener(this);
        //initial random value

        IPhi.setText("2");

		Random r = new Random(); // Random number generator			
		// nextInt(250) gives 0 to 249, so each field fits in one unsigned byte.
		IP1.setText(String.valueOf(r.nextInt(250)));
		IP2.setText(String.valueOf(r.nextInt(250)));
		IPLo.setText(String.valueOf(r.nextInt(250)));     	
        
		        
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFilterArray = new IntentFilter[] { ndef, };
		// SINGLE_TOP sends the tag intent to this running instance through onNewIntent instead of
		// starting a new activity.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		mTechLists = new String[][] { new String[] { NfcV.class.getName() } };
		// event.receiveNfcv() starts the same write as a presented tag.
		event = new NfcvEvent(this);
		event.addNfcvListener(this);

    }
    
    @Override
    public void onPause(){
        super.onPause();  
        // getDefaultAdapter returns null on devices without NFC, so both dispatch calls are
        // guarded. Foreground dispatch must be disabled before onPause finishes.
        if (mNfcAdapter != null) 
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume(){
        super.onResume(); 
    	//clear focus on the edit boxes
        IPhi.clearFocus();
        mLinearLayout.requestFocus();

        // With null filters and tech lists, every discovered tag is delivered to this activity
        // while it is resumed.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null,
				null);

    }      

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public void onNewIntent(Intent intent) {
		tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// NfcV.get returns null when the tag does not support NfcV. Any exception from the write
		// is caught in doInBackground.
		mTag = NfcV.get(tag);
		new DownloadData().execute();
	}
	
	@Override
	public void NfcvReceived(NfcvEvent event) {
    	// The event contents are ignored; this starts the same write as a tag intent.
    	new DownloadData().execute();
	}
	
    @Override
    public void onClick(View v) {
    	//pick new random values
		Random r = new Random(); // Random number generator			
		IP1.setText(String.valueOf(r.nextInt(250)));
		IP2.setText(String.valueOf(r.nextInt(250)));
		IPLo.setText(String.valueOf(r.nextInt(250)));     
    	
    }    
    
	public class DownloadData extends AsyncTask<Void, Void, Integer> {
	     byte data[];
		/**
		 * The dialog is built with the activity context when the task is created. It is shown on
		 * the UI thread in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(MainActivity.this);
				
		@Override
		protected void onPreExecute() {
			//init the progress dialog
			this.dialog.setMessage("Loading");
			this.dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{			
		
		Log.i("SGMDEBUG", "1");
		int startAddress=0;
    	int BlocksToWrite=2;
		try {
    		   data = new byte[8];
    			
    			   // The cast keeps the low 8 bits, so 200 is stored as -56 (bit pattern 0xC8) and
    			   // 300 as 44. Text that is not an integer throws NumberFormatException, which is
    			   // handled below.
    			   data[0] = (byte)Integer.parseInt(IPhi.getText().toString());
    			   data[1] = (byte)Integer.parseInt(IP1.getText().toString());
    			   data[2] = (byte)Integer.parseInt(IP2.getText().toString());
    			   data[3] = (byte)Integer.parseInt(IPLo.getText().toString());
    			   data[4] = (byte)0xff;
    			   data[5] = 0x00;
    			   data[6] = 0;
    			   data[7] = 0;
    		   Log.i("SGMDEBUG", "2");
	   
   		    // data is replaced by whatever WriteMemory returns. Eight bytes are sent with
   		    // BlocksToWrite = 2, so change both together.
   		    data  = NfcVHelper.WriteMemory(startAddress, data, BlocksToWrite,mTag);
   		    
    		Log.i("SGMDEBUG", "3");

		} catch (Exception e) {

    		Log.i("SGMDEBUG", "1");

	        // On any failure data becomes two 0xFF bytes, so the task returns 1.
	        data = new byte[]{(byte) 0xFF,(byte) 0xFF};
		}

		// The tag answers a single 0x00 for each block written: 0 is success, 1 failure.
		return Arrays.equals(data, new byte[BlocksToWrite]) ? 0 : 1;
		}//end doInBackground

		@Override
		protected void onPostExecute(Integer result)
		{
			this.dialog.dismiss();
			if (result != 0) {
				// The fields keep their values, so the same tag can be presented again.
				Toast.makeText(MainActivity.this, "Write failed", Toast.LENGTH_SHORT).show();
				return;
			}
			Random r = new Random(); // Random number generator			
    		// The three fields get new values after every written tag, so the next tag
    		// receives different values. IPhi keeps its value.
    		IP1.setText(String.valueOf(r.nextInt(250)));
    		IP2.setText(String.valueOf(r.nextInt(250)));
    		IPLo.setText(String.valueOf(r.nextInt(250)));			
		}

	}
}
