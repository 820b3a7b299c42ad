/*
 * Backs up and restores the app's internal saves folder in answer to two broadcast actions. A save
 * copies that folder into a new timestamped subfolder of the "path" extra, or of the app's
 * external files folder when the extra is missing or empty. A restore copies the folder named by
 * "path" back over the saves folder. Both use the recursive copyFolder, and copy failures are
 * logged rather than rethrown.
 */
package com.telvinix.sf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveIntentsReceiver extends BroadcastReceiver {
	private static final String SAVE_ACTION = "com.telvinix.SAVE";
	private static final String RESTORE_ACTION = "com.telvinix.RESTORE";
	private static final String TAG = "SaveIntentsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String path = null;
		if (intent.getExtras() != null)
			path = intent.getExtras().getString("path");
		File dir = new File(context.getFilesDir().getAbsolutePath() + "/saves/"); 
		try {
			if (intent.getAction().equals(SAVE_ACTION)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				
				
				if (path == null || path.length() == 0) {
					path = context.getExternalFilesDir(null).getAbsolutePath();
				}
				// The pattern gives fourteen digits from year down to second, so each save lands
				// in a fresh folder.
				path += "/" + sdf.format(new Date()) + "/";
				copyFolder(dir, new File(path));
			}
			else if (intent.getAction().equals(RESTORE_ACTION)) {
				if (path == null || path.length() == 0)
					return;
				// Restore only adds and overwrites: files already in saves that the backup lacks
				// stay in place.
				copyFolder(new File(path), dir);
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't copy saves: " + e.getMessage());
		}
	}

	/**
	 * Recurses through directories, creating missing target folders, and copies files in 1024-byte
	 * chunks. A missing source is not a directory, so it reaches FileInputStream and fails with an
	 * IOException.
	 */
	private static void copyFolder(File src, File dest) throws IOException{
        if(src.isDirectory()){
            if(!dest.exists()){
                dest.mkdirs();
            }
 
            String files[] = src.list();
            if (files == null) {
                throw new IOException("Can't list " + src);
            }
 
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
 
                copyFolder(srcFile, destFile);
            }
        } else {
        	InputStream in = new FileInputStream(src);
        	OutputStream out = null;
        	try {
        		out = new FileOutputStream(dest);
        		byte[] buffer = new byte[1024];
        		int length;
        		while ((length = in.read(buffer)) > 0) {
        			out.write(buffer, 0, length);
        		}
        	} finally {
        		in.close();
        		if (out != null) {
        			out.close();
        		}
        	}
			
        }
    }	
}
