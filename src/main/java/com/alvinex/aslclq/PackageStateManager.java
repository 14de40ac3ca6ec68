/*
 * Declares a broadcast receiver whose onReceive does nothing, plus two file helpers: one reads a
 * whole file as UTF-8 text, the other writes a string over a file's contents.
 */
package com.alvinex.aslclq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class PackageStateManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public String readFileContent(File file) throws IOException {
		byte[] bt = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		fis.read(bt);
		fis.close();
		return new String(bt, "UTF-8");
	}

	public void writeFileContent(String content, File file) throws IOException {
		// FileWriter opens the file without append, so any existing content is replaced.
		FileWriter fw = new FileWriter(file);
		fw.write(content);
		fw.flush();
		fw.close();
	}

}
