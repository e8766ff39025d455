/*
 * Runs a step-by-step download of the game's data files, driven by repeated calls to tick() after
 * initialize(). The file names come from an XML resource. Before downloading, a server list.txt is
 * compared with the versions of the local packs, and files that are already current are dropped.
 * When checkAll is set, every stored pack is then scanned and its entries that are not yet
 * imported are fetched one by one. The phase field holds the current step. Dialog buttons and the
 * onPostExecute of the inner AsyncTasks move it forward, and phase -1 means the machine is waiting
 * for one of them. The list, listCounter, files and filesCounter fields are shared by tick,
 * setProgress and the two inner tasks.
 */
package net.torrario.avg.atled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TDownloadFiles {
	
	/**
	 * Step values for the switch in tick(). While a dialog or task is pending, phase is -1, which
	 * matches no case, so tick() only returns true.
	 */
	private static final int PhaseInitialize = 10;
	private static final int PhaseGetVersionList = 11;
	private static final int PhaseGetVersionListWait = 12;
	private static final int PhaseListStart = 13;
	private static final int PhaseListGet = 14;
	private static final int PhaseListWait = 15;
	private static final int PhaseListEnd = 16;
	private static final int PhaseInitializePack = 17;
	private static final int PhaseNoSpaceLeftOnDevice = 18;
	private static final int PhaseFileStart = 19;
	private static final int PhaseFileMessage = 20;
	private static final int PhaseFileList = 21;
	private static final int  PhaseFileListWait = 22;
	private static final int PhaseFileGet = 23;
	private static final int PhaseFileWait = 24;
	private static final int PhaseFileEnd = 25;
	private static final int PhaseCancel = 30;
	private static final int PhaseEnd = 31;

	/**
	 * Display modes chosen by showProgress(); setProgress() formats its message according to the
	 * current mode.
	 */
	private static final int ProgressAuthentication = 0;
	private static final int ProgressVersionList = 1;
	private static final int ProgressListGet = 2;
	private static final int ProgressInitializePack = 3;
	private static final int ProgressFileMessage = 4;
	private static final int ProgressFileGet = 5;

	/**
	 * Values returned by getResult(); every dialog path that aborts the run sets ResultCancel.
	 */
	public static final int ResultNoError = 0;
	public static final int ResultCancel = 1;
	
	private static final String ListFileName = "list.txt";

	private Context context;
	private THttps tHttps;
	/**
	 * Written by tick() and also by the dialog and AsyncTask callbacks, which is how a waiting
	 * step resumes.
	 */
	private int phase;
	private int result;
	private ProgressDialog progressDialog;
	private int progressMode;
	/**
	 * Only stored and handed back through getReturnPhase(); nothing else in this class reads it.
	 */
	private int returnphase;
	private boolean checkUpdate;
	private boolean checkAll;
	private Task task;
	private Task2 task2;
	/**
	 * Index into list for the current download or pack; set to -1 when the start dialog opens,
	 * then reset to 0 by PhaseListStart or PhaseFileStart.
	 */
	private int listCounter;
	private int filesCounter;
	/**
	 * Starts as the names read from the XML and shrinks to the files still needed; PhaseFileStart
	 * replaces it with the keys of all stored packs.
	 */
	private List<String> list;
	/**
	 * Display lines of the form "name current → new" shown in the update-check summary dialog.
	 */
	private List<String> list2;
	/**
	 * Filled by Task2 with "key/filename" entries for the pack that is being checked.
	 */
	private List<String> files;
	/**
	 * Version of the pack being checked, sent with each file request made in PhaseFileGet.
	 */
	private String version;
	
	/**
	 * The context is cast to Avg everywhere in this class, so it must be an Avg instance.
	 */
	public TDownloadFiles(Context context)
	{
		LogUtil.log("TDownloadFiles");
		this.context = context;
	}
	
	/**
	 * Must run before the first tick(). It resets phase, result and both lists, but it leaves the
	 * counters and task fields as they were.
	 */
	public void initialize(boolean checkUpdate, boolean checkAll, int returnphase)
	{	
		this.checkUpdate = checkUpdate;
		this.checkAll = checkAll;
		this.phase = PhaseInitialize;
		this.result = ResultNoError;
		this.returnphase = returnphase;
		this.list = new ArrayList<String>();
		this.list2 = new ArrayList<String>();
	}
	
	/**
	 * Performs one step per call and returns false only when the work is finished or no download
	 * is needed; the caller keeps calling while it returns true.
	 */
	public boolean tick()
	{
		switch(phase)
		{
		case PhaseInitialize:
			{
				// ダウンロード対象リストの作成(xmlファイルから）
				XmlResourceParser xrp = context.getResources().getXml(R.xml.xml_downloadfiles2);	
				try
				{
					for (int n = xrp.getEventType(); n != XmlPullParser.END_DOCUMENT;
							n = xrp.next()) 
					{
						if (n == XmlPullParser.START_TAG) 
						{
							if(xrp.getName().equals("file"))
							{
								String tName = xrp.nextText();
								list.add(tName);
							}					
						}
					}
				}
				catch (IOException e) {}
				catch (XmlPullParserException e) {}
				xrp.close();
				
				// アップデート確認でない場合
				if(checkUpdate == false)
				{
					// For a normal start rather than an update check, the whole process is skipped
					// and false is returned when storage already holds every listed file.
					boolean needDownload = false;
					for(int n = 0; n < list.size(); n ++)
					{
						if((((Avg)context).tstorage.checkFile(list.get(n))) == false)
						{
							needDownload = true;
							break;
						}
					}
					if(needDownload == false)
					{
						hideProgress();
						return false;
					}
				}
				
				// showStartDialog() sets phase to -1; its buttons continue with
				// PhaseGetVersionList or end the run with ResultCancel.
				showStartDialog();
				listCounter = -1;	
			}
			break;
		case PhaseGetVersionList:
			{
				showProgress(ProgressVersionList);
				
				// list.txtを取得
				((Avg)context).tstorage.putCache(null, null);
				((Avg)context).tHttp.executeCgi(ListFileName, "list", "", false);
				phase = PhaseGetVersionListWait;
			}
			break;
		case PhaseGetVersionListWait:
			// 終了検知
			if(((Avg)context).tHttp.isBusy() == false)
			{
				// The error status is read and then cleared, so the next wait on tHttp starts
				// clean.
				int err = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if(err == THttp.StatusNoError)
				{
					// ファイルを読み込み
					List<String> verList = ((Avg)context).tstorage.loadTextCache(ListFileName);
					if(verList != null)
					{
						// 取得済みのファイルをリストから外す
						for(int n = 0; n < list.size(); n++)
						{
							String file = list.get(n);
							// The extension runs from the last dot, so "abc.mkh" gives ".mkh".
							String sub = file.substring(file.lastIndexOf('.'));
							if(sub.equals(".mkh") == true)
							{
								// The pack key runs up to the first dot, so "abc.mkh" gives "abc".
								// When the local version is null the file stays in the list and is
								// downloaded.
								String sub0 = file.substring(0, file.indexOf('.'));
								String ver = ((Avg)context).tstorage.getVersionPack(sub0);
								if(ver != null)
								{
									int c = 0;
									while(c < verList.size())
									{
										// Each server line is read as key/version. The version is
										// formatted from its first four characters, so "0103"
										// becomes "01.03".
										String[] sub2 = verList.get(c).split("/"); 
										if(sub2[0].equals(sub0) == true)
										{
											String t2 = "";
											t2 += sub2[1].charAt(0);
											t2 += sub2[1].charAt(1);
											t2 += ".";
											t2 += sub2[1].charAt(2);
											t2 += sub2[1].charAt(3);
											// When the versions are equal the arrow part is
											// dropped, giving "abc 01.02". Otherwise the line
											// becomes "abc 01.02 → 01.03".
											if(sub2[1].equals(ver) == true)
											{
												t2 = "";
											}
											else
											{
												t2 = " → " + t2;
											}
											String t = sub0;
											t += " ";
											t += ver.charAt(0);
											t += ver.charAt(1);
											t += ".";
											t += ver.charAt(2);
											t += ver.charAt(3);
											t += t2;
											list2.add(t);
										}
										// Only an exact key and version match removes the file.
										// The n-- makes up for the removal so the next element is
										// not skipped, and the break ends the scan of the server
										// list.
										if((sub2[0].equals(sub0) == true) && (sub2[1].equals(ver) == true))
										{
											list.remove(n); 
											n--;
											break;
										}
										c++;
									}
								}
							}
							else
							{
								// A file that is not a pack is dropped once storage already holds
								// it.
								if(((Avg)context).tstorage.checkFile(file) == true)
								{
									list.remove(n); 
									n--;
								}
							}						
						}
						// No confirmation is asked for a normal start or a checkAll run. Remaining
						// files go to PhaseListStart; with none left, a checkAll run goes to the
						// pack scan and any other run ends.
						if((checkUpdate == false) || (checkAll == true))
						{
							if(list.size() > 0)
							{
								phase = PhaseListStart;
								break;
							}
							if(checkAll == true)
							{
								phase = PhaseFileStart;
								break;
							}
							phase = PhaseEnd;
							break;
						}
					
						// A plain update check instead shows a summary dialog. It has an execute
						// button only when some file needs updating, and every other choice ends
						// with ResultCancel.
						String message = "";
						if(list.size() > 0)
						{
							message += "アップデートをしますか\n";
						}
						else
						{
							message += "アップデートの必要はありません\n";
						}
						for(int i = 0; i < list2.size(); i++)
						{
							message += "\n";
							message += list2.get(i);
						}
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setMessage(message);
						if(list.size() > 0)
						{
							alertDialogBuilder.setPositiveButton("実行", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									phase = PhaseListStart;
								}
							});
							alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									result = ResultCancel;
									phase = PhaseEnd;
								}
							});
						}
						else
						{
							alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									result = ResultCancel;
									phase = PhaseEnd;
								}
							});
						}
						alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) 
							{
								result = ResultCancel;
								phase = PhaseEnd;
							}
						});
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.create().show();
						phase = -1;					
						break;					
					}
				}
				// Reached when the list.txt request failed or its cache could not be loaded.
				result = ResultCancel;
				showErrorDialog();
			}
			break;	
		case PhaseListStart:
			{
				listCounter = 0;
				phase = PhaseListGet;
			}
			break;
		case PhaseListGet:
			{				
				String file = list.get(listCounter);
				showProgress(ProgressListGet);
				// Here the extension is taken from the last four characters. Pack files go through
				// executeCgi and other files through execute.
				String subFileName = file.substring(file.length() - 4);
				if(subFileName.equals(".mkh") == true)
				{
					((Avg)context).tHttp.executeCgi(file, null, "direct", false);
				}
				else
				{
					((Avg)context).tHttp.execute(file, "direct");
				}
				setProgress(0);
				phase = PhaseListWait;
			}
			break;
		case PhaseListWait:
			{
				// 終了検知
				if(((Avg)context).tHttp.isBusy() == false)
				{
					// 成否判定用
					String file = list.get(listCounter);
					// Success is judged by whether the file is now in storage, not by the HTTP
					// status. An IO error shows the storage dialog; any other failure shows the
					// retry dialog, which re-enters PhaseListGet with the same listCounter.
					if(((Avg)context).tstorage.checkFile(file) == false)
					{
						int err = ((Avg)context).tHttp.getErrorStatus();
						if(err == THttp.StatusIOError)
						{
							showErrorDialog3();
						}
						else
						{
							showErrorDialog2();
						}
						break;
					}
					
					// mkhファイルの場合
					String sub = file.substring(file.lastIndexOf('.'));
					// A pack is initialised in the background under its key without the extension.
					// tick() stays in PhaseInitializePack, updating the bar, until
					// Task.onPostExecute changes the phase.
					if(sub.equals(".mkh") == true)
					{
						// 進行状況表示
						showProgress(ProgressInitializePack);
						
						// パックの初期化処理
						task = new Task(context);
						task.execute(new String[]{file.substring(0, file.lastIndexOf('.'))});
						
						phase = PhaseInitializePack;
						break;
					}	
					phase = PhaseListEnd;
				}
			}
			break;
		case PhaseListEnd:
			{
				// Clearing task keeps the progress cancel listener from cancelling a task that has
				// already finished.
				task = null;
				listCounter++;
				if(listCounter < list.size())
				{
					phase = PhaseListGet;
				}
				else
				{
					if(checkAll == true)
					{
						phase = PhaseFileStart;	
					}
					else
					{
						phase = PhaseEnd;
					}
				}
			}
			break;
		case PhaseInitializePack:
			{
				// The percentage is the share already processed; with max 200 and size 50,
				// (150*100)/200 gives 75. The long multiplication prevents int overflow, and max 0
				// gives 0 instead of a division by zero.
				int max = task.getMax();
				int size = task.getSize();
				int data ;
				if(max == 0){
					data = 0;
				}else{
					data = (int)((max - size) * 100L / max);
				}
				setProgress(data);
			}
			break;
		// Set by Task when initializePack returns -1; the dialog it opens sets phase to -1, so
		// this step runs only once.
		case PhaseNoSpaceLeftOnDevice:
			showErrorDialog3();	
			break;
		case PhaseFileStart:
			// The second stage walks every stored pack key, reusing list and listCounter.
			list = ((Avg)context).tstorage.getKeysPack();
			listCounter = 0;
			phase = PhaseFileList;
			break;
		case PhaseFileList:
			{
				String key = list.get(listCounter);
				TStorage.PackManager pack = ((Avg)context).tstorage.getPack(key);
				// Task2 fills files for this pack and its onPostExecute picks PhaseFileGet or
				// PhaseFileEnd.
				version = pack.getVersion();
				
				task2 = new Task2(context);
				task2.execute(new String[]{key});
				
				showProgress(ProgressFileMessage);			
				phase = PhaseFileListWait;					
			}
			break;
		case PhaseFileListWait:
			{
				// Task終了待ち
				LogUtil.log("PhaseFileListWait");
				// Only redraws the message. In ProgressFileMessage mode setProgress ignores this 0
				// and reads the counters of Task2.
				int data = 0;
				setProgress(data);
			}
			break;
		case PhaseFileGet:
			{
				// 転送開始
				String file = files.get(filesCounter);
				showProgress(ProgressFileGet);
				((Avg)context).tHttp.executeCgi(file, version, "pack", false);
				setProgress(0);
				phase = PhaseFileWait;
			}
			break;
		case PhaseFileWait:
			{
				// 終了検知
				if(((Avg)context).tHttp.isBusy() == false)
				{
					int err = ((Avg)context).tHttp.getErrorStatus();
					((Avg)context).tHttp.clearErrorStatus();
					// Any failed file request aborts the whole run; showErrorDialog then goes to
					// PhaseEnd.
					if(err != THttp.StatusNoError)
					{
						result = ResultCancel;
						showErrorDialog();
						break;
					}
					phase = PhaseFileEnd;
				}
			}
			break;
		case PhaseFileEnd:
			{
				// Moves to the next file, then to the next pack. Task2 resets filesCounter to 0
				// for every pack.
				filesCounter++;
				if(filesCounter < files.size())
				{
					phase = PhaseFileGet;				
				}
				else
				{
					listCounter++;
					if(listCounter < list.size())
					{
						phase = PhaseFileList;
					}
					else
					{
						phase = PhaseEnd;
					}
				}
			}
			break;
		case PhaseCancel:
			{
				// Reached from the progress dialog's cancel listener, which has already set
				// ResultCancel and stopped the request and the tasks.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("処理を中断しました");
				alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						phase = PhaseEnd;
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						phase = PhaseEnd;
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				phase = -1;
			}
			break;
		case PhaseEnd:
			{
				task = null;
				hideProgress();
				((Avg)context).tHttp.clearErrorStatus();
				// With phase -1, any later tick() does nothing and returns true.
				phase = -1;
				// The completion notice appears only for a plain update check that was not
				// cancelled.
				if((checkUpdate == true) && (checkAll == false) && (result != ResultCancel))
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setMessage("アップデートが終了しました");
					alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
					});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
						}
					});
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.create().show();					
				}
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * The wording and the negative button label depend on checkUpdate. phase stays -1 until the
	 * user chooses.
	 */
	private void showStartDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		String message = "";
		if(checkUpdate == true)
		{
			message = "アップデートを確認します";
		}
		else
		{
			message = "ゲームを開始するのに必要なデータを" + "\nサーバーからダウンロードします";
		}
		message += "\nこれにはしばらく時間がかかります";
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("実行", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				phase = PhaseGetVersionList;
			}
		});
		alertDialogBuilder.setNegativeButton(checkUpdate == true ? "取消" : "終了", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		phase = -1;
	}
	
	/**
	 * Ends the run without setting result itself; each caller sets ResultCancel first.
	 */
	private void showErrorDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("通信に失敗しました");
		alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		phase = -1;
	}

	/**
	 * The retry button repeats the current list entry, because listCounter is left unchanged.
	 */
	private void showErrorDialog2()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("通信に失敗しました");
		alertDialogBuilder.setPositiveButton("再実行", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				phase = PhaseListGet;
			}
		});
		alertDialogBuilder.setNegativeButton(checkUpdate == true ? "取消" : "終了", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		phase = -1;
	}
	
	/**
	 * Shown on a storage write failure; both ways out of it end the run as cancelled.
	 */
	private void showErrorDialog3()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
		alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		phase = -1;
	}
	
	/**
	 * The dialog is created only once; later calls just switch the mode. Cancelling it stops a
	 * busy request and both tasks, sets ResultCancel and moves to PhaseCancel.
	 */
	private void showProgress(int mode)
	{
		progressMode = mode;
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			setProgress(0);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) 
				{
					if (((Avg) context).tHttp.isBusy()) {
						((Avg) context).tHttp.cancel(false);
					}
					if(task != null)
					{
						task.cancel(true);
					}
					if(task2 != null)
					{
						task2.cancel(true);
					}
					result = ResultCancel;
					phase = PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}

	private void hideProgress()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			// Clearing the field lets the next showProgress() build a fresh dialog.
			progressDialog = null;			
		}
	}
	
	/**
	 * data is a 0-100 percentage rounded to tenths for a ten-cell bar; 47 gives (47+5)/10 = 5
	 * filled cells followed by 5 empty ones, and values of 95 and above are capped at 10.
	 */
	public void setProgress(int data)
	{
		if(progressDialog != null)
		{
			String message = "";
			data = (data + 5) / 10;
			if(data >= 10)
			{
				data = 10;
			}
			if(progressMode == ProgressVersionList)
			{
				message += "通信中...";
			}
			else if(progressMode == ProgressListGet)
			{
				message += "通信中...";
				message += "  ";
				message += listCounter + 1;
				message += "/";
				message += list.size();
				message += "\n\n\n　　　　　　　　　　";
			}
			else if(progressMode == ProgressInitializePack)
			{
				message += "データ生成中..." ;
				message += "  ";
				message += (listCounter + 1);
				message += "/";
				message += list.size();
				message += "\n\n";			
				message += "データ生成中...\n";			
				message += "■■■■■■■■■■".substring(0, data);
				message += "□□□□□□□□□□".substring(data);
			}
			else if(progressMode == ProgressFileMessage)
			{
				message += "アップデート..." ;
				message += "  ";
				message += (listCounter + 1);
				message += "/";
				message += list.size();
				message += "\n\n";			
				
				if(task2 != null)
				{
					int max = task2.getMax();
					if(max > 0)
					{
						int size = task2.getSize();
						// Uses the scan position of Task2 instead of the argument; with size 3 and
						// max 8, 300/8 = 37 rounds to 4 cells.
						data = size * 100 / max;
						data = (data + 5) / 10;
						if(data >= 10)
						{
							data = 10;
						}
						message += "データチェック中...\n";			
						message += "■■■■■■■■■■".substring(0, data);
						message += "□□□□□□□□□□".substring(data);
						message += " ";
						message += (size + 1);
						message += "/";
						message += max;
					}
				}
			}
			else if(progressMode == ProgressFileGet)
			{
				message += "アップデート..." ;
				message += "  ";
				message += (listCounter + 1);
				message += "/";
				message += list.size();
				message += "\n\n";			
				message += "通信中...\n";			
				message += "■■■■■■■■■■".substring(0, data);
				message += "□□□□□□□□□□".substring(data);
				message += " ";
				message += (filesCounter + 1);
				message += "/";
				message += files.size();
			}
			progressDialog.setMessage(message);
		}
	}
	
	public int getResult()
	{
		return this.result;
	}
	
	public int getReturnPhase()
	{
		return this.returnphase;
	}
	
	/**
	 * Initialises a new pack off the UI thread. tick() polls getMax and getSize for the bar, and
	 * onPostExecute moves to the next phase.
	 */
	class Task extends AsyncTask<String, Void, Integer>
	{
		private Context context;
		private TStorage.PackManager pack;
		
		public Task(Context context)
		{
			this.context = context;
		}
	 
		@Override
		protected void onPreExecute() 
		{
		}
	 
		@Override
	    protected Integer doInBackground(String... key)
		{		
			LogUtil.log("TDownLoadFiles Task#doInBackground");
	 
			// Until this assignment pack is null, so getMax and getSize return 0 and the bar shows
			// 0.
			pack = ((Avg)context).tstorage.newPack();
			int ret = ((Avg)context).tstorage.initializePack(pack, key[0]);
			return Integer.valueOf(ret);
		}
	    
		@Override
	    protected void onPostExecute( Integer result) 
		{
			LogUtil.log("TDownLoadFiles Task#onPostExecute");
			
			// -1 is the only value treated as a storage failure; every other return value counts
			// as success.
			if(result == -1){
				phase = PhaseNoSpaceLeftOnDevice;
			}else{
				phase = PhaseListEnd;
			}
		}
	 
		/**
		 * Only logs; the cancel listener has already set the phase.
		 */
		@Override
		protected void onCancelled() 
		{
			LogUtil.log("TDownLoadFiles Task#onCancelled");
		}
		
		private int getMax(){
			int ret = 0;
			if(this.pack != null){
				ret = ((Avg)context).tstorage.getProgressSizeMax(this.pack);
			}
			return ret;
		}
		
		private int getSize(){
			int ret = 0;
			if(this.pack != null){
				ret = ((Avg)context).tstorage.getProgressSize(this.pack);
			}
			
			return ret;
		}
	}
	
	/**
	 * Scans the header of one stored pack for entries that are not yet imported and collects them
	 * in files. getMax and getSize expose the scan position.
	 */
	class Task2 extends AsyncTask<String, Void, Void>{
		private Context context;
		
		private RandomAccessFile stream = null;
		private int max = 0;
		private int count = 0;
		
		public Task2(Context context){ 
			this.context = context;
		}
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected Void doInBackground(String... params){
			LogUtil.log("TDownLoadFiles Task2#doInBackground");
			
			TStorage.PackManager pack;
			pack = ((Avg) context).tstorage.getPack(params[0]);
			this.stream = pack.openPack();
			// files is replaced at the start. If the pack cannot be opened it stays empty, and
			// onPostExecute moves on to PhaseFileEnd.
			files = new ArrayList<String>();
			if(this.stream != null) {
				this.max = pack.getCountHeader();
				
				// Stops early when the task is cancelled; count also serves as the progress value
				// read by getSize.
				for(count = 0; (count < max) && (isCancelled() == false); count++)
				{
					if(pack.isImported(count) == false)
					{
						String file = pack.getFilename(count);
						if(file != null)
						{
							// Entries without a file name are skipped.
							files.add(params[0] + "/" + file);
						}
					}
				}			
				// Reset here so PhaseFileGet starts with the first missing file of this pack.
				filesCounter = 0;
				try {
					stream.close();
				} catch (IOException e){
					e.printStackTrace();
				} finally {
					stream = null;
				}
				
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");

			// When the pack has nothing missing, PhaseFileEnd moves on to the next pack or ends
			// the run.
			if(files.size() > 0)
			{
				phase = PhaseFileGet;
			}
			else
			{
				phase = PhaseFileEnd;
			}
		}
		
		@Override
		protected void onCancelled(){
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
			
		}
		
		private int getMax(){
			return this.max;
		}
		
		private int getSize(){
			return this.count;
		}
	}
}
