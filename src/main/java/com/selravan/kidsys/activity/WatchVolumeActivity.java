/*
 * Shows and sets a watch's ring and call volume as levels 0, 1 and 2, drawn on 0–100 seek bars at
 * 0, 50 and 100. onCreate seeds the levels from GlobalState.terminalConfigCache or defaults them
 * to 2, draws the bars, and asks the server for the terminal's config while a wait dialog shows.
 * The handler dismisses the dialog on every message. A config reply (1005) refreshes the cache,
 * the copy saved in ConfigPrefs and both bars, and a set reply (1071) copies the current levels
 * into the cached config when there is one. Each finished drag snaps the bar to a level and sends
 * both levels in one request.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.SetWatchVolumeParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.view.CircleImageView;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;

/**
 * Of the seek-bar callbacks, only onStartTrackingTouch and onStopTrackingTouch do any work.
 */
public class WatchVolumeActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	private WaitDialog waitDialog;
	private TextView titleText;
	private ImageView leftIcon;
	private CircleImageView terminalIcon;
	private TextView terminalNameText;
	private SeekBar ringSeekBar;
	private SeekBar callSeekBar;
	/**
	 * Levels 0 to 2; sendVolume sends these, not the bar positions, and the handler copies them
	 * into the cache.
	 */
	private int ringVol;
	private int callVol;
	/**
	 * Bar progress at touch-down, compared with the release position in onStopTrackingTouch to
	 * measure the drag.
	 */
	private int ringTrackStart;
	private int callTrackStart;
	private String terminalId;

	private void initTitleBar() {
		titleText = (TextView) findViewById(R.id.title_bar_title_tv);
		leftIcon = (ImageView) findViewById(R.id.title_bar_left_iv);
		terminalIcon = (CircleImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalNameText = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		titleText.setText(R.string.watch_volume);
		titleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		terminalNameText.setVisibility(View.VISIBLE);
		terminalNameText.setText(TerminalUtils.terminalName(terminalId));
		terminalIcon.setVisibility(View.VISIBLE);
		Bitmap icon = TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId));
		terminalIcon.setImageBitmap(icon);
		leftIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * When the result code is nonzero, the message is dropped without a toast once the dialog
	 * closes; only a null payload shows the no-connection toast.
	 */
	private ResultHandler handler = new ResultHandler() {
		public void handleMessage(Message msg) {
			waitDialog.dismiss();
			String data = (String) msg.obj;
			if (data != null) {
				int result_code = NetworkHelper.getResultCode(data);
				if (result_code == 0) {
					switch (msg.what) {
					case 1005:
						// 终端配置参数
						String result = (String) msg.obj;
						int code = NetworkHelper.getResultCode(result);
						if (code == 0) {
							// The parsed config replaces the field and the shared cache entry, and
							// is saved as Gson JSON under "TerminalConfigParams" followed by the
							// user terminal id.
							terminalConfig = NetworkHelper.parseResult(TerminalConfigResult.class, result);
							GlobalState.terminalConfigCache.put(terminalId, terminalConfig);
							ConfigPrefs.putString2(getApplicationContext(), "TerminalConfigParams"
									+ TerminalUtils.userTerminalIdOf(terminalId), (new Gson()).toJson(terminalConfig));

							// The server's levels overwrite whatever the user set on the bars
							// while the request was pending.
							ringVol = terminalConfig.ring_vol;
							callVol = terminalConfig.call_vol;
							if (ringVol == 0) {
								ringSeekBar.setProgress(0);
							} else {
								if (ringVol == 1) {
									ringSeekBar.setProgress(50);
								} else {
									ringSeekBar.setProgress(100);
								}
							}

							if (callVol == 0) {
								callSeekBar.setProgress(0);
							} else {
								if (callVol == 1) {
									callSeekBar.setProgress(50);
								} else {
									callSeekBar.setProgress(100);
								}
							}
						} else {
							ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
						}
						break;
					case 1071:
						// volume was set on the watch
						ToastUtil.showShort(getApplicationContext(), "Success");
						// The cache entry for terminalId may be missing. The config reply
						// (1005) stores one, but the set request can be answered first if the
						// config fetch has not yet returned.
						TerminalConfigResult cached = GlobalState.terminalConfigCache.get(terminalId);
						if (cached != null) {
							cached.call_vol = callVol;
							cached.ring_vol = ringVol;
						}
						break;
					default:
						break;
					}
				}
			} else {
				ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
			}

		};
	};

	/**
	 * Last config seen, either from the cache at start or from a 1005 reply; it is null for a
	 * terminal that has not been fetched yet.
	 */
	TerminalConfigResult terminalConfig;

	/**
	 * Each call shows the dialog again, and the handler closes it when the set reply arrives.
	 */
	private void sendVolume(int ring, int call) {

		SetWatchVolumeParams setVol = new SetWatchVolumeParams(GlobalState.userKey,
				GlobalState.userId, terminalId, ring, call);
		waitDialog.show();
		NetworkHelper.requestIfEnabled(handler, setVol, getApplicationContext());
	}

	private void initSeekBars() {
		ringSeekBar = (SeekBar) findViewById(R.id.ring_progress);
		callSeekBar = (SeekBar) findViewById(R.id.call_progress);
		ringSeekBar.setMax(100);
		callSeekBar.setMax(100);
		// Level 0 maps to 0, level 1 to 50, and any other value to 100, the same mapping the 1005
		// reply uses.
		if (ringVol == 0) {
			ringSeekBar.setProgress(0);
		} else {
			if (ringVol == 1) {
				ringSeekBar.setProgress(50);
			} else {
				ringSeekBar.setProgress(100);
			}
		}

		if (callVol == 0) {
			callSeekBar.setProgress(0);
		} else {
			if (callVol == 1) {
				callSeekBar.setProgress(50);
			} else {
				callSeekBar.setProgress(100);
			}
		}

		ringSeekBar.setOnSeekBarChangeListener(this);
		callSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watchvol_activity);
		terminalId = getIntent().getStringExtra("terminalid");
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		waitDialog.show();
		// With no cached config both levels start at 2, so the bars show full until the 1005 reply
		// arrives.
		terminalConfig = GlobalState.terminalConfigCache.get(terminalId);
		if (terminalConfig == null) {
			ringVol = 2;
			callVol = 2;
		} else {
			ringVol = terminalConfig.ring_vol;
			callVol = terminalConfig.call_vol;
		}
		initTitleBar();
		initSeekBars();
		TerminalConfigParams tParams = new TerminalConfigParams(GlobalState.userKey, terminalId);
		// The dialog shown above stays open until the handler gets this reply.
		NetworkHelper.requestIfEnabled(handler, tParams, this);
	}

	/**
	 * A drag takes effect only on release, so intermediate progress is ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.ring_progress:
			// Each bar keeps its own start, so each drag is measured against the bar that was
			// touched.
			ringTrackStart = seekBar.getProgress();
			break;
		case R.id.call_progress:
			callTrackStart = seekBar.getProgress();
			break;

		default:
			break;
		}

	}

	/**
	 * Example for the ring bar at level 2 starting at 100: a release at 30 drops 70, which is over
	 * 60, so the level becomes 0; a release at 70 drops 30, which gives 1; a release at 97 drops
	 * 3, which is at most 5, so it stays at 2. From level 1 at 50, any drag beyond 5 in either
	 * direction moves one step, to 0 or 2.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		int id = seekBar.getId();
		int progress = seekBar.getProgress();
		Logger.getGroupLogger().logInfo(ringTrackStart);
		Logger.getGroupLogger().logInfo(progress);
		// Snap the bar to one of three levels (0, 50, 100) from the current level and the drag distance
		switch (id) {
		case R.id.ring_progress:
			if (ringVol == 2 && ringTrackStart - progress > 60) {
				ringVol = 0;
				ringSeekBar.setProgress(0);
			} else {
				if (ringVol == 2 && (ringTrackStart - progress) <= 5) {
					ringVol = 2;
					ringSeekBar.setProgress(100);
				} else {
					if (ringVol == 2 && (ringTrackStart - progress) > 5) {
						ringVol = 1;
						ringSeekBar.setProgress(50);
					} else {
						// Level 1 holds only when the drag stays within 5 in both directions.
						if (ringVol == 1 && (progress - ringTrackStart) <= 5 && (ringTrackStart - progress) <= 5) {
							ringVol = 1;
							ringSeekBar.setProgress(50);
						} else {
							if (ringVol == 1 && (ringTrackStart - progress) > 5) {
								ringVol = 0;
								ringSeekBar.setProgress(0);
							} else {
								if (ringVol == 1 && (progress - ringTrackStart) > 5) {
									ringVol = 2;
									ringSeekBar.setProgress(100);
								} else {
									// From level 0, a drag up of more than 60 gives 2, at most 5
									// stays at 0, and 6 to 60 gives 1.
									if (ringVol == 0 && (progress - ringTrackStart) > 60) {
										ringVol = 2;
										ringSeekBar.setProgress(100);
									} else {
										if (ringVol == 0 && (progress - ringTrackStart) <= 5) {
											ringVol = 0;
											ringSeekBar.setProgress(0);
										} else {
											if (ringVol == 0 && (progress - ringTrackStart) <= 60) {
												ringVol = 1;
												ringSeekBar.setProgress(50);

											}
										}
									}
								}
							}
						}
					}
				}
			}

			break;
		// The call bar uses the same thresholds, branching on callVol and callTrackStart.
		case R.id.call_progress:
			if (callVol == 2 && callTrackStart - progress > 60) {
				callVol = 0;
				callSeekBar.setProgress(0);
			} else {
				if (callVol == 2 && (callTrackStart - progress) <= 5) {
					callVol = 2;
					callSeekBar.setProgress(100);
				} else {
					if (callVol == 2 && (callTrackStart - progress) > 5) {
						callVol = 1;
						callSeekBar.setProgress(50);
					} else {
						if (callVol == 1 && (progress - callTrackStart) <= 5 && (callTrackStart - progress) <= 5) {
							callVol = 1;
							callSeekBar.setProgress(50);
						} else {
							if (callVol == 1 && (callTrackStart - progress) > 5) {
								callVol = 0;
								callSeekBar.setProgress(0);
							} else {
								if (callVol == 1 && (progress - callTrackStart) > 5) {
									callVol = 2;
									callSeekBar.setProgress(100);
								} else {
									if (callVol == 0 && (progress - callTrackStart) > 60) {
										callVol = 2;
										callSeekBar.setProgress(100);
									} else {
										if (callVol == 0 && (progress - callTrackStart) <= 5) {
											callVol = 0;
											callSeekBar.setProgress(0);
										} else {
											if (callVol == 0 && (progress - callTrackStart) <= 60) {
												callVol = 1;
												callSeekBar.setProgress(50);

											}
										}
									}
								}
							}
						}
					}
				}
			}
			break;

		default:
			break;
		}
		// Both levels are sent on every release, even when neither level changed.
		sendVolume(ringVol, callVol);
	}
}
