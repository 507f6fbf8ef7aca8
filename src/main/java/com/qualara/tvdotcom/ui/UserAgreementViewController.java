/*
 * Shows the terms of service from a bundled raw resource with agree and decline buttons, and
 * routes the user's choice to the handler. Agreeing calls userAgreesToTerms, while declining or
 * pressing back quits the app. The view is built once in createNewView, which reads the text
 * synchronously into a TextView before setting the content view. It has no header, no ad, no zone
 * and no data refresh.
 */
package com.qualara.tvdotcom.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.qualara.tvdotcom.R;

import java.io.InputStream;

public class UserAgreementViewController extends BaseViewController implements View.OnClickListener {

	@Override
	protected void _performInit() {
		
	}

	@Override
	protected void _performRelease() {
		

	}

	@Override
	protected void createNewView(Configuration c) {
		// Guarded so that a later call keeps the existing view and does not log another page view.
		if (getView() == null) {
			View userAgreement = View.inflate(handler.getContext(), R.layout.user_agreement, null);
			userAgreement.findViewById( R.id.agree_btn ).setOnClickListener( this );
			userAgreement.findViewById( R.id.decline_btn ).setOnClickListener( this );
			setupTextView((TextView)userAgreement.findViewById(R.id.textview));
			// Both the button bar and the text area are made visible explicitly, so they show even
			// if the layout starts them hidden.
			userAgreement.findViewById( R.id.agreement_buttons ).setVisibility( View.VISIBLE );
			userAgreement.findViewById( R.id.agreement_text_view ).setVisibility( View.VISIBLE );
			setContentView( userAgreement );
			
			FlurryAgent.onPageView();
		}

	}

	public void hide() {
		super.hide();
	}

	@Override
	protected void refreshData() {
		

	}

	@Override
	public String getZone() {
		return null;
	}

	@Override
	public boolean isContentStatic() {
		// Reported as not static, so ViewControllerFactory hands out each pooled instance only
		// once.
		return false;
	}

	@Override
	public void onClick( final View v ) {
		// Any other view id is ignored.
		switch (v.getId()) {
			case R.id.agree_btn: // User agrees to EULA
				handler.userAgreesToTerms();
				break;
				
			case R.id.decline_btn: // User does not agree
				handler.quitApp();
				break;
		}
	}
	
	
	private void setupWebView(final WebView inWebview) {
		WebViewClient webClient = new WebViewClient() {
			@Override
			public void onPageFinished( WebView view, String url ) {
				super.onPageFinished( view, url );
				handler.hideLoading();
				
						getView().findViewById( R.id.agreement_buttons )
								 .setVisibility( View.VISIBLE );		
						getView().findViewById( R.id.agreement_text_view )
								 .setVisibility( View.VISIBLE );			
			}
			
			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
				super.onReceivedError( view, errorCode, description, failingUrl );
				AlertDialog.Builder builder = new AlertDialog.Builder( handler.getContext() );
				builder.setMessage( R.string.agreement_load_failure )
					   .setCancelable( false )
					   .setPositiveButton( "Quit", new DialogInterface.OnClickListener() {
						public void onClick( final DialogInterface dialog, final int id ) {
							handler.quitApp();
						}
					   } );
				builder.create().show();
			}
		};
		inWebview.setWebViewClient( webClient );
		inWebview.loadUrl( "http://agreement.example/hosted/eua.txt" );
		
		handler.showLoading( false );
	}
	
	
	private void setupTextView(TextView tv) {
		final Context ctx = handler.getContext();
		InputStream is = ctx.getResources().openRawResource(R.raw.terms_of_service);
		// The text accumulates in a 64 KB array filled by 4 KB reads. Since one read never exceeds
		// 4 KB, a single doubling always makes enough room.
		byte[] textBuffer = new byte[1024 * 64];
		byte[] buffer = new byte[1024 * 4];
		int bread;
		int total = 0;
		int totalBuffUsed = 0;
		try {
			while ((bread = is.read(buffer)) != -1) {
				total += bread;
				if (totalBuffUsed + bread > textBuffer.length) {
					byte[] newTextBuffer = new byte[textBuffer.length * 2];
					System.arraycopy(textBuffer, 0, newTextBuffer, 0, totalBuffUsed);
					textBuffer = newTextBuffer;
					System.arraycopy(buffer, 0, textBuffer, totalBuffUsed, bread);
					totalBuffUsed += bread;
				} else {
					System.arraycopy(buffer, 0, textBuffer, totalBuffUsed, bread);
					totalBuffUsed += bread;
				}
			}
			
			// Bytes are decoded with the platform default charset. Carriage returns are removed so
			// that CRLF line endings show as single newlines.
			String tosText = new String(textBuffer, 0, totalBuffUsed);
			tosText = tosText.replace("\r", "");
			tv.setText(tosText);
		} catch (Exception e) {
			// A read failure is only logged, and the TextView keeps whatever text it had.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean handleBack() {
		// Returns true for back handling, paired with onBack, which quits the app rather than
		// dismissing the agreement.
		return true;
	}

	@Override
	public void onBack() {
		handler.quitApp();
	}

	@Override
	public boolean supportsHeader() {
		return false;
	}

	@Override
	public boolean supportsAd() {
		return false;
	}

}
