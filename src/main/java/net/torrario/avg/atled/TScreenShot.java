/*
 * Picks the next unused screenshot name: "scr", a five-digit number and ".jpg". It starts from the
 * count of files with the "scr_" prefix and increments while the name exists. Example: a count of
 * 3 gives "scr00003.jpg" when that name is free. The canvas then writes the image, and the name is
 * returned.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.widget.Toast;

public class TScreenShot{
	
	private static final String ScrShotExt = ".jpg";

	
	private Context context;

	public TScreenShot(Context context){
		this.context = context;
	}
	
	public String get(){
		int filecount = ((Avg)context).tstorage.checkFileCount("scr_");
		String filename = null;
		boolean exist = true;
		while(exist){
			filename = ScrFileData + String.format("%05d", filecount) + ScrShotExt; 
			exist = ((Avg)context).tstorage.checkFile(filename);
			filecount ++;
		}
		
		((Avg)context).tcanvas.makeScreenShot(filename);
				
		return filename;
	}

	//testcode
	private void showToast(String msg){		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	private static final String ScrFileData = "scr";
}
