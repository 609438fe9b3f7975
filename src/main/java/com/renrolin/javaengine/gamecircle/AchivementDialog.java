/*
 * A dialog with no title bar and no dimming shows an achievement title and description on a
 * rounded background. OK and Close both dismiss it, and tapping the terms text opens a web page
 * through the owning activity. The constructor stores the texts, and onCreate binds the views and
 * fills them in when the dialog is created.
 */
package com.renrolin.javaengine.gamecircle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renrolin.javaengine.R;

public class AchivementDialog extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Typed as Activity rather than Context, because the terms click needs runOnUiThread and
	 * startActivity.
	 */
	private Activity mContext;
	private Button mButtonOk;
	private Button mButtonClose;
	private TextView mtvTitle;
	private TextView mtvDescription;
	private TextView mtvTerms;
	
	private String mTitle;
	private String mDescription;
		
    public AchivementDialog(Activity context, String title, String description) {
        super(context);
        mContext = context;
        // The Android window requires requestFeature to be called before setContentView, so this
        // call has to come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        setContentView(R.layout.dialog_achivement_amzn);
        mTitle = title;
        mDescription = description;
        // The back key cancels the dialog, but a tap outside it does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Views exist only after setContentView, so they are looked up here. They are then filled
    	// from the texts the constructor stored.
    	mButtonOk = findViewById(R.id.btn_Ok);
    	mButtonClose = findViewById(R.id.btn_Close);
    	mtvTitle = findViewById(R.id.txt_header);
    	mtvDescription = findViewById(R.id.txt_description);
    	mtvTerms = findViewById(R.id.txt_terms);
    	
    	mButtonOk.setOnClickListener(this);
    	mButtonClose.setOnClickListener(this);
    	mtvTerms.setOnClickListener(this);
    	
    	mtvTitle.setText(mTitle);
    	mtvDescription.setText(mDescription);
    	
    }
    
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_Ok) {
			dismiss();
		} else if (view.getId() == R.id.btn_Close) {
			dismiss();
		} else if (view.getId() == R.id.txt_terms) {
			// An ACTION_VIEW intent with a URI lets the system pick the app that opens the page.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://amazon.com/gamecircle-coins-four"));
					mContext.startActivity(intent);
				}
			});
			
		}
	}


}
