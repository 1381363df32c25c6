/*
 * Shows a terminal's service end date: onCreate binds the text views, and loadServiceInfo reads
 * the "terminalid" extra and looks up the expire string in GlobalState.userTerminalInfoCache. It
 * then reformats that string and writes it after the terminal name.
 */
package com.selravan.kidsys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.TerminalUtils;

public class ServiceRenewActivity extends AutoLoginActivity implements
				View.OnClickListener {
	
	TextView titleView;
	TextView serviceTextView;
	private String terminalId;

	private void initViews() {
		this.titleView = (TextView) findViewById(R.id.title_bar_name);
		this.titleView.setText("服务续费");
		
		this.serviceTextView = (TextView) findViewById(R.id.ServiceText);
	}
	
	/**
	 * The cache entry for terminalId is dereferenced directly, so it must exist. A dashed value in
	 * YYYY-MM-DD form has its first two dashes replaced by the year and month characters and the
	 * day character appended; a value without a dash is shown unchanged.
	 */
	public void loadServiceInfo(){
		terminalId = this.getIntent().getStringExtra("terminalid");
		Logger.getGroupLogger().logInfo(terminalId);
		String expire = GlobalState.userTerminalInfoCache.get(terminalId).expire;
		if(expire.indexOf("-") != -1){
			expire = expire.replaceFirst("-","年").replaceFirst("-", "月").concat("日");
		}
		this.serviceTextView.setText(TerminalUtils.terminalName(terminalId)
				+ "的服务截至" + expire);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicerenew);
		this.initViews();
		this.loadServiceInfo();
	}

}
