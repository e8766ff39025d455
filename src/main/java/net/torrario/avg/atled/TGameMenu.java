/*
 * Builds and drives the Android options menu of the game activity, casting the stored context to
 * Avg in every method. initialize adds the items once, under fixed ids, with debug and Twitter
 * entries only when their flags are set. Before each showing, onPrepareOptionsMenu recomputes each
 * item's visibility and enabled state from the game phase, title menu mode, memory-mode flag and
 * any overlays on screen. onOptionsItemSelected then dispatches by id to other Avg components or
 * to dialogs built here. The visible and isDialog flags are shared with those dialogs so that
 * visible stays true until the menu, or a dialog it opened, is dismissed.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class TGameMenu {
	private static final String MenuCaptionSave = "セーブ";
	private static final String MenuCaptionLoad = "ロード";
	private static final String MenuCaptionConfig = "環境設定";
	private static final String MenuCaptionTitle = "タイトルに戻る";
	private static final String MenuCaptionMemoryMode = "回想メニューに戻る";
	private static final String MenuCaptionCheckVersion = "バージョンチェック";
	private static final String MenuCaptionDeleteData = "データ削除";
	private static final String MenuCaptionHelp = "ヘルプ";
	private static final String MenuCaptionInfomation = "バージョン情報 ";
	private static final String MenuCaptionDebug = "debug";
	private static final String MenuCaptionScreenShot = "スクリーンショットを撮る";
	private static final String MenuCaptionTwitter = "twitterでつぶやく";

	/**
	 * Item ids passed to Menu.add and matched in the onOptionsItemSelected switch, so each must
	 * stay distinct.
	 */
	private static final int MenuIDSave = 0;
	private static final int MenuIDLoad = 1;
	private static final int MenuIDConfig = 2;
	private static final int MenuIDTitle = 3;
	private static final int MenuIDCheckVersion = 4;
	private static final int MenuIDDeleteData = 5;
	private static final int MenuIDHelp = 6;
	private static final int MenuIDInfomation = 7;
	private static final int MenuIDDebug = 8;
	private static final int MenuIDScreenShot = 9;
	private static final int MenuIDTwitter = 10;

	/**
	 * Filled by initialize; menuItemTitle is read again in onPrepareOptionsMenu to swap its
	 * caption.
	 */
	private MenuItem menuItemSave;
	private MenuItem menuItemLoad;
	private MenuItem menuItemConfig;
	private MenuItem menuItemTitle;
	private MenuItem menuItemCheckVersion;
	private MenuItem menuItemDeleteData;
	private MenuItem menuItemHelp;
	private MenuItem menuItemInfomation;
	private MenuItem menuItemDebug;
	private MenuItem menuItemScreenShot;
	private MenuItem menuItemTwitter;

	/**
	 * visible is true from onPrepareOptionsMenu until the menu closes or a dialog it opened ends,
	 * and selections are ignored while it is false; isDialog marks that a selection opened a
	 * dialog, so the following onOptionsMenuClosed keeps visible set.
	 */
	private boolean visible;
	private boolean isDialog;
	private Context context;

	/**
	 * The context must be an Avg, because every method casts it; any other Context throws
	 * ClassCastException on first use.
	 */
	TGameMenu(Context context) {
		this.context = context;
	}

	/**
	 * Adds items in call order with Menu.NONE as the order value, so they appear in the order
	 * added; menuItemTitle must be set here before onPrepareOptionsMenu runs.
	 */
	public void initialize(Menu menu) {
		menuItemSave = menu.add(Menu.NONE, MenuIDSave, Menu.NONE, MenuCaptionSave);
		menuItemSave.setIcon(R.drawable.ic_menu_save);
		menuItemLoad = menu.add(Menu.NONE, MenuIDLoad, Menu.NONE, MenuCaptionLoad);
		menuItemLoad.setIcon(R.drawable.ic_menu_archive);
		menuItemConfig = menu.add(Menu.NONE, MenuIDConfig, Menu.NONE,
				MenuCaptionConfig);
		menuItemConfig.setIcon(R.drawable.ic_menu_preferences);
		menuItemTitle = menu.add(Menu.NONE, MenuIDTitle, Menu.NONE,
				MenuCaptionTitle);
		menuItemTitle.setIcon(R.drawable.ic_menu_revert);
		menuItemCheckVersion = menu.add(Menu.NONE, MenuIDCheckVersion, Menu.NONE,
				MenuCaptionCheckVersion);
		menuItemCheckVersion.setIcon(R.drawable.ic_menu_search);
		menuItemDeleteData = menu.add(Menu.NONE, MenuIDDeleteData, Menu.NONE,
				MenuCaptionDeleteData);
		menuItemDeleteData.setIcon(R.drawable.ic_menu_delete);
		menuItemHelp = menu.add(Menu.NONE, MenuIDHelp, Menu.NONE, MenuCaptionHelp);
		menuItemHelp.setIcon(R.drawable.ic_menu_help);
		menuItemInfomation = menu.add(Menu.NONE, MenuIDInfomation, Menu.NONE,
				MenuCaptionInfomation);
		menuItemInfomation.setIcon(R.drawable.ic_menu_info_details);
		// The debug item exists only if debugFlag is set at this point, and onPrepareOptionsMenu
		// never looks it up, so it stays shown once added.
		if (((Avg) context).debugFlag) {
			menuItemDebug = menu.add(Menu.NONE, MenuIDDebug, Menu.NONE,
					MenuCaptionDebug);
			menuItemDebug.setIcon(android.R.drawable.ic_menu_manage);
		}
		// Screenshot and Twitter items exist only when TwitterUse is set here;
		// onPrepareOptionsMenu looks up MenuIDTwitter under the same flag, so the flag must not
		// turn on after initialize, or findItem returns null.
		if (((Avg) context).settings.TwitterUse) {
			menuItemScreenShot = menu.add(Menu.NONE, MenuIDScreenShot, Menu.NONE,
					MenuCaptionScreenShot);
			menuItemScreenShot.setIcon(android.R.drawable.ic_menu_camera);
			menuItemTwitter = menu.add(Menu.NONE, MenuIDTwitter, Menu.NONE,
					MenuCaptionTwitter);
			menuItemTwitter.setIcon(R.drawable.ic_menu_twitter);
		}
	}

	/**
	 * The four core items are made visible again each time because later branches hide them and
	 * the Menu keeps item state between showings.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MenuIDSave).setVisible(true);
		menu.findItem(MenuIDLoad).setVisible(true);
		menu.findItem(MenuIDConfig).setVisible(true);
		menu.findItem(MenuIDTitle).setVisible(true);
		if (((Avg) context).settings.TwitterUse) {
			menu.findItem(MenuIDTwitter).setVisible(true);

		}

		// For example, a phase equal to PMapTick, or any value from PWaitStart through PWaitLast
		// inclusive, gives savePhase true; PTitleTick gives false.
		int phase = ((Avg) context).getPhase();
		// saving is only allowed in these game phases
		boolean savePhase = phase == TStatus.PScriptTick || phase == TStatus.PSelectTick
				|| phase == TStatus.PMapTick
				|| (phase >= TStatus.PWaitStart && phase <= TStatus.PWaitLast);
		if (savePhase) {
			menu.findItem(MenuIDSave).setEnabled(true);
		} else {
			menu.findItem(MenuIDSave).setEnabled(false);
		}
		// Information, version check and data deletion are offered only on the title tick; the
		// last two are disabled while tDownloadFiles2 reports busy.
		if (phase == TStatus.PTitleTick) {
			menu.findItem(MenuIDInfomation).setVisible(true);
			menu.findItem(MenuIDCheckVersion).setVisible(true);
			menu.findItem(MenuIDCheckVersion).setEnabled(
					!((Avg) context).tDownloadFiles2.isBusy());
			menu.findItem(MenuIDDeleteData).setVisible(true);
			menu.findItem(MenuIDDeleteData).setEnabled(
					!((Avg) context).tDownloadFiles2.isBusy());
		} else {
			menu.findItem(MenuIDInfomation).setVisible(false);
			menu.findItem(MenuIDCheckVersion).setVisible(false);
			menu.findItem(MenuIDDeleteData).setVisible(false);
		}
		// Outside memory mode, title mode ModeStart1 disables Save and Load, and any other mode
		// keeps Save tied to savePhase and enables Load; in memory mode both are disabled and the
		// Title item is relabelled, so the caption is reset in the other branches.
		if (!((Avg) context).isMemorymodeFlag()) {
			if (((Avg) context).ttitlemenu.getMode() == TTitleMenu.ModeStart1) {
				menu.findItem(MenuIDSave).setEnabled(false);
				menu.findItem(MenuIDLoad).setEnabled(false);
				menuItemTitle.setTitle(MenuCaptionTitle);
			} else {
				menu.findItem(MenuIDSave).setEnabled(savePhase);
				menu.findItem(MenuIDLoad).setEnabled(true);
				menuItemTitle.setTitle(MenuCaptionTitle);
			}
		} else {
			menu.findItem(MenuIDSave).setEnabled(false);
			menu.findItem(MenuIDLoad).setEnabled(false);
			menuItemTitle.setTitle(MenuCaptionMemoryMode);
		}
		// Hides the core items while the game menu is disabled, the log, config or save/load view
		// is showing, or tHttp is busy; a null tconfig, tSaveLoad or tHttp counts as not showing.
		if (!((Avg) context).isGameMenuEnabled()
				|| ((Avg) context).tlog.getVisible()
				|| (((Avg) context).tconfig != null && ((Avg) context).tconfig
						.getVisible())
				|| (((Avg) context).tSaveLoad != null && ((Avg) context).tSaveLoad
						.getVisible())
				|| (((Avg) context).tHttp != null && ((Avg) context).tHttp
						.isBusy())) {
			menu.findItem(MenuIDSave).setVisible(false);
			menu.findItem(MenuIDLoad).setVisible(false);
			menu.findItem(MenuIDConfig).setVisible(false);
			menu.findItem(MenuIDTitle).setVisible(false);
			if (((Avg) context).settings.TwitterUse) {
				menu.findItem(MenuIDTwitter).setVisible(false);

			}
		}
		// An open Twitter view hides the same items; Help, Information and Screenshot are not
		// affected by this or the previous check.
		if (((Avg) context).settings.TwitterUse
				&& ((Avg) context).tTwitterView.getVisible()) {
			menu.findItem(MenuIDSave).setVisible(false);
			menu.findItem(MenuIDLoad).setVisible(false);
			menu.findItem(MenuIDConfig).setVisible(false);
			menu.findItem(MenuIDTitle).setVisible(false);
			menu.findItem(MenuIDTwitter).setVisible(false);
		}
		// Marks the menu as on screen and clears any dialog mark left from before.
		visible = true;
		isDialog = false;
	}

	/**
	 * Returns false when the menu is not marked visible, for Help, Information and unknown ids,
	 * and true for the other handled items.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!visible) {
			return false;
		}
		switch (item.getItemId()) {
		// Save and Load pass the current phase to tSaveLoad.
		case MenuIDSave:
			((Avg) context).tSaveLoad
					.showSave(((Avg) context).getPhase());
			return true;
		case MenuIDLoad:
			((Avg) context).tSaveLoad
					.showLoad(((Avg) context).getPhase());
			return true;
		case MenuIDConfig:
			((Avg) context).tconfig.show();
			return true;
		// isDialog keeps visible true through the menu close; the dialog's buttons and cancel
		// clear it.
		case MenuIDTitle:
			isDialog = true;
			showReturnTitleDialog();
			return true;
		// Busy is checked again because the item's enabled state was fixed when the menu was
		// prepared.
		case MenuIDCheckVersion:
			if (!((Avg) context).tDownloadFiles2.isBusy())
				((Avg) context).tDownloadFiles2.start(true);
			return true;
		// A three-button dialog leads to scenario-data deletion (positive), save-data deletion
		// (neutral) or back (negative); each back or cancel path restores PTitleTick, and each
		// deletion ends in a dialog whose only exits call avgFinish.
		case MenuIDDeleteData: {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder.setMessage("削除するデータを選んでください");
			alertDialogBuilder.setPositiveButton("シナリオデータ",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "シナリオデータ"を消すかの確認
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									context);
							alertDialogBuilder
									.setMessage("シナリオデータを削除します\n(セーブデータは削除されません)\nよろしいですか？");
							alertDialogBuilder.setPositiveButton("実行",
									new DialogInterface.OnClickListener() {
										// Deletes the scenario data, then shows a closing dialog
										// instead of returning to the game.
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// シナリオデータ削除
											((Avg) context).tstorage
													.rmgamedata();
											// "シナリオデータ削除完了"
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
													context);
											alertDialogBuilder
													.setMessage("削除しました\n\nアプリを終了します");
											alertDialogBuilder
													.setPositiveButton(
															"終了",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// アプリ終了
																	((Avg) context)
																			.avgFinish();

																}
															});
											// Cancelling the closing dialog also calls avgFinish,
											// so after deletion no exit leads back to the game.
											alertDialogBuilder
													.setOnCancelListener(new OnCancelListener() {
														@Override
														public void onCancel(
																DialogInterface dialog) {
															// アプリ終了
															((Avg) context)
																	.avgFinish();
														}
													});
											alertDialogBuilder
													.setCancelable(true);
											AlertDialog alertDialog = alertDialogBuilder
													.create();
											// show dialog
											alertDialog.show();

										}
									});
							// Both the negative button and cancel undo the -1 phase set when the
							// first dialog was shown.
							alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((Avg)context).setPhase(TStatus.PTitleTick);
								}
							});
							alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									((Avg)context).setPhase(TStatus.PTitleTick);
								}
							});
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							// show dialog
							alertDialog.show();
						}
					});
			alertDialogBuilder.setNeutralButton("セーブデータ",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "セーブデータ"を消すかの確認
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									context);
							alertDialogBuilder
									.setMessage("全てのセーブデータを削除します\nよろしいですか？");
							alertDialogBuilder.setPositiveButton("実行",
									new DialogInterface.OnClickListener() {
										// rmsavedir runs, and notSaveFinish is set before the
										// closing dialog, so it is already true when avgFinish
										// runs.
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// セーブデータ削除
											((Avg) context).tstorage.rmsavedir();
											((Avg)context).notSaveFinish = true;
											// "削除完了"
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
													context);
											alertDialogBuilder
													.setMessage("削除しました\n\nアプリを終了します");
											alertDialogBuilder
													.setPositiveButton(
															"終了",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// アプリ終了
																	((Avg) context)
																			.avgFinish();

																}
															});
											alertDialogBuilder
													.setOnCancelListener(new OnCancelListener() {
														@Override
														public void onCancel(
																DialogInterface dialog) {
															// アプリ終了
															((Avg) context)
																	.avgFinish();
														}
													});
											alertDialogBuilder
													.setCancelable(true);
											AlertDialog alertDialog = alertDialogBuilder
													.create();
											// show dialog
											alertDialog.show();
										}
									});
							// Restores the title tick on the negative button or cancel, as in the
							// scenario branch.
							alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((Avg)context).setPhase(TStatus.PTitleTick);
								}
							});
							alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									((Avg)context).setPhase(TStatus.PTitleTick);
								}
							});
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							// show dialog
							alertDialog.show();
						}
					});
			alertDialogBuilder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Avg)context).setPhase(TStatus.PTitleTick);
						}
					});
			alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					((Avg)context).setPhase(TStatus.PTitleTick);
				}
			});
			// show() does not block, so the phase is set to -1 while the first dialog is already
			// up, and every path later replaces it.
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show dialog
			alertDialog.show();
			((Avg) context).setPhase(-1);
		}

			return true;
		case MenuIDHelp: {
			// Opens settings.helpURL with ACTION_VIEW in a new task; isDialog stays false, so the
			// menu close clears visible.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg) context).settings.helpURL));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Avg) context).startActivity(intent);
		}
			return false;
		case MenuIDInfomation:
			// Like Title, this keeps visible true until the information dialog closes.
			isDialog = true;
			showInfomationDialog();
			return false;
		case MenuIDDebug:
			((Avg) context).tDebug.show();
			return true;
		case MenuIDScreenShot:
			((Avg) context).tScreenShot.get();
			return true;
		case MenuIDTwitter:
			((Avg) context).tTwitterView.showTwitterView();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Clears visible unless a dialog was just opened, then resets isDialog so the next close acts
	 * normally.
	 */
	public void onOptionsMenuClosed(Menu menu) {
		if (!isDialog)
			visible = false;
		isDialog = false;
	}

	/**
	 * Reports whether the menu or a dialog opened from it is still marked on screen.
	 */
	public boolean getVisibility() {
		return visible;
	}

	/**
	 * Forces the menu to count as closed, so later selections are ignored until the next prepare.
	 */
	public void Invisible() {
		visible = false;
	}

	/**
	 * The message depends on memory mode, and the Yes path branches on the same flag again when it
	 * runs.
	 */
	private void showReturnTitleDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if (!((Avg) context).isMemorymodeFlag())
			dialog.setMessage("タイトルに戻りますか");
		else
			dialog.setMessage("回想メニューに戻りますか");
		dialog.setPositiveButton("はい",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Outside memory mode the phase returns to PTitleStart; in memory mode the
						// script frame image is set to 0 and the phase to PTitleMemoryModeReturn;
						// either way the script is cleaned and a fade wipe is started.
						if (!((Avg) context).isMemorymodeFlag()) {
							((Avg) context).setPhase(TStatus.PTitleStart);
						} else {
							((Avg) context).localdata.script
									.setFrameImage(0);
							((Avg) context).setPhase(TStatus.PTitleMemoryModeReturn);
						}
						((Avg) context).cleanScript();
						((Avg) context).tcanvas.setWipe(
								TCanvas.WipeFade, null, 0L);
						visible = false;
					}
				});
		dialog.setNegativeButton("いいえ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						visible = false;
					}
				});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * Builds an HTML help dialog from the stored "help" text, with inline images taken from this
	 * package's drawables.
	 */
	private void showHelpDialog() {
		List<String> text = ((Avg) context).tstorage.loadText("help");
		String t = "";
		// Lines are joined with no separator, so any line breaks must come from HTML tags in the
		// text itself.
		for (int i = 0; i < text.size(); i++)
			t += text.get(i);
		Spanned sp = Html.fromHtml(t, new ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// An img src is looked up as a drawable resource name; if none matches,
				// getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
				int i = context.getResources().getIdentifier(source, "drawable",
						context.getPackageName());
				Drawable drawable = context.getResources().getDrawable(i);
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				// Html image spans draw nothing without bounds, so the drawable's intrinsic size
				// is applied.
				drawable.setBounds(0, 0, width, height);
				return drawable;
			}
		}, null);

		TextView tv = new TextView(context);
		// The autolink mask is set before setText because it is applied when the text is set.
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText(sp);

		ScrollView sv = new ScrollView(context);
		sv.addView(tv);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setView(sv);
		dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				visible = false;
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * Shows the app name and version, plus a message from the string resource id that Avg
	 * supplies.
	 */
	private void showInfomationDialog() {
		String title = context.getString(R.string.app_name);
		try {
			// If the package lookup throws NameNotFoundException, the title is just the app name.
			title += " Ver. " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
		}

		TextView tv = new TextView(context);
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		// The resource is read with getString, a plain String, so only web URLs made clickable by
		// autolink carry links.
		String html = context.getString(((Avg) context).getInfomationMessage());
		tv.setText(html);

		ScrollView sv = new ScrollView(context);
		sv.addView(tv);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(title);
		dialog.setView(sv);
		// Closing or cancelling clears visible, which was kept true by isDialog when the dialog
		// opened.
		dialog.setPositiveButton(R.string.infomation_dialog_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				visible = false;
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}
}
